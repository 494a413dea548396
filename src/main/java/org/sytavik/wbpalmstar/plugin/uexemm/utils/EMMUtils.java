/*
 * Static helpers for the EMM plugin that store and read widget report state, report and host
 * addresses, login records and the tenant account through SharedPrefUtils, each keyed by a store
 * name. Most per-widget values go into the store "saveData" when the widget type is 0, and into
 * "saveData" plus the app id otherwise. App-wide values such as the main app id, the cached tenant
 * account and the EMM host live in the "app" store. The tenant account helpers need saveMainAppId
 * to have run first, because the stored main app id is the RC4 key used to encode and decode the
 * cached tenant account; otherwise the literal "undefined" is used as the key.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.MD5Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.RC4Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.EMMStartReportResVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

public class EMMUtils {

    /**
     * Key for the RC4 transform of the stored login result in saveLoginResult; results stored
     * under one key cannot be read back with another.
     */
    private static final String RC4_KEY = "<RC4_KEY>";

    /**
     * Holder filled by getAppInfo; both fields stay null when the package lookup fails.
     */
    public static class AppInfo {
        public String appName;
        public Drawable appIcon;
    }

    public static String getManufacturerName() {
        return Build.MANUFACTURER;
    }

    /**
     * 获取程序上报信息返回结果
     */
    public static String getWidgetReportResult(Context context, EMMWWidgetData data) {
        // Widget type 0 reads the shared "saveData" store and any other type reads a store
        // suffixed with the app id, matching saveWidgetReportResult and saveWidgetStatus; returns
        // an empty string when nothing was saved.
        String spName = "saveData";
        if (data.m_wgtType != 0) {
            spName = spName + data.m_appId;
        }
        return SharedPrefUtils.getString(context, spName, "reportResult", "");
    }

    /**
     * 获取上报的地址
     */
    public static String getReportAddress(Context context, String appId) {
        // An empty or null app id selects the app-wide "app" store, otherwise "saveData" plus the
        // app id, the same choice setReportAddress makes; returns an empty string until IPLocation
        // has stored an address.
        return SharedPrefUtils.getString(context, TextUtils.isEmpty(appId) ? "app" : "saveData" + appId, "addressAnalytics", "");
    }

    /**
     * 记住上报的地址
     */
    public static void setReportAddress(Context context, String appId, String address) {
        SharedPrefUtils.putString(context, TextUtils.isEmpty(appId) ? "app" : "saveData" + appId, "addressAnalytics", address);
    }

    /**
     * 记住主程序的appid
     */
    public static void saveMainAppId(Context context, String appId) {
        // The stored id is the RC4 key for the tenant account in saveTenantAccount and
        // decryptTenantAccount, so it has to be saved before either runs, otherwise they fall back
        // to the literal "undefined".
        SharedPrefUtils.putString(context, "app", "appid", appId);
    }

    /**
     * 保存程序基本上报信息返回结果
     */
    public static void saveWidgetReportResult(Context context, EMMWWidgetData data, String reportResult) {
        String spName = "saveData";
        if (data.m_wgtType != 0) {
            spName = spName + data.m_appId;
        }
        SharedPrefUtils.putString(context, spName, "reportResult", reportResult);
    }

    /**
     * 保存程序状态
     */
    public static void saveWidgetStatus(Context context, EMMStartReportResVO emmStatus, String baseMsg, String url, EMMWWidgetData data) {
        // Message and URL are written first, before the optional plugin and window lists, so they
        // are stored even when both lists are empty.
        String spName;
        if (data.m_wgtType == 0) {
            spName = "saveData";
        } else {
            spName = "saveData" + data.m_appId;
        }
        String[] keyArray = {"reportMsg", "reportUrl"};
        String[] valueArray = {baseMsg, url};
        SharedPrefUtils.putStringArray(context, spName, keyArray, valueArray);

        //保存禁用插件
        if (!TextUtils.isEmpty(emmStatus.widgetPlugins)) {
            try {
                // widgetPlugins is expected as a JSON array of objects with a "name" field; if
                // parsing fails midway, disablePlugins keeps the already allocated array with only
                // the leading entries filled, and the raw string is still saved below.
                JSONArray jsonArray = new JSONArray(emmStatus.widgetPlugins);
                data.disablePlugins = new String[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    data.disablePlugins[i] = jsonArray.getJSONObject(i).getString("name");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            SharedPrefUtils.putString(context, spName, "disablePlugins", emmStatus.widgetPlugins);
        }

        //保存禁用页面
        if (!TextUtils.isEmpty(emmStatus.widgetWnds)) {
            // Entries with a colon go to the son list with every colon removed, the others to the
            // root list; for example "main,list:detail" gives root ["main"] and son
            // ["listdetail"].
            String[] wnds = emmStatus.widgetWnds.split(",");
            StringBuilder disableRootWindowsString = new StringBuilder();
            StringBuilder disableSonWindowsString = new StringBuilder();
            for (String wnd : wnds) {
                if (wnd.contains(":")) {
                    disableSonWindowsString.append(wnd.replaceAll(":", ""));
                    disableSonWindowsString.append(",");
                } else {
                    disableRootWindowsString.append(wnd);
                    disableRootWindowsString.append(",");
                }
            }

            // split drops the trailing comma left by the loop, so "main," yields one element; each
            // array is replaced only when it got at least one entry, otherwise the earlier value
            // on data stays.
            if (disableRootWindowsString.length() > 0)
                data.disableRootWindows = disableRootWindowsString.toString().split(",");
            if (disableSonWindowsString.length() > 0)
                data.disableSonWindows = disableSonWindowsString.toString().split(",");
            SharedPrefUtils.putString(context, spName, "disableWindows", emmStatus.widgetWnds);
        }
    }

    /**
     * 判断程序仓库插件是否存在
     *
     * @return true otherwise false
     */
    public static boolean isAppStorePluginExist(Context context) {
        boolean isExist = false;
        try {
            String className = "org.sytavik.wbpalmstar.plugin.uexappstoremgr.EUExAppStoreMgr";
            // Passing false for initialize loads the class without running its static
            // initializers; a ClassNotFoundException means the class is not reachable from this
            // context's class loader.
            Class.forName(className, false, context.getClassLoader());
            isExist = true;
        } catch (ClassNotFoundException e) {
            LogUtils.oe("isAppStorePluginExist", e);
            LogUtils.logDebug("not fount AppStorePlugin");
        }
        return isExist;
    }

    /**
     * 保存租户Id
     *
     * @param isEncrypt true:租户Id已经加密 false:租户Id没加密
     */
    public static void saveTenantAccount(Context context, String tenantAccount, boolean isEncrypt) {
        // Plain input is encoded by running its bytes through RC4Encryption.os_decrypt keyed by
        // the main app id and hex-encoding the output, which decryptTenantAccount undoes by
        // hex-decoding and applying the same call with the same key; input that is already encoded
        // is stored as given.
        if (!isEncrypt) {//租户Id没加密
            byte[] tenantAccountByte = tenantAccount.getBytes();
            String mainAppId = SharedPrefUtils.getString(context, "app", "appid", "undefined");
            tenantAccount = HexConverter.binaryToHexString(RC4Encryption.os_decrypt(tenantAccountByte, tenantAccountByte.length, mainAppId));
        }
        //租户Id缓存
        SharedPrefUtils.putString(context, "app", "tenantAccount", tenantAccount);
    }

    /**
     * 判断程序是否单租户版本
     *
     * @return true:单租户版本. false:多租户版本
     */
    public static boolean isSingleTenant() {
        boolean single = false;
        try {
            String tenant = EUExUtil.getString("tenant_id");
            // Only a non-empty tenant_id resource other than "0" counts; its value is not decoded
            // here, and a lookup exception yields false.
            if (!TextUtils.isEmpty(tenant) && !"0".equals(tenant)) {
                single = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return single;
    }

    /**
     * 解析单租户ID
     *
     * @param context      上下文
     * @param taEncryption 加密租户ID
     * @return String 租户Id
     */
    private static String decryptTenantAccount(Context context, String taEncryption) {
        // Empty input returns an empty string without touching the cipher.
        String tenantAccount = "";
        // 用当前主程序ID解密得到租户ID
        if (!TextUtils.isEmpty(taEncryption)) {
            String mainAppId = SharedPrefUtils.getString(context, "app", "appid", "undefined");//获取主程序Id ，解密参考
            byte[] tenantAccountByte = HexConverter.hexStringToBinary(taEncryption);
            tenantAccount = new String(RC4Encryption.os_decrypt(tenantAccountByte, tenantAccountByte.length, mainAppId));
        }
        return tenantAccount;
    }

    /**
     * 获取单租户版本的租户ID
     *
     * @return String 租户Id
     */
    private static String getTenantAccountFromRes(Context context) {
        String taEncryption = "";
        try {
            taEncryption = EUExUtil.getString("tenant_id");//返回的是加密的租户ID
        } catch (Exception e) {
            e.printStackTrace();
        }
        String tenantAccount = decryptTenantAccount(context, taEncryption);
        // A resource that decodes to "0" means no built-in tenant, so getTenantAccount falls back
        // to the cache.
        if ("0".equals(tenantAccount)) {
            tenantAccount = "";
        }
        return tenantAccount;
    }

    private static String getTenantAccountFromCache(Context context) {
        String taEncryption = SharedPrefUtils.getString(context, "app", "tenantAccount", "");
        return decryptTenantAccount(context, taEncryption);
    }

    /**
     * 获取租户Id
     */
    public static String getTenantAccount(Context context) {
        String tenantAccount;
        // Platform version 3 gets the fixed value "default_null" and neither the resource nor the
        // cache is read; otherwise the resource wins, and the cache is used only when the resource
        // yields an empty string.
        if (EMMAgent.PLATFORM_VERSION != 3) {
            tenantAccount = getTenantAccountFromRes(context);
            if(TextUtils.isEmpty(tenantAccount)){
                tenantAccount = getTenantAccountFromCache(context);
            }
        } else {
            tenantAccount = "default_null";
        }
        return tenantAccount;
    }

    /**
     * 判断是否是应用的第一次启动
     */
    public static boolean isAppFirstStart(String tenantAccount) {
        // Relies on getTenantAccount returning an empty string until a tenant is resolved or
        // cached; the "default_null" value returned on platform version 3 is never empty.
        return TextUtils.isEmpty(tenantAccount);
    }

    /**
     * 获取应用AppInfo
     */
    public static AppInfo getAppInfo(Context context) {
        AppInfo info = new AppInfo();
        try {
            PackageManager pManager = context.getPackageManager();
            ApplicationInfo appInfo = pManager.getApplicationInfo(context.getPackageName(), 0);
            info.appName = (String) pManager.getApplicationLabel(appInfo);
            info.appIcon = pManager.getApplicationIcon(appInfo);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * 将字符串中的回车换行符替换为<br>
     */
    public static String replaceReturn(String oldString) {
        String newString;
        // Alternatives are tried left to right, so a "\r\n" pair becomes one <br>: "a\r\nb" gives
        // "a<br>b"; replaceAll resets the matcher, so the match found by find is replaced too, and
        // a null input fails in matcher.
        Pattern CRLF = Pattern.compile("(\r\n|\r|\n|\n\r)");
        Matcher m = CRLF.matcher(oldString);
        if (m.find()) {
            newString = m.replaceAll("<br>");
        } else {
            newString = oldString;
        }
        return newString;
    }

    public static String getErrorCallbakMsg(int type, String info) {
        // Produces {"type":..,"info":..} for error callbacks; org.json removes the info key when
        // info is null.
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("info", info);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public static void saveLoginResult(Context context, JSONObject loginJson, String loginResult) {
        String domainName = loginJson.optString("domainName");
        // Removing isFirstLogin changes the caller's object and keeps that flag out of the MD5
        // digest, so the same login data hashes the same whatever the flag was.
        loginJson.remove("isFirstLogin");
        SharedPrefUtils.putString(context, "loginInfo", domainName, MD5Encryption.getMD5Code(loginJson.toString()));
        // The result is RC4-transformed with RC4_KEY, hex-encoded and stored under the domain name
        // in a separate "loginResult" store, so each domain keeps only its latest result.
        byte[] loginResultBytes = loginResult.getBytes();
        String rc4String = HexConverter.binaryToHexString(RC4Encryption.os_decrypt(loginResultBytes, loginResultBytes.length, RC4_KEY));
        SharedPrefUtils.putString(context, "loginResult", domainName, rc4String);
    }

    public static String getCertPathByLoginName(Context context, String loginName) {
        // Certificate paths are keyed by the MD5 of the login name, so the lookup only hits
        // entries written under the same hash; returns an empty string when absent.
        return SharedPrefUtils.getString(context, "cert_infor", MD5Encryption.getMD5Code(loginName), "");
    }

    public static boolean isWidgetStartRepotSuccess(int errorCode) {
        //0 和 -3 都视为上报成功
        return errorCode == 0 || -3 == errorCode;
    }

    /**
     * 获取程序EMM上报接口地址
     */
    public static String getEMMHost(Context context) {
        // A host saved in the "app" store takes precedence; the widget_startup_report_host
        // resource is read only when the saved value is empty or missing.
        String emmHost = SharedPrefUtils.getString(context, "app", "emmHost");
        if (TextUtils.isEmpty(emmHost)) {
            emmHost = EUExUtil.getString("widget_startup_report_host");
        }
        return emmHost;
    }

    /**
     * 获取AnalyticsHost上报接口
     */
    public static String getAnalyticsHost() {
        // Read from resources on every call, with no stored override as getEMMHost has.
        return EUExUtil.getString("analytics_host");
    }
}
