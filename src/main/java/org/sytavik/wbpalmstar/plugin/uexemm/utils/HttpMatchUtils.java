/*
 * Extracts http, https and ftp URLs from free text in the order they appear.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpMatchUtils {
    private static final Pattern URL_PATTERN = Pattern.compile(
            "(https?|ftp)://[-A-Za-z0-9+&@#/%?=~_|!:,.;]*[-A-Za-z0-9+&@#/%=~_|]");

    /**
     * @return 文本中的网址，按出现的顺序
     */
    public static LinkedList<String> getUrlFromString(String text) {
        LinkedList<String> urls = new LinkedList<String>();
        Matcher m = URL_PATTERN.matcher(text);
        while (m.find()) {
            urls.add(m.group());
        }
        return urls;
    }
}
