/*
 * Debug logging for the plugin, to logcat and to monthly text files on external storage. Every
 * public method is gated by DEBUG, which stays false until setPackageName copies the engine's
 * BDebug.DEBUG flag, so nothing is logged before that call. The "O" variants and oe also append to
 * a file through writeLogToFile, named after the package set by setPackageName.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.sytavik.wbpalmstar.base.BDebug;
import org.sytavik.wbpalmstar.base.BUtility;

/**
 * Log工具类
 */
public class LogUtils {
    public static final String TAG = "uexEMM";
    public static boolean DEBUG = false;
    /**
     * Defaults to the tag, so file names are still formed before setPackageName runs.
     */
    private static String packageName = TAG;

    public static void setPackageName(String pName) {
        packageName = pName;
        DEBUG = BDebug.DEBUG;
    }

    private static void writeLogToFile(String info) {
        // Every line written to file also goes to logcat at info level, so logErrorO shows its
        // text in logcat twice.
        logDebug(info);
        if (TextUtils.isEmpty(info) || !BUtility.sdCardIsWork()) {
            return;
        }
        // Files go under widgetone/log/ on the card, one per month and package, as
        // emm_log_<year-month>_<package>.txt; nothing is written when the card is not usable or
        // info is empty.
        String developPath = BUtility.getSdCardRootPath() + "widgetone/log/";
        File dir = new File(developPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String fileName = "emm_log_" + SystemTime.getCurYearAndMonth() + "_" + packageName + ".txt";
        File log = new File(developPath + fileName);
        BufferedWriter bw = null;
        try {
            if (!log.exists()) {
                log.createNewFile();
            }
            // Opened in append mode; each entry starts with a line break and the current time.
            bw = new BufferedWriter(new FileWriter(log, true));
            bw.write("\r\n" + SystemTime.getNowTime() + ":" + info);
            bw.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void oe(String methodName, Exception e) {
        if (DEBUG) {
            String outputExceptionStr = methodName + " Exception: " + e.getClass().getName() + " Details:" + e.getMessage() + " CauseBy: " + e.getCause();
            writeLogToFile(outputExceptionStr);
        }
    }

    public static void outputLogcatInfo(Context context) {
        if (DEBUG) {
            try {
                // logcat -d dumps the current buffer to this file and exits; waitFor blocks the
                // calling thread until the dump finishes.
                String outputPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AppCanDebug.log";
                ArrayList<String> command = new ArrayList<>();
                command.add("logcat");
                command.add("-d");
                command.add("-f");
                command.add(outputPath);
                Process process = Runtime.getRuntime().exec(command.toArray(
                        new String[command.size()]));
                process.waitFor();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void logDebug(String info) {
        if (DEBUG) {
            Log.i(TAG, info);
        }
    }

    public static void logDebugO(String info) {
        if (DEBUG) {
            writeLogToFile(info);
        }
    }

    public static void logError(String info) {
        if (DEBUG) {
            Log.e(TAG, info);
        }
    }

    public static void logErrorO(String info) {
        if (DEBUG) {
            Log.e(TAG, info);
            writeLogToFile(info);
        }
    }
}
