/*
 * Receives engine lifecycle and navigation events for the EMM plugin. On widget start it
 * initialises the shared EMMAgent and reads its config. For the main widget it decodes the app
 * key, loads the app status, registers the certificate when needed, and installs a listener that
 * persists disabled plugins and windows. It then sends the start report only if auto start
 * reporting is on. Window, popup and app events become setStartView/setEndView calls on the
 * AnalyticsAgent. analyticsAgent and mContext are first set in onWidgetStart, so the other
 * callbacks depend on it having run first.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.engine.EngineEventListener;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.StartReportResultListener;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.AppEncryption;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMDataMgr;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SafetyVerify;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMConfigVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * EBrowser Application打开的时间触发监听
 *
 */
public class EMMEngineEventListener implements EngineEventListener {

    /**
     * Singleton shared with the rest of the plugin; cleared in onAppStop.
     */
    private EMMAgent emmAgent;
    private AnalyticsAgent analyticsAgent = null;
    /**
     * Keeps the first context passed to onWidgetStart. Later starts do not replace it, and the app
     * resume, pause and stop handlers use it.
     */
    private Context mContext;

    public EMMEngineEventListener() {
        LogUtils.logDebug( "EMMEngineEventListener Be Created!!");
        emmAgent = EMMAgent.getInstance();
    }

    @Override
    public void onWidgetStart(int wgtType, WWidgetData wgtData, Context ctx) {
        LogUtils.logDebug("EMMEngineEventListener onWidgetStart");
        emmAgent.initEMM(ctx);
        EMMConfigVO emmConfig = EMMAgent.getEMMConfig();
        if (mContext==null) {
            mContext=ctx;
        }
        // Created once and reused for every later widget start and view event.
        if (analyticsAgent==null) {
            analyticsAgent = AnalyticsAgent.getInstance(ctx);
        }
        //与大平台版本交互Data版本
        EMMWWidgetData wDataPlugin = EngineWDataManager.wWidgetData2Plugin(wgtData);
        switch (wgtType) {
            case 0:
                // Main widget (type 0): the app key comes from resources and is decoded before
                // being stored on the copy.
                String inAppKey = EUExUtil.getString("appkey");
                inAppKey = AppEncryption.decodeStr(inAppKey);
                wDataPlugin.m_appkey = inAppKey;
                emmAgent.setAppStatus(EMMDataMgr.getAppStatus(ctx, wDataPlugin.m_appId));
                // A client certificate is set only when auto reporting is on and the loaded app
                // status requires a certificate. The certificate path depends on the isPatchUpdate
                // flag.
                if (emmConfig.isAutoStartReport &&
                        EMMAgent.getAppStatus().isCertificate) {
                    emmAgent.setClientCertVO(
                            SafetyVerify.getCertificatepath(ctx, EMMAgent.getAppStatus().isPatchUpdate),
                            EUExUtil.getCertificatePsw(ctx, wDataPlugin.m_appId)
                    );
                }
                // The listener captures wgtData so that disabled plugin and window lists returned
                // by the start report are saved against the engine's widget data.
                emmAgent.initApp(ctx, wDataPlugin, new StartReportResultListener() {
                    @Override
                    public void disablePlugins(Context ctx, int widgetType, String disablePlugins, String spName) {
                        ParserStartReportRes.saveDisablePlugins(ctx, wgtData, widgetType, disablePlugins, spName);
                    }

                    @Override
                    public void disableWindows(Context ctx, int widgetType, String disableWindows, String spName) {
                        ParserStartReportRes.saveDisableWindows(ctx, wgtData, widgetType, disableWindows, spName);
                    }
                });
                if (emmConfig.isAutoStartReport) {
                    // The last argument is true here and false for type 1, which separates the
                    // main widget's report from the sub-widget's report.
                    emmAgent.widgetStartup(ctx, wDataPlugin, emmAgent.getEUExEMMInstance().cbHandler, true);
                } else {
                    LogUtils.logError("config.xml set widget AutoStartReport for false!");
                }
                break;
            case 1:
                // Type 1 reports only when the engine's own data carries an app key. Other wgtType
                // values get only the shared setup above.
                if (!TextUtils.isEmpty(wgtData.m_appkey)) {
                    emmAgent.widgetStartup(ctx, wDataPlugin, emmAgent.getEUExEMMInstance().cbHandler, false);
                } else {
                    LogUtils.logDebug("subWidget appkey is null.");
                }
                break;
        }
    }

    @Override
    public void onWindowOpen(String beEndUrl, String beShowUrl,
                             String[] beEndPopUrls) {
        LogUtils.logDebug("EMMEngineEventListener onWindowOpen");
        // Across the handlers, setStartView's third argument is 0 for open, resume, start and
        // popup open, and 1 for close, back and forward. Its fourth argument is 1 only when the
        // shown view is a popup. setEndView's second argument is 1 for a window left by open, back
        // or forward, 0 for popups and closed windows, and 2 only on pause.
        analyticsAgent.setStartView(beEndUrl, beShowUrl, 0, 0);
        analyticsAgent.setEndView(beEndUrl, 1);
        // Every popup of the window being left is ended with flag 0.
        for (String beEndPopupUrl : beEndPopUrls) {
            analyticsAgent.setEndView(beEndPopupUrl, 0);
        }
    }

