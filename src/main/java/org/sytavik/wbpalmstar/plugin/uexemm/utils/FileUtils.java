/*
 * Housekeeping for files and preferences: opening streams, recursive deletion, finding the cache
 * directory and reading extensions from URLs. eraseMainAppData wipes all of the app's settings,
 * databases, files and caches. eraseSubAppData removes only one sub-app's settings and widget
 * directory. Both rely on the shared delete and clearSharedPrefs helpers.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class FileUtils {

    /**
     * @return 文件的输入流，打不开时为 null
     */
    public static InputStream getFileInputStream(String path) {
        try {
            return new FileInputStream(path);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Depth first: children go before their parent because File.delete fails on a non-empty
     * directory. Failed deletes are ignored.
     */
    private static void delete(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private static void clearDir(File dir) {
        // Empties the directory but keeps it, and does nothing for a null dir such as a missing
        // external cache.
        File[] children = dir == null ? null : dir.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
    }

    /**
     * 清空名字以 suffix 结尾的 SharedPreferences（suffix 为 "" 时全部），并删除其文件
     */
    private static void clearSharedPrefs(Context context, String suffix) {
        File[] files = new File(context.getApplicationInfo().dataDir, "shared_prefs").listFiles();
        if (files != null) {
            for (File file : files) {
                // Strips ".xml" to get the name that getSharedPreferences expects, e.g.
                // cfg_app1.xml becomes cfg_app1 and matches suffix app1. A suffix of "" matches
                // every name.
                String name = file.getName().replaceAll("\\.xml$", "");
                if (name.endsWith(suffix)) {
                    // Clearing through the API before deleting the file also empties the copy the
                    // process holds in memory, which deleting the file alone would leave in place.
                    context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
                    file.delete();
                }
            }
        }
    }

    /**
     * 擦除主应用数据：设置、数据库、文件、缓存与 widget 目录
     */
    public static void eraseMainAppData(Context context, String widgetPath) {
        clearSharedPrefs(context, "");
        for (String db : context.databaseList()) {
            context.deleteDatabase(db);
        }
        if (!TextUtils.isEmpty(widgetPath)) {
            // Deletes the whole widget directory, the directory itself included, wherever
            // widgetPath points.
            delete(new File(widgetPath));
        }
        clearDir(context.getFilesDir());
        clearDir(context.getCacheDir());
        clearDir(context.getExternalCacheDir());
    }

    /**
     * 擦除子应用数据：子应用的设置（名字以 appId 结尾）与 widget/appId 目录
     */
    public static void eraseSubAppData(Context context, String appId) {
        clearSharedPrefs(context, appId);
        delete(new File(context.getFilesDir(), "widget" + File.separator + appId));
    }

    /**
     * 外部缓存目录，没有外部存储时为内部缓存目录
     */
    public static File getExternalCacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        return dir != null ? dir : context.getCacheDir();
    }

    /**
     * 取 url 或路径最后一段的扩展名（不含查询参数），没有时返回 defExtension
     */
    public static String getFileExtension(String url, String defExtension) {
        String name = Uri.parse(url).getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return defExtension;
        }
        return name.substring(dot + 1);
    }
}
