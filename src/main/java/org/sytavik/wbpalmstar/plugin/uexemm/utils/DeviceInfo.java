/*
 * Reports the device as rooted as soon as one file in a fixed list of common su locations exists.
 * An su binary installed anywhere else is not detected.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import java.io.File;

public class DeviceInfo {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sd/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/bin/failsafe/su"};

    /**
     * @return 设备上能找到 su 命令时为 true（已被 root）
     */
    public static boolean deviceBeRoot() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
