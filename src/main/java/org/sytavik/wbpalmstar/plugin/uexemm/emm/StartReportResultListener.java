/*
 * Callback contract that hands server-disabled plugin and window lists, as strings, to the engine
 * with the widget type and preferences name.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.emm;

import android.content.Context;

/**
 * 启动上报成功后，把服务器禁用的插件和窗口交给引擎
 */
public interface StartReportResultListener {

    void disablePlugins(Context ctx, int widgetType, String disablePlugins, String spName);

    void disableWindows(Context ctx, int widgetType, String disableWindows, String spName);
}
