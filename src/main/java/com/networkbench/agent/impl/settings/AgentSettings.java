/*
 * Holds the agent's configuration and run state in one eagerly created instance, returned by
 * getInstance, alongside public static counters and flags that are shared process-wide apart from
 * that instance. Most instance members are plain getters and setters. The lifecycle is an atomic
 * integer read as 0 idle, 1 started and 2 closed, and close() moves it to closed and records a
 * status entry. The static helpers build preference names, append request info to a string and
 * produce random non-negative ids.
 */
package com.networkbench.agent.impl.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.networkbench.agent.impl.logging.AgentLog;
import com.networkbench.agent.impl.logging.AgentLogManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class AgentSettings {

    /**
     * Closed is 2 of the three lifecycle values: isIdle tests 0, isStarted tests 1, and isFinished
     * and close() use this constant.
     */
    public static final int STATE_CLOSED = 2;
    public static final String HEADER_ID = "X-Tingyun-Id";
    public static final String HEADER_TX_DATA = "X-Tingyun-Tx-Data";
    public static final String HEADER_PROCESSED = "X-Tingyun-Processed";
    public static final String C_API_MARKER = "<_TY_C_API>";
    public static final String CHANNEL_KEY = "NBS_CHANNEL";
    public static final String DISABLED_VERSION_KEY = "NBSAgentDisabledVersion";
    public static final int ENABLED_FLAG = 1;
    public static final int DISABLED_FLAG = 0;
    /**
     * These public static fields belong to the class, not to INSTANCE, so every caller reads and
     * writes the same values directly.
     */
    public static long lastSyncTime = 0l;
    public static long lastReportTime = 0L;
    public static boolean initialized = false;
    public static int pendingCount = 0;
    public static boolean started = false;
    public static String appVersion = "";
    public static int batchSize = 50;
    public final static AgentLog log = AgentLogManager.getAgentLog();
    /**
     * Created when the class loads, so getInstance never returns null and always returns this same
     * object.
     */
    private static final AgentSettings INSTANCE = new AgentSettings();
    private static int maxRetries = 3;
    public String defaultAppName = "TINGYUN_UNKNOWN";
    public int bufferSize = 16;
    public String appId;
    private String serverHost;
    private String traceDir;
    private String sessionId = "";
    private String userId;
    private String deviceKey;
    private String versionName = "";
    // first run flag
    private AtomicBoolean firstRun = new AtomicBoolean(true);

    /**
     * Starts at 1, so consumeRetry returns 1 on its first call and then 0, -1 and so on, because
     * it returns the value from before the decrement.
     */
    private AtomicInteger remainingRetries = new AtomicInteger(1);

    /**
     * A boxed Float, so setSampleRate(null) is stored as given and getSampleRate then returns
     * null.
     */
    private Float sampleRate = 1.0f;
    private Context context;

    SharedPreferences preferences = null;

    private boolean crashEnabled;
    private boolean reportEnabled;
    private boolean loggingEnabled = true;
    /**
     * Stays -1 until setLastSeenTime is called.
     */
    private long lastSeenTime = -1;
    private long sessionStart;
    /**
     * Lifecycle value: 0 at construction, set to STATE_CLOSED by close(), and compared by isIdle,
     * isStarted and isFinished.
     */
    private AtomicInteger state = new AtomicInteger(0);
    private String appToken;
    private Location location = null;
    private String pendingMessage, buildTag = "";
    /**
     * getStatusMap returns this map itself, so entries that callers add or remove change the state
     * held here; close() overwrites the "status" key.
     */
    private Map<String, String> statusMap = new HashMap<String, String>();
    private boolean debugMode = false;
    private int timeout = 4000;
    private int errorCode = -2;
    private boolean uploadEnabled = true;
    private boolean compressed = false;
    private boolean traceEnabled = true;

    public String getServerHost() {
        return serverHost;
    }

    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }


    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }


    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /*
     * Instane
     */
    public static AgentSettings getInstance() {
        return INSTANCE;
    }

    protected void close() {
        // The state is marked closed before the status entry is written and the pending message is
        // cleared.
        state.set(STATE_CLOSED);
        // The build tag is embedded in the value, so a tag of "x" stores "{o:c|b:x}", and an empty
        // tag stores "{o:c|b:}".
        statusMap.put("status", "{o:c|b:" + buildTag + "}");
        pendingMessage = "";
    }

    protected boolean isStarted() {
        return state.get() == 1;
    }

    protected boolean isIdle() {
        return state.get() == 0;
    }

    public String getAppToken() {
        return appToken;
    }

    public void setAppToken(String appToken) {
        this.appToken = appToken;
    }

    public boolean isCrashEnabled() {
        return crashEnabled;
    }

    public void setCrashEnabled(boolean crashEnabled) {
        this.crashEnabled = crashEnabled;
    }

    protected boolean isFinished() {
        return state.get() == STATE_CLOSED;
    }

    protected String getSessionId() {
        return sessionId;
    }

    protected void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    protected boolean isFirstRun() {
        return firstRun.get();
    }

    protected void setFirstRun(boolean enabled) {
        this.firstRun.set(enabled);
    }

    protected int getRemainingRetries() {
        return remainingRetries.get();
    }

    protected int consumeRetry() {
        // Atomic get-then-decrement, so two concurrent callers get different values, e.g. 1 and 0
        // from a start of 1.
        return remainingRetries.getAndDecrement();
    }

    /**
     * Returns the live map, not a copy.
     */
    protected Map<String, String> getStatusMap() {
        return this.statusMap;
    }

    protected String getPendingMessage() {
        return pendingMessage;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setDeviceKey(String deviceKey) {
        this.deviceKey = deviceKey;
    }

    public String getDeviceKey() {
        return deviceKey;
    }

    protected String getTraceDir() {
        return traceDir;
    }

    protected void setTraceDir(String traceDirectory) {
        this.traceDir = traceDirectory;
    }

    protected int getMaxRetries() {
        return maxRetries;
    }

    protected int getState() {
        return state.get();
    }

    protected String getVersionName() {
        return versionName;
    }

    protected void setBuildTag(String buildTag) {
        this.buildTag = buildTag;
    }


    public void onSessionDate(Date d, boolean b) {

    }


    public Float getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(Float sampleRate) {
        this.sampleRate = sampleRate;
    }

    /**
     * Plain concatenation, so "abc" gives "nbsagent_preference_abc" and a null token gives
     * "nbsagent_preference_null".
     */
    public static String getPreferenceName(String appToken) {
        return "nbsagent_preference_" + appToken;
    }

    public boolean isReportEnabled() {
        return reportEnabled;
    }

    public void setReportEnabled(boolean reportEnabled) {
        this.reportEnabled = reportEnabled;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public void setLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
    }

    /**
     * Only 0 and 1 are acted on; any other mode leaves loggingEnabled unchanged.
     */
    public void setLoggingMode(int mode) {
        if (mode == 0)
            setLoggingEnabled(false);
        else if (mode == 1) {
            setLoggingEnabled(true);
        }
    }

    public long getLastSeenTime() {
        return lastSeenTime;
    }

    public void setLastSeenTime(long lastSeenTime) {
        this.lastSeenTime = lastSeenTime;
    }

    public long getSessionStart() {
        return sessionStart;
    }

    public void setSessionStart(long sessionStart) {
        this.sessionStart = sessionStart;
    }


    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean isUploadEnabled() {
        return uploadEnabled;
    }

    public void setUploadEnabled(boolean uploadEnabled) {
        this.uploadEnabled = uploadEnabled;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public boolean isTraceEnabled() {
        return traceEnabled;
    }

    public void setTraceEnabled(boolean traceEnabled) {
        this.traceEnabled = traceEnabled;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * A new Random is created on every call, and its nextInt can return any int value.
     */
    public static int randomPositiveId() {
        Random random = new Random();
        int result = random.nextInt();
        // A negative value is only negated and not raised afterwards, so -5 becomes 5 even though
        // it is below 100.
        if (result < 0)
            result = -result;
        else if (result < 100)
            result += 100;
        return result;
    }

    public static String appendRequestInfo(String data, int requestId) {
        // Adds fixed fields after the data, e.g. ("abc", 7) gives "abc;c=2;r=7"; a null data
        // string becomes the text "null".
        return data + ";c=2;r=" + requestId;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return timeout;
    }
}
