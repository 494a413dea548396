/*
 * Applies RC4 to a byte array with a string key; the same call encrypts and decrypts.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.encryption;

/**
 * RC4 流加密；加密与解密是同一运算
 */
public class RC4Encryption {

    /**
     * @param data 数据
     * @param len  处理的字节数
     * @param key  密钥（UTF-8 字节）
     * @return 处理后的 len 个字节
     */
    public static byte[] os_decrypt(byte[] data, int len, String key) {
        byte[] k;
        try {
            // UTF-8 is always supported, so the platform-default fallback is not normally reached.
            k = key.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            k = key.getBytes();
        }
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        // Key scheduling: the state table is permuted using the key bytes, repeating the key when
        // it is shorter than 256 bytes.
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + (k[i % k.length] & 0xff)) & 0xff;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
        }
        // Only the first len bytes of data are processed; len larger than data.length throws.
        byte[] out = new byte[len];
        // A fresh state table on each call means the same key always gives the same keystream, so
        // calls are independent.
        for (int n = 0, i = 0, j = 0; n < len; n++) {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
            out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xff]);
        }
        return out;
    }
}
