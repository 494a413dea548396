/*
 * Derives a soft token tied to the device and the app, and keeps one access token per app in the
 * accessToken preferences file, using the appId as the key.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.provider.Settings;

import org.sytavik.wbpalmstar.plugin.uexemm.encryption.MD5Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

/**
 * softToken（设备与应用的标识）与按 appId 保存的 accessToken
 */
public class EMMTokenUtils {
    private static final String SP_ACCESS_TOKEN = "accessToken";

    /**
     * @return MD5(设备ID + appId + appKey)
     */
    public static String getSoftToken(Context context, EMMWWidgetData wData) {
        // The token changes whenever the device's ANDROID_ID changes; a null id is concatenated as
        // the text "null".
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return MD5Encryption.getMD5Code(deviceId + wData.m_appId + wData.m_appkey);
    }

    public static void saveAccessToken(Context context, String appId, String accessToken) {
        SharedPrefUtils.putString(context, SP_ACCESS_TOKEN, appId, accessToken);
    }

    public static String getAccessToken(Context context, String appId) {
        // Returns an empty string, not null, when no token was saved for this app.
        return SharedPrefUtils.getString(context, SP_ACCESS_TOKEN, appId, "");
    }

    public static void removeAccessToken(Context context, String appId) {
        SharedPrefUtils.remove(context, SP_ACCESS_TOKEN, appId);
    }
}
