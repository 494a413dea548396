/*
 * Fills the TalkingData event table to 1000 rows and links one key-value row to the oldest event.
 * It then inserts one more event through TalkingDataDb.insertEvent and checks three things: the
 * table stays at 1000 rows, the oldest event and its key-value row are gone, and the new event
 * sits at the end with its pair.
 */
package com.obradex.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obradex.TalkingDataEventVO;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.sytavik.wbpalmstar.engine.DataHelper;
import org.sytavik.wbpalmstar.example.Engine;

@RunWith(RobolectricTestRunner.class)
public class TalkingDataDbTest {

    @Test
    public void insertAt1000EventsDropsTheOldestWithItsKeys() throws Exception {
        // The plugin's init runs before TalkingDataDb.db is touched; the trailing tab leaves the
        // third field empty.
        new Engine().run("uexTalkingData.initTalkingData\ta\tb\t");
        for (int i = 0; i < 1000; i++) {
            TalkingDataEventInfo event = new TalkingDataEventInfo();
            event.setId("e" + i);
            TalkingDataDb.db.save(event);
        }
        TalkingDataKvInfo kv = new TalkingDataKvInfo();
        kv.setId("k0");
        // e0 is the oldest of the 1000 events, so this row must vanish together with it.
        kv.setTalkingDataEventInfoId("e0");
        TalkingDataDb.db.save(kv);

        TalkingDataDb.insertEvent(DataHelper.gson.fromJson(
                "{\"event_id\":\"new\",\"label\":\"l\",\"kv\":[{\"key\":\"k\",\"value\":\"v\"}]}", TalkingDataEventVO.class));

        List<TalkingDataEventInfo> rows = TalkingDataDb.findAllEvent();
        assertEquals(1000, rows.size());
        // Rows come back oldest first, so once e0 is dropped e1 leads and the new event is at
        // index 999.
        assertEquals("e1", rows.get(0).getId());
        assertEquals("v", rows.get(999).getTalkingDataKvInfoList(TalkingDataDb.db).get(0).getValue());
        assertNull(TalkingDataDb.db.findById(TalkingDataKvInfo.class, "k0"));
    }
}
