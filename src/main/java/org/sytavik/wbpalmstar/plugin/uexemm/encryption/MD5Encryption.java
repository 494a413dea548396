/*
 * Computes a lowercase hexadecimal MD5 digest of a string's UTF-8 bytes.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.encryption;

import java.security.MessageDigest;

/**
 * MD5 摘要
 */
public class MD5Encryption {

    /**
     * @return 32 位小写十六进制的 MD5（UTF-8 编码后计算）
     */
    public static String getMD5Code(String str) {
        StringBuilder sb = new StringBuilder();
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            for (byte b : md5) {
                // The & 0xff mask maps the signed byte to 0–255 and %02x pads it to two digits, so
                // -1 becomes "ff" and 5 becomes "05".
                sb.append(String.format("%02x", b & 0xff));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If an exception is caught, the builder holds only what was appended before it, usually
        // nothing, and that is returned.
        return sb.toString();
    }
}
