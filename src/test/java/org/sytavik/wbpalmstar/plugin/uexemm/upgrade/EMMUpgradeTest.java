/*
 * Runs the uexEMM upgrade flow end to end under Robolectric. Each test scripts the server's
 * replies and fires the widget start event or a start report, then presses dialog buttons by their
 * string-resource text. It checks the server calls, launched intents, dialog texts, stored
 * download records and written files. engine() must run first in every test, because it creates
 * the engine field the other helpers use. The tests share state through shared preferences: the
 * strategy map under STRATEGIES and the download records of EMMUpgradeUtils, keyed by package type
 * and full URL. They also share the static EMMAgent.UPGRADE_PROGRESS_STYLE.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.example.Engine;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.progressbar.CircleProgressBar;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.EMMStartReportResVO;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.GrayRelease;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;

@RunWith(RobolectricTestRunner.class)
public class EMMUpgradeTest {

    /**
     * Base of every package URL. report() puts FILES + name into newAppUrl and downloaded() looks
     * records up by the same string, so both must build it identically.
     */
    private static final String FILES = "http://127.0.0.1:18080/files/";
    /**
     * Twenty distinct bytes, so a resumed download shows which offset it started from: resuming at
     * 5 appends "56789abcdefghij".
     */
    private static final byte[] PKG = "0123456789abcdefghij".getBytes(StandardCharsets.UTF_8);
    /**
     * Protocol-4 success body (status, code, info), used as the reply to each updateStrategy POST.
     */
    private static final String OK = "{\"status\":\"ok\",\"code\":0,\"info\":\"\"}";
    /**
     * Preferences name holding strategy id to version. Its suffix is the appId the last test
     * passes to GrayRelease.saveGrayReleaseStrategyId.
     */
    private static final String STRATEGIES = "upgradeStrategyId11210956";

    /**
     * Holds the served files, the policy file and any partial downloads, and is emptied after each
     * test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Engine engine;

    /** An engine whose stand-in serves pkg.apk and patch.zip, a user of tenant t01 signed in. */
    private void engine(String... lines) throws Exception {
        // pkg.apk holds exactly PKG, which the tests compare against downloaded bytes.
        Files.write(new File(folder.getRoot(), "pkg.apk").toPath(), PKG);
        // patch.zip has one entry, patch.txt containing "patched"; patch tests expect it unpacked
        // at filesDir/widget/patch.txt.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder.getRoot(), "patch.zip")));
        zip.putNextEntry(new ZipEntry("patch.txt"));
        zip.write("patched".getBytes(StandardCharsets.UTF_8));
        zip.close();
        // Policy lines are tab-separated method, path, status and body. The caller's lines come
        // before the fixed login and updateStrategy/s1 replies.
        List<String> policy = new ArrayList<String>(Arrays.asList(lines));
        policy.add("POST\t/user/login/\t200\t{\"status\":\"ok\",\"code\":0,\"info\":{\"accessToken\":\"t\"}}");
        policy.add("POST\t/updateStrategy/s1\t200\t" + OK);
        // newFile throws if test.policy already exists, so engine() can be called only once per
        // test.
        File file = folder.newFile("test.policy");
        Files.write(file.toPath(), policy, StandardCharsets.UTF_8);
        engine = new Engine();
        // The policy is loaded before initEMM and login, because login already posts to
        // /user/login/ and takes accessToken "t" from the reply.
        engine.run("@server\t" + file);
        engine.run("uexEMM.initEMM");
        engine.run("uexEMM.login\t{\"loginName\":\"zs\",\"password\":\"1\",\"tenantAccount\":\"t01\"}");
    }

    /** The start report's reply naming version 1.1 (strategy s1) at FILES + name. */
    private static String report(String name, String force, String confirm, String type) {
        return "POST\t/widgetStartup/postData/\t200\t{\"status\":\"ok\",\"code\":0,\"info\":{\"status\":\"ok\",\"newAppUrl\":\""
                + FILES + name + "\",\"newVersion\":\"1.1\",\"forceUpdate\":\"" + force + "\",\"needConfirm\":\""
                + confirm + "\",\"pkgType\":\"" + type + "\",\"strategyId\":\"s1\"}}";
    }

    private String click(String name) {
        // Presses the button whose text is the named resource, then waits 1500 ms. Both outputs
        // are joined so that assertions also see the server calls, intents and callbacks reported
        // during the wait.
        return engine.run("@click\t" + EUExUtil.getString(name)).toString() + engine.run("@wait\t1500");
    }

    private String look() {
        // Shows the engine's current screen, which the tests search for dialog texts.
        return engine.run("@look").toString();
    }

    private static String words(String... names) {
        List<String> words = new ArrayList<String>();
        for (String name : names) {
            words.add(EUExUtil.getString(name));
        }
        // Joins the resolved texts with " | ", the form in which a dialog's texts appear in the
        // engine output, so the names must be given in on-screen order.
        return String.join(" | ", words);
    }

    private String downloaded(String name) throws Exception {
        // Reads the file named by the stored record for package type "upgrade" and the full URL.
        // It therefore works only for upgrade downloads that left a record.
        String path = EMMUpgradeUtils.getUpdateVO(engine.app, "upgrade", FILES + name).filePath;
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void fullPackageDownloadsThenStartsTheInstallerWithAContentUri() throws Exception {
        // Not forced but needing confirmation, so the start event shows "later" and "update now".
        engine(report("pkg.apk", "false", "true", "upgrade"));
        assertTrue(engine.run("@event\tonWidgetStart\t0\tmain").toString()
                .contains(words("plugin_uexemm_update_later", "plugin_uexemm_update_now")));
        String out = click("plugin_uexemm_update_now");
        assertTrue(out, out.contains("server: GET /files/pkg.apk"));
        assertTrue(out, out.contains("activity: Intent { act=android.intent.action.VIEW dat=content://"
                + "org.sytavik.wbpalmstar.widgetone.uex11210956.fileprovider/"));
        assertEquals(new String(PKG, StandardCharsets.UTF_8), downloaded("pkg.apk"));
        // After the download the dialog stays up, offering to install now or later.
        assertTrue(look().contains(words("plugin_uexemm_download_completed", "plugin_uexemm_upgrade_later",
                "plugin_uexemm_install_upgrade")));
        assertTrue(click("plugin_uexemm_upgrade_later").contains("uexEMM.onStartReportComplete"));
        // The repeated report offers the same package. Its record is already complete, so pressing
        // update starts the installer with no new GET.
        engine.run("uexEMM.widgetStartReport");
        out = click("plugin_uexemm_update_now");
        assertTrue(out, out.contains("activity: Intent { act=android.intent.action.VIEW") && !out.contains("GET /files"));
    }

    @Test
    public void laterFreesTheStrategyWhileExitOnAForcedUpdateEndsTheApp() throws Exception {
        engine(report("pkg.apk", "false", "true", "upgrade"), report("pkg.apk", "true", "true", "upgrade"));
        engine.run("@event\tonWidgetStart\t0\tmain");
        // The start event already stores s1 with version 1.1, before any button is pressed.
        assertEquals("1.1", SharedPrefUtils.getAll(engine.app, STRATEGIES).get("s1"));
        String out = click("plugin_uexemm_update_later");
        // "Later" on an unforced update releases the strategy on the server, then completes the
        // start report.
        assertTrue(out, out.contains("server: POST /updateStrategy/s1") && out.contains("onStartReportComplete"));
        // Releasing also removes s1 from the stored map.
        assertTrue(SharedPrefUtils.getAll(engine.app, STRATEGIES).isEmpty());

        // The second reply is forced, so the dialog offers "exit app" in place of "later".
        assertTrue(engine.run("uexEMM.widgetStartReport").toString()
                .contains(words("plugin_uexemm_exit_app", "plugin_uexemm_update_now")));
        out = click("plugin_uexemm_exit_app");
        // Exit ends the process without posting updateStrategy, so the strategy stays held.
        assertTrue(out, out.contains("process: killed"));
        assertFalse(out, out.contains("updateStrategy"));
    }

    @Test
    public void aFailedDownloadShowsTheRetryStateAndFreesTheStrategy() throws Exception {
        // GETs of pkg.apk are answered in the listed order, so the first download fails with 404
        // and the retry gets the file.
        engine(report("pkg.apk", "false", "true", "upgrade"), "GET\t/files/pkg.apk\t404\t",
                "GET\t/files/pkg.apk\t200\t@file:pkg.apk");
        engine.run("@event\tonWidgetStart\t0\tmain");
        String out = click("plugin_uexemm_update_now");
        // A failed download releases the strategy, as "later" does.
        assertTrue(out, out.contains("server: POST /updateStrategy/s1"));
        assertTrue(look().contains(words("plugin_uexemm_connect_error", "plugin_uexemm_upgrade_later",
                "plugin_uexemm_download_again")));
        // "Download again" fetches the package anew and starts the installer.
        assertTrue(click("plugin_uexemm_download_again").contains("activity: Intent { act=android.intent.action.VIEW"));
        assertEquals(new String(PKG, StandardCharsets.UTF_8), downloaded("pkg.apk"));
    }

    @Test
    public void aDiskErrorWhileSavingShowsTheRetryState() throws Exception {
        engine(report("pkg.apk", "false", "true", "upgrade"));
        // The record claims 5 of 20 bytes saved at a path that is a directory. The resumed write
        // cannot open it, which gives the download-error state rather than the connect-error one.
        EMMUpgradeUtils.updateUpdateVO(engine.app, folder.newFolder().getPath(), "upgrade", FILES + "pkg.apk", PKG.length, 5);
        engine.run("@event\tonWidgetStart\t0\tmain");
        click("plugin_uexemm_update_now");
        assertTrue(look().contains(words("plugin_uexemm_download_error", "plugin_uexemm_upgrade_later",
                "plugin_uexemm_download_again")));
    }

    @Test
    public void aBrokenDownloadResumesFromTheStoredPositionAnotherUrlStartsAfresh() throws Exception {
        engine(report("pkg.apk", "false", "true", "upgrade"), report("new.apk", "false", "true", "upgrade"),
                "GET\t/files/new.apk\t200\t@file:pkg.apk");
        File part = folder.newFile();
        Files.write(part.toPath(), "XXXXX".getBytes(StandardCharsets.UTF_8));
        // The record says 5 of PKG.length bytes are already in part, so the download resumes at
        // offset 5.
        EMMUpgradeUtils.updateUpdateVO(engine.app, part.getPath(), "upgrade", FILES + "pkg.apk", PKG.length, 5);
        engine.run("@event\tonWidgetStart\t0\tmain");
        click("plugin_uexemm_update_now");
        // The first five bytes are left as written and only bytes 5 to 19 are appended, which
        // proves the range request started at the stored position.
        assertEquals("XXXXX56789abcdefghij", new String(Files.readAllBytes(part.toPath()), StandardCharsets.UTF_8));
        click("plugin_uexemm_upgrade_later");

        Files.write(part.toPath(), "XXXXX".getBytes(StandardCharsets.UTF_8));
        // The same stale record is stored again, but the second reply names new.apk. The record's
        // URL no longer matches, so it is ignored.
        EMMUpgradeUtils.updateUpdateVO(engine.app, part.getPath(), "upgrade", FILES + "pkg.apk", PKG.length, 5);
        engine.run("uexEMM.widgetStartReport");
        click("plugin_uexemm_update_now");
        assertEquals(new String(PKG, StandardCharsets.UTF_8), downloaded("new.apk"));
        // new.apk was fetched whole into a file of its own, and part kept its five bytes.
        assertEquals("XXXXX", new String(Files.readAllBytes(part.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aForcedPatchWithoutConfirmationInstallsSilentlyIntoTheWidgetFolder() throws Exception {
        // The second reply's gone.zip answers 404, which shows what a failed silent patch does.
        engine(report("patch.zip", "true", "false", "patch"), report("gone.zip", "true", "false", "patch"),
                "GET\t/files/gone.zip\t404\t");
        String out = engine.run("@event\tonWidgetStart\t0\tmain").toString();
        // Forced with no confirmation needed: no dialog appears at all.
        assertFalse(out, out.contains("dialog:"));
        assertTrue(out, out.contains("uexEMM.onWidgetPatchUpdate(0,1,\"{\\\"status\\\":\\\"ok\\\",\\\"msg\\\":\\\"\\\","
                + "\\\"forceUpdate\\\":true,\\\"needConfirm\\\":false}\")"));
        // The zip is unpacked into filesDir/widget, so its entry lands at widget/patch.txt.
        assertArrayEquals("patched".getBytes(StandardCharsets.UTF_8),
                Files.readAllBytes(new File(engine.app.getFilesDir(), "widget/patch.txt").toPath()));
        out = engine.run("uexEMM.widgetStartReport").toString();
        // The failed patch releases s1 and still completes the start report, again without a
        // dialog.
        assertTrue(out, out.contains("POST /updateStrategy/s1") && out.contains("onStartReportComplete"));
    }

    @Test
    public void aStoredPatchResumesIntoItsFileAndAFinishedOneIsInstalledWithoutDownload() throws Exception {
        engine(report("patch.zip", "true", "false", "patch"));
        byte[] zip = Files.readAllBytes(new File(folder.getRoot(), "patch.zip").toPath());
        File part = folder.newFile();
        File installed = new File(engine.app.getFilesDir(), "widget/patch.txt");
        // The first pass stores a record 5 bytes into the zip and the second a complete one.
        for (int have : new int[]{5, zip.length}) {
            Files.write(part.toPath(), Arrays.copyOf(zip, have));
            EMMUpgradeUtils.updateUpdateVO(engine.app, part.getPath(), "patch", FILES + "patch.zip", zip.length, have);
            // Removed before each pass, so its existence afterwards proves that pass installed the
            // patch.
            installed.delete();
            String out = engine.run(have == 5 ? "@event\tonWidgetStart\t0\tmain" : "uexEMM.widgetStartReport").toString();
            // Only the partial record leads to a GET; the complete one is installed straight from
            // the stored file.
            assertEquals(out, have == 5, out.contains("GET /files/patch.zip"));
            assertTrue(out, installed.exists());
        }
    }

    @Test
    public void aPatchWithConfirmationAsksFirstAndAFailedOneShowsTheRetryState() throws Exception {
        engine(report("patch.zip", "true", "true", "patch"), report("gone.zip", "false", "true", "patch"),
                "GET\t/files/gone.zip\t404\t");
        assertTrue(engine.run("@event\tonWidgetStart\t0\tmain").toString()
                .contains(words("plugin_uexemm_exit_app", "plugin_uexemm_update_now")));
        String out = click("plugin_uexemm_update_now");
        // The patch callback reports the reply's forceUpdate and needConfirm flags.
        assertTrue(out, out.contains("\\\"forceUpdate\\\":true,\\\"needConfirm\\\":true}"));
        assertTrue(new File(engine.app.getFilesDir(), "widget/patch.txt").exists());

        engine.run("uexEMM.widgetStartReport");
        out = click("plugin_uexemm_update_now");
        // The failed patch download releases the strategy and sends no patch callback.
        assertTrue(out, out.contains("server: POST /updateStrategy/s1") && !out.contains("onWidgetPatchUpdate"));
        // The retry dialog for a patch shows the problems message rather than the connect or disk
        // error.
        assertTrue(look().contains(words("plugin_uexemm_problems_msg", "plugin_uexemm_upgrade_later",
                "plugin_uexemm_download_again")));
        assertTrue(click("plugin_uexemm_upgrade_later").contains("onStartReportComplete"));
    }

    @Test
    public void eachProgressStyleShowsAndAdvancesItsBar() throws Exception {
        // One reply per style, each at its own URL served with pkg.apk's bytes, so every pass
        // downloads afresh instead of reusing a finished record.
        engine(report("p0.apk", "false", "true", "upgrade"), report("p1.apk", "false", "true", "upgrade"),
                report("p2.apk", "false", "true", "upgrade"), report("p3.apk", "false", "true", "upgrade"),
                "GET\t/files/p0.apk\t200\t@file:pkg.apk", "GET\t/files/p1.apk\t200\t@file:pkg.apk",
                "GET\t/files/p2.apk\t200\t@file:pkg.apk", "GET\t/files/p3.apk\t200\t@file:pkg.apk");
        for (int style = 0; style < 4; style++) {
            // Style 0 shows a plain ProgressBar. Styles 1 to 3 show a CircleProgressBar whose
            // style field is one less; for example, style 2 gives field 1.
            EMMAgent.UPGRADE_PROGRESS_STYLE = style;
            engine.run(style == 0 ? "@event\tonWidgetStart\t0\tmain" : "uexEMM.widgetStartReport");
            click("plugin_uexemm_update_now");
            ViewGroup slot = ShadowDialog.getLatestDialog()
                    .findViewById(EUExUtil.getResIdID("plugin_uexemm_new_app_dialog_progress_fly"));
            // The bar is read before "later" closes the dialog; the assertions then check that it
            // reached 100 when the download finished.
            View bar = slot.getChildAt(0);
            click("plugin_uexemm_upgrade_later");
            if (style == 0) {
                assertEquals(100, ((ProgressBar) bar).getProgress());
            } else {
                assertEquals(style - 1, (int) ReflectionHelpers.getField(bar, "style"));
                assertEquals(100, (int) ReflectionHelpers.getField(bar, "progress"));
                // Measuring, laying out and drawing at 200 by 200 runs the circle's drawing code
                // for each style; no pixels are checked.
                bar.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
                bar.layout(0, 0, 200, 200);
                bar.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
                assertTrue(bar instanceof CircleProgressBar);
            }
        }
        // The static is shared by every test in the JVM, so it is put back to the default plain
        // bar.
        EMMAgent.UPGRADE_PROGRESS_STYLE = 0;
    }

    @Test
    public void aStrategyIsDroppedOnceItsVersionIsInstalledAndReleasedOtherwise() throws Exception {
        // This start-report reply names no new package, so only the stored strategies are acted
        // on.
        engine("POST\t/widgetStartup/postData/\t200\t{\"status\":\"ok\",\"code\":0,\"info\":{\"status\":\"ok\"}}",
                "POST\t/updateStrategy/s9\t200\t" + OK);
        GrayRelease.saveGrayReleaseStrategyId(engine.app, new EMMStartReportResVO("s9", "1.0"), "11210956");
        // Two strategies are stored, s9 at version 1.0 and s1 at 1.1.
        GrayRelease.saveGrayReleaseStrategyId(engine.app, new EMMStartReportResVO("s1", "1.1"), "11210956");
        String out = engine.run("@event\tonWidgetStart\t0\tmain").toString();
        assertTrue(out, out.contains("server: POST /updateStrategy/s1"));
        assertFalse(out, out.contains("/updateStrategy/s9"));
        // s1 is released by a POST, while s9 is removed with no server call; both leave the map.
        assertTrue(SharedPrefUtils.getAll(engine.app, STRATEGIES).isEmpty());
    }
}
