/*
 * Reads one value from JSON text without throwing; a value that is not a string comes back as
 * text, e.g. 5 as "5".
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import org.json.JSONObject;

public class StringUtils {

    /**
     * @return json 中 key 的值，json 无法解析或没有该值时为 ""
     */
    public static String getString(String json, String key) {
        try {
            return new JSONObject(json).optString(key);
        } catch (Exception e) {
            return "";
        }
    }
}
