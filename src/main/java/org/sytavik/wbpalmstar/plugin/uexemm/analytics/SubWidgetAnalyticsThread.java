/*
 * Runs the same report loop as AnalyticsThread for one sub-app, passing false as the isMain flag
 * so records are taken for that app's own id.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.content.Context;

import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

/**
 * 子应用统计上报线程：只上报该子应用自己的事件
 */
public class SubWidgetAnalyticsThread extends AnalyticsThread {

    public SubWidgetAnalyticsThread(EMMWWidgetData wData, Context ctx, int reportMethod) {
        super(ctx, wData, reportMethod, false);
    }
}