    @Override
    public void onWindowClose(String beEndUrl, String beShowUrl,
                              String[] beEndPopUrls, String[] beShowPopUrls) {
        LogUtils.logDebug("EMMEngineEventListener onWindowClose");
        // Unlike open, the old window is ended before the new one is started.
        analyticsAgent.setEndView(beEndUrl, 0);
        analyticsAgent.setStartView(beEndUrl, beShowUrl, 1, 0);
        for (String beEndPopupUrl : beEndPopUrls) {
            analyticsAgent.setEndView(beEndPopupUrl, 0);
        }
        for (String beShowPopupUrl : beShowPopUrls) {
            // Popups reappearing on the shown window are started with that window's URL as their
            // parent.
            analyticsAgent.setStartView(beShowUrl, beShowPopupUrl, 1, 1);
        }
    }

    @Override
    public void onWindowBack(String beEndUrl, String beShowUrl,
                             String[] beEndPopUrls, String[] beShowPopUrls) {
        LogUtils.logDebug("EMMEngineEventListener onWindowBack");
        // Back and forward produce the same call sequence and differ from close only in the end
        // flag.
        analyticsAgent.setEndView(beEndUrl, 1);
        analyticsAgent.setStartView(beEndUrl, beShowUrl, 1, 0);
        for (String beEndPopupUrl : beEndPopUrls) {
            analyticsAgent.setEndView(beEndPopupUrl, 0);
        }
        for (String beShowPopupUrl : beShowPopUrls) {
            analyticsAgent.setStartView(beShowUrl, beShowPopupUrl, 1, 1);
        }
    }

    @Override
    public void onWindowForward(String beEndUrl, String beShowUrl,
                                String[] beEndPopUrls, String[] beShowPopUrls) {
        LogUtils.logDebug("EMMEngineEventListener onWindowForward");
        analyticsAgent.setEndView(beEndUrl, 1);
        analyticsAgent.setStartView(beEndUrl, beShowUrl, 1, 0);
        for (String beEndPopupUrl : beEndPopUrls) {
            analyticsAgent.setEndView(beEndPopupUrl, 0);
        }
        for (String beShowPopupUrl : beShowPopUrls) {
            analyticsAgent.setStartView(beShowUrl, beShowPopupUrl, 1, 1);
        }
    }

    @Override
    public void onPopupOpen(String curWindowUrl, String beShowPopUrl) {
        LogUtils.logDebug("EMMEngineEventListener onPopupOpen");
        analyticsAgent.setStartView(curWindowUrl, beShowPopUrl, 0, 1);
    }

    @Override
    public void onPopupClose(String beEndPopUrl) {
        LogUtils.logDebug("EMMEngineEventListener onPopupClose");
        analyticsAgent.setEndView(beEndPopUrl, 0);
    }

    @Override
    public void onAppResume(String curWindowUrl, String beShowWindowUrl,
                            String[] beShowPopUrls) {
        LogUtils.logDebug("EMMEngineEventListener onAppResume");
        analyticsAgent.setStartView(curWindowUrl, beShowWindowUrl, 0, 0);
        for (String beShowPopupUrl : beShowPopUrls) {
            analyticsAgent.setStartView(beShowWindowUrl, beShowPopupUrl, 0, 1);
        }
        // Views are restarted before the app is marked active.
        analyticsAgent.setAppBecomeActive(mContext);
    }

    @Override
    public void onAppPause(String curWindowUrl, String beShowWindowUrl,
                           String[] beEndPopUrls) {
        LogUtils.logDebug("EMMEngineEventListener onAppPause");
        // Flag 2 appears only here.
        analyticsAgent.setEndView(curWindowUrl, 2);
        for (String beEndPopupUrl : beEndPopUrls) {
            analyticsAgent.setEndView(beEndPopupUrl, 0);
        }
        analyticsAgent.setAppBecomeBackground(mContext);
    }

    @Override

    public void onAppStart(String startUrl) {
        LogUtils.logDebug("EMMEngineEventListener onAppStart");
        int index = startUrl.lastIndexOf('/');
        if (index > 0) {
            startUrl = startUrl.substring(index + 1);
        }
        // A null origin marks the first view of the app.
        analyticsAgent.setStartView(null, startUrl, 0, 0);
		analyticsAgent.initAppOnlineTime();
    }

    @Override
    public void onAppStop() {
        LogUtils.logDebug("EMMEngineEventListener onAppStop");
        // The app is marked background before the agents are cleared, because it needs
        // analyticsAgent's current state.
        analyticsAgent.setAppBecomeBackground(mContext);
        emmAgent.clear();
        analyticsAgent.clear();
    }

    @Override
    public void onOther(int type, Object obj) {
        // Other event types are only logged.
        LogUtils.logDebug("EMMEngineEventListener onOther");
    }

    /**
     * Push handling is not done by this listener; the four push callbacks are empty.
     */
    @Override
    public void setPushInfo(Context ctx, List params) {
    }

    @Override
    public void setPushState(Context ctx, int pushState) {
    }

    @Override
    public void getPushInfo(Context ctx, String pushState, String pushTime) {
    }

    @Override
    public void delPushInfo(Context ctx, List params) {
    }

    /**
     * These EBrowserView overloads are not interface overrides and, like the overriding versions,
     * do nothing.
     */
    public void deviceBind(String channelId, String userId, Context ctx, EBrowserView eBrowserView) {
    }

    @Override
    public void deviceBind(String channelId, String userId, Context ctx) {
    }

    public void deviceUnBind(Context ctx, EBrowserView eBrowserView) {
    }

    @Override
    public void deviceUnBind(Context ctx) {
    }
}
