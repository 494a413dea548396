/*
 * Single shared entry point that turns script-level EMM calls into work. Many requests start a new
 * EMMThread identified by a numeric type; others answer straight from shared preferences, token
 * helpers or the analytics agent. initEMM must run before the event methods, because they use the
 * stored application context. initApp stores the main widget data and the start-report listener in
 * static fields. A CA login may first fetch a certificate on a separate thread; the pending login
 * details are kept in fields until loginAfterLoadCert resumes it. File encryption results go back
 * through the supplied EMMHandler with callback codes.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.emm;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;
import org.sytavik.wbpalmstar.base.BUtility;
import org.sytavik.wbpalmstar.plugin.uexemm.EMMConfigManager;
import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.RC4Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpURLConnection;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMTokenUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.GrayRelease;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.IPLocation;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.AppCanCertVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.AppStatusVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMConfigVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.LoginPropertyOptionVO;

/**
 * EMM 入口（单例）：脚本接口的每个调用在这里启动对应类型的 EMMThread，或从本地保存的数据直接应答
 */
public class EMMAgent {
    /** 服务器协议版本，为3时走老协议的分支 */
    public static int PLATFORM_VERSION = 4;
    /** 升级进度条样式：0直线，1圆形，2滚动，3渐变圆形 */
    public static int UPGRADE_PROGRESS_STYLE = 0;
    /** disableCheckAppStatus 后，主应用启动上报不再按应用状态关闭应用 */
    public static boolean checkAppStatus = true;
    /** 主应用的微件数据 */
    public static EMMWWidgetData s_rootWgt;
    /**
     * Set by initApp; static, so one listener is shared across the process.
     */
    public static StartReportResultListener mStartResultListener;

    /**
     * Created lazily by getInstance.
     */
    private static EMMAgent sInstance;
    /**
     * Filled by the first initEMM call and null before it.
     */
    private static EMMConfigVO sEMMConfig;
    /**
     * Starts as an empty AppStatusVO. The instance method setAppStatus replaces this static value.
     */
    private static AppStatusVO sAppStatus = new AppStatusVO();

    /**
     * Application context from initEMM. A null value also means initialization has not happened
     * yet.
     */
    private Context mContext;
    private EUExEMM mEUExEMM;
    /**
     * Kept so clear can finish the startup thread.
     */
    private EMMThread mStartThread;
    /** CA 登录：本地没有证书时先下载证书，下载完成（回调21）后用保存的登录信息继续登录 */
    private boolean isLogining = false;
    /**
     * Login request held while the certificate downloads.
     */
    private JSONObject mLoginInfo;
    /**
     * Certificate held with the pending login; its path is filled in once the download completes.
     */
    private AppCanCertVO mLoginCert;

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized EMMAgent getInstance() {
        if (sInstance == null) {
            sInstance = new EMMAgent();
        }
        return sInstance;
    }

    /**
     * 每个进程只初始化一次：日志开关和 config.xml 中的 EMM 配置
     */
    public void initEMM(Context context) {
        // The null check makes later calls no-ops. Keeping the application context avoids holding
        // on to an Activity.
        if (mContext == null) {
            mContext = context.getApplicationContext();
            LogUtils.setPackageName(context.getPackageName());
            sEMMConfig = EMMConfigManager.getEMMConfigByXML(context);
        }
    }

    public static EMMConfigVO getEMMConfig() {
        return sEMMConfig;
    }

    public static AppStatusVO getAppStatus() {
        return sAppStatus;
    }

    public void setAppStatus(AppStatusVO appStatus) {
        sAppStatus = appStatus;
    }

    public void setEUExEMMInstance(EUExEMM uexEMM) {
        mEUExEMM = uexEMM;
    }

    public EUExEMM getEUExEMMInstance() {
        return mEUExEMM;
    }

    /**
     * 主应用启动
     */
    public void initApp(Context ctx, EMMWWidgetData wData, StartReportResultListener listener) {
        s_rootWgt = wData;
        mStartResultListener = listener;
        EMMUtils.saveMainAppId(ctx, wData.m_appId);
        EMMConfigManager.setIsOrAuto(getEMMConfig(), ctx);
        GrayRelease.checkGrayReleaseNewVersion(ctx, wData);
        IPLocation.getIPLocation(ctx, wData.m_appId);
    }

    /**
     * https 请求使用客户端证书
     */
    public void setClientCertVO(String certPath, String certPwd) {
        // Passes the path and password to EMMHttpURLConnection with the enable flag set to true.
        EMMHttpURLConnection.setCertificate(true, certPath, certPwd);
    }

    public void widgetStartup(Context ctx, EMMWWidgetData wData, EUExEMM.EMMHandler handler, boolean isAutoReport) {
        // Startup uses thread type 0. The thread is kept in mStartThread for clear.
        mStartThread = EMMThread.widgetStartupThread(ctx, handler, wData, 0, isAutoReport);
        mStartThread.start();
    }

