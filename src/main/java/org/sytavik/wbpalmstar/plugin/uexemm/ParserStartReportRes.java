/*
 * Stores the disabled-plugin and disabled-window strings from a start report in shared preferences
 * under spName. For the main widget, type 0, it also parses them onto the widget data. Null or
 * empty input leaves both unchanged.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * 把启动上报返回的禁用插件、禁用窗口交给引擎（格式与 EMMUtils.saveWidgetStatus 相同）
 */
public class ParserStartReportRes {

    /**
     * @param disablePlugins JSON 数组 [{"name":"uexXxx"}]
     * @param widgetType     0 主应用：设置到引擎的 widget 数据；子应用只保存到 spName
     */
    public static void saveDisablePlugins(Context ctx, WWidgetData wgtData, int widgetType, String disablePlugins,
            String spName) {
        if (TextUtils.isEmpty(disablePlugins)) {
            return;
        }
        // The raw string is saved before parsing, so it is stored even when parsing then fails.
        SharedPrefUtils.putString(ctx, spName, "disablePlugins", disablePlugins);
        if (widgetType == 0) {
            try {
                // [{"name":"uexA"},{"name":"uexB"}] gives ["uexA","uexB"]. An element without
                // "name" throws and is logged, and because the assignment comes after the loop,
                // disablePlugins keeps its old value.
                JSONArray jsonArray = new JSONArray(disablePlugins);
                String[] names = new String[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    names[i] = jsonArray.getJSONObject(i).getString("name");
                }
                wgtData.disablePlugins = names;
            } catch (Exception e) {
                LogUtils.oe("saveDisablePlugins", e);
            }
        }
    }

    /**
     * @param disableWindows 逗号分隔的窗口名，含 ":" 的为子窗口（去掉 ":"）
     */
    public static void saveDisableWindows(Context ctx, WWidgetData wgtData, int widgetType, String disableWindows,
            String spName) {
        if (TextUtils.isEmpty(disableWindows)) {
            return;
        }
        SharedPrefUtils.putString(ctx, spName, "disableWindows", disableWindows);
        if (widgetType == 0) {
            List<String> rootWindows = new ArrayList<String>();
            List<String> sonWindows = new ArrayList<String>();
            // "main,,list:,sub:x" splits into "main", "", "list:", "sub:x", giving root [main] and
            // son [list, subx]: every colon is removed and empty names are skipped.
            for (String wnd : disableWindows.split(",")) {
                if (wnd.contains(":")) {
                    sonWindows.add(wnd.replaceAll(":", ""));
                } else if (wnd.length() > 0) {
                    rootWindows.add(wnd);
                }
            }
            // Arrays are replaced only when non-empty, so a list with no root or no son windows
            // keeps the earlier value.
            if (rootWindows.size() > 0) {
                wgtData.disableRootWindows = rootWindows.toArray(new String[0]);
            }
            if (sonWindows.size() > 0) {
                wgtData.disableSonWindows = sonWindows.toArray(new String[0]);
            }
        }
    }
}
