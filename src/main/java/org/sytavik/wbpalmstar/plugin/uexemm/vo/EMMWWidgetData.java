/*
 * Plain public fields describing one widget. m_appId and m_appkey feed the soft token and the
 * verify code, and the disable arrays stay null until something fills them.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.vo;

/**
 * 插件内使用的 widget 信息（引擎 WWidgetData 的副本）
 */
public class EMMWWidgetData {
    public String m_appId;
    public String m_appkey;
    /** 0：主应用，其它：子应用 */
    public int m_wgtType;
    public String m_ver;
    public String m_widgetPath;
    public String m_channelCode;
    public String[] disablePlugins;
    public String[] disableRootWindows;
    public String[] disableSonWindows;
}
