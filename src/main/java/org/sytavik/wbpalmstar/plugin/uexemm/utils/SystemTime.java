/*
 * Formats the current time as text using the device's default time zone and locale.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SystemTime {

    /** 如 201905 */
    public static String getCurYearAndMonth() {
        return getSpecialFormatTime("yyyyMM");
    }

    /** 如 2019-05-01 08:30:00 */
    public static String getNowTime() {
        return getSpecialFormatTime("yyyy-MM-dd HH:mm:ss");
    }

    public static String getSpecialFormatTime(String format) {
        // A new formatter is made on each call, since SimpleDateFormat is not thread-safe. An
        // invalid pattern throws IllegalArgumentException.
        return new SimpleDateFormat(format, Locale.getDefault()).format(new Date());
    }
}