    public void clear() {
        if (mStartThread != null) {
            // The field is nulled after finish, so a second clear does not finish the same thread
            // again. The static stopSelf below runs either way.
            mStartThread.finish();
            mStartThread = null;
        }
        EMMThread.stopSelf();
    }

    public void finishWidget(String msg, String appId) {
        // Needs setEUExEMMInstance to have been called first, or mEUExEMM is null here.
        mEUExEMM.finishWidget(msg, appId, false);
    }

    public void disableCheckAppStatus() {
        // A static flag, so it affects the whole process; nothing here sets it back to true.
        checkAppStatus = false;
    }

    private void post(Context ctx, EMMWWidgetData wData, EUExEMM.EMMHandler handler, int type, JSONObject json) {
        EMMThread.getPostThread(ctx, handler, wData, type, json).start();
    }

    public void getLoginProperty(Context ctx, EMMWWidgetData wData, EUExEMM.EMMHandler handler) {
        // Without options this starts a GET thread of type 1; the overload below sends the options
        // JSON as a POST of the same type.
        EMMThread.getGetDataThread(ctx, handler, wData, 1).start();
    }

    public void getLoginProperty(Context ctx, EMMWWidgetData wData, EUExEMM.EMMHandler handler, LoginPropertyOptionVO opt) {
        post(ctx, wData, handler, 1, opt.toJson());
    }

    public void saveLoginProperty(Context ctx, String loginProperty) {
        // Stored in the "app" preferences file under the key "loginProperty".
        SharedPrefUtils.putString(ctx, "app", "loginProperty", loginProperty);
    }

    public void regist(Context ctx, EMMWWidgetData wData, EUExEMM.EMMHandler handler, JSONObject json) {
        post(ctx, wData, handler, 2, json);
    }

    public void login(Context ctx, EMMWWidgetData wData, EUExEMM.EMMHandler handler, JSONObject json) {
        login(ctx, wData, handler, json, null);
    }

    public void login(Context ctx, EMMWWidgetData wData, EUExEMM.EMMHandler handler, JSONObject json, AppCanCertVO cert) {
        // 多租户版本保存用户登录的租户
        String tenantAccount = json.optString("tenantAccount");
        if (!EMMUtils.isSingleTenant() && !TextUtils.isEmpty(tenantAccount)) {
            EMMUtils.saveTenantAccount(ctx, tenantAccount, false);
        }
        // With CA authentication, the certificate path stored for this user is used. If there is
        // none, the login is parked and a certificate download of type 12 starts; login resumes in
        // loginAfterLoadCert.
        if (cert != null && cert.isCaAuth) {
            String certPath = EMMUtils.getCertPathByLoginName(ctx, cert.userName);
            if (TextUtils.isEmpty(certPath)) {
                // Stays true until loginAfterLoadCert clears it.
                isLogining = true;
                mLoginInfo = json;
                mLoginCert = cert;
                EMMThread.getGetCertDataThread(ctx, handler, wData, 12, cert).start();
                return;
            }
            cert.certPath = certPath;
        }
        startLogin(ctx, wData, handler, json, cert);
    }

    public boolean isLogining() {
        return isLogining;
    }

    /**
     * Precondition: a CA login must have parked mLoginInfo and mLoginCert; otherwise mLoginCert is
     * null here.
     */
    public void loginAfterLoadCert(Context ctx, EMMWWidgetData wData, EUExEMM.EMMHandler handler, String certPath) {
        isLogining = false;
        mLoginCert.certPath = certPath;
        startLogin(ctx, wData, handler, mLoginInfo, mLoginCert);
    }

    private void startLogin(Context ctx, EMMWWidgetData wData, EUExEMM.EMMHandler handler, JSONObject json, AppCanCertVO cert) {
        // The certificate, which is null for a non-CA login, is set on the connection class before
        // the type 3 POST thread starts.
        EMMHttpURLConnection.setAppCanCertificate(cert);
        EMMThread.getPostThread(ctx, handler, wData, 3, json, cert).start();
    }

    public void ssoLogin(Context ctx, EMMWWidgetData wData, EUExEMM.EMMHandler handler, JSONObject json) {
        post(ctx, wData, handler, 4, json);
    }

    public void bindUserRelation(Context ctx, EMMWWidgetData wData, EUExEMM.EMMHandler handler, JSONObject json) {
        post(ctx, wData, handler, 5, json);
    }

    public void validateCode(Context ctx, EMMWWidgetData wData, EUExEMM.EMMHandler handler, JSONObject json) {
        post(ctx, wData, handler, 6, json);
    }

