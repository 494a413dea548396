/*
 * Checks the data rules under uexEMM's jobs with plain inputs and outputs. Protocol-4 replies are
 * turned into status/info JSON, which the token and value readers then parse. Start reports pass
 * through changeToWidgetStartUpInfo, which gives an error code and result, and then through
 * parseStartReportJsonResult, which gives the fields. The tenant, plugin and window rules write
 * shared preferences through the Robolectric application context.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.sytavik.wbpalmstar.plugin.uexemm.ParserStartReportRes;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.RC4Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.EMMStartReportResVO;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.WidgetStartUpVO;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/** The rules uexEMM's jobs rest on: the protocol-4 replies, RC4, the tenant account, the start report's lists. */
@RunWith(RobolectricTestRunner.class)
public class EMMDataRulesTest {

    /**
     * Robolectric's application, whose shared preferences the tenant and window tests write and
     * read back.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void protocol4RepliesBecomeStatusAndInfo() {
        // The code field is dropped, and status and the info object are kept unchanged.
        String ok = EMMDataMgr.changeToV3Result("{\"status\":\"ok\",\"code\":0,\"info\":{\"accessToken\":\"tok-1\"}}");
        assertEquals("{\"status\":\"ok\",\"info\":{\"accessToken\":\"tok-1\"}}", ok);
        assertEquals("tok-1", EMMDataMgr.parseAccessToken(ok));
        assertEquals("ok", StringUtils.getString(ok, "status"));

        // On failure the info text is kept, and a key that is not there reads as "".
        String fail = EMMDataMgr.changeToV3Result("{\"status\":\"fail\",\"code\":1001,\"info\":\"用户名或密码错误\"}");
        assertEquals("{\"status\":\"fail\",\"info\":\"用户名或密码错误\"}", fail);
        assertEquals("", EMMDataMgr.parseValueFromV3Result(fail, "accessToken"));

        // A body that is not JSON becomes a fail whose info is the raw text, with "/" escaped as
        // "\/"; reading a key from the raw text gives "".
        assertEquals("{\"status\":\"fail\",\"info\":\"<html>502<\\/html>\"}", EMMDataMgr.changeToV3Result("<html>502</html>"));
        assertEquals("", StringUtils.getString("<html>502</html>", "status"));
    }

    @Test
    public void goodStartReportIsParsedIntoItsFields() {
        WidgetStartUpVO vo = EMMDataMgr.changeToWidgetStartUpInfo("{\"status\":\"ok\",\"code\":0,\"info\":{\"status\":\"ok\","
                + "\"enableScreenShot\":false,\"widgetPlugins\":[{\"name\":\"uexCamera\"}],\"widgetWnds\":\"setting,:pop\","
                + "\"newAppUrl\":\"http://h/files/app.apk\",\"pkgType\":\"upgrade\",\"strategyId\":\"s1\"}}");
        // Code 0 for an ok reply; getResult then holds the info object for the second parse.
        assertEquals(0, vo.getErrorCode());
        EMMStartReportResVO res = EMMDataMgr.parseStartReportJsonResult(vo.getResult());
        assertEquals("ok", res.status);
        assertFalse(res.enableScreenShot);
        // widgetPlugins stays raw JSON text, and widgetWnds stays the raw comma list.
        assertEquals("[{\"name\":\"uexCamera\"}]", res.widgetPlugins);
        assertEquals("setting,:pop", res.widgetWnds);
        assertEquals("upgrade", res.pkgType);
        assertEquals("s1", res.strategyId);
        // An absent eraseData reads as "", while an absent enableScreenShot defaults to true.
        assertEquals("", res.eraseData);
        assertTrue(EMMDataMgr.parseStartReportJsonResult("{}").enableScreenShot);
    }

    @Test
    public void errorEmptyAndMalformedStartReports() {
        WidgetStartUpVO error = EMMDataMgr.changeToWidgetStartUpInfo("{\"status\":\"fail\",\"code\":1,\"info\":\"应用校验失败\"}");
        // When info is a string, the code is kept and the result is that string.
        assertEquals(1, error.getErrorCode());
        assertEquals("应用校验失败", error.getResult());

        WidgetStartUpVO blocked = EMMDataMgr.changeToWidgetStartUpInfo(
                "{\"status\":\"fail\",\"code\":-3,\"info\":{\"status\":\"error\",\"info\":\"已停用\"}}");
        assertEquals(-3, blocked.getErrorCode());
        // With code -3 the info object is still parsed, and its own info carries the message.
        assertEquals("已停用", EMMDataMgr.parseStartReportJsonResult(blocked.getResult()).info);

        WidgetStartUpVO empty = EMMDataMgr.changeToWidgetStartUpInfo("");
        // Empty and non-JSON input both give code -1 with the raw text as the result, and parsing
        // that text gives null.
        assertEquals(-1, empty.getErrorCode());
        assertEquals("", empty.getResult());

        WidgetStartUpVO malformed = EMMDataMgr.changeToWidgetStartUpInfo("Bad Gateway");
        assertEquals(-1, malformed.getErrorCode());
        assertEquals("Bad Gateway", malformed.getResult());
        assertNull(EMMDataMgr.parseStartReportJsonResult("Bad Gateway"));
    }

    @Test
    public void rc4IsRealRc4AndRoundTripsThroughHex() {
        byte[] plain = "Plaintext".getBytes(StandardCharsets.UTF_8);
        // os_decrypt also encrypts, since RC4 is symmetric; the expected bytes are the standard
        // RC4 result for key "Key" and "Plaintext".
        byte[] cipher = RC4Encryption.os_decrypt(plain, plain.length, "Key");
        assertEquals("BBF316E8D940AF0AD3", HexConverter.binaryToHexString(cipher));
        // Hex comes out uppercase but is read back from lowercase, and the same call restores the
        // plain text.
        byte[] back = HexConverter.hexStringToBinary("bbf316e8d940af0ad3");
        assertArrayEquals(plain, RC4Encryption.os_decrypt(back, back.length, "Key"));
    }

    @Test
    public void tenantAccountIsStoredUnderTheMainAppIdAndReadBack() {
        // The appId must be saved first, because the account is stored as uppercase hex of
        // RC4(UTF-8 account, main appId).
        EMMUtils.saveMainAppId(ctx, "11210956");
        EMMUtils.saveTenantAccount(ctx, "租户t001", false);
        byte[] plain = "租户t001".getBytes(StandardCharsets.UTF_8);
        assertEquals("keyed by the main appId", HexConverter.binaryToHexString(RC4Encryption.os_decrypt(plain, plain.length,
                "11210956")), SharedPrefUtils.getString(ctx, "app", "tenantAccount"));
        // After a save with the flag false, the app is not single-tenant, and reading decrypts
        // back to the original text.
        assertFalse(EMMUtils.isSingleTenant());
        assertEquals("租户t001", EMMUtils.getTenantAccount(ctx));
    }

    @Test
    public void disabledPluginsAndWindowsGoOntoTheMainWidgetOnly() {
        WWidgetData main = new WWidgetData();
        // Index 0 is the main widget: each object's name goes into disablePlugins in order.
        ParserStartReportRes.saveDisablePlugins(ctx, main, 0, "[{\"name\":\"uexCamera\"},{\"name\":\"uexMap\"}]", "saveData");
        // Names starting with ':' go to disableSonWindows with the colon dropped; all others go to
        // disableRootWindows.
        ParserStartReportRes.saveDisableWindows(ctx, main, 0, "setting,:news_pop,about", "saveData");
        assertEquals(Arrays.asList("uexCamera", "uexMap"), Arrays.asList(main.disablePlugins));
        assertEquals(Arrays.asList("setting", "about"), Arrays.asList(main.disableRootWindows));
        assertEquals(Arrays.asList("news_pop"), Arrays.asList(main.disableSonWindows));

        WWidgetData sub = new WWidgetData();
        // For a non-main index nothing is set on the widget data; the raw list is saved under
        // disableWindows in the preferences named by the last argument.
        ParserStartReportRes.saveDisableWindows(ctx, sub, 1, "help", "saveData42");
        assertNull(sub.disableRootWindows);
        assertEquals("help", SharedPrefUtils.getString(ctx, "saveData42", "disableWindows"));
    }

    @Test
    public void fileExtensionAndUrlInTextRules() {
        // The extension is taken from the path before the query. A path with no extension gets the
        // given default.
        assertEquals("apk", FileUtils.getFileExtension("http://127.0.0.1:18080/files/app.apk?v=2", "zip"));
        assertEquals("zip", FileUtils.getFileExtension("http://127.0.0.1:18080/download?id=3", "zip"));
        assertEquals("zip", FileUtils.getFileExtension("/sdcard/cache/1700000000000.zip", "apk"));

        // URLs are cut out of surrounding text and end at full-width punctuation; text with no URL
        // gives an empty list.
        assertEquals(Arrays.asList("http://a.cn/x", "https://b.cn/new?v=2"),
                HttpMatchUtils.getUrlFromString("请访问http://a.cn/x，或下载新版https://b.cn/new?v=2。"));
        assertTrue(HttpMatchUtils.getUrlFromString("应用已停用").isEmpty());
    }
}
