/*
 * Bridges script calls from a browser view to the EMMAgent singleton and turns each outcome into a
 * named script callback. Most public methods that take a String array parse their first argument,
 * often as JSON, and pass it to the agent along with the current widget data and cbHandler. The
 * handler's send2Callback maps an integer callback id to a callback name and, for ids that need
 * the network, replaces an empty result with a failure message. Results that arrive through
 * onJsCallback before initEMM has run wait in a static queue shared by all instances, and initEMM
 * replays them.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.WindowManager;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.EmmDialog;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.AppEncryption;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMURLMgr;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMDataMgr;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.StringUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.AppCanCertVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.LoginPropertyOptionVO;

public class EUExEMM extends EUExBase {

    /**
     * Names of the script functions that jsCallback invokes; send2Callback picks one by integer
     * callback id, so id 3 selects CB_login and id 19 selects CB_changePassword.
     */
    private static final String CB_initEMM = "uexEMM.cbInitEMM";
    private static final String CB_regist = "uexEMM.cbRegist";
    private static final String CB_login = "uexEMM.cbLogin";
    private static final String CB_getLoginProperty = "uexEMM.cbGetLoginProperty";
    private static final String CB_getVerificationImage = "uexEMM.cbGetVerificationImage";
    private static final String CB_ssoLogin = "uexEMM.cbSsoLogin";
    private static final String CB_validateCode = "uexEMM.cbValidateCode";
    private static final String CB_validateBindCode = "uexEMM.cbValidateBindCode";
    private static final String CB_bindUserRelation = "uexEMM.cbBindUserRelation";
    private static final String CB_boundOtherInfo = "uexEMM.cbBoundOtherInfo";
    private static final String CB_logout = "uexEMM.cbLogout";
    private static final String CB_updateParams = "uexEMM.cbUpdateParams";
    private static final String CB_getAccessToken = "uexEMM.cbGetAccessToken";
    private static final String CB_getDisablePlugins = "uexEMM.cbGetDisablePlugins";
    private static final String CB_getDisableWindows = "uexEMM.cbGetDisableWindows";
    private static final String CB_getEMMHost = "uexEMM.cbGetEMMHost";
    private static final String CB_getSoftToken = "uexEMM.cbGetSoftToken";
    private static final String CB_changePassword = "uexEMM.cbChangePassword";
    private static final String CB_getWidgetInfo = "uexEMM.cbGetWidgetInfo";
    private static final String CB_fileEncrypt = "uexEMM.cbFileEncrypt";
    private static final String CB_fileDecrypt = "uexEMM.cbFileDecrypt";
    private static final String CB_reportResult = "uexEMM.cbGetWidgetReportResult";
    private static final String EMM_errorCallback = "uexEMM.onError";
    private static final String EMM_cbWidgetStartReport = "uexEMM.cbWidgetStartReport";
    private static final String CB_getTenantAccount = "uexEMM.cbGetTenantAccount";

    /**
     * These four names are used in send2Callback for id 20, ids 22 and 23, id 24 and id 25.
     */
    private static final String ON_widgetPatchUpdate = "uexEMM.onWidgetPatchUpdate";
    private static final String ON_StartReportComplete = "uexEMM.onStartReportComplete";
    private static final String ON_appFirstStart = "uexEMM.onAppFirstStart";
    private static final String CB_releaseUserRelation = "uexEMM.cbReleaseUserRelation";

    /**
     * The constructor registers this instance with the agent, and onJsCallback reads cbHandler
     * back through getEUExEMMInstance rather than using its own field.
     */
    private EMMAgent mEMMAgent = EMMAgent.getInstance();
    /**
     * Widget data converted from the view's current widget in the constructor and passed to nearly
     * every agent call.
     */
    private EMMWWidgetData mCurWData;
    /**
     * SharedPreferences file name: "saveData" when m_wgtType is 0, otherwise the app id is
     * appended, so app id "42" gives "saveData42". updateParams, getDisablePlugins and
     * getDisableWindows read from it.
     */
    private String mSPName;

    /**
     * Static, so all instances share it; each login call with arguments replaces it, and case 3 of
     * send2Callback saves it together with a successful login result.
     */
    private static JSONObject loginInfoJson = new JSONObject();

    /**
     * cbHandler is assigned before setEUExEMMInstance, so the instance the agent hands back in
     * onJsCallback already has a handler.
     */
    public EUExEMM(Context context, EBrowserView view) {
        super(context, view);
        mEMMAgent.initEMM(mContext);
        cbHandler = new EMMHandler();
        mEMMAgent.setEUExEMMInstance(this);
        mCurWData = EngineWDataManager.wWidgetData2Plugin(view.getCurrentWidget());
        // For m_wgtType 0 the app key comes from the "appkey" resource string after
        // AppEncryption.decodeStr; other types keep the key they already carry.
        if (mCurWData.m_wgtType == 0) {
            String appkey = EUExUtil.getString("appkey");
            mCurWData.m_appkey = AppEncryption.decodeStr(appkey);
            mSPName = "saveData";
        } else {
            mSPName = "saveData" + mCurWData.m_appId;
        }
    }
    /**
     * Reads "enableScreenshot" from the "app" preferences with a default of true, so nothing
     * changes unless false has been stored. When it is false and the context is an Activity,
     * FLAG_SECURE is added to its window, which keeps the window out of screenshots and screen
     * recordings; other contexts are left alone.
     */
    public static void onActivityCreate(Context context) {
        LogUtils.logDebug("onActivityCreate");
        boolean enableScreenshot = SharedPrefUtils.getBoolean(context,
                "app", "enableScreenshot", true);
        LogUtils.logDebug("enableScreenShot:" + enableScreenshot);
        if (!enableScreenshot) {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                activity.getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_SECURE);
            }
        }
    }

    /**
     * Created in the constructor and passed to the agent on each call; onJsCallback also reaches
     * it through the agent.
     */
    public EMMHandler cbHandler;

    /**
     * Static queue of callbacks that arrived before initEMM. Each entry keeps the handler it was
     * meant for, so replay reaches that handler even if initEMM runs on another instance.
     */
    private static LinkedList<EMMHandler.CbHandlerInfo> initCbList = new LinkedList<>();
    /**
     * Set to true by initEMM; nothing in this class sets it back to false.
     */
    private static boolean isEMMInit = false;

    /**
     * send2Callback is a plain method that runs on the caller's thread. Only handleMessage goes
     * through the message queue, and it acts only on ids 28 and 29.
     */
    public class EMMHandler extends Handler {

        /**
         * One queued callback: the id, the result text and the handler that should deliver it.
         */
        public class CbHandlerInfo {
            public int what;
            public String result;
            public EMMHandler mEMMHandler;

            public CbHandlerInfo(String info, int what, EMMHandler mEMMHandler) {
                this.what = what;
                this.result = info;
                this.mEMMHandler = mEMMHandler;
            }
        }
        /**
         * An empty or null result for a network-bound id first goes through handleNetError. The id
         * then selects the callback name and the extra arguments for jsCallback. Any exception
         * from a branch is caught and logged, so a bad result never reaches the caller. Unknown
         * ids are dropped.
         */
        public void send2Callback(String result, int callBackId) {
            // For example, id 3 with an empty result becomes {"status":"fail",...}, while id 12
            // with an empty result stays empty because isNeedNetwork(12) is false.
            if (isNeedNetwork(callBackId) && TextUtils.isEmpty(result)) {
                result = handleNetError(result, callBackId);
            }

            LogUtils.logDebug("EMM callBack callBackId:" + callBackId + " result:" + result);

            try {
                switch (callBackId) {
                    // Ids 22 and 23 share one callback, and the second argument is the id minus
                    // 22, so 22 sends 0 and 23 sends 1.
                    case 22:
                    case 23:
                        jsCallback(ON_StartReportComplete,
                                (callBackId - 22), 1, result);
                        break;
                    // The result is ignored for id 24, and null is sent instead.
                    case 24:
                        jsCallback(ON_appFirstStart, 0,
                                0, null);
                        break;
                    case 26:
                        jsCallback(CB_initEMM, 0, 0,
                                result);
                        break;
                    case 2:
                        jsCallback(CB_regist, 0, 1, result);
                        break;
                    case 3:
                        jsCallback(CB_login, 0, 0,
                                result);
                        // After the login result is forwarded, its status is read. Only an "ok"
                        // status with offline login enabled saves loginInfoJson, which holds the
                        // input from the most recent login call, next to the result.
                        String loginStatus = StringUtils.getString(result,
                                "status");
                        if ("ok".equals(loginStatus) &&
                                EMMAgent.getAppStatus().isOfflineLogin) {
                            EMMUtils.saveLoginResult(mContext, loginInfoJson,
                                    result);
                        }
                        break;
                    // The property result is forwarded and then handed to saveLoginProperty. After
                    // a network failure it is the empty string from handleNetError.
                    case 1:
                        jsCallback(CB_getLoginProperty, 0, 1,
                                result);
                        mEMMAgent.saveLoginProperty(mContext, result);
                        break;
                    case 14:
                        jsCallback(CB_getVerificationImage, 0, 1,
                                result);
                        break;
                    case 4:
                        jsCallback(CB_ssoLogin, 0, 1,
                                result);
                        break;
                    case 5:
                        jsCallback(CB_bindUserRelation, 0, 1,
                                result);
                        break;
                    case 6:
                        jsCallback(CB_validateCode, 0, 1,
                                result);
                        break;
                    case 7:
                        jsCallback(CB_boundOtherInfo, 0, 1,
                                result);
                        break;
                    case 8:
                        jsCallback(CB_validateBindCode, 0, 1,
                                result);
                        break;
                    case 9:
                        jsCallback(CB_logout, 0, 1,
                                result);
                        break;
                    case 11:
                        jsCallback(CB_getAccessToken, 0, 0,
                                result);
                        break;
                    case 10:
                        jsCallback(CB_updateParams, 0, 1,
                                result);
                        break;
                    case 12:
                        jsCallback(CB_getDisablePlugins, 0, 1,
                                result);
                        break;
                    case 13:
                        jsCallback(CB_getDisableWindows, 0, 1,
                                result);
                        break;
                    case 18:
                        jsCallback(CB_getSoftToken, 0, 0,
                                result);
                        break;
                    case 19:
                        jsCallback(CB_changePassword, 0, 1,
                                result);
                        break;
                    case 0:
                        LogUtils.logDebug("start report success!");
                        jsCallback(CB_reportResult, 0, 1,
                                result);
                        break;
                    case 17:
                        jsCallback(CB_getWidgetInfo, 0, 1, result);
                        break;
                    case 15:
                        jsCallback(CB_fileEncrypt, 0, 0, result);
                        break;
                    case 16:
                        jsCallback(CB_fileDecrypt, 0, 0, result);
                        break;
                    // Id 21 carries the certificate lookup made during login. An "ok" status while
                    // the agent is still logging in resumes login with info.certPath. Any other
                    // status, including the failure JSON that handleNetError makes from an empty
                    // result, reports a cert-file error on the login callback instead.
                    case 21:
                        try {
                            // If "info" is absent, optJSONObject returns null. The exception that
                            // follows is caught here and logged, and no login callback is sent.
                            JSONObject jsonRequeryCert = new JSONObject(result);
                            String status = jsonRequeryCert.optString("status", "fail");
                            if ("ok".equals(status) && mEMMAgent.isLogining()) {
                                String certPath = jsonRequeryCert.optJSONObject("info").optString("certPath");
                                mEMMAgent.loginAfterLoadCert(mContext, mCurWData, cbHandler, certPath);
                            } else {
                                jsCallback(CB_login, 0, 0,
                                        EUExUtil.getString("plugin_uexemm_get_cert_file"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogUtils.oe("EMMHandleMessageCallback", e);
                        }
                        break;
                    case 25:
                        jsCallback(CB_releaseUserRelation, 0, 0, result);
                        break;
                    case 27:
                        jsCallback(CB_getTenantAccount, 0, 0,
                                result);
                        break;
                    case 20:
                        jsCallback(ON_widgetPatchUpdate, 0, 1,
                                result);
                        break;
                    // Id 100 builds a guarded script that calls the function only if it is
                    // defined. The result is passed as a quoted string literal through
                    // JSONObject.quote, and the script is evaluated in the "root" window rather
                    // than through jsCallback.
                    case 100:
                        String js = "javascript:if(" + EMM_cbWidgetStartReport
                                + "){" + EMM_cbWidgetStartReport + "("
                                + JSONObject.quote(result) + ");}";
                        evaluateScript("root", 0, js);
                        break;
                    // Id 30 carries error messages, such as those from setEvent, beginEvent and
                    // endEvent on a platform version other than 3.
                    case 30:
                        jsCallback(EMM_errorCallback, 0, 1,
                                result);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.oe("EMMHandleMessageCallback", e);
            }
        }

        /**
         * Wraps a string and an id into a Message and posts it after a delay. handleMessage acts
         * only on what values 28 and 29, and case 29 needs obj to be a String.
         */
        public void sendMessageDelayed(String obj,int what, int delayMillis) {
            Message msg = Message.obtain();
            msg.what = what;
            msg.obj = obj;
            sendMessageDelayed(msg, delayMillis);
        }

        /**
         * Returns false for ids 0, 10, 11, 12, 13, 15, 16, 17, 18, 24, 26 and 27. Their empty
         * results pass through unchanged. Every other id, including unknown ones, counts as
         * network-bound.
         */
        private boolean isNeedNetwork(int what) {
            return what != 10
                    &&what!= 11
                    &&what!= 12
                    &&what!= 13
                    &&what!= 0
                    &&what!= 16
                    &&what!= 15
                    &&what!= 17
                    &&what != 18
                    &&what!= 24
                    &&what != 26
                    &&what != 27;
        }

        /**
         * Id 1 gets an empty string, so login properties fall back to nothing. Every other id gets
         * {"status":"fail","info":<network error resource text>}. If JSONStringer throws, the
         * original result is returned unchanged.
         */
        private String handleNetError(String result, int callBackId) {
            try {
                switch (callBackId){
                    case 1:
                        result = "";
                        break;
                    default:
                        result =  new JSONStringer().object()
                                .key("status").value("fail")
                                .key("info").value(EUExUtil.getString("plugin_uexemm_msg_network_error"))
                                .endObject().toString();
                        break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        }

        /**
         * Id 29 closes the erase-data dialog and finishes the widget, using the string in msg.obj.
         * Id 28 closes the dialog and ends the process.
         */
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 29:
                        EmmDialog.dismissEraseDataDialog();
                        finishWidget(null, (String) msg.obj, false);
                        break;
                    case 28:
                        EmmDialog.dismissEraseDataDialog();
                        // Killing the app's own process ends it at once, so nothing after this
                        // line runs.
                        android.os.Process.killProcess(android.os.Process.myPid());
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.oe("EMMHandleMessageCallback", e);
            }
        }
    }

    /**
     * Sends "ok" on id 26 first, then replays the queued callbacks in the order they arrived. The
     * loop reads size() on each pass, so entries appended during replay are delivered as well.
     */
    public void initEMM(String[] params) {
        LogUtils.logDebug("into initEMM");
        JSONObject json = new JSONObject();
        try {
            json.put("status", "ok");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        cbHandler.send2Callback(json.toString(), 26);
        LogUtils.logDebug("initCbList.size() = " + initCbList.size());
        for(int i = 0; i < initCbList.size(); i++) {
            EUExEMM.EMMHandler.CbHandlerInfo info =  initCbList.get(i);

            info.mEMMHandler.send2Callback(info.result, info.what);

        }

        // The queue is cleared before the static flag is set. A later initEMM on any instance
        // finds it empty and only sends its own id 26 result.
        initCbList.clear();
        isEMMInit = true;
    }

    public void disableCheckAppStatus(String[] params) {
        LogUtils.logDebug("into disableCheckAppStatus");
        mEMMAgent.disableCheckAppStatus();
    }

    /**
     * Options are parsed only when there is exactly one argument and PLATFORM_VERSION is not 3.
     * Otherwise the call takes no options, and any arguments are ignored.
     */
    public void getLoginProperty(String[] params) {
        LogUtils.logDebug("getLoginProperty");
        if (EMMAgent.PLATFORM_VERSION!=3&&1 == params.length) {
            LoginPropertyOptionVO opt = EMMDataMgr.parseLoginPropertyInfo(params[0]);
            mEMMAgent.getLoginProperty(mContext,mCurWData, cbHandler,opt);
        } else {
            mEMMAgent.getLoginProperty(mContext,mCurWData, cbHandler);
        }
    }

    /**
     * If the argument is malformed JSON, the exception is only printed and the agent is not
     * called, so no cbRegist follows. With no argument nothing happens. The methods below that
     * parse JSON the same way behave alike.
     */
    public void regist(String[] params) {
        if (params.length > 0) {
            String registInfo = params[0];
            LogUtils.logDebug("Regist " + registInfo);
            try {
                mEMMAgent.regist(mContext,mCurWData, cbHandler,
                        new JSONObject(registInfo));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With no arguments, loginInfoJson keeps its previous value. If parsing fails, the assignment
     * never happens, so the old value also stays, and the method returns without a callback.
     */
    public void login(String[] params) {
        LogUtils.logDebug("into login");
        if (params.length > 0) {
            try {
                loginInfoJson = new JSONObject(params[0]);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            try {
                // Stored as the string "false", not a boolean.
                loginInfoJson.put("isFirstLogin", String.valueOf(false));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // One argument logs in with the JSON alone. Two arguments also parse the second argument
        // as certificate info. Any other count, including zero, is only logged.
        if (1 == params.length) {
            mEMMAgent.login(mContext,mCurWData, cbHandler, loginInfoJson);
        } else if (2 == params.length) {
            AppCanCertVO certInfo = EMMDataMgr.parseCertInfoJson(params[1]);
            mEMMAgent.login(mContext,mCurWData, cbHandler, loginInfoJson, certInfo);
        } else {
            LogUtils.logError("login params error, len = " + params.length);
        }
    }

    /**
     * Same pattern as regist, delivered on cbChangePassword through id 19.
     */
    public void changePassword(String[] params) {
        if (params.length > 0) {
            String changePasswordInfo = params[0];
            LogUtils.logDebug("Login " + changePasswordInfo);
            try {
                mEMMAgent.changePassword(mContext,mCurWData, cbHandler,
                        new JSONObject(changePasswordInfo));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void ssoLogin(String[] params) {
        if (params.length > 0) {
            String loginInfo = params[0];
            LogUtils.logDebug("ssoLogin " + loginInfo);
            try {
                mEMMAgent.ssoLogin(mContext,mCurWData, cbHandler,
                        new JSONObject(loginInfo));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void bindUserRelation(String[] params) {
        if (params.length > 0) {
            String bindInfo = params[0];
            LogUtils.logDebug("bindUserRelation " + bindInfo);
            try {
                mEMMAgent.bindUserRelation(mContext,mCurWData, cbHandler,
                        new JSONObject(bindInfo));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void releaseUserRelation(String[] params) {
        if (params.length > 0) {
            String bindInfo = params[0];
            LogUtils.logDebug("releaseUserRelation " + bindInfo);
            try {
                mEMMAgent.releaseUserRelation(mContext, mCurWData, cbHandler,
                        new JSONObject(bindInfo));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs only when PLATFORM_VERSION is 3 and an argument is present. Otherwise the call is
     * ignored without an error callback, unlike setEvent.
     */
    public void validateCode(String[] params) {
        if (EMMAgent.PLATFORM_VERSION==3&&params.length > 0) {
            String loginInfo = params[0];
            LogUtils.logDebug("validateCode " + loginInfo);
            try {
                mEMMAgent.validateCode(mContext,mCurWData, cbHandler,
                        new JSONObject(loginInfo));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void validateBindCode(String[] params) {
        if (params.length > 0) {
            String loginInfo = params[0];
            LogUtils.logDebug("validateBindCode " + loginInfo);
            try {
                mEMMAgent.validateBindCode(mContext,mCurWData, cbHandler,
                        new JSONObject(loginInfo));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void boundOtherInfo(String[] params) {
        if (params.length > 0) {
            String loginInfo = params[0];
            LogUtils.logDebug("boundOtherInfo " + loginInfo);
            try {
                mEMMAgent.boundOtherInfo(mContext,mCurWData, cbHandler,
                        new JSONObject(loginInfo));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With no argument, the agent receives null. Any exception, including a JSON parse failure, is
     * logged and printed, and no callback is sent from here.
     */
    public void logout(String[] params) {
        LogUtils.logDebug("logout");
        try {
            if(params.length > 0) {
                String loginInfo = params[0];
                LogUtils.logDebug("logout " + loginInfo);
                mEMMAgent.logout(mContext,mCurWData, cbHandler,
                        new JSONObject(loginInfo));
            } else {
                mEMMAgent.logout(mContext,mCurWData, cbHandler,
                        null);
            }
        } catch (Exception e) {
            LogUtils.oe("logout", e);
            e.printStackTrace();
        }

    }

    public void getVerificationImage(String[] params) {
        LogUtils.logDebug("getVerificationImage");
        try {
            mEMMAgent.getVerificationImage(mContext,mCurWData, cbHandler);
        } catch (Exception e) {
            LogUtils.oe("getVerificationImage", e);
            e.printStackTrace();
        }
    }

    /**
     * On PLATFORM_VERSION 3, the event is recorded with one or two arguments; with one, the
     * attribute stays null. On other versions an error with code 1 goes out on id 30.
     */
    public void setEvent(String[] parm) {
        LogUtils.logDebug("setEvent");
        if (EMMAgent.PLATFORM_VERSION==3) {
            String inEventId;
            String inAttri = null;
            try {
                // 仅在当前窗口存在时记录事件
                if (mBrwView.getBrowserWindow() != null) {
                    // Any argument count other than one or two returns silently.
                    if (parm.length == 2) {
                        inEventId = parm[0];
                        inAttri = parm[1];
                    } else if (parm.length == 1) {
                        inEventId = parm[0];
                    } else {
                        return;
                    }
                    // An empty or null event id is skipped without any callback.
                    if (!TextUtils.isEmpty(inEventId)) {
                        mEMMAgent.setEvent(mCurWData.m_appId,inEventId,
                                inAttri);
                    }
                }
            } catch (Exception e) {
                LogUtils.oe("setEvent", e);
                e.printStackTrace();
            }
        } else {
            String errorStr = "not emm3.0 plugin, without method setEvent!";
            LogUtils.logDebugO(errorStr);
            cbHandler.send2Callback(EMMUtils.getErrorCallbakMsg(
                    1, errorStr), 30);
        }
    }

    /**
     * Takes one to three arguments; the missing trailing ones stay null. Unlike setEvent, the
     * window check comes after the arguments are read, so a missing window also skips the event
     * silently.
     */
    public void beginEvent(String[] parm) {
        LogUtils.logDebug("beginEvent");
        if (EMMAgent.PLATFORM_VERSION==3) {
            String inEventId;
            String inKeyWord = null;
            String inAttri = null;
            try {
                if (parm.length == 3) {
                    inEventId = parm[0];
                    inKeyWord = parm[1];
                    inAttri = parm[2];
                } else if (parm.length == 2) {
                    inEventId = parm[0];
                    inKeyWord = parm[1];
                } else if (parm.length == 1) {
                    inEventId = parm[0];
                } else {
                    return;
                }
                if (!TextUtils.isEmpty(inEventId)) {
                    if (mBrwView.getBrowserWindow() != null) {
                        mEMMAgent.beginEvent(mCurWData.m_appId,inEventId,
                                inKeyWord, inAttri);
                    }
                }
            } catch (Exception e) {
                LogUtils.oe("beginEvent", e);
                e.printStackTrace();
            }
        } else {
            String errorStr = "not emm3.0 plugin, without method beginEvent!";
            LogUtils.logDebugO(errorStr);
            cbHandler.send2Callback(EMMUtils.getErrorCallbakMsg(
                    1, errorStr), 30);
        }
    }

    /**
     * Takes one or two arguments, the keyword being optional, with the same version check and
     * error callback as beginEvent.
     */
    public void endEvent(String[] parm) {
        LogUtils.logDebug("endEvent");
        if (EMMAgent.PLATFORM_VERSION==3) {
            String inEventId;
            String inKeyWord = null;
            try {
                if (parm.length == 2) {
                    inEventId = parm[0];
                    inKeyWord = parm[1];
                } else if (parm.length == 1) {
                    inEventId = parm[0];
                } else {
                    return;
                }
                if (!TextUtils.isEmpty(inEventId)) {
                    if (mBrwView.getBrowserWindow() != null) {
                        mEMMAgent.endEvent(mCurWData.m_appId,inEventId,
                                inKeyWord);
                    }
                }
            } catch (Exception e) {
                LogUtils.oe("endEvent", e);
                e.printStackTrace();
            }
        } else {
            String errorStr = "not emm3.0 plugin, without method endEvent!";
            LogUtils.logDebugO(errorStr);
            cbHandler.send2Callback(EMMUtils.getErrorCallbakMsg(
                    1, errorStr), 30);
        }
    }

    /**
     * Online parameters stored under mSPName are delivered on id 10, which is exempt from
     * network-error substitution, so an empty value reaches script as is.
     */
    public void updateParams(String[] parm) {
        LogUtils.logDebug("into updateParams");
        String params = mEMMAgent.getOnlineParams(mContext, mSPName);
        cbHandler.send2Callback(params, 10);
    }

    /**
     * Uses the first argument as the app id when one is given, otherwise the current widget's id.
     * The token goes out on id 11 unchanged, even if it is empty.
     */
    public void getAccessToken(String[] parm) {
        String appId;
        if (parm.length > 0) {
            appId = parm[0];
        } else {
            appId = mCurWData.m_appId;
        }
        String token = mEMMAgent.getAccessToken(mContext,appId);
        cbHandler.send2Callback(token, 11);
    }

    /**
     * Resolves the app id the same way as getAccessToken, but sends no callback.
     */
    public void removeAccessToken(String[] parm) {
        String appId;
        if (parm.length > 0) {
            appId = parm[0];
        } else {
            appId = mCurWData.m_appId;
        }
        mEMMAgent.removeAccessToken(mContext,appId);

    }

    /**
     * Sends the stored list, or "" when none is stored, on id 12. getDisableWindows does the same
     * with "disableWindows" on id 13.
     */
    public void getDisablePlugins(String[] parm) {
        String plugins = SharedPrefUtils.getString(mContext, mSPName,
                "disablePlugins", "");
        cbHandler.send2Callback(plugins,
                12);
    }

    public void getDisableWindows(String[] parm) {
        String windows = SharedPrefUtils.getString(mContext, mSPName,
                "disableWindows", "");
        cbHandler.send2Callback(windows,
                13);
    }

    /**
     * Skips cbHandler and calls jsCallback directly. If looking up the host throws, an empty
     * string is sent.
     */
    public void getEMMHost(String[] parm) {
        LogUtils.logDebug("into getEMMHost");
        String emmHost = "";
        try {
            emmHost = EMMUtils.getEMMHost(mContext);
        } catch (Exception e) {
            e.printStackTrace();
        }

        jsCallback(CB_getEMMHost, 0, 0, emmHost);
    }

    /**
     * Calls methodName only if script defines it, with jsonData quoted as a string literal, and
     * runs the script through onCallback.
     */
    private void callBackPluginJs(String methodName, String jsonData) {
        String js = "javascript:" + "if(" + methodName + "){" + methodName
                + "(" + JSONObject.quote(jsonData) + ");}";
        onCallback(js);
    }

    @Override
    protected boolean clean() {
        return false;
    }

    /**
     * A missing "EMMHost" key makes optString return "", which is still stored and passed to
     * initUrl. The value goes into the "app" preferences, the same file onActivityCreate reads.
     */
    public void setEMMHost(String[] parm) {
        LogUtils.logDebug("into setEMMHost");
        if(parm.length > 0) {
            try {
                JSONObject json  = new JSONObject(parm[0]);
                String emmhost =  json.optString("EMMHost");


                SharedPrefUtils.putString(mContext, "app",
                        "emmHost", emmhost);
                EMMURLMgr.initUrl(emmhost, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Widget info, report result and soft token go out on ids 17, 0 and 18. All three are exempt
     * from network-error substitution.
     */
    public void getWidgetInfo(String[] parm) {
        LogUtils.logDebug("getWidgetInfo");
        cbHandler.send2Callback(mEMMAgent.getWidgetInfo(mContext,mCurWData),
                17);
    }
    public void getWidgetReportResult(String[] parm) {
        LogUtils.logDebug("getWidgetReportResult");
        cbHandler.send2Callback(mEMMAgent.getWidgetReportResult(mContext,mCurWData),
                0);
    }

    public void getSoftToken(String[] parm) {
        LogUtils.logDebug("getSoftToken");
        cbHandler.send2Callback(mEMMAgent.getSoftToken(mContext,mCurWData),
                18);
    }

    /**
     * Needs at least one argument and uses only the first. With fewer arguments the call is only
     * logged, and no callback is sent.
     */
    public void fileEncrypt(String[] params) {
        LogUtils.logDebug("fileEncrypt");
        if(params.length < 1) {
            LogUtils.logError("fileEncrypt paramsError");
        } else {
            mEMMAgent.fileEncrypt(mContext,mCurWData, cbHandler,params[0]);
        }
    }
    /**
     * Needs at least two arguments, passed to the agent in their given order. With fewer, the call
     * is only logged.
     */
    public void fileDecrypt(String[] params) {
        LogUtils.logDebug("fileDecrypt");
        if(params.length < 2) {
            LogUtils.logError("fileDecrypt paramsError");
        } else {
            mEMMAgent.fileDecrypt(mContext,mCurWData, cbHandler,params[0],params[1]);
        }
    }

    /**
     * Works only when PLATFORM_VERSION is not 3. On version 3 nothing is sent.
     */
    public void getTenantAccount(String[] params) {
        LogUtils.logDebug("getTenantAccount");
        if (EMMAgent.PLATFORM_VERSION!=3) {
            cbHandler.send2Callback(mEMMAgent.getTenantAccount(mContext),
                    27);
        }
    }

    /**
     * Starts the report only when m_wgtType is 0, passing false as the last argument. Any
     * exception is only printed.
     */
    public void widgetStartReport(String[] params) {
        LogUtils.logDebug("widgetStartReport");
        LogUtils.logDebug("m_wgtType=" + mCurWData.m_wgtType);
        if (mCurWData.m_wgtType == 0) {
            try {
                mEMMAgent.widgetStartup(mContext, mCurWData, cbHandler, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void outputLogFile(String[] params) {
        LogUtils.logDebug("outputLogFile");
        mEMMAgent.outputLogFile(mContext);
    }

    /**
     * The handler comes from the instance registered with the agent, not from this one. Before
     * initEMM, the result is queued with that handler; after it, the result is delivered at once
     * through send2Callback.
     */
    public void onJsCallback(int what, String data) {
        LogUtils.logDebug("onJsCallback data:" + data + " what:" + what + " isEMMInit:" + isEMMInit);
        EUExEMM.EMMHandler handler = EMMAgent.getInstance().getEUExEMMInstance().cbHandler;

        if(!isEMMInit) {
           initCbList.add(handler.new CbHandlerInfo(data, what, handler));
        } else {
            handler.send2Callback(data, what);
        }

    }
}
