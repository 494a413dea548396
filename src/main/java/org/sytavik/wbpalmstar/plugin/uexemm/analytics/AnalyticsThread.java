/*
 * Runs a background loop that sends one app's recorded analytics events to the event report URL.
 * It waits on the shared AnalyticsAgent monitor until the counter picked by the report method
 * changes: the record counter when the method is 0, and the background counter for any other
 * value. It then takes the pending records and posts them, with the soft token appended to the
 * URL. stopSelf sets the stop flag and wakes the waiter, and the loop still makes one last
 * take-and-send pass before it ends.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.content.Context;

import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpURLConnection;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMURLMgr;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMTokenUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

/**
 * 主应用统计上报线程：启动时先上报已记录的数据，之后按上报方式继续上报，直到stopSelf
 * （reportMethod 0：每有新记录即上报；其它：每次转入后台时上报）
 */
public class AnalyticsThread extends Thread {
    private final Context mContext;
    private final EMMWWidgetData mWData;
    private final int mReportMethod;
    private final boolean mIsMain;
    private final AnalyticsAgent mAgent;
    /**
     * Written by stopSelf on the caller's thread and read by the loop, so volatile makes the
     * change visible even before the monitor is taken.
     */
    private volatile boolean mStop = false;

    public AnalyticsThread(Context ctx, EMMWWidgetData wData, int reportMethod) {
        this(ctx, wData, reportMethod, true);
    }

    /**
     * Package-private so only subclasses in this package choose isMain, which is passed to
     * takeRecords to pick which records are taken.
     */
    AnalyticsThread(Context ctx, EMMWWidgetData wData, int reportMethod, boolean isMain) {
        mContext = ctx;
        mWData = wData;
        mReportMethod = reportMethod;
        mIsMain = isMain;
        mAgent = AnalyticsAgent.getInstance(ctx);
    }

    /**
     * The counter whose change means there is new work to send.
     */
    private int reportSignal() {
        return mReportMethod == 0 ? mAgent.recordCount : mAgent.backgroundCount;
    }

    @Override
    public void run() {
        // -1：启动时不等待，先上报已记录的数据；停止时也把余下的记录发完再结束
        int lastSignal = -1;
        boolean stop = false;
        while (!stop) {
            synchronized (mAgent) {
                // The condition is re-checked in a loop, so spurious wakeups and notifyAll calls
                // that change neither the counter nor the stop flag put the thread back to sleep.
                while (!mStop && reportSignal() == lastSignal) {
                    try {
                        mAgent.wait();
                    } catch (InterruptedException e) {
                        // An interrupt counts as a stop request, so the loop makes one more send
                        // pass and then exits.
                        mStop = true;
                    }
                }
                // The counter is saved while the lock is held, so any record made during the
                // following send changes it again and triggers another pass.
                lastSignal = reportSignal();
                stop = mStop;
            }
            // Records are taken and sent after leaving the synchronized block, so the slow HTTP
            // post does not hold the agent's monitor.
            String records = mAgent.takeRecords(mWData.m_appId, mIsMain);
            // A null result means nothing is pending, and no request is made.
            if (records != null) {
                String res = EMMHttpURLConnection.sendPostRequestByStream(mContext, mWData,
                        EMMURLMgr.getUrlEventReport() + EMMTokenUtils.getSoftToken(mContext, mWData),
                        records).getResult();
                LogUtils.logDebug("event report appId:" + mWData.m_appId + " res == " + res);
            }
        }
    }

    public void stopSelf() {
        // The flag is set before notifyAll, so the woken thread sees it when it re-checks its wait
        // condition.
        mStop = true;
        synchronized (mAgent) {
            mAgent.notifyAll();
        }
    }
}
