/*
 * Copies nine fields of the engine's widget data into a new EMMWWidgetData. The three disable
 * arrays are assigned by reference, so both objects share the same arrays.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * 引擎的 widget 数据与插件数据之间的转换
 */
public class EngineWDataManager {

    public static EMMWWidgetData wWidgetData2Plugin(WWidgetData wData) {
        EMMWWidgetData data = new EMMWWidgetData();
        data.m_appId = wData.m_appId;
        data.m_appkey = wData.m_appkey;
        data.m_wgtType = wData.m_wgtType;
        data.m_ver = wData.m_ver;
        data.m_widgetPath = wData.m_widgetPath;
        data.m_channelCode = wData.m_channelCode;
        data.disablePlugins = wData.disablePlugins;
        data.disableRootWindows = wData.disableRootWindows;
        data.disableSonWindows = wData.disableSonWindows;
        return data;
    }
}
