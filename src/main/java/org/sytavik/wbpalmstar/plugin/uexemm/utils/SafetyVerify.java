/*
 * Builds the identity payload sent with the start report and locates the client certificate.
 * Protocols 3 and 4 share one payload, and protocol 3 sends it as JSON text. The soft token and
 * the verify code are both MD5 digests that combine appId and appKey in different ways.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.os.Build;

import java.io.File;

import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.MD5Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.SignatureUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

/**
 * 启动上报的认证信息、客户端证书路径与应用校验码
 */
public class SafetyVerify {
    private static final String CERT_PATH = "widget/wgtRes/clientCertificate.p12";

    /**
     * 客户端证书：允许补丁升级且 files/widget 下已有证书时用它，否则用 assets 中的证书
     */
    public static String getCertificatepath(Context context, boolean isPatchUpdate) {
        // The files copy is used only while patch updates are enabled, so a certificate left
        // behind by a patch is ignored once that switch is off.
        File file = new File(context.getFilesDir(), CERT_PATH);
        if (isPatchUpdate && file.exists()) {
            return file.getAbsolutePath();
        }
        // A relative asset path, not an absolute file path, so callers must open the two results
        // differently.
        return CERT_PATH;
    }

    /**
     * 协议 4 的启动上报认证信息
     */
    public static JSONObject getStartAuthorizeMsgExV4(Context context, EMMWWidgetData wData) {
        JSONObject json = new JSONObject();
        // If any call inside throws, the keys after it are left out and the keys before it stay.
        try {
            json.put("appId", wData.m_appId);
            json.put("softToken", EMMTokenUtils.getSoftToken(context, wData));
            json.put("widgetType", wData.m_wgtType);
            json.put("version", wData.m_ver);
            // put with a null value removes the key instead of storing null, so an unset
            // channelCode simply leaves the key out.
            json.put("channelCode", wData.m_channelCode);
            json.put("platform", "android");
            json.put("osVersion", Build.VERSION.RELEASE);
            json.put("deviceModel", Build.MODEL);
            json.put("manufacturer", EMMUtils.getManufacturerName());
            json.put("tenantAccount", EMMUtils.getTenantAccount(context));
            json.put("address", EMMUtils.getReportAddress(context, wData.m_appId));
            json.put("appIdentifier", SignatureUtils.getCurrentAppIdentifier(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 协议 3 的启动上报认证信息（以文本提交）
     */
    public static String getStartAuthorizeMsgEx(Context context, EMMWWidgetData wData) {
        return getStartAuthorizeMsgExV4(context, wData).toString();
    }

    /**
     * @return MD5(appId:appKey)
     */
    public static String getAppVerifyCode(EMMWWidgetData wData) {
        // Example: appId app1 with appKey k1 hashes the text "app1:k1".
        return MD5Encryption.getMD5Code(wData.m_appId + ":" + wData.m_appkey);
    }
}
