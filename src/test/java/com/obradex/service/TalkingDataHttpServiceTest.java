/*
 * Follows click events from uexTalkingData.userClickInfo through the local event store to uploads
 * at POST /collect, answered in turn by a four-line policy file. The first upload gets 200 "ok"
 * and its row is deleted. The second event meets 500, a capitalised "OK" and "fail", so its row
 * stays. Uploads run in the background, so replies polls the engine until enough lines have
 * arrived.
 */
package com.obradex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obradex.db.TalkingDataDb;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.sytavik.wbpalmstar.example.Engine;

@RunWith(RobolectricTestRunner.class)
public class TalkingDataHttpServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Init starts the service; it uploads every 10 s, deletes on 200 "ok" only, and ends after four failures. */
    @Test
    public void uploadDeletesOnlyOnOkAndStopsAfterFourFailures() throws Exception {
        File policy = folder.newFile("policy");
        Files.write(policy.toPath(), ("POST\t/collect\t200\tok\nPOST\t/collect\t500\tok\n"
                + "POST\t/collect\t200\tOK\nPOST\t/collect\t200\tfail\n").getBytes(StandardCharsets.UTF_8));
        Engine engine = new Engine();
        engine.run("@server\t" + policy);
        // Without a third field, init neither starts the service nor logs anything.
        assertEquals(Collections.emptyList(), engine.run("uexTalkingData.initTalkingData\ta\tb"));
        assertEquals(Arrays.asList("service: com.obradex.service.TalkingDataHttpService", "log: TCAgent: init a b"),
                engine.run("uexTalkingData.initTalkingData\ta\tb\thttp://127.0.0.1:18080/collect"));

        engine.run("uexTalkingData.userClickInfo\t{\"event_id\":\"e\",\"label\":\"l\",\"kv\":[{\"key\":\"k\",\"value\":\"1\"}]}");
        String sent = replies(engine, 1).get(0);
        // The body is a JSON array of stored events; the kv pair shows up as a top-level member
        // ahead of event_id and label.
        assertTrue(sent, sent.startsWith("server: POST /collect jsonObj=[{\"k\":\"1\",\"其他信息\":"));
        assertTrue(sent, sent.endsWith("\"event_id\":\"e\",\"label\":\"l\"}]"));
        assertEquals(0, TalkingDataDb.findAllEvent().size());

        engine.run("uexTalkingData.userClickInfo\t{\"event_id\":\"e\",\"label\":\"l\",\"kv\":[{\"key\":\"k\",\"value\":\"2\"}]}");
        // Four requests are awaited for the second event and none is answered 200 "ok", so one row
        // remains.
        assertEquals(4, replies(engine, 4).size());
        assertEquals(1, TalkingDataDb.findAllEvent().size());
        // After those failures, a further 11 s, longer than one upload interval, brings no
        // request.
        assertEquals(Collections.emptyList(), engine.run("@wait\t11000"));
    }

    private static List<String> replies(Engine engine, int count) {
        List<String> out = new ArrayList<String>();
        // Polls in 500 ms steps at most 120 times (60 s) until count lines have been collected. It
        // can return more than count, or fewer if time runs out.
        for (int i = 0; i < 120 && out.size() < count; i++) {
            out.addAll(engine.run("@wait\t500"));
        }
        return out;
    }
}
