/*
 * Thin static wrappers over private-mode SharedPreferences, looked up by file name on every call.
 * Every write uses commit, which blocks until the data is on disk, so the next read sees the
 * change.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * SharedPreferences 读写
 */
public class SharedPrefUtils {

    private static SharedPreferences getSP(Context context, String spName) {
        return context.getSharedPreferences(spName, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String spName, String key) {
        return getString(context, spName, key, "");
    }

    public static String getString(Context context, String spName, String key, String defValue) {
        // Throws ClassCastException if the key holds a value that is not a string.
        return getSP(context, spName).getString(key, defValue);
    }

    public static void putString(Context context, String spName, String key, String value) {
        getSP(context, spName).edit().putString(key, value).commit();
    }

    public static boolean getBoolean(Context context, String spName, String key, boolean defValue) {
        return getSP(context, spName).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String spName, String key, boolean value) {
        getSP(context, spName).edit().putBoolean(key, value).commit();
    }

    public static int getInt(Context context, String spName, String key, int defValue) {
        return getSP(context, spName).getInt(key, defValue);
    }

    public static void putStringArray(Context context, String spName, String[] keys, String[] values) {
        SharedPreferences.Editor editor = getSP(context, spName).edit();
        // Keys and values are paired by index, so values must be at least as long as keys. Nothing
        // is stored if the loop throws, because the commit comes after it.
        for (int i = 0; i < keys.length; i++) {
            editor.putString(keys[i], values[i]);
        }
        editor.commit();
    }

    public static void putIntArray(Context context, String spName, String[] keys, int[] values) {
        SharedPreferences.Editor editor = getSP(context, spName).edit();
        for (int i = 0; i < keys.length; i++) {
            editor.putInt(keys[i], values[i]);
        }
        editor.commit();
    }

    public static void remove(Context context, String spName, String key) {
        getSP(context, spName).edit().remove(key).commit();
    }

    @SuppressWarnings("unchecked")
    public static Map<String, String> getAll(Context context, String spName) {
        // The unchecked cast does not check each value; a value that is not a string only fails
        // with ClassCastException where it is read as a String.
        return (Map<String, String>) getSP(context, spName).getAll();
    }

    /**
     * 保存引擎的升级/上报设置（widgetOneConfig 中的键值）
     */
    public static void saveUpsate(Context context, String key, String value) {
        putString(context, "widgetOneConfig", key, value);
    }
}
