/*
 * Tracks gray-release upgrade strategy ids per app and reports them to the server so they can be
 * released. Each id is recorded in two directions: the store "isInstallGrayReleaseApp" plus app id
 * maps a version to its strategy id, and "upgradeStrategyId" plus app id maps a strategy id to its
 * version. checkGrayReleaseNewVersion clears the record for the installed version, then starts an
 * asynchronous release request through freeGrayReleaseVersion for every remaining id. Both records
 * of an id are deleted only when the server answers with status "ok".
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpURLConnection;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMURLMgr;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.EMMStartReportResVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

/**
 * 灰度发布逻辑相关
 */
public class GrayRelease {

    /**
     * 存储灰度改造一站式升级功能回调的策略ID
     * 之后都会根据这个ID重新上报接口释放ID
     */
    public static void saveGrayReleaseStrategyId(Context context, EMMStartReportResVO emmStatus, String curAppId) {
        // Nothing is written without a strategy id, so only statuses carrying an id can be
        // released later.
        if (!TextUtils.isEmpty(emmStatus.strategyId)) {
            //按版本号记录策略ID
            SharedPrefUtils.putString(context, "isInstallGrayReleaseApp" + curAppId, emmStatus.newVersion, emmStatus.strategyId);
            //按策略ID记录版本号
            SharedPrefUtils.putString(context, "upgradeStrategyId" + curAppId, emmStatus.strategyId, emmStatus.newVersion);
        }
    }

    /**
     * 释放灰度改造一站式升级功能回调的策略ID，修改类型成功之后删除本地记录ID
     */
    private static void delGrayReleaseStrategyId(Context context, EMMStartReportResVO emmStatus, String curAppId) {
        // Both directions must be cleared together; a leftover reverse entry would make
        // checkGrayReleaseNewVersion report the id again on its next run.
        SharedPrefUtils.remove(context, "isInstallGrayReleaseApp" + curAppId, emmStatus.newVersion);
        SharedPrefUtils.remove(context, "upgradeStrategyId" + curAppId, emmStatus.strategyId);
    }

    /**
     * 释放已经升级完成的策略ID
     *
     * @param context    上下文
     * @param emmStatus  保留的记录
     */
    public static void freeGrayReleaseVersion(final Context context, EMMWWidgetData widgetData, final EMMStartReportResVO emmStatus) {
        if (!TextUtils.isEmpty(emmStatus.strategyId)) {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    // The blocking HTTP call runs off the main thread; onPostExecute then runs on
                    // the main thread with its result.
                    return freeGrayReleaseVersionReport(context, widgetData, emmStatus.strategyId);
                }

                @Override
                protected void onPostExecute(String result) {
                    // An empty result or any status other than "ok" keeps the local records, so
                    // the id is tried again on the next check.
                    if (!TextUtils.isEmpty(result)) {
                        String status = StringUtils.getString(result, "status");
                        if ("ok".equals(status)) {
                            //释放成功删除本地保存ID
                            delGrayReleaseStrategyId(context, emmStatus, widgetData.m_appId);
                        }
                    }
                }
            }.execute();
        }
    }

    /**
     * 灰度改造一站式升级功能,释放策略ID
     *
     * @param strategyId 动态策略ID
     */
    private static String freeGrayReleaseVersionReport(Context context, EMMWWidgetData widgetData, String strategyId) {
        String result = "";
        if (!TextUtils.isEmpty(strategyId)) {
            // The {strategyId} placeholder in the configured URL is filled in, then appId and
            // softToken are posted as a form.
            String url = EMMURLMgr.getUrlUpdateStrategy().replace("{strategyId}", strategyId);
            LogUtils.logDebug("updateStrategyReport url:" + url);
            JSONObject json = new JSONObject();
            try {
                json.put("appId", widgetData.m_appId);
                json.put("softToken", EMMTokenUtils.getSoftToken(context, widgetData));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //请求服务器，释放策略ID
            result = EMMHttpURLConnection.sendPostRequestByForm(context, widgetData, url,
                        json, false).getResult();
        }
        // Logged even when strategyId is empty, in which case result stays the empty string.
        LogUtils.logDebug("updateStrategyReport appId:" + widgetData.m_appId + " strategyId:" + strategyId + " result:" + result);
        return result;
    }

    /**
     * 灰度改造一站式升级功能,检查存在的ID
     */
    public static void checkGrayReleaseNewVersion(Context context, EMMWWidgetData rootWidgetData) {
        // A strategy id recorded for the running version means that upgrade is installed, so both
        // records are removed locally with no release report.
        String strategyId = SharedPrefUtils.getString(context, "isInstallGrayReleaseApp" + rootWidgetData.m_appId,
                rootWidgetData.m_ver, "");
        if (!TextUtils.isEmpty(strategyId)) {
            //当前版本已安装，删除本地记录ID
            SharedPrefUtils.remove(context, "isInstallGrayReleaseApp" + rootWidgetData.m_appId, rootWidgetData.m_ver);
            SharedPrefUtils.remove(context, "upgradeStrategyId" + rootWidgetData.m_appId, strategyId);
        }

        // Read after that removal, so the installed version's id is not in this map; every other
        // saved id gets its own asynchronous release attempt, built from the saved id and version.
        Map<String, String> strategyIdMaps = SharedPrefUtils.getAll(context, "upgradeStrategyId" + rootWidgetData.m_appId);
        if (strategyIdMaps != null) {
            Set<Map.Entry<String, String>> set = strategyIdMaps.entrySet();
            Iterator<Map.Entry<String, String>> it = set.iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                String savedStrategyId = entry.getKey();
                if (!TextUtils.isEmpty(savedStrategyId)) {
                    freeGrayReleaseVersion(context, rootWidgetData, new EMMStartReportResVO(savedStrategyId, entry.getValue()));
                }
            }
        }
    }
}
