/*
 * Turns server reply text into the plugin's value objects and reshapes protocol 4 replies into the
 * older status/info form. Every parser goes through toJson, so malformed text never throws. Each
 * method then picks its own fallback: an empty object, null, or default values. getAppStatus is
 * the one reader of local data and prefers the copy of appStatus.json under files over the
 * packaged asset.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;

import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.EMMStartReportResVO;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.WidgetStartUpVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.AppCanCertVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.AppStatusVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.LoginPropertyOptionVO;

/**
 * 服务端返回数据的解析。
 * 协议 4 的返回：{"status":"ok"|"fail","code":0,"info":成功时为数据，失败时为原因}
 */
public class EMMDataMgr {

    /**
     * Any exception, including one raised for null or empty text, is caught, so every unparsable
     * input becomes null.
     */
    private static JSONObject toJson(String str) {
        try {
            return new JSONObject(str);
        } catch (Exception e) {
            return null;
        }
    }

    public static LoginPropertyOptionVO parseLoginPropertyInfo(String str) {
        JSONObject json = toJson(str);
        // Unparsable options become an empty object, so the submitted form is empty rather than
        // null.
        return new LoginPropertyOptionVO(json == null ? new JSONObject() : json);
    }

    /**
     * {"isCaAuth":true,"caUrl":"https://..","certPath":"..","certPwd":"..","userName":".."}
     */
    public static AppCanCertVO parseCertInfoJson(String str) {
        // When the text does not parse, the fields keep their Java defaults, false and null. When
        // it does, optString turns each missing key into an empty string.
        AppCanCertVO cert = new AppCanCertVO();
        JSONObject json = toJson(str);
        if (json != null) {
            cert.isCaAuth = json.optBoolean("isCaAuth");
            cert.caUrl = json.optString("caUrl");
            cert.certPath = json.optString("certPath");
            cert.certPwd = json.optString("certPwd");
            cert.userName = json.optString("userName");
        }
        return cert;
    }

    /**
     * 读取应用的 EMM 开关 widget/appStatus.json：files 目录下的副本优先于 assets 中的文件
     */
    public static AppStatusVO getAppStatus(Context context, String appId) {
        // Returned even on failure, so a missing or malformed file leaves every switch off.
        AppStatusVO status = new AppStatusVO();
        File file = new File(context.getFilesDir(), "widget/appStatus.json");
        try {
            // If the files copy cannot be opened, getFileInputStream yields null and the read
            // below throws; the catch then leaves every switch at its default.
            InputStream in = file.exists() ? FileUtils.getFileInputStream(file.getPath())
                    : context.getAssets().open("widget/appStatus.json");
            JSONObject json = new JSONObject(InputStreamUtils.InputStreamTOString(in));
            status.isOfflineLogin = json.optBoolean("isOfflineLogin");
            status.isCertificate = json.optBoolean("isCertificate");
            status.isPatchUpdate = json.optBoolean("isPatchUpdate");
            status.isForceConnected = json.optBoolean("isForceConnected");
            status.widgetStatus = json.optBoolean("widgetStatus");
            status.widgetPush = json.optBoolean("widgetPush");
            status.appUpdate = json.optBoolean("appUpdate");
            status.widgetParam = json.optBoolean("widgetParam");
            status.widgetAnalytics = json.optBoolean("widgetAnalytics");
            status.checkRoot = json.optBoolean("checkRoot");
        } catch (Exception e) {
            // appId only tags the log entry; the same file is read for every app.
            LogUtils.oe("getAppStatus " + appId, e);
        }
        return status;
    }

    /**
     * 解析启动上报返回的应用状态，不是 JSON 对象时返回 null
     */
    public static EMMStartReportResVO parseStartReportJsonResult(String result) {
        // Unlike the other parsers, this one returns null, so callers must check before use.
        JSONObject json = toJson(result);
        if (json == null) {
            return null;
        }
        EMMStartReportResVO vo = new EMMStartReportResVO();
        vo.status = json.optString("status");
        vo.info = json.optString("info");
        vo.widgetStatus = json.optString("widgetStatus");
        vo.closeHints = json.optString("closeHints");
        vo.eraseData = json.optString("eraseData");
        vo.enableScreenShot = json.optBoolean("enableScreenShot", true);
        vo.pushMes = json.optString("pushMes");
        vo.appParam = json.optString("appParam");
        // Kept as text even when the reply holds a JSON array, because optString returns the array
        // in its JSON form.
        vo.widgetPlugins = json.optString("widgetPlugins");
        vo.widgetWnds = json.optString("widgetWnds");
        vo.reportMethod = json.optString("reportMethod");
        vo.newAppUrl = json.optString("newAppUrl");
        vo.newVersion = json.optString("newVersion");
        vo.forceUpdate = json.optString("forceUpdate");
        vo.needConfirm = json.optString("needConfirm");
        vo.pkgType = json.optString("pkgType");
        vo.updateHints = json.optString("updateHints");
        vo.strategyId = json.optString("strategyId");
        return vo;
    }

    /**
     * 协议 4 的启动上报返回：result 为 info 的文本，errorCode 为 code；
     * 空返回为 ("", -1)，不是 JSON 时为 (原文, -1)
     */
    public static WidgetStartUpVO changeToWidgetStartUpInfo(String result) {
        WidgetStartUpVO vo = new WidgetStartUpVO();
        JSONObject json = toJson(result);
        if (json == null) {
            // For null input the result is null as well, and the code is -1.
            vo.setResult(result);
            vo.setErrorCode(-1);
        } else {
            vo.setResult(json.optString("info"));
            // Example: {"status":"ok","code":0,"info":{"a":1}} gives result {"a":1} as text and
            // code 0. A reply without code gets -1.
            vo.setErrorCode(json.optInt("code", -1));
        }
        return vo;
    }

    /**
     * 启动上报的认证信息作为表单字段 data 提交
     */
    public static JSONObject putDataToJsonObj(JSONObject data) {
        JSONObject json = new JSONObject();
        try {
            // Nested as a string rather than an object, so the form field carries the JSON text. A
            // null data throws inside the try and leaves an empty object.
            json.put("data", data.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 协议 4 的返回转为 {"status":..,"info":..}；不是 JSON 时为 {"status":"fail","info":原文}
     */
    public static String changeToV3Result(String result) {
        JSONObject v3 = new JSONObject();
        JSONObject json = toJson(result);
        try {
            if (json == null) {
                v3.put("status", "fail");
                // If result is null, putting a null value stores nothing, so the output is just
                // {"status":"fail"}.
                v3.put("info", result);
            } else {
                v3.put("status", json.optString("status"));
                // info is copied as it is, so an object stays an object; only a missing info
                // becomes "". Example: {"status":"fail","code":3,"info":"bad"} gives
                // {"status":"fail","info":"bad"}, and the code is dropped.
                v3.put("info", json.opt("info") == null ? "" : json.opt("info"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v3.toString();
    }

    /**
     * @return {"status":..,"info":{..}} 中 info 下 key 的值，没有时为 ""
     */
    public static String parseValueFromV3Result(String result, String key) {
        JSONObject json = toJson(result);
        if (json == null) {
            return "";
        }
        // optJSONObject yields null when info is absent or is a string such as a failure reason,
        // so those replies give "".
        JSONObject info = json.optJSONObject("info");
        return info == null ? "" : info.optString(key);
    }

    /**
     * Expects a reply already in status/info form, such as the output of changeToV3Result, with
     * the token inside the info object.
     */
    public static String parseAccessToken(String result) {
        return parseValueFromV3Result(result, "accessToken");
    }
}