    public void boundOtherInfo(Context ctx, EMMWWidgetData wData, EUExEMM.EMMHandler handler, JSONObject json) {
        post(ctx, wData, handler, 7, json);
    }

    public void validateBindCode(Context ctx, EMMWWidgetData wData, EUExEMM.EMMHandler handler, JSONObject json) {
        post(ctx, wData, handler, 8, json);
    }

    public void logout(Context ctx, EMMWWidgetData wData, EUExEMM.EMMHandler handler, JSONObject json) {
        post(ctx, wData, handler, 9, json);
    }

    public void getVerificationImage(Context ctx, EMMWWidgetData wData, EUExEMM.EMMHandler handler) {
        EMMThread.getGetDataThread(ctx, handler, wData, 10).start();
    }

    public void changePassword(Context ctx, EMMWWidgetData wData, EUExEMM.EMMHandler handler, JSONObject json) {
        post(ctx, wData, handler, 11, json);
    }

    public void releaseUserRelation(Context ctx, EMMWWidgetData wData, EUExEMM.EMMHandler handler, JSONObject json) {
        post(ctx, wData, handler, 13, json);
    }

    public void setEvent(String appId, String eventId, String attri) {
        // Uses the context stored by initEMM, so before initialization a null context is passed
        // on.
        AnalyticsAgent.getInstance(mContext).setEvent(appId, eventId, attri);
    }

    public void beginEvent(String appId, String eventId, String keyWord, String attri) {
        AnalyticsAgent.getInstance(mContext).beginEvent(appId, eventId, keyWord, attri);
    }

    public void endEvent(String appId, String eventId, String keyWord) {
        AnalyticsAgent.getInstance(mContext).endEvent(appId, eventId, keyWord);
    }

    public String getOnlineParams(Context ctx, String spName) {
        // Returns the "appParam" value from the named preferences file, or an empty string when
        // none is stored.
        return SharedPrefUtils.getString(ctx, spName, "appParam", "");
    }

    public String getAccessToken(Context ctx, String appId) {
        return EMMTokenUtils.getAccessToken(ctx, appId);
    }

    public void removeAccessToken(Context ctx, String appId) {
        EMMTokenUtils.removeAccessToken(ctx, appId);
    }

    /**
     * ctx is not used. A null field leaves its key out, because JSONObject.put with a null value
     * removes the mapping.
     */
    public String getWidgetInfo(Context ctx, EMMWWidgetData wData) {
        JSONObject json = new JSONObject();
        try {
            json.put("appId", wData.m_appId);
            json.put("version", wData.m_ver);
            json.put("channelCode", wData.m_channelCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public String getWidgetReportResult(Context ctx, EMMWWidgetData wData) {
        return EMMUtils.getWidgetReportResult(ctx, wData);
    }

    public String getSoftToken(Context ctx, EMMWWidgetData wData) {
        return EMMTokenUtils.getSoftToken(ctx, wData);
    }

    public String getTenantAccount(Context ctx) {
        return EMMUtils.getTenantAccount(ctx);
    }

    /**
     * 文件原地加密，fileDecrypt 把它解密到另一个文件（RC4，密钥为应用 appId）
     */
    public void fileEncrypt(Context ctx, EMMWWidgetData wData, EUExEMM.EMMHandler handler, String path) {
        // Source and target are the same path. The whole file is read into memory before the
        // output stream opens and truncates it, so encryption works in place. The result goes to
        // callback 15.
        handler.send2Callback(rc4File(path, path, wData.m_appId), 15);
    }

    public void fileDecrypt(Context ctx, EMMWWidgetData wData, EUExEMM.EMMHandler handler, String path, String toPath) {
        // Writes the decrypted bytes to toPath and leaves the source unchanged; the result goes to
        // callback 16.
        handler.send2Callback(rc4File(path, toPath, wData.m_appId), 16);
    }

    /**
     * status is set to "fail" first, so any exception returns that; on success it becomes "ok",
     * with the target path in "info".
     */
    private static String rc4File(String from, String to, String key) {
        JSONObject json = new JSONObject();
        try {
            json.put("status", "fail");
            InputStream in = new FileInputStream(from);
            // The buffer size comes from the file length cast to int.
            byte[] data = BUtility.transStreamToBytes(in, (int) new File(from).length());
            in.close();
            OutputStream out = new FileOutputStream(to);
            // One call serves both directions, because RC4 XORs the data with a keystream that
            // depends only on the key.
            out.write(RC4Encryption.os_decrypt(data, data.length, key));
            out.close();
            json.put("status", "ok");
            json.put("info", to);
        } catch (Exception e) {
            LogUtils.oe("rc4File", e);
        }
        return json.toString();
    }

    public void outputLogFile(Context ctx) {
        LogUtils.outputLogcatInfo(ctx);
    }
}
