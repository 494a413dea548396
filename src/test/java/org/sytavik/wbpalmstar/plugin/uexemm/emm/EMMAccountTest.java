/*
 * Exercises the EMM plugin's account calls against the engine's test server. start points uexEMM
 * at it through setEMMHost, and serve loads the reply policy. Each call is checked by the request
 * line the server logs and by the JavaScript callback built with js. The tests cover init order;
 * the form, register, password, SSO, binding and logout requests; network failure; login with
 * stored tokens and CA certificates; the verification image; values answered from the stored start
 * report; file encryption; and calls that exist only under protocol 3.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.emm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.sytavik.wbpalmstar.example.Engine;
import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.AppStatusVO;

@RunWith(RobolectricTestRunner.class)
public class EMMAccountTest {

    private static final String OK = "{\"status\":\"ok\",\"code\":0,\"info\":";
    private static final String CERT = "\t{\"isCaAuth\":true,\"caUrl\":\"http://127.0.0.1:18080\",\"userName\":\"lisi\"}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** An engine whose uexEMM talks to the stand-in answering with the given policy lines. */
    private Engine start(String... lines) throws Exception {
        Engine engine = new Engine();
        serve(engine, lines);
        // From here on, uexEMM sends its requests to the local server.
        engine.run("uexEMM.setEMMHost\t{\"EMMHost\":\"http://127.0.0.1:18080\"}");
        return engine;
    }

    private void serve(Engine engine, String... lines) throws Exception {
        File policy = folder.newFile();
        Files.write(policy.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        engine.run("@server\t" + policy);
    }

    private static String softToken(Engine engine) {
        Matcher m = Pattern.compile("cbGetSoftToken\\(0,0,\"(\\w+)").matcher(engine.run("uexEMM.getSoftToken").toString());
        // Returns an empty string when no token is found, which leaves token-suffixed paths bare.
        return m.find() ? m.group(1) : "";
    }

    private static String js(String name, int type, String data) {
        // js("cbLogin", 0, "\"t\"") gives js:
        // javascript:if(uexEMM.cbLogin){uexEMM.cbLogin(0,0,"t");}; the first callback argument is
        // always 0.
        return "js: javascript:if(uexEMM." + name + "){uexEMM." + name + "(0," + type + "," + data + ");}";
    }

    @Test
    public void initEmmAnswersOkThenTheCallbacksThatCameBefore() throws Exception {
        // The static isEMMInit flag is cleared so this test sees the plugin before any init.
        ReflectionHelpers.setStaticField(EUExEMM.class, "isEMMInit", false);
        Engine engine = start();
        // Before initEMM, the widget start callback is held back and nothing is emitted.
        assertTrue(engine.run("@event\tonWidgetStart\t0\tmain").isEmpty());
        // initEMM answers cbInitEMM first and only then the held onAppFirstStart, with null data.
        assertEquals(java.util.Arrays.asList(js("cbInitEMM", 0, "\"{\\\"status\\\":\\\"ok\\\"}\""),
                js("onAppFirstStart", 0, "null")), engine.run("uexEMM.initEMM"));
    }

    @Test
    public void eachRequestPostsToItsPathAndAnswersStatusAndInfo() throws Exception {
        Engine engine = start();
        // The bound and validateBindCode paths end with the soft token.
        String token = "/" + softToken(engine);
        serve(engine, "POST\t/user/form\t200\t" + OK + "[{\"name\":\"loginName\"}]}",
                "*\t/user/register\t200\t" + OK + "\"done\"}",
                "*\t/user/changePassword/\t200\t{\"status\":\"fail\",\"code\":3,\"info\":\"bad\"}",
                "*\t/user/ssoLogin/\t200\t" + OK + "\"done\"}", "*\t/user/bindUserRelation/\t200\t" + OK + "\"done\"}",
                "*\t/user/releaseUserRelation\t200\t" + OK + "\"done\"}", "*\t/user/logout/\t200\t" + OK + "\"done\"}",
                "*\t/bound" + token + "\t200\t" + OK + "\"done\"}", "*\t/validateBindCode" + token + "\t200\t" + OK + "\"done\"}");
        // done is the answer with code dropped; raw keeps the whole reply, code included.
        String done = "\"{\\\"status\\\":\\\"ok\\\",\\\"info\\\":\\\"done\\\"}\"";
        String raw = "\"{\\\"status\\\":\\\"ok\\\",\\\"code\\\":0,\\\"info\\\":\\\"done\\\"}\"";
        // Each job lists five things: the call after "uexEMM.", the request line the server must
        // log, the callback name, its type, and its data (null skips the callback check).
        String[][] jobs = {
                {"getLoginProperty\t{\"type\":\"mobile\"}", "POST /user/form type=mobile", "cbGetLoginProperty", "1",
                        "\"{\\\"status\\\":\\\"ok\\\",\\\"info\\\":[{\\\"name\\\":\\\"loginName\\\"}]}\""},
                {"getLoginProperty", "POST /user/form", "cbGetLoginProperty", "1", null},
                {"regist\t{\"loginName\":\"zs\"}", "POST /user/register loginName=zs", "cbRegist", "1", done},
                {"changePassword\t{\"newPassword\":\"2\"}", "POST /user/changePassword/ newPassword=2", "cbChangePassword",
                        "1", "\"{\\\"status\\\":\\\"fail\\\",\\\"info\\\":\\\"bad\\\"}\""},
                {"ssoLogin\t{\"ticket\":\"t\"}", "POST /user/ssoLogin/ ticket=t", "cbSsoLogin", "1", done},
                {"bindUserRelation\t{\"appId\":\"2\"}", "POST /user/bindUserRelation/ appId=2", "cbBindUserRelation", "1", done},
                {"releaseUserRelation\t{\"appId\":\"2\"}", "POST /user/releaseUserRelation appId=2", "cbReleaseUserRelation",
                        "0", done},
                {"boundOtherInfo\t{\"mobile\":\"1\"}", "POST /bound" + token + " mobile=1", "cbBoundOtherInfo", "1", raw},
                {"validateBindCode\t{\"code\":\"9\"}", "POST /validateBindCode" + token + " code=9", "cbValidateBindCode", "1", raw},
                {"logout\t{\"loginName\":\"zs\"}", "POST /user/logout/ loginName=zs", "cbLogout", "1", raw},
                {"logout", "POST /user/logout/", "cbLogout", "1", raw}};
        for (String[] job : jobs) {
            // The appended comma forces the request line to end at a list separator, ", " or "],"
            // after the last line, so any extra parameter fails the match.
            String out = engine.run("uexEMM." + job[0]) + ",";
            assertTrue(out, out.contains("server: " + job[1] + ",") || out.contains("server: " + job[1] + "],"));
            // getLoginProperty without an argument posts a bare /user/form, and its answer is not
            // checked.
            if (job[4] != null) {
                assertTrue(out, out.contains(js(job[2], Integer.parseInt(job[3]), job[4])));
            }
        }
    }

    @Test
    public void noReplyGivesTheNetworkErrorAnswerAndAnEmptyLoginProperty() throws Exception {
        // The register reply has status 0 and no body.
        Engine engine = start("POST\t/user/register\t0\t");
        String out = engine.run("uexEMM.regist\t{\"loginName\":\"zs\"}").toString();
        // No reply gives fail with the network-error message as info.
        assertTrue(out, out.contains(js("cbRegist", 1,
                "\"{\\\"status\\\":\\\"fail\\\",\\\"info\\\":\\\"网络连接失败，请检查网络设置\\\"}\"")));
        out = engine.run("uexEMM.getLoginProperty").toString();
        // No policy line serves /user/form here, and getLoginProperty then answers an empty
        // string.
        assertTrue(out, out.contains(js("cbGetLoginProperty", 1, "\"\"")));
    }

    @Test
    public void loginKeepsTheTokenPerAppIdTheTenantAndTheOfflineResult() throws Exception {
        Engine engine = start("POST\t/user/login/\t200\t" + OK + "{\"accessToken\":\"tok-1\"}}");
        AppStatusVO status = new AppStatusVO();
        status.isOfflineLogin = true;
        // With an offline-login status, the plugin keeps the login result under the domain name d1
        // in loginResult preferences.
        EMMAgent.getInstance().setAppStatus(status);
        String out = engine.run("uexEMM.login\t{\"loginName\":\"zs\",\"tenantAccount\":\"t01\",\"domainName\":\"d1\"}").toString();
        // isFirstLogin=false is appended after the given fields.
        assertTrue(out, out.contains("server: POST /user/login/ loginName=zs&tenantAccount=t01&domainName=d1&isFirstLogin=false"));
        assertTrue(out, out.contains(js("cbLogin", 0,
                "\"{\\\"status\\\":\\\"ok\\\",\\\"info\\\":{\\\"accessToken\\\":\\\"tok-1\\\"}}\"")));
        assertFalse(engine.app.getSharedPreferences("loginResult", 0).getString("d1", "").isEmpty());
        // Unfinished JSON sends no request.
        out = engine.run("uexEMM.login\t{\"loginName\":").toString();
        assertFalse(out, out.contains("server:"));
        assertEquals("[" + js("cbGetAccessToken", 0, "\"tok-1\"") + "]", engine.run("uexEMM.getAccessToken").toString());
        // Tokens are kept per appId. 20000001 has none, while the call without an appId reads
        // 11210956's token, which removeAccessToken then clears.
        assertEquals("[" + js("cbGetAccessToken", 0, "\"\"") + "]", engine.run("uexEMM.getAccessToken\t20000001").toString());
        assertEquals("[" + js("cbGetTenantAccount", 0, "\"t01\"") + "]", engine.run("uexEMM.getTenantAccount").toString());
        engine.run("uexEMM.removeAccessToken\t11210956");
        assertEquals("[" + js("cbGetAccessToken", 0, "\"\"") + "]", engine.run("uexEMM.getAccessToken").toString());
    }

    @Test
    public void caLoginAsksForTheCertificateOnceThenUsesTheStoredOne() throws Exception {
        Engine engine = start("POST\t/certManage/downLoadCert\t200\tcert-bytes",
                "POST\t/user/login/\t200\t" + OK + "{\"accessToken\":\"tok-ca\"}}");
        String login = "uexEMM.login\t{\"loginName\":\"lisi\"}" + CERT;
        String answer = js("cbLogin", 0, "\"{\\\"status\\\":\\\"ok\\\",\\\"info\\\":{\\\"accessToken\\\":\\\"tok-ca\\\"}}\"");
        String out = engine.run(login).toString();
        // The first CA login only opens a dialog asking for a code; neither the download nor the
        // login is sent yet.
        assertTrue(out, out.contains("dialog: ") && !out.contains("downLoadCert") && !out.contains("/user/login/"));
        engine.run("@input\t8866");
        // Confirming with 8866 downloads the certificate with that checkCode and then logs in.
        out = engine.run("@click\t确定").toString();
        assertTrue(out, out.contains("server: POST /certManage/downLoadCert?checkCode=8866"));
        assertTrue(out, out.contains("server: POST /user/login/ loginName=lisi&isFirstLogin=false") && out.contains(answer));
        String certPath = EMMUtils.getCertPathByLoginName(engine.app, "lisi");
        // The download's reply body is stored as lisi's certificate file.
        assertEquals("cert-bytes", new String(Files.readAllBytes(new File(certPath).toPath()), StandardCharsets.UTF_8));

        // The second login finds the stored certificate and goes straight to /user/login/.
        out = engine.run(login).toString();
        assertFalse(out, out.contains("dialog: ") || out.contains("downLoadCert"));
        assertTrue(out, out.contains("server: POST /user/login/ loginName=lisi&isFirstLogin=false") && out.contains(answer));
    }

    @Test
    public void verificationImageIsDownloadedToTheCacheOrFails() throws Exception {
        Files.write(new File(folder.getRoot(), "v.jpg").toPath(), new byte[]{1, 2, 3});
        // "@file:v.jpg" serves that file from the temp folder as the first reply body; the second
        // request gets 404.
        Engine engine = start("POST\t/validateCode/getValidateCode\t200\t@file:v.jpg",
                "POST\t/validateCode/getValidateCode\t404\t");
        String out = engine.run("uexEMM.getVerificationImage").toString();
        File[] images = engine.app.getExternalCacheDir().listFiles();
        // The image is written as the only file in the external cache.
        assertEquals(1, images.length);
        // The image path comes back with each slash escaped as \/.
        assertTrue(out, out.contains(js("cbGetVerificationImage", 1, "\"{\\\"status\\\":\\\"ok\\\",\\\"info\\\":{\\\"imagePath\\\":\\\""
                + images[0].getPath().replace("/", "\\/") + "\\\"}}\"")));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(images[0].toPath()));
        out = engine.run("uexEMM.getVerificationImage").toString();
        // On 404 the answer is fail with an empty info.
        assertTrue(out, out.contains(js("cbGetVerificationImage", 1, "\"{\\\"status\\\":\\\"fail\\\",\\\"info\\\":\\\"\\\"}\"")));
    }

    @Test
    public void startReportDataAndLocalCallsAnswerFromWhatIsStored() throws Exception {
        // widgetPlugins arrives as a JSON string and getDisablePlugins hands it back unchanged.
        Engine engine = start("POST\t/widgetStartup/postData/\t200\t" + OK + "{\"status\":\"ok\",\"pushMes\":\"0\","
                + "\"appParam\":\"p1\",\"widgetPlugins\":\"[{\\\"name\\\":\\\"uexCamera\\\"}]\",\"widgetWnds\":\"w1\"}}");
        // Main app id and tenant are stored so the start event posts the report.
        EMMUtils.saveMainAppId(engine.app, "11210956");
        EMMUtils.saveTenantAccount(engine.app, "t01", false);
        engine.run("@event\tonWidgetStart\t0\tmain");
        // These local calls answer from the stored report result without a request.
        assertEquals("[" + js("cbUpdateParams", 1, "\"p1\"") + "]", engine.run("uexEMM.updateParams").toString());
        assertEquals("[" + js("cbGetDisablePlugins", 1, "\"[{\\\"name\\\":\\\"uexCamera\\\"}]\"") + "]",
                engine.run("uexEMM.getDisablePlugins").toString());
        assertEquals("[" + js("cbGetDisableWindows", 1, "\"w1\"") + "]", engine.run("uexEMM.getDisableWindows").toString());
        assertTrue(engine.run("uexEMM.getWidgetReportResult").toString().contains("\\\"appParam\\\":\\\"p1\\\""));
        // getEMMHost returns the host set by start.
        assertEquals("[" + js("cbGetEMMHost", 0, "\"http:\\/\\/127.0.0.1:18080\"") + "]", engine.run("uexEMM.getEMMHost").toString());
        assertEquals("[" + js("cbGetWidgetInfo", 1, "\"{\\\"appId\\\":\\\"11210956\\\",\\\"version\\\":\\\"1.0\\\"}\"") + "]",
                engine.run("uexEMM.getWidgetInfo").toString());
        // getSoftToken must answer the token EMMAgent computes for the root widget.
        assertEquals(EMMAgent.getInstance().getSoftToken(engine.app, EMMAgent.s_rootWgt), softToken(engine));
        assertTrue(engine.run("uexEMM.outputLogFile").isEmpty());
        engine.run("uexEMM.disableCheckAppStatus");
        assertFalse(EMMAgent.checkAppStatus);
        // checkAppStatus is static, so it is set back for later tests.
        EMMAgent.checkAppStatus = true;
    }

    @Test
    public void encryptedFileDecryptsToTheOriginal() throws Exception {
        File plain = folder.newFile();
        File copy = new File(folder.getRoot(), "copy");
        byte[] text = "secret 文件".getBytes(StandardCharsets.UTF_8);
        Files.write(plain.toPath(), text);
        Engine engine = start();
        assertTrue(engine.run("uexEMM.fileEncrypt\t" + plain).toString().contains("\\\"status\\\":\\\"ok\\\""));
        // Encryption overwrites the file in place.
        assertFalse(java.util.Arrays.equals(text, Files.readAllBytes(plain.toPath())));
        // Decryption writes the plaintext to the second path, leaving the encrypted file as it is.
        assertTrue(engine.run("uexEMM.fileDecrypt\t" + plain + "\t" + copy).toString().contains("\\\"status\\\":\\\"ok\\\""));
        assertArrayEquals(text, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void protocolThreeCallsAreRefusedOrSilentWithProtocolFour() throws Exception {
        Engine engine = start();
        serve(engine, "*\t/validateCode/" + softToken(engine) + "\t200\tsent");
        // Under protocol 4, validateCode sends nothing and answers nothing.
        assertTrue(engine.run("uexEMM.validateCode\t{\"mobile\":\"1\"}").isEmpty());
        // The event calls answer onError with type 1, naming the method.
        assertEquals("[" + js("onError", 1, "\"{\\\"type\\\":1,\\\"info\\\":\\\"not emm3.0 plugin, without method setEvent!\\\"}\"") + "]",
                engine.run("uexEMM.setEvent\tbuy").toString());
        assertTrue(engine.run("uexEMM.beginEvent\tpage").toString().contains("onError"));
        assertTrue(engine.run("uexEMM.endEvent\tpage").toString().contains("onError"));
        EMMAgent.PLATFORM_VERSION = 3;
        try {
            // Under protocol 3, validateCode posts to /validateCode/ plus the token and answers
            // the reply body with type 1.
            String out = engine.run("uexEMM.validateCode\t{\"mobile\":\"1\"}").toString();
            assertTrue(out, out.contains("server: POST /validateCode/") && out.contains(js("cbValidateCode", 1, "\"sent\"")));
        } finally {
            EMMAgent.PLATFORM_VERSION = 4;
        }
    }
}
