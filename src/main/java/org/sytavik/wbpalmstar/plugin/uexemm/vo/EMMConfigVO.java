/*
 * Public mutable switches that all default to true. The location key has no default and stays null
 * unless configured.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.vo;

/**
 * config.xml 中 EMMConfig 的配置；EMMConfigManager 只在值为 "false" 时关闭开关，所以各开关默认打开
 */
public class EMMConfigVO {
    public String baiduLocationAK;
    public boolean isAutoStartReport = true;
    public boolean isShowUpgradeAuto = true;
    public boolean isShowUpgradeManual = true;
    public boolean isRealTimePatchUpdate = true;
    public boolean isExitApp = true;
}
