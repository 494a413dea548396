/*
 * Keeps one agent per process that collects JSON records in mRecords. Open pages and open events
 * wait in maps until their end call turns them into a record with a duration. record appends and
 * wakes any thread waiting on the agent's monitor, and takeRecords removes the records that belong
 * to one app. The constructor installs, once per process, a crash handler that appends stack
 * traces to preferences for getError. clear drops the instance and stops both threads.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;

/**
 * 应用统计：记录页面浏览、前后台切换与在线时长、自定义事件，由统计线程上报；
 * 崩溃信息保存下来，下次启动上报时通过getError取出
 */
public class AnalyticsAgent {

    public static AnalyticsThread analyticsThread;
    public static SubWidgetAnalyticsThread subWidgetReportThread;

    private static final String SP_NAME = "emmAnalytics";
    private static AnalyticsAgent sInstance;
    /**
     * Static and never reset, so the crash handler is installed only once even when clear lets new
     * instances be built.
     */
    private static boolean sErrorHandlerSet = false;

    private final Context mContext;
    /**
     * Keyed by page url; a second setStartView for the same url replaces the earlier start.
     */
    private final Map<String, JSONObject> mOpenViews = new HashMap<String, JSONObject>();
    private final Map<String, JSONObject> mOpenEvents = new HashMap<String, JSONObject>();
    private JSONArray mRecords = new JSONArray();
    private long mOnlineStart = 0;
    /** 记录条数与转入后台次数，统计线程据此决定何时上报 */
    int recordCount = 0;
    int backgroundCount = 0;

