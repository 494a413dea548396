package org.sytavik.wbpalmstar.plugin.uexemm.vo;

/**
 * 应用的 EMM 开关（EMMDataMgr.getAppStatus 从 widget/appStatus.json 读取，缺省为关闭）
 */
public class AppStatusVO {
    /** 离线登录：登录成功后保存登录结果 */
    public boolean isOfflineLogin;
    /** https 使用客户端证书 */
    public boolean isCertificate;
    /** 允许补丁包升级 */
    public boolean isPatchUpdate;
    /** 强制联网：上报失败或无网络时不允许进入应用 */
    public boolean isForceConnected;
    /** 按服务端的应用状态关闭应用 */
    public boolean widgetStatus;
    /**
     * These switches also default to false when absent from appStatus.json.
     */
    public boolean widgetPush;
    public boolean appUpdate;
    public boolean widgetParam;
    public boolean widgetAnalytics;
    public boolean checkRoot;
}
