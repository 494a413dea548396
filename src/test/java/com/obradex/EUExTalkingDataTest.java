/*
 * Runs the event-reporting commands through a test engine under Robolectric and checks both the
 * log output and the local event table. It first initialises without a URL, then sets the
 * collection URL directly so that events get stored. The checks cover an event with a label and
 * attributes, one without a label, an empty id, bad JSON, and a device that refuses the
 * phone-state permission.
 */
package com.obradex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.obradex.db.TalkingDataDb;
import com.obradex.db.TalkingDataEventInfo;
import com.obradex.utils.UrlConfig;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.sytavik.wbpalmstar.example.Engine;

@RunWith(RobolectricTestRunner.class)
public class EUExTalkingDataTest {

    @Test
    public void userClickInfoSendsEveryEventAndStoresThoseWithLabel() throws Exception {
        Engine engine = new Engine();
        // no url: no upload service (whose 10 s timer would outlive the test); storage follows the url alone
        List<String> init = engine.run("uexTalkingData.initTalkingData\ta\tb\t");
        assertTrue(init.contains("log: TCAgent: init a b") && !init.toString().contains("service:"));
        UrlConfig.url = "http://127.0.0.1:18080/collect";

        List<String> out = engine.run("uexTalkingData.userClickInfo\t{\"event_id\":\"e1\",\"label\":\"l1\","
                + "\"kv\":[{\"key\":\"k\",\"value\":\"v\"}]}");
        // Exactly one log line is expected for each accepted event.
        assertEquals(1, out.size());
        assertTrue(out.get(0), out.get(0).matches("log: TCAgent: onEvent e1 l1 \\{.*\\}")
                && out.get(0).contains("k=v") && out.get(0).contains("其他信息=版本大小:10.25M|系统版本:Android")
                && out.get(0).contains("唯一设备号="));
        assertEquals(Collections.singletonList("log: TCAgent: onEvent e2"),
                engine.run("uexTalkingData.userClickInfo\t{\"event_id\":\"e2\"}"));
        // An empty event id or an unparsable argument produces no output at all.
        assertEquals(Collections.emptyList(), engine.run("uexTalkingData.userClickInfo\t{\"event_id\":\"\",\"label\":\"l\"}"));
        assertEquals(Collections.emptyList(), engine.run("uexTalkingData.userClickInfo\tnot json"));

        List<TalkingDataEventInfo> rows = TalkingDataDb.findAllEvent();
        // Only e1 is stored: e2 has no label, and the rejected calls never reach storage. Its row
        // carries three key-value entries.
        assertEquals(1, rows.size());
        assertEquals(3, rows.get(0).getTalkingDataKvInfoList(TalkingDataDb.db).size());

        // a device that refuses the device id still gets the event sent and stored
        shadowOf((TelephonyManager) engine.app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        out = engine.run("uexTalkingData.userClickInfo\t{\"event_id\":\"e3\",\"label\":\"l3\"}");
        assertTrue(out.toString(), out.size() == 1 && out.get(0).startsWith("log: TCAgent: onEvent e3 l3 {"));
        // Two rows now: e1 and e3.
        assertEquals(2, TalkingDataDb.findAllEvent().size());
    }
}