    private AnalyticsAgent(Context ctx) {
        // The application context is kept so the agent does not hold on to an activity.
        mContext = ctx.getApplicationContext();
        if (sErrorHandlerSet) {
            return;
        }
        sErrorHandlerSet = true;
        final Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // 保存崩溃信息，再交给原来的处理者
                String error = SharedPrefUtils.getString(mContext, SP_NAME, "error", "");
                // Entries are appended as "millis:stack trace" plus a newline, so several crashes
                // before the next getError accumulate.
                SharedPrefUtils.putString(mContext, SP_NAME, "error",
                        error + System.currentTimeMillis() + ":" + Log.getStackTraceString(e) + "\n");
                if (old != null) {
                    // Handing on to the earlier handler keeps the normal crash behaviour.
                    old.uncaughtException(t, e);
                }
            }
        });
    }

    /**
     * Synchronized on the class, like clear's reset, so creation and reset do not interleave; ctx
     * is used only on the first call.
     */
    public static synchronized AnalyticsAgent getInstance(Context ctx) {
        if (sInstance == null) {
            sInstance = new AnalyticsAgent(ctx);
        }
        return sInstance;
    }

    /**
     * 取出保存的崩溃信息，取出后删除
     */
    public static String getError(Context ctx) {
        // Returns "" when nothing was saved.
        String error = SharedPrefUtils.getString(ctx, SP_NAME, "error", "");
        SharedPrefUtils.remove(ctx, SP_NAME, "error");
        return error;
    }

    private synchronized void record(JSONObject json) {
        mRecords.put(json);
        recordCount++;
        // notifyAll needs the monitor, which is why record is synchronized.
        notifyAll();
    }

    /**
     * Arguments alternate String key, value; an odd count overruns the array at the last key.
     */
    private static JSONObject json(Object... keyValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2) {
                json.put((String) keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 页面开始显示
     *
     * @param from    来源页面
     * @param to      显示的页面
     * @param type    打开方式（0：打开，1：返回、关闭或前进后显示）
     * @param isPopup 是否浮动窗口（1：是）
     */
    public synchronized void setStartView(String from, String to, int type, int isPopup) {
        mOpenViews.put(to, json("from", from, "startTime", System.currentTimeMillis(),
                "openType", type, "isPopup", isPopup));
    }

    /**
     * 页面结束显示，记录一次浏览
     *
     * @param url  结束的页面
     * @param type 结束方式（0：关闭，1：离开，2：转入后台）
     */
    public synchronized void setEndView(String url, int type) {
        JSONObject view = mOpenViews.remove(url);
        if (view != null) {
            long start = view.optLong("startTime");
            // Duration is end minus start: a page started at 1000 and ended at 4500 records 3500.
            record(json("type", "view", "url", url, "from", view.opt("from"), "startTime", start,
                    "duration", System.currentTimeMillis() - start, "openType", view.opt("openType"),
                    "endType", type, "isPopup", view.opt("isPopup")));
        }
    }

    public synchronized void initAppOnlineTime() {
        mOnlineStart = System.currentTimeMillis();
    }

    public synchronized void setAppBecomeActive(Context ctx) {
        // Starts the clock only when it is not running, so repeated calls do not reset it;
        // initAppOnlineTime resets it every time.
        if (mOnlineStart == 0) {
            mOnlineStart = System.currentTimeMillis();
        }
    }

    /**
     * 转入后台：记录这段在线时长
     */
    public synchronized void setAppBecomeBackground(Context ctx) {
        if (mOnlineStart != 0) {
            record(json("type", "online", "startTime", mOnlineStart,
                    "duration", System.currentTimeMillis() - mOnlineStart));
            mOnlineStart = 0;
        }
        // Counts every switch to background, even one with no running online clock.
        backgroundCount++;
        notifyAll();
    }

    public void setEvent(String appId, String eventId, String attri) {
        // A one-off event with no duration; record supplies the locking.
        record(json("type", "event", "appId", appId, "eventId", eventId, "attri", attri,
                "startTime", System.currentTimeMillis()));
    }

    public synchronized void beginEvent(String appId, String eventId, String keyWord, String attri) {
        // Keyed "appId|eventId|keyWord", for example "a|e|k"; beginning the same key again
        // replaces the earlier start.
        mOpenEvents.put(appId + "|" + eventId + "|" + keyWord,
                json("attri", attri, "startTime", System.currentTimeMillis()));
    }

    public synchronized void endEvent(String appId, String eventId, String keyWord) {
        // An end without a matching begin records nothing.
        JSONObject event = mOpenEvents.remove(appId + "|" + eventId + "|" + keyWord);
        if (event != null) {
            long start = event.optLong("startTime");
            record(json("type", "event", "appId", appId, "eventId", eventId, "keyWord", keyWord,
                    "attri", event.opt("attri"), "startTime", start,
                    "duration", System.currentTimeMillis() - start));
        }
    }

    /**
     * 取出待上报的记录：主应用取页面、在线时长和自己的事件，子应用只取自己的事件
     *
     * @return 记录的JSON数组，没有时返回null
     */
    synchronized String takeRecords(String appId, boolean isMain) {
        JSONArray taken = new JSONArray();
        JSONArray rest = new JSONArray();
        for (int i = 0; i < mRecords.length(); i++) {
            JSONObject item = mRecords.optJSONObject(i);
            String itemAppId = item.optString("appId");
            // optString gives "" when appId is missing, so page and online records count as empty
            // appId. With records for A, for B and one page view, takeRecords("A", true) takes A's
            // event and the page and keeps B's.
            boolean mine = TextUtils.equals(itemAppId, appId) || (isMain && TextUtils.isEmpty(itemAppId));
            (mine ? taken : rest).put(item);
        }
        // Records that are taken leave the buffer, so each one is handed out once.
        mRecords = rest;
        return taken.length() == 0 ? null : taken.toString();
    }

    /**
     * 清除：停止统计线程（线程停止前把余下的记录发完），下次启动重新创建
     */
    public void clear() {
        // Only the class lock is taken, so records still held by the dropped instance are not
        // touched here.
        synchronized (AnalyticsAgent.class) {
            sInstance = null;
        }
        if (analyticsThread != null) {
            analyticsThread.stopSelf();
            analyticsThread = null;
        }
        if (subWidgetReportThread != null) {
            subWidgetReportThread.stopSelf();
            subWidgetReportThread = null;
        }
    }
}
