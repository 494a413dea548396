/* Stand-in for the hybrid engine's utility class: the stream and storage helpers plug-ins call. */
package org.sytavik.wbpalmstar.base;

import android.os.Environment;

import java.io.IOException;
import java.io.InputStream;

public class BUtility {

    public static byte[] transStreamToBytes(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        int read = 0;
        while (read < length) {
            int n = in.read(data, read, length - read);
            if (n < 0) {
                break;
            }
            read += n;
        }
        return data;
    }

    public static boolean sdCardIsWork() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getSdCardRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    }
}
