/*
 * Converts between bytes and hexadecimal text using a lookup table of digits.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

public class HexConverter {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** 字节转为十六进制文本（大写，每字节两位） */
    public static String binaryToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking after the shift removes sign extension, so byte -1 (0xFF) gives "FF".
            sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
        }
        return sb.toString();
    }

    /** 十六进制文本（大小写均可）转为字节 */
    public static byte[] hexStringToBinary(String hex) {
        // Reads two characters per byte, and length / 2 rounds down. parseInt followed by the cast
        // maps "FF" to 255 and then to -1.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
