/*
 * Reads a whole stream into a string decoded as UTF-8.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class InputStreamUtils {

    /**
     * 读完输入流（UTF-8）并关闭它
     */
    public static String InputStreamTOString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try {
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
        } finally {
            // Closing in finally means the caller hands the stream over and must not reuse it,
            // even when reading fails.
            in.close();
        }
        // Decoding only after all bytes are read keeps a multi-byte character that was split
        // across two buffer reads intact.
        return out.toString("UTF-8");
    }
}
