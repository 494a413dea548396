/*
 * Stand-in for the hybrid engine's protection of its own files. The files shipped with this
 * project are plain, so none is taken as protected, and the stand-in has no decoder.
 */
package org.sytavik.wbpalmstar.acedes;

import java.io.InputStream;

public class ACEDes {

    public static boolean isEncrypted(InputStream in) {
        return false;
    }

    public static String htmlDecode(byte[] data, String fileName) {
        throw new UnsupportedOperationException("the engine stand-in has no decoder");
    }
}
