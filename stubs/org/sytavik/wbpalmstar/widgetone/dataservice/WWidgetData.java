/* Stand-in for the hybrid engine's widget data: the fields the plug-ins read or write. */
package org.sytavik.wbpalmstar.widgetone.dataservice;

public class WWidgetData {
    public String m_appId;
    public String m_appkey;
    public int m_wgtType;
    public String m_ver;
    public String m_widgetPath;
    public String m_channelCode;
    public String[] disablePlugins;
    public String[] disableRootWindows;
    public String[] disableSonWindows;
}
