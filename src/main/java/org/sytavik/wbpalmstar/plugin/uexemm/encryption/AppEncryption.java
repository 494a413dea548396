package org.sytavik.wbpalmstar.plugin.uexemm.encryption;

/**
 * 应用 appkey 的解码。
 * <p>
 * The packaging tool hides the app key in the resources with the maker's own encoding. No
 * working decoder for it is written: this stand-in hands the key on as given, so an app whose resources hold the plain key (as this project's
 * emm_strings.xml does) works, and a hidden key is passed on hidden, never turned into plain text.
 */
public class AppEncryption {

    /**
     * The input is returned unchanged, including null.
     */
    public static String decodeStr(String str) {
        return str;
    }
}
