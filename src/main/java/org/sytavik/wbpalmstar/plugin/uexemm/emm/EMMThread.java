/*
 * Runs one EMM server request per thread object and hands the outcome to the EUExEMM.EMMHandler or
 * to JS callbacks; the request is chosen by the integer type code passed to one of the static
 * factories. Type 0 is the widget start-up report: it posts authorisation data, retries up to
 * three times on empty replies, then applies the reply's orders, such as erasing data, push and
 * update settings, status checks, plugin and window limits, and analytics threads. Types 1–13 send
 * login, registration, binding, logout, password, image and certificate requests, appending the
 * soft token on platform version 3. The context and the update-ack receiver are static, so they
 * are shared by all instances. An update prompt can block the thread on its own monitor until it
 * is woken or interrupted.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.emm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.File;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsThread;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.SubWidgetAnalyticsThread;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.EmmDialog;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.QueryUserCertDialog;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.MD5Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpURLConnection;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMURLMgr;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.EMMStartReportResVO;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.WidgetStartUpVO;
import org.sytavik.wbpalmstar.plugin.uexemm.upgrade.widgetpatch.WidgetPatchUpdate;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.DeviceInfo;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMDataMgr;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMTokenUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.FileUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.GrayRelease;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.HttpMatchUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.NetworkUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SafetyVerify;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SystemTime;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.AppCanCertVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

public class EMMThread extends Thread {
    /**
     * Selects the branch taken in run(); the values 0–13 have a branch, and any other value is
     * only logged.
     */
    private int mThreadType;
    /**
     * Supplies the widget's app id, path and type to every request; widgetStartupThread assigns it
     * again with the same value the constructor already set.
     */
    private EMMWWidgetData mCurWData;
    private EUExEMM.EMMHandler mHandler;
    /**
     * Request body for the POST types; it stays null for threads built with getGetDataThread or
     * getGetCertDataThread.
     */
    private JSONObject mJsonData;
    /**
     * Static, so each construction overwrites it; stopSelf and every live instance use the context
     * of the most recently constructed thread.
     */
    private static Context mContext;
    /**
     * Certificate data; read by type 3 to pick the CA login URL, and by type 12 and queryUserCert,
     * which also write the downloaded path back into it.
     */
    private AppCanCertVO mCertInfo;
    private String mAppId;
    /**
     * Set true when an update prompt is started; mainWidgetCheckUpdate blocks only if it is still
     * true inside the synchronized block, so clearing it through setIsWaitingForUpdate before that
     * point skips the wait.
     */
    private boolean isWaitingForUpdate = false;
    /**
     * Chooses between the auto and manual upgrade-prompt settings and between callback codes 22
     * and 23 when the report completes.
     */
    private boolean isAutoReport;
    /**
     * Static guard, so EMMURLMgr.initUrl runs only for the first thread constructed in the
     * process; later constructions never re-read the hosts.
     */
    private static boolean urlHasInit = false;
    /**
     * Holds the single update-ack receiver; a new registration in widgetStartupThread always
     * unregisters the previous one first.
     */
    private static BroadcastReceiver mReceiver;

    /**
     * Private; instances come only from the static factories, which then fill in the type-specific
     * fields.
     */
    private EMMThread(Context inActivity, EUExEMM.EMMHandler handler, EMMWWidgetData wData, int threadType) {
        if (!urlHasInit) {
            String emmHost = EMMUtils.getEMMHost(inActivity);
            String analyticsHost = EMMUtils.getAnalyticsHost();
            EMMURLMgr.initUrl(emmHost, analyticsHost);
            urlHasInit = true;
        }
        mThreadType = threadType;
        // Replaces the shared static context for all instances, not only this one.
        mContext = inActivity;
        mHandler = handler;
        mAppId = wData.m_appId;
        mCurWData = wData;

    }

    /**
     * Builds a thread with no request body or certificate, for types that need neither.
     */
    public static EMMThread getGetDataThread(Context inActivity, EUExEMM.EMMHandler handler, EMMWWidgetData wData,
            int threadType) {
        LogUtils.logDebug("getGetDataThread");
        return new EMMThread(inActivity, handler, wData, threadType);
    }

    /**
     * Delegates with a null certificate, so type 3 built this way always uses the ordinary login
     * URL.
     */
    public static EMMThread getPostThread(Context inActivity, EUExEMM.EMMHandler handler, EMMWWidgetData wData, int threadType,
            JSONObject jsonData) {
        return getPostThread(inActivity, handler, wData, threadType, jsonData, null);
    }

    /**
     * Builds a POST thread; the certificate argument matters only for types 3 and 12.
     */
    public static EMMThread getPostThread(Context inActivity, EUExEMM.EMMHandler handler, EMMWWidgetData wData, int threadType,
            JSONObject jsonData, AppCanCertVO mCertInfo) {
        LogUtils.logDebug("getPostThread");
        EMMThread thread = new EMMThread(inActivity, handler, wData, threadType);
        thread.mJsonData = jsonData;
        thread.mCertInfo = mCertInfo;
        return thread;
    }

    /**
     * Builds a thread with certificate data but no body; type 12 uses this to open the certificate
     * query dialog.
     */
    public static EMMThread getGetCertDataThread(Context inActivity, EUExEMM.EMMHandler handler, EMMWWidgetData wData,
            int threadType, AppCanCertVO mCertInfo) {
        LogUtils.logDebug("getGetCertDataThread");
        EMMThread thread = new EMMThread(inActivity, handler, wData, threadType);
        thread.mCertInfo = mCertInfo;
        return thread;
    }

    /**
     * Builds the start-up report thread and, for sub widgets, registers a receiver for the update
     * acknowledgement that the broadcast sent in subWidgetCheckUpdate leads to.
     */
    public static EMMThread widgetStartupThread(final Context inActivity, EUExEMM.EMMHandler handler, final EMMWWidgetData wData,
            int threadType, boolean isAutoReport) {
        LogUtils.logDebug("widgetStartupThread");
        EMMThread thread = new EMMThread(inActivity, handler, wData, threadType);
        thread.isAutoReport = isAutoReport;
        thread.mCurWData = wData;
        // The update-ack receiver is registered only for sub widgets (type other than 0). Only one
        // can be held at a time: a new one replaces the static field, so the one it holds is
        // unregistered first.
        if (wData.m_wgtType != 0) {
            try {
                // stopSelf unregisters through mContext, which the constructor above has just set
                // to inActivity.
                stopSelf();
            } catch (IllegalArgumentException e) {
                // registered through a context that is gone, which already dropped it
            }
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Only broadcasts whose explicit package equals this app's own package are
                    // handled; others are ignored and leave the receiver registered.
                    if (intent != null && context.getPackageName().equals(intent.getPackage())) {
                        try {
                            String appId = intent.getStringExtra("appId");
                            String type = intent.getStringExtra("type");
                            LogUtils.logDebug("SubWidgetAnalyticsThread OnReceive: " + appId + " type" + type);
                            // Compares with the app id captured when the thread was created, so
                            // acknowledgements for other widgets change nothing here.
                            if (intent != null && wData.m_appId.equals(appId)) {
                                if ("updateCancelled".equals(type)) {
                                    // 子应用暂不提示
                                }
                                if ("doUpdateWithConfirm".equals(type)) {
                                    // stopSelf unregisters and clears mReceiver, so the null check
                                    // below then finds nothing to unregister a second time.
                                    stopSelf();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Runs for every handled broadcast from this package, whatever its app id
                        // or type, so the first such acknowledgement removes the receiver.
                        if (mReceiver != null) {
                            inActivity.unregisterReceiver(mReceiver);
                            mReceiver = null;
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            // Listens on the ack action, which differs from the request action broadcast in
            // subWidgetCheckUpdate.
            filter.addAction("org.sytavik.emm.widgetupdate.event.ack.action");
            inActivity.registerReceiver(mReceiver, filter);
        }
        return thread;
    }

    /**
     * Static and a no-op when nothing is registered; Android's unregisterReceiver throws
     * IllegalArgumentException if mContext does not hold the registration.
     */
    public static void stopSelf() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    /**
     * Lets outside code clear the waiting flag before mainWidgetCheckUpdate reaches its wait.
     */
    public void setIsWaitingForUpdate(boolean value) {
        isWaitingForUpdate = value;
    }

    /**
     * Result of a status check; the defaults, status true and empty info, mean the check found
     * nothing to stop on.
     */
    class CheckWidgetVO {
        boolean status = true;
        String info = "";
    }

    /**
     * Acts only while force-connect is on; a reply whose status is "error" shows the exit dialog
     * and fails the check, using the server's info text unless it is empty or the word "error".
     * For example, info "App disabled" gives status false with that text. With force-connect off,
     * the check always passes.
     */
    private CheckWidgetVO checkEmmStatus(EMMStartReportResVO emmStatus, int errorCode) {
        CheckWidgetVO result = new CheckWidgetVO();
        if (EMMAgent.getAppStatus().isForceConnected) {
            if ("error".equals(emmStatus.status)) {
                String errorMsg;
                if (!TextUtils.isEmpty(emmStatus.info)
                        && !emmStatus.info.equalsIgnoreCase("error")) {
                    errorMsg = emmStatus.info;
                } else {
                    errorMsg = EUExUtil.getString("exit_message_appid");
                }
                handleReportStatusError(mContext, mCurWData, errorMsg, errorCode);
                result.status = false;
                result.info = errorMsg;
            }
        } else {
            LogUtils.logDebug("EMM MainWidgetReport Verify Cancelled ===Error Network");
        }
        return result;
    }

    /**
     * Starts an update only when newAppUrl is non-empty, the matching config allows prompts, and
     * forceUpdate or needConfirm is anything but "false". For example, both "false" means no
     * prompt, while needConfirm null makes "false".equals(null) false, so a prompt is shown.
     */
    private void mainWidgetCheckUpdate(Context context, EMMStartReportResVO emmStatus) {
        boolean isShowUpgrade;
        if (isAutoReport) {
            isShowUpgrade = EMMAgent.getEMMConfig().isShowUpgradeAuto;
        } else {
            isShowUpgrade = EMMAgent.getEMMConfig().isShowUpgradeManual;
        }
        // 根据版本更新标志来控制微件的更新
        if (!TextUtils.isEmpty(emmStatus.newAppUrl)
                && (!"false".equals(emmStatus.forceUpdate) || !"false"
                        .equals(emmStatus.needConfirm)) && isShowUpgrade) {
            isWaitingForUpdate = true;
            // TODO 手机端EMM更新中保存灰度升级id
            GrayRelease.saveGrayReleaseStrategyId(context, emmStatus, mCurWData.m_appId);
            // TODO 根据差量更新的标记来控制是否差量更新
            if ("patch".equals(emmStatus.pkgType)) {
                // A patch package is applied only when patch updates are enabled; otherwise the
                // flag is cleared, nothing is waited on and no full-package prompt is shown
                // instead.
                if (EMMAgent.getAppStatus().isPatchUpdate) {
                    WidgetPatchUpdate.updateWidget(context, emmStatus, this, mHandler, mCurWData);
                } else {
                    LogUtils.logDebugO("emm patch updata, but isPatchUpdate is false!");
                    isWaitingForUpdate = false;
                }
            } else {
                // The dialog receives this thread object, so the prompt and the wait below act on
                // the same monitor.
                EmmDialog.showNewAppDialog(context, emmStatus, this, mCurWData);
            }
            // Blocks the start-up report until notify is called on this thread object or it is
            // interrupted; finish() interrupts it, the InterruptedException is caught, and the
            // report then carries on.
            synchronized (this) {
                if (isWaitingForUpdate) {
                    LogUtils.logDebugO("waitingForWidgetUpdateFiles");
                    try {
                        this.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * If the app-store plugin exists, the raw report text goes out in a package-restricted
     * broadcast, and the acknowledgement comes back to the receiver set up in widgetStartupThread.
     * Otherwise, the widget status is checked locally, but only if status checking is enabled.
     */
    private void subWidgetCheckUpdate(Context context, String reportResult, EMMStartReportResVO emmStatus, int errorCode) {
        if (EMMUtils.isAppStorePluginExist(context)) {
            Intent intent = new Intent("org.sytavik.emm.widgetupdate.event.action");
            intent.putExtra("updateInfo", reportResult);
            intent.putExtra("updateAppId", mCurWData.m_appId);
            intent.putExtra("isCheckAppStatus", EMMAgent.getAppStatus().widgetStatus);
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
            LogUtils.logDebug("emm startUp result:" + reportResult);
        } else {
            if (EMMAgent.getAppStatus().widgetStatus) {
                checkWidgetStatus(emmStatus, errorCode);
            }
        }
    }

    // TODO 判断EMM主微件状态
    private CheckWidgetVO checkWidgetStatus(EMMStartReportResVO emmStatus, int errorCode) {
        CheckWidgetVO result = new CheckWidgetVO();
        if ("000".equals(emmStatus.widgetStatus)) {
            String replceUrl = "";
            String errorMsg;
            if (!TextUtils.isEmpty(emmStatus.closeHints)
                    && !emmStatus.closeHints.equalsIgnoreCase("error")) {
                LinkedList<String> urlList = HttpMatchUtils.getUrlFromString(emmStatus.closeHints);
                if (urlList.size() == 0) {
                    errorMsg = emmStatus.closeHints;
                } else {
                    replceUrl = urlList.getLast();
                    errorMsg = emmStatus.closeHints.replace(replceUrl, "");
                }
            } else {
                errorMsg = EUExUtil.getString("exit_message_server");
            }
            handleReportStatusError(mContext, mCurWData, errorMsg, replceUrl, errorCode);
            result.status = false;
            result.info = errorMsg;
        }
        return result;
    }

    /**
     * Passes an empty replacement URL and uses mContext rather than the context parameter.
     */
    private void handleReportStatusError(Context context, EMMWWidgetData wData, String errorMsg, int errorCode) {
        handleReportStatusError(mContext, wData, errorMsg, "", errorCode);
    }

    private void handleReportStatusError(Context context, EMMWWidgetData wData, String errorMsg, String replceVerUrl, int errorCode) {
        // errorCode为-3且配置不允许退出应用时，不弹出退出框
        if(errorCode != -3 || EMMAgent.getEMMConfig().isExitApp){
            EmmDialog.showExitAppDialog(mContext, wData, errorMsg, replceVerUrl);
        }
    }

    /**
     * Returns 0 to ask widgetStartup to retry (empty result on the first or second try), 2 after
     * data was erased, and 1 otherwise. For example, an empty result at retryTime 1 returns 0; at
     * retryTime 3 it shows the failure handling and returns 1.
     */
    private int parseStartReportResult(Context context, WidgetStartUpVO widgetStartUpInfo, String baseMsg, String url, int retryTime) {
        int ret = 1;
        String result = widgetStartUpInfo.getResult();
        int errorCode = widgetStartUpInfo.getErrorCode();
        if (!TextUtils.isEmpty(result)) {
            EMMStartReportResVO emmStatus = null;
            try {
                // Parses only when the error code counts as success, so any other code leaves
                // emmStatus null and falls to the failure branch below.
                if (EMMUtils.isWidgetStartRepotSuccess(errorCode)) {
                    emmStatus = EMMDataMgr.parseStartReportJsonResult(result);
                }
                boolean isReportSuccess = false;
                if (emmStatus != null) {
                    isReportSuccess = true;
                }
                // The raw reply is saved even when it was not parsed.
                EMMUtils.saveWidgetReportResult(context, mCurWData, result);
                if (isReportSuccess) {
                    // TODO 判断是否需要擦除数据
                    if ("true".equals(emmStatus.eraseData)) {
                        // TODO ****手机端EMM 收到擦除数据指令后弹出提示框****
                        EmmDialog.showEraseDataDialog(context, EUExUtil.getString("plugin_uexemm_erase_data_msg"));
                        // Message code sent to the handler after erasing: 28 for the main widget
                        // (type 0), 29 for others.
                        int what;
                        if(mCurWData.m_wgtType == 0){
                            // 擦除数据时保留assets下文件是否已复制完成的标记
                            boolean isCopyAssetsFinish = SharedPrefUtils.getBoolean(mContext, "widgetOneConfig", "copyAssetsFinish", false);
                            FileUtils.eraseMainAppData(context, mCurWData.m_widgetPath);
                            SharedPrefUtils.putBoolean(mContext, "widgetOneConfig", "copyAssetsFinish", isCopyAssetsFinish);
                            what = 28;
                        }else{
                            FileUtils.eraseSubAppData(context, mCurWData.m_appId);
                            what = 29;
                        }
                        SharedPrefUtils.putString(mContext, "app",
                                "erased_data_flg", "true");
                            // Sends the message three seconds after the erase, keyed by the app
                            // id; the method then returns 2, so widgetStartup skips the completion
                            // callback.
                            mHandler.sendMessageDelayed(mCurWData.m_appId,what, 3000);
                        // 擦除数据后返回2
                        ret = 2;
                    } else {
                            // Clears the erase marker set by an earlier erase reply.
                            SharedPrefUtils.putString(mContext, "app",
                                    "erased_data_flg", "false");
                        SharedPrefUtils.putBoolean(mContext, "app",
                                "enableScreenshot", emmStatus.enableScreenShot);
                        // 保存EMM主微件和当前应用状态，全局缓存
                        EMMUtils.saveWidgetStatus(context, emmStatus, baseMsg, url, mCurWData);

                        // 检查主应用的状态
                        CheckWidgetVO cWidgetVO = checkEmmStatus(emmStatus, errorCode);
                        // On a failed check, the result text is replaced with the message; the
                        // error code is left unchanged.
                        if (!cWidgetVO.status) {
                            widgetStartUpInfo.setResult(cWidgetVO.info);
                        } else {
                            /** START:判断推送信息是否需要做修改 **/
                            String spName = "saveData";
                            String pushService = "org.sytavik.wbpalmstar.platform.push.PushService";
                            if (mCurWData.m_wgtType != 0) {
                                spName += mCurWData.m_appId;
                            }
                            // Push settings are applied only for type 0.
                            if (mCurWData.m_wgtType == 0) {
                                //判断是否开启推送
                                if(!EMMAgent.getAppStatus().widgetPush){
                                    // Forces push off when push is disabled in the app status,
                                    // before the value is stored.
                                    emmStatus.pushMes = "0";
                                }
                                SharedPrefUtils.putString(mContext, spName, "pushMes", emmStatus.pushMes);
                                // The local value defaults to the server value, so with no local
                                // setting stored, pushType follows the server. Push type 1 is set
                                // only when both are "1"; for example, server "1" with local "0"
                                // gives 0.
                                String localPushMes = SharedPrefUtils.getString(mContext, spName, "localPushMes", emmStatus.pushMes);
                                int pushType = 0;
                                if ("1".equals(emmStatus.pushMes) && "1".equals(localPushMes)) {
                                    pushType = 1;
                                }
                                Intent myIntent = new Intent();
                                // Starts the push service by explicit component, passing pushType
                                // as the "type" extra.
                                ComponentName cnName = new ComponentName("org.sytavik.wbpalmstar.platform.push",pushService);
                                myIntent.setComponent(cnName);
                                myIntent.putExtra("type", pushType);
                                context.startService(myIntent);
                            }
                            // 版本检查
                            if (mCurWData.m_wgtType == 0) {
                                // The main widget's update prompt can block this thread in
                                // mainWidgetCheckUpdate before the checks below run.
                                if (EMMAgent.getAppStatus().appUpdate) {
                                    mainWidgetCheckUpdate(context, emmStatus);
                                }
                                // A status check that fails replaces the result text, which then
                                // reaches the completion callback.
                                if (EMMAgent.checkAppStatus && EMMAgent.getAppStatus().widgetStatus) {
                                    CheckWidgetVO checkWidgetVO = checkWidgetStatus(emmStatus, errorCode);
                                    if (!checkWidgetVO.status) {
                                        widgetStartUpInfo.setResult(checkWidgetVO.info);
                                    }
                                }
                            } else {
                                // 版本检查
                                subWidgetCheckUpdate(context, result, emmStatus, errorCode);
                            }
                            LogUtils.logDebug("widgetstartreport finish");

                            // TODO 根据自由应用设置，是否准入参数
                            if(!EMMAgent.getAppStatus().widgetParam){
                                LogUtils.logDebugO("widgetParam is close, so appParam will set null!");
                                emmStatus.appParam = "";
                            }
                            SharedPrefUtils.putString(mContext, spName, "appParam",
                                    emmStatus.appParam);
                            /**扩展，主微件启动成功后继续判断是否需要处理其他操作*/
                            if (EMMAgent.mStartResultListener != null) {
                                EMMAgent.mStartResultListener.disablePlugins(mContext, mCurWData.m_wgtType,
                                        emmStatus.widgetPlugins, spName);
                                EMMAgent.mStartResultListener.disableWindows(mContext, mCurWData.m_wgtType,
                                        emmStatus.widgetWnds, spName);
                            }
                            /** START:判断日志是否需要发送 **/
                            // TODO 判断是否需要发送应用统计日志，如果开启则发送
                            if (EMMAgent.PLATFORM_VERSION == 3
                                    && EMMAgent.getAppStatus().widgetAnalytics
                                    && !TextUtils.isEmpty(emmStatus.reportMethod) && (
                                    EMMUtils.getAnalyticsHost()
                                            .contains("appIn")
                            )) {
                                if (mCurWData.m_wgtType == 0) {
                                    // The main analytics thread is started at most once per
                                    // process, while a sub-widget thread is stopped and replaced
                                    // on every report.
                                    if (AnalyticsAgent.analyticsThread == null) {
                                        AnalyticsAgent.analyticsThread = new AnalyticsThread(mContext,
                                                mCurWData, Integer.parseInt(emmStatus.reportMethod));
                                        AnalyticsAgent.analyticsThread.start();
                                    }
                                } else {
                                    if (AnalyticsAgent.subWidgetReportThread != null) {
                                        AnalyticsAgent.subWidgetReportThread.stopSelf();
                                        AnalyticsAgent.subWidgetReportThread = null;
                                    }
                                    AnalyticsAgent.subWidgetReportThread =
                                            new SubWidgetAnalyticsThread(mCurWData, mContext, Integer.parseInt(
                                                    emmStatus.reportMethod));
                                    AnalyticsAgent.subWidgetReportThread.start();
                                }

                            }
                            /** END **/

                        }
                    }
                } else {
                    // 启动请求数据返回异常时，将errorCode置-1
                    if (3 == EMMAgent.PLATFORM_VERSION) {
                        widgetStartUpInfo.setErrorCode(-1);
                    }
                    // Error code -2 skips the force-connect failure handling.
                    if (-2 != errorCode) {
                        checkIsForceConnected(context, errorCode, result);
                    }
                }
            } catch (Exception e) {
                // Any exception, including a failed parse, is treated as a failed report and shows
                // the generic failure message when force-connect is on.
                e.printStackTrace();
                LogUtils.oe("Emm Verify Cancelled : Error Network", e);
                checkIsForceConnected(context, errorCode, EUExUtil.getString("plugin_uexemm_mamfail_msg"));
            }
        } else {
            // 启动请求数据返回异常时，将errorCode置-1
            widgetStartUpInfo.setErrorCode(-1);
            // The third empty reply ends the retries, matching the retry limit in widgetStartup's
            // loop.
            if (retryTime >= 3) {
                checkIsForceConnected(context, errorCode, EUExUtil.getString("plugin_uexemm_mamfail_msg"));
            } else {
                ret = 0;
            }
        }
        return ret;
    }

    /**
     * Without a network under force-connect, this shows the failure dialog and sends neither the
     * request nor a completion callback.
     */
    private void widgetStartup(String softToken) {
        LogUtils.logDebug("widgetStartup widget type = " + mCurWData.m_wgtType);
        if (EMMAgent.getAppStatus().isForceConnected && !NetworkUtils.isNetworkAvailable(mContext)) {
            EmmDialog.showMAMFail(mContext, mCurWData);
        } else {
            // Platforms other than version 3 report only after the tenant's first start; on the
            // first start, JS callback 24 is sent instead.
            if (EMMAgent.PLATFORM_VERSION == 3 || !EMMUtils.isAppFirstStart(EMMUtils.getTenantAccount(mContext))) {
                WidgetStartUpVO widgetStartUpInfo = new WidgetStartUpVO();
                int reportRet;
                int retryTimes = 0;
                EMMWWidgetData startAuthData;
                if(mCurWData.m_wgtType == 0){
                    // Type 0 authenticates with the root widget data; other widgets authenticate
                    // with their own.
                    startAuthData = EMMAgent.s_rootWgt;
                }else{
                    startAuthData = mCurWData;
                }
                // Repeats only while parseStartReportResult returns 0, for at most three attempts,
                // each rebuilding the URL and message.
                do {
                    String url = EMMURLMgr.getUrlStartReport();
                    retryTimes += 1;
                    String baseMsg;
                    // Non-3 platforms post a JSON form and rebuild the result object from the
                    // reply. Version 3 appends the soft token, posts a stream, sends the raw reply
                    // to JS callback 100 on every attempt, and always sets error code 0.
                    if (EMMAgent.PLATFORM_VERSION != 3) {
                        JSONObject jsonMsg = SafetyVerify.getStartAuthorizeMsgExV4(mContext, startAuthData);
                        // 认证请求
                        String result = EMMHttpURLConnection.sendPostRequestByForm(mContext, mCurWData, url, EMMDataMgr
                                .putDataToJsonObj(jsonMsg), false).getResult();
                        baseMsg = jsonMsg.toString();
                        widgetStartUpInfo = EMMDataMgr.changeToWidgetStartUpInfo(result);
                    } else {
                        url += softToken;
                        baseMsg = SafetyVerify.getStartAuthorizeMsgEx(mContext, startAuthData);
                        // 认证请求
                        String result = EMMHttpURLConnection.sendPostRequestByStream(mContext, mCurWData, url, baseMsg)
                                .getResult();
                        // 处理V3.0主微件启动验证上报返回值
                        EMMAgent.getInstance().getEUExEMMInstance().onJsCallback(100, result);
                        widgetStartUpInfo.setResult(result);
                        widgetStartUpInfo.setErrorCode(0);
                    }
                    // The root check runs after every attempt for type 0 and may end the process.
                    if (mCurWData.m_wgtType == 0) {
                        // 主应用启动上报后才判断是否被root
                        checkRoot();
                    }
                    reportRet = parseStartReportResult(mContext, widgetStartUpInfo, baseMsg, url, retryTimes);
                } while (reportRet == 0 && retryTimes < 3);
                /** START:判断是否需要发送错误日志的接口 **/
                if (EMMAgent.PLATFORM_VERSION == 3) {
                    // After the loop on version 3, any stored error log is uploaded and the reply
                    // is only logged.
                    String stringError = AnalyticsAgent.getError(mContext);
                    if (!TextUtils.isEmpty(stringError)) {
                        String res = EMMHttpURLConnection.sendPostRequestByStream(mContext, mCurWData,
                                EMMURLMgr.getUrlErrorReport() + EMMTokenUtils.getSoftToken
                                        (mContext, mCurWData),
                                stringError).getResult();
                        LogUtils.logDebug("error res == " + res);
                    }
                }
                /** END **/
                if (2 != reportRet) {
                    if (mCurWData.m_wgtType == 0) {
                        mainWidgetStartReportComplete(isAutoReport, widgetStartUpInfo);
                    }
                }
            } else {
                EMMAgent.getInstance().getEUExEMMInstance().onJsCallback(24, null);
            }
        }
    }

    /**
     * 判断是否退出应用
     *
     * @param context
     * @param errorCode
     * @param errMsg
     */
    private void checkIsForceConnected(Context context, int errorCode, String errMsg) {
        // With force-connect off, a failed verification is only logged and the app carries on.
        if (EMMAgent.getAppStatus().isForceConnected) {
            // errorCode为-3且配置不允许退出应用时，不弹出提示框
            if(errorCode != -3 || EMMAgent.getEMMConfig().isExitApp){
                EmmDialog.showMAMFail(context, errMsg, mHandler, mCurWData, isAutoReport);
            }
        } else {
            LogUtils.logError("Emm Verify fail, but ForceConnected: false.So you can enter the app.");
            LogUtils.logDebugO("Emm Verify fail, but ForceConnected: false.So you can enter the app.");
        }
    }

    /**
     * 微件启动成功后判断后续操作
     *
     * @param isAutoReport     自动上报或者手动上报的标记
     * @param widgetStartUpInfo
     */
    private void mainWidgetStartReportComplete(boolean isAutoReport, WidgetStartUpVO widgetStartUpInfo) {
        // Builds the callback JSON: error code 0 gives {"status":"ok"}. Otherwise, for example -1
        // with result R, it gives {"status":"fail","info":{"errorCode":-1,"errorInfo":R}}, sent
        // with code 22 or 23.
        JSONObject json = new JSONObject();
        int what;
        if (isAutoReport) {
            what = 22;
        } else {
            what = 23;
        }
        try {
            int errorCode = widgetStartUpInfo.getErrorCode();
            if(errorCode == 0){
                json.put("status", "ok");
            }else {
                json.put("status", "fail");
                JSONObject errorJson = new JSONObject();
                errorJson.put("errorCode", errorCode);
                errorJson.put("errorInfo", widgetStartUpInfo.getResult());
                json.put("info", errorJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtils.logDebug("mainWidgetStartReportComplete");
        EMMAgent.getInstance().getEUExEMMInstance().onJsCallback(what, json.toString());
    }

    /**
     * On a rooted device with root checking on, this shows the exit dialog, waits five seconds so
     * the dialog is visible, then kills the process even if the sleep is interrupted.
     */
    private void checkRoot() {
        if (EMMAgent.getAppStatus().checkRoot && DeviceInfo.deviceBeRoot()) {
            EmmDialog.showExitAppDialog(mContext, mCurWData, EUExUtil.getString("plugin_uexemm_not_root_prompt"));
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    public void run() {
        LogUtils.logDebug("Thread " + mThreadType);
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        String softToken = EMMTokenUtils.getSoftToken(mContext, mCurWData);
        String result;
        String accessToken;
        switch (mThreadType) {
            case 0: // 启动上报
                widgetStartup(softToken);
                break;

            case 1: // 获取登录属性
                if (EMMAgent.PLATFORM_VERSION != 3) {
                    result = EMMHttpURLConnection.sendPostRequestByForm(mContext, mCurWData,
                            EMMURLMgr.getUrlGetLoginProperty(), mJsonData, false).getResult();
                    if (!TextUtils.isEmpty(result)) {
                        result = EMMDataMgr.changeToV3Result(result);
                    }
                } else {
                    // Version 3 uses a GET request whose URL has its {appId} placeholder filled
                    // in.
                    String url = EMMURLMgr.getUrlGetLoginProperty();
                    url = url.replace("{appId}", mAppId);
                    result = EMMHttpURLConnection.sendGetRequest(mContext,mCurWData, url).getResult();
                }
                // For types 1–9, the callback code equals the type; types 10, 11, 12 and 13 report
                // as 14, 19, 21 and 25.
                mHandler.send2Callback(result, 1);
                break;

            case 2: // 注册
                result = EMMHttpURLConnection.sendPostRequestByForm(mContext, mCurWData,
                        EMMURLMgr.getUrlRegist(), mJsonData, false).getResult();
                if (EMMAgent.PLATFORM_VERSION != 3 &&
                        !TextUtils.isEmpty(result)) {
                    result = EMMDataMgr.changeToV3Result(result);
                }
                mHandler.send2Callback(result, 2);
                break;

            case 3: // 登录
                boolean isCaAuth = false;
                String urlLogin;
                // CA login is used only when certificate data was supplied and its flag is set.
                if (mCertInfo != null) {
                    isCaAuth = mCertInfo.isCaAuth;
                }
                if (isCaAuth) {
                    // The CA URL combines the certificate's base URL with the login interface
                    // path, and the CA flag is passed on to the POST.
                    urlLogin = mCertInfo.caUrl + EMMURLMgr.getUrlLoginInterface();
                } else {
                    urlLogin = EMMURLMgr.getUrlLogin();
                }
                if (EMMAgent.PLATFORM_VERSION == 3) {
                    urlLogin += softToken;
                }

                result = EMMHttpURLConnection.sendPostRequestByForm(mContext, mCurWData, urlLogin, mJsonData,
                        isCaAuth).getResult();
                if (EMMAgent.PLATFORM_VERSION != 3 &&
                        !TextUtils.isEmpty(result)) {
                    result = EMMDataMgr.changeToV3Result(result);
                }

                // Login reads the token through the generic V3 value parser, types 4 and 5 use
                // parseAccessToken, and each saves the token under mAppId.
                accessToken = EMMDataMgr.parseValueFromV3Result(result, "accessToken");
                EMMTokenUtils.saveAccessToken(mContext, mAppId, accessToken);
                mHandler.send2Callback(result, 3);
                break;

            case 4: // 单点登录
                String urlSSLogin = EMMURLMgr.getUrlSSLogin();
                if (EMMAgent.PLATFORM_VERSION == 3) {
                    urlSSLogin += softToken;
                }
                result = EMMHttpURLConnection.sendPostRequestByForm(mContext, mCurWData, urlSSLogin, mJsonData, false).getResult();
                if (EMMAgent.PLATFORM_VERSION != 3 &&
                        !TextUtils.isEmpty(result)) {
                    result = EMMDataMgr.changeToV3Result(result);
                }
                accessToken = EMMDataMgr.parseAccessToken(result);
                EMMTokenUtils.saveAccessToken(mContext, mAppId, accessToken);
                mHandler.send2Callback(result, 4);
                break;

            case 5: // 绑定用户关系
                String urlUserRelation = EMMURLMgr.getUrlBindUserRelation();
                if (EMMAgent.PLATFORM_VERSION == 3) {
                    urlUserRelation += softToken;
                }
                result = EMMHttpURLConnection.sendPostRequestByForm(mContext, mCurWData,
                        urlUserRelation, mJsonData, false).getResult();
                if (EMMAgent.PLATFORM_VERSION != 3 &&
                        !TextUtils.isEmpty(result)) {
                    result = EMMDataMgr.changeToV3Result(result);
                }
                accessToken = EMMDataMgr.parseAccessToken(result);
                EMMTokenUtils.saveAccessToken(mContext, mAppId, accessToken);
                mHandler.send2Callback(result, 5);
                break;

            case 6: // 验证码
                // Types 6–8 always append the soft token whatever the platform version and send
                // the reply unconverted.
                String urlValCode = EMMURLMgr.getUrlValidateCode() + softToken;
                result = EMMHttpURLConnection.sendPostRequestByForm(mContext, mCurWData, urlValCode, mJsonData, false).getResult();
                mHandler.send2Callback(result, 6);
                break;

            case 7: // 绑定其他信息
                String urlBindOther = EMMURLMgr.getUrlBoundOtherInfo() + softToken;
                result = EMMHttpURLConnection.sendPostRequestByForm(mContext, mCurWData, urlBindOther, mJsonData, false).getResult();
                mHandler.send2Callback(result, 7);
                break;

            case 8: // 验证绑定码
                String urlBindCode = EMMURLMgr.getUrlValidateBindCode() + softToken;
                result = EMMHttpURLConnection.sendPostRequestByForm(mContext, mCurWData, urlBindCode, mJsonData, false).getResult();
                mHandler.send2Callback(result, 8);
                break;

            case 9: // 登出
                String urlLogout = EMMURLMgr.getUrlLogout();
                if (EMMAgent.PLATFORM_VERSION == 3) {
                    urlLogout += softToken;
                }
                result = EMMHttpURLConnection.sendPostRequestByForm(mContext, mCurWData, urlLogout, mJsonData, false).getResult();
                mHandler.send2Callback(result, 9);
                break;

            case 10: // 获取验证图片
                String urlVerifImage = EMMURLMgr.getUrlGetVerificationImage();
                if(EMMAgent.PLATFORM_VERSION == 3){
                    urlVerifImage += softToken;
                }
                File path = mContext.getExternalCacheDir();
                LogUtils.logDebugO(EMMURLMgr.getUrlGetVerificationImage());
                // A millisecond timestamp in the name keeps repeated downloads in separate files.
                String fileName = "verify" + System.currentTimeMillis() + ".jpg";
                File imageFile = new File(path, fileName);
                boolean isSuccess = EMMHttpURLConnection.getNetworkFile(mContext, mCurWData, urlVerifImage,
                        mJsonData, "application/x-www-form-urlencoded", "POST", imageFile);

                JSONObject json = new JSONObject();
                try {
                    json.put("status", isSuccess?"ok":"fail");
                    JSONObject imageInfo = new JSONObject();
                    imageInfo.put("imagePath", imageFile.getAbsolutePath());
                    // On failure, info is an empty string rather than an object, though the image
                    // path was still built.
                    json.put("info", isSuccess?imageInfo:"");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                result = json.toString();
                System.out.println(result);
                // JSONObject.toString escapes each slash of the path as \/; removing backslashes
                // gives the callback a plain file path.
                result = result.replaceAll("\\\\","");
                System.out.println(result);
                mHandler.send2Callback(result,14);
                break;

            case 11: // 修改密码
                String urlChangePwd = EMMURLMgr.getUrlChangePassword();
                if (EMMAgent.PLATFORM_VERSION == 3) {
                    urlChangePwd += softToken;
                }
                result = EMMHttpURLConnection.sendPostRequestByForm(mContext, mCurWData, urlChangePwd, mJsonData, false).getResult();
                if (EMMAgent.PLATFORM_VERSION != 3 &&
                        !TextUtils.isEmpty(result)) {
                    result = EMMDataMgr.changeToV3Result(result);
                }
                mHandler.send2Callback(result, 19);
                break;

            case 12: // 查询用户证书
                // Without certificate data, this type does nothing and sends no callback.
                if(mCertInfo != null){
                    showQueryUserCertDialog(mContext);
                }
                break;

            case 13: // 解除用户关系
                String url = EMMURLMgr.getUrlReleaseUserRelation();
                if (EMMAgent.PLATFORM_VERSION == 3) {
                    url += softToken;
                }
                result = EMMHttpURLConnection.sendPostRequestByForm(mContext, mCurWData,
                        url, mJsonData, false).getResult();
                // Unlike the other types, type 13 converts a non-empty reply on every platform
                // version.
                if (!TextUtils.isEmpty(result) ){
                    result = EMMDataMgr.changeToV3Result(result);
                }
                mHandler.send2Callback(result, 25);
                break;

            default:
                LogUtils.logDebug("unknown threadType");
                break;
        }
    }

    /**
     * run() executes off the main thread, so the dialog is built and shown through a handler on
     * the main looper.
     */
    private void showQueryUserCertDialog(final Context context) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                final QueryUserCertDialog dialog = new QueryUserCertDialog(context, EUExUtil.getResStyleID("plugin_emm_query_user_cert_style"));
                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                // setParams overrides the MATCH_PARENT values just set with the screen width and
                // the height minus the decor view's top.
                setParams(context, lp);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setOnDialogButtonClickListener(new QueryUserCertDialog.OnDialogButtonClickListener() {
                    @Override
                    public void onDialogButtonClick(View v, String checkCode) {
                        if(EUExUtil.getResIdID("plugin_uexemm_query_ueser_cert_btn") ==v.getId()){
                            // The click arrives on the main thread, so the download runs on a new
                            // thread, because Android forbids network access on the main thread.
                            new Thread(() -> queryUserCert(checkCode)).start();
                            dialog.dismiss();
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * The context must be an Activity, or the casts throw. For example, heightPixels 1920 and a
     * decor top of 0 give a height of 1920.
     */
    private static void setParams(Context context, ViewGroup.LayoutParams lay) {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        Rect rect = new Rect();
        View view = ((Activity) context).getWindow().getDecorView();
        view.getWindowVisibleDisplayFrame(rect);
        lay.height = dm.heightPixels - view.getTop();
        lay.width = dm.widthPixels;
    }

    /**
     * Downloads the certificate to a file in the app's files directory named by the MD5 of the
     * user name plus a timestamp, and sends callback 21 with the path on success or a failure
     * message otherwise.
     */
    private void queryUserCert(String checkCode) {
        String url = EMMURLMgr.getUrlQuertyCert() + checkCode;
        JSONObject jsonRes = new JSONObject();
        try {
            boolean flg = true;
            String certPath = mContext.getFilesDir() + "/" + MD5Encryption.getMD5Code(mCertInfo.userName + SystemTime.getSpecialFormatTime("yyyyMMddhhmmss"));
            File file = new File(certPath);
            // Removes a leftover file at the same path before downloading into it.
            if (file.exists()) {
                file.delete();
            }
            if (EMMHttpURLConnection.getNetworkFile(mContext, mCurWData, url, "POST", file)) {
                // On success, the path is stored on the shared certificate object and in
                // preferences, keyed by the MD5 of the user name.
                mCertInfo.certPath = certPath;
                saveCaCert(mCertInfo.userName, certPath);
            } else {
                flg = false;
            }
            if (flg) {
                JSONObject json = new JSONObject();
                json.put("certPath", certPath);
                jsonRes.put("status", "ok");
                jsonRes.put("info", json);
            } else {
                jsonRes.put("status", "fail");
                jsonRes.put("info", "CA证书下载失败");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mHandler.send2Callback(jsonRes.toString(), 21);
    }

    /**
     * Interrupting wakes a thread blocked in mainWidgetCheckUpdate's wait; the connection is
     * closed through a static call rather than on this thread alone.
     */
    public void finish() {
        this.interrupt();
        EMMHttpURLConnection.close();
    }

    /**
     * 杀死当前进程
     */
    public void killMyPid() {
        // Ends the whole app process, not just this thread.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * An empty path is only logged, so any earlier stored path for that user stays in place.
     */
    private void saveCaCert(String loginName, String certPath){
        if(TextUtils.isEmpty(certPath)){
            LogUtils.logDebug("CA证书路径为空");
        }else{
            SharedPrefUtils.putString(mContext, "cert_infor", MD5Encryption.getMD5Code(loginName), certPath);
        }
    }
}
