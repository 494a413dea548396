/*
 * Stand-in for the hybrid engine's plug-in base class (the engine itself is a host program that
 * is not part of this project): it keeps the context and the view, and hands every script a
 * plug-in sends back to that view.
 */
package org.sytavik.wbpalmstar.engine.universalex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;

import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.EBrowserView;

public abstract class EUExBase {

    protected Context mContext;
    protected EBrowserView mBrwView;

    public EUExBase(Context context, EBrowserView view) {
        mContext = context;
        mBrwView = view;
    }

    protected abstract boolean clean();

    public void jsCallback(String name, int opCode, int dataType, String data) {
        callback(name, opCode, dataType, data == null ? "null" : JSONObject.quote(data));
    }

    public void jsCallback(String name, int opCode, int dataType, int data) {
        callback(name, opCode, dataType, String.valueOf(data));
    }

    private void callback(String name, int opCode, int dataType, String data) {
        onCallback("javascript:if(" + name + "){" + name + "(" + opCode + "," + dataType + "," + data + ");}");
    }

    public void onCallback(String js) {
        mBrwView.addScript(js);
    }

    public void evaluateScript(String window, int type, String js) {
        mBrwView.addScript(js);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        if (mContext instanceof Activity) {
            ((Activity) mContext).startActivityForResult(intent, requestCode);
        } else {
            mContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** Closes the widget with the given app id; the stand-in records it on the view. */
    public void finishWidget(String resultInfo, String appId, boolean isWgtBG) {
        mBrwView.addScript("finishWidget(" + appId + ")");
    }

    public void setCookie(String url, String cookie) {
        CookieManager.getInstance().setCookie(url, cookie);
    }

    public String getCookie(String url) {
        return CookieManager.getInstance().getCookie(url);
    }
}
