/*
 * Exercises the EMM plugin's start report. This is a POST to /widgetStartup/postData/, sent on a
 * widget start event or by uexEMM.widgetStartReport, and the plugin acts on the reply. Each test
 * writes a reply policy for the engine's test server, inits uexEMM, and drives events with
 * "@event", dialog buttons with "@click" and delays with "@wait". The checks cover disabled
 * plugins and windows, screenshot blocking, push, data erasing, closing the app, and retries on
 * empty or failed replies. One test switches the static EMMAgent.PLATFORM_VERSION to 3 for
 * analytics uploads and restores it in finally.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.WindowManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.sytavik.wbpalmstar.example.Engine;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMURLMgr;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class EMMReportTest {

    private static final String REPORT = "POST\t/widgetStartup/postData/\t200\t";
    /**
     * A failed reply whose info "bad app" is shown in the retry dialog.
     */
    private static final String FAIL = "{\"status\":\"fail\",\"code\":1,\"info\":\"bad app\"}";
    private static final String EXIT = "退出应用";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A protocol-4 start report reply whose report fields are the given JSON members. */
    private static String ok(String fields) {
        // ok("") gives {"status":"ok","code":0,"info":{"status":"ok"}}; ok("\"a\":1") adds ,"a":1
        // inside info.
        return "{\"status\":\"ok\",\"code\":0,\"info\":{\"status\":\"ok\"" + (fields.isEmpty() ? "" : "," + fields) + "}}";
    }

    private static String complete(int type, String status) {
        // Only a prefix of the onStartReportComplete call. type is 0 after a widget start event
        // and 1 after widgetStartReport. For a status other than "ok" the prefix stops where the
        // info member begins, so any info matches.
        return "js: javascript:if(uexEMM.onStartReportComplete){uexEMM.onStartReportComplete(" + type + ",1,\"{\\\"status\\\":\\\""
                + status + "\\\"" + ("ok".equals(status) ? "" : ",\\\"info\\\":");
    }

    /**
     * Matches line starts and returns false when nothing matches, so callers can negate it.
     */
    private static boolean has(List<String> out, String start) {
        for (String line : out) {
            if (line.startsWith(start)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the start-report requests the test server has recorded so far, which tells how many
     * attempts the reports made.
     */
    private static int reports() {
        int n = 0;
        for (String r : ServerStandIn.requests()) {
            n += r.startsWith("POST /widgetStartup/postData/") ? 1 : 0;
        }
        return n;
    }

    private void serve(Engine engine, String... lines) throws Exception {
        // A fresh temp file per call, so one test can load several policies.
        File policy = folder.newFile();
        Files.write(policy.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        engine.run("@server\t" + policy);
    }

    /** An engine after the main widget's first start, a tenant stored, the stand-in giving these replies in turn. */
    private Engine start(String... replies) throws Exception {
        Engine engine = new Engine();
        for (int i = 0; i < replies.length; i++) {
            // Turns each reply into a policy line for the report path; the caller's array is
            // rewritten in place.
            replies[i] = REPORT + replies[i];
        }
        serve(engine, replies);
        engine.run("uexEMM.initEMM");
        // This first start of the main widget answers onAppFirstStart and posts nothing, as
        // reportByHand shows. Saving a tenant afterwards lets the next start or widgetStartReport
        // post.
        engine.run("@event\tonWidgetStart\t0\tmain");
        engine.run("@invoke\t" + EMMUtils.class.getName() + "\tsaveTenantAccount\tt001\tfalse");
        return engine;
    }

    @Test
    public void widgetStartReportsAndActsOnTheReply() throws Exception {
        Engine engine = start(ok("\"enableScreenShot\":false,\"pushMes\":\"1\",\"widgetPlugins\":[{\"name\":\"uexCamera\"}],"
                + "\"widgetWnds\":\"setting,:pop\",\"appParam\":\"p1\""));
        // The second start is the one that reports, consuming the first reply.
        List<String> out = engine.run("@event\tonWidgetStart\t0\tmain");
        assertTrue(out.toString(), has(out, complete(0, "ok")) && out.contains("log: PushService: push on"));
        // 11210956 is the main widget's appId throughout these tests.
        assertTrue(has(out, "server: POST /widgetStartup/postData/ data={\"appId\":\"11210956\""));
        assertArrayEquals(new String[]{"uexCamera"}, engine.widget.disablePlugins);
        // "setting,:pop" is split on commas; the entry with a leading colon lands in the son
        // windows as "pop", the other in the root windows.
        assertArrayEquals(new String[]{"setting"}, engine.widget.disableRootWindows);
        assertArrayEquals(new String[]{"pop"}, engine.widget.disableSonWindows);
        assertTrue(engine.run("uexEMM.updateParams").toString().contains("(0,1,\"p1\")"));
        // enableScreenShot false shows up as FLAG_SECURE on the activity window once
        // onActivityCreate runs.
        EUExEMM.onActivityCreate(engine.activity);
        assertTrue((engine.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    @Test
    public void reportByHandAnswersFirstStartUntilATenantIsStored() throws Exception {
        Engine engine = new Engine();
        serve(engine, REPORT + ok(""));
        engine.run("uexEMM.initEMM");
        assertTrue(has(engine.run("@event\tonWidgetStart\t0\tmain"), "js: javascript:if(uexEMM.onAppFirstStart)"));
        assertTrue(has(engine.run("uexEMM.widgetStartReport"), "js: javascript:if(uexEMM.onAppFirstStart)"));
        // While no tenant is stored, neither the start event nor the manual report posts anything.
        assertEquals(0, reports());
        engine.run("@invoke\t" + EMMUtils.class.getName() + "\tsaveTenantAccount\tt001\tfalse");
        List<String> out = engine.run("uexEMM.widgetStartReport");
        // Once the tenant is saved, the report carries it as tenantAccount.
        assertTrue(out.toString(), has(out, complete(1, "ok")) && out.toString().contains("\"tenantAccount\":\"t001\""));
    }

    @Test
    public void subWidgetReportsOnlyWithAnAppKey() throws Exception {
        Engine engine = start(ok(""), ok(""));
        // A sub widget with appId 20002 and an empty key after the colon posts nothing and emits
        // nothing.
        assertTrue(engine.run("@event\tonWidgetStart\t1\t20002:").isEmpty());
        List<String> out = engine.run("@event\tonWidgetStart\t1\t20001:subkey");
        assertTrue(out.toString(), has(out, "server: POST /widgetStartup/postData/ data={\"appId\":\"20001\""));
        // A sub widget's report gets no JavaScript callback.
        assertFalse(has(out, "js: "));
        // a second sub widget's start replaces the first one's update-ack receiver
        engine.run("@event\tonWidgetStart\t1\t20003:subkey");
        assertEquals(1, shadowOf(engine.app).getReceiversForIntent(new Intent("org.sytavik.emm.widgetupdate.event.ack.action")).size());
    }

    @Test
    public void engineEventsAreRecordedAndSentWithProtocolThree() throws Exception {
        EMMAgent.PLATFORM_VERSION = 3;
        try {
            Engine engine = new Engine();
            // The soft token is cut from the cbGetSoftToken output; under protocol 3 the report
            // path and the analytics upload paths end with it.
            String token = engine.run("uexEMM.getSoftToken").toString().replaceAll(".*\\(0,0,\"(\\w+)\"\\).*", "$1");
            serve(engine, REPORT.replace("/\t", "/" + token + "\t") + "{\"status\":\"ok\",\"reportMethod\":\"0\"}");
            // A stored error under "error" in emmAnalytics is uploaded to the error path when the
            // main widget starts.
            engine.app.getSharedPreferences("emmAnalytics", 0).edit().putString("error", "boom").commit();
            engine.run("uexEMM.initEMM");
            assertTrue(engine.run("@event\tonWidgetStart\t0\tmain").contains("server: POST /appIn/anError/byFile/" + token + " boom"));
            engine.run("@event\tonAppStart\thttp://host/widget/index.html");
            // Opening news.html from index.html uploads a view event for index.html.
            List<String> out = engine.run("@event\tonWindowOpen\tindex.html\tnews.html\t");
            assertTrue(out.toString(), has(out, "server: POST /appIn/anEvent/byFile/" + token + " [{\"type\":\"view\",\"url\":\"index.html\""));
            assertTrue(engine.run("uexEMM.setEvent\tbuy\tbook").toString().contains("\"type\":\"event\",\"appId\":\"11210956\",\"eventId\":\"buy\",\"attri\":\"book\""));
            engine.run("uexEMM.beginEvent\tread\tpage1");
            assertTrue(engine.run("uexEMM.endEvent\tread\tpage1").toString().contains("\"eventId\":\"read\",\"keyWord\":\"page1\""));
            // Stopping the app uploads an online event.
            out = engine.run("@event\tonAppStop");
            assertTrue(out.toString(), has(out, "server: POST /appIn/anEvent/byFile/" + token + " [{\"type\":\"online\""));
        } finally {
            // These statics outlive the test, so protocol 4 and the default URLs are restored even
            // when an assertion fails.
            EMMAgent.PLATFORM_VERSION = 4;
            EMMURLMgr.initUrl("http://127.0.0.1:18080", EMMUtils.getAnalyticsHost());
        }
    }

    @Test
    public void eraseClosesASubWidgetAndEndsTheMainApp() throws Exception {
        Engine engine = start(ok("\"eraseData\":\"true\""));
        SharedPreferences sub = engine.app.getSharedPreferences("saveData20001", 0);
        sub.edit().putString("k", "v").commit();
        File data = new File(engine.app.getFilesDir(), "kept.txt");
        Files.write(data.toPath(), new byte[]{1});
        // For a sub widget, erasing clears its saveData20001 preferences and about 3.5 s later
        // calls finishWidget(20001), while the app's files stay.
        assertTrue(engine.run("@event\tonWidgetStart\t1\t20001:subkey").contains("dialog: 管理员要求擦除本应用的数据，正在擦除…"));
        assertTrue(engine.run("@wait\t3500").contains("js: finishWidget(20001)"));
        assertTrue(sub.getAll().isEmpty() && data.exists());
        // For the main app, the report deletes the files at once and the process is killed after
        // the delay.
        assertTrue(has(engine.run("uexEMM.widgetStartReport"), "dialog: 管理员要求擦除"));
        assertFalse(data.exists());
        assertTrue(engine.run("@wait\t3500").contains("process: killed"));
    }

    @Test
    public void widgetStatus000ClosesTheAppAndOffersTheLinkInItsHint() throws Exception {
        // Two widgetStatus 000 replies: the first hint is plain, the second contains a link.
        Engine engine = start(ok("\"widgetStatus\":\"000\",\"closeHints\":\"closed\""),
                ok("\"widgetStatus\":\"000\",\"closeHints\":\"closed, see http://host/new\""));
        assertTrue(engine.run("uexEMM.widgetStartReport").contains("dialog: closed | " + EXIT));
        assertTrue(engine.run("@click\t" + EXIT).contains("process: killed"));
        // The link is cut out of the hint, leaving "closed, see " before the separator, and
        // offered as an extra button.
        assertTrue(engine.run("uexEMM.widgetStartReport").contains("dialog: closed, see  | 前往新版本 | " + EXIT));
        List<String> out = engine.run("@click\t前往新版本");
        assertTrue(out.toString(), has(out, "activity: Intent { act=android.intent.action.VIEW dat=http://host/"));
        // After the link opens, the same dialog is shown again.
        assertTrue(out.contains("dialog: closed, see  | 前往新版本 | " + EXIT));
    }

    @Test
    public void emptyRepliesAreRetriedUpToThreeTimes() throws Exception {
        // Replies come in order: empty, ok, then three empty ones.
        Engine engine = start("", ok(""), "", "", "");
        List<String> out = engine.run("uexEMM.widgetStartReport");
        assertTrue(out.toString(), has(out, complete(1, "ok")) && !has(out, "dialog: "));
        // The first report retried once after the empty reply and got ok, making 2 requests and no
        // dialog.
        assertEquals(2, reports());
        out = engine.run("uexEMM.widgetStartReport");
        // The second report met three empty replies, 2 + 3 = 5 requests, and then shows the retry
        // dialog.
        assertEquals(5, reports());
        assertTrue(out.toString(), out.contains("dialog: 提示 | 无法连接管理平台，请检查网络后重试 | 重试 | " + EXIT));
    }

    @Test
    public void forceConnectedFailOrNoNetworkShowsTheDialogAndWithoutItTheAppGoesIn() throws Exception {
        // Replies come in order: fail, ok, fail.
        Engine engine = start(FAIL, ok(""), FAIL);
        assertTrue(engine.run("uexEMM.widgetStartReport").contains("dialog: 提示 | bad app | 重试 | " + EXIT));
        // Retry resends the report, which gets the ok reply.
        List<String> out = engine.run("@click\t重试");
        assertTrue(out.toString(), has(out, complete(1, "ok")));
        shadowOf((ConnectivityManager) engine.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network the dialog appears without a request, so the count stays at 2.
        assertTrue(engine.run("uexEMM.widgetStartReport").contains("dialog: 网络错误 | 当前网络不可用，请检查网络设置 | 继续 | " + EXIT));
        assertEquals(2, reports());
        // With isForceConnected off, the failure reaches the page as a fail callback and no dialog
        // is shown.
        EMMAgent.getAppStatus().isForceConnected = false;
        out = engine.run("uexEMM.widgetStartReport");
        assertTrue(out.toString(), has(out, complete(1, "fail")) && !has(out, "dialog: "));
    }
}
