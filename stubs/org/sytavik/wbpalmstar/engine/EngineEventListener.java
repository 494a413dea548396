/*
 * Stand-in for the hybrid engine's event listener interface: the engine calls a registered
 * listener on widget starts, window changes, app life-cycle and push events.
 */
package org.sytavik.wbpalmstar.engine;

import android.content.Context;

import java.util.List;

import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public interface EngineEventListener {

    void onWidgetStart(int wgtType, WWidgetData wgtData, Context ctx);

    void onWindowOpen(String beEndUrl, String beShowUrl, String[] beEndPopUrls);

    void onWindowClose(String beEndUrl, String beShowUrl, String[] beEndPopUrls, String[] beShowPopUrls);

    void onWindowBack(String beEndUrl, String beShowUrl, String[] beEndPopUrls, String[] beShowPopUrls);

    void onWindowForward(String beEndUrl, String beShowUrl, String[] beEndPopUrls, String[] beShowPopUrls);

    void onPopupOpen(String curWindowUrl, String beShowPopUrl);

    void onPopupClose(String beEndPopUrl);

    void onAppResume(String curWindowUrl, String beShowWindowUrl, String[] beShowPopUrls);

    void onAppPause(String curWindowUrl, String beShowWindowUrl, String[] beEndPopUrls);

    void onAppStart(String startUrl);

    void onAppStop();

    void onOther(int type, Object obj);

    void setPushInfo(Context ctx, List params);

    void setPushState(Context ctx, int pushState);

    void getPushInfo(Context ctx, String pushState, String pushTime);

    void delPushInfo(Context ctx, List params);

    void deviceBind(String channelId, String userId, Context ctx);

    void deviceUnBind(Context ctx);
}
