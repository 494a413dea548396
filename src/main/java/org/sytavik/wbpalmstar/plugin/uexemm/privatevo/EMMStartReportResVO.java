/*
 * Holds the app state parsed from the start report reply, one field per JSON key, filled by
 * EMMDataMgr.parseStartReportJsonResult. Nearly every value stays as text, so callers compare
 * flags such as forceUpdate as strings.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.privatevo;

/**
 * 启动上报返回的应用状态（字段说明见 README 的协议部分）
 */
public class EMMStartReportResVO {
    /** "ok" 或 "error" */
    public String status;
    public String info;
    /** "000" 表示关闭应用 */
    public String widgetStatus;
    public String closeHints;
    public String eraseData;
    /**
     * Defaults to true so screenshots stay allowed when a reply omits the key; the parser uses the
     * same default.
     */
    public boolean enableScreenShot = true;
    public String pushMes;
    public String appParam;
    /** 禁用插件，JSON 数组 [{"name":"..."}] */
    public String widgetPlugins;
    /** 禁用窗口，逗号分隔，含 ":" 的为子窗口 */
    public String widgetWnds;
    public String reportMethod;
    public String newAppUrl;
    public String newVersion;
    public String forceUpdate;
    public String needConfirm;
    /** "upgrade" 全量包，"patch" 补丁包 */
    public String pkgType;
    public String updateHints;
    /** 灰度发布策略ID */
    public String strategyId;

    public EMMStartReportResVO() {
    }

    /**
     * Sets only the strategy id and version and leaves every other field null.
     */
    public EMMStartReportResVO(String strategyId, String newVersion) {
        this.strategyId = strategyId;
        this.newVersion = newVersion;
    }
}
