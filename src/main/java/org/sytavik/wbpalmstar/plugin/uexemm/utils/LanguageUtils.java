/*
 * Builds a language tag from the current locale of the app's configuration.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;

import java.util.Locale;

public class LanguageUtils {

    /**
     * @return 当前语言，如 zh-CN
     */
    public static String getLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String country = locale.getCountry();
        // A locale with no country gives just the language code, e.g. en, never "en-".
        return country.length() == 0 ? locale.getLanguage() : locale.getLanguage() + "-" + country;
    }
}
