/*
 * Persists analytics events and their key-value pairs with the xUtils database, keeping the event
 * count near a fixed cap. The static block opens talkingDataEvent.db when the class is first used;
 * within this code that happens in userClickInfo, after initTalkingData has called x.Ext.init.
 * Each event row gets a random id, and each of its key-value rows stores that id as its link back.
 * Deletion removes the pairs before the event.
 */
package com.obradex.db;

import com.obradex.TalkingDataEventVO;
import com.obradex.TalkingDataKvVO;

import java.util.List;
import java.util.UUID;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

public class TalkingDataDb {
    public static DbManager db;
    private static int MAX_COUNT = 1000;

    static {
        DbManager.DaoConfig daoConfig = new DbManager.DaoConfig()
                .setDbName("talkingDataEvent.db")
                .setDbVersion(1);
        db = x.getDb(daoConfig);
    }

    /**
     * 插入事件
     */
    public static void insertEvent(TalkingDataEventVO talkingDataEventVO) {
        try {
            List<TalkingDataEventInfo> talkingDataEventInfos = findAllEvent();
            // For n ≥ 1000 stored events the loop runs for i = 0..n−1000 and removes n−999 rows in
            // the order findAll returns them. For example, 1000 stored gives one deletion and 1000
            // after the save, and 1005 gives six.
            if (talkingDataEventInfos != null && talkingDataEventInfos.size() >= MAX_COUNT) {
                for (int i = 0; i <= talkingDataEventInfos.size() - MAX_COUNT; i++) {
                    delEventById(talkingDataEventInfos.get(i).getId());
                }
            }
            TalkingDataEventInfo talkingDataEventInfo = new TalkingDataEventInfo();
            talkingDataEventInfo.setId(newUUID());
            talkingDataEventInfo.setEventId(talkingDataEventVO.getEvent_id());
            talkingDataEventInfo.setLabel(talkingDataEventVO.getLabel());
            // The event row is saved before its pairs so that its id exists when each pair records
            // it; a DbException here or in the loop stops the rest and is only logged.
            db.save(talkingDataEventInfo);
            // getKv must not be null here; userClickInfo always sets a list before calling.
            for (TalkingDataKvVO talkingDataKvVO : talkingDataEventVO.getKv()) {
                TalkingDataKvInfo talkingDataKvInfo = new TalkingDataKvInfo();
                talkingDataKvInfo.setId(newUUID());
                talkingDataKvInfo.setKey(talkingDataKvVO.getKey());
                talkingDataKvInfo.setValue(talkingDataKvVO.getValue());
                talkingDataKvInfo.setTalkingDataEventInfoId(talkingDataEventInfo
                        .getId());
                db.save(talkingDataKvInfo);
            }

        } catch (DbException e) {
            e.printStackTrace();
        }


    }

    /**
     * 返回所有事件
     */
    public static List<TalkingDataEventInfo> findAllEvent() {
        List<TalkingDataEventInfo> talkingDataEventInfos = null;
        try {
            talkingDataEventInfos = db.findAll(TalkingDataEventInfo.class);
        } catch (DbException e) {
            e.printStackTrace();
        }

        // Null when the query throws; insertEvent treats that like an empty table.
        return talkingDataEventInfos;
    }

    /**
     * 删除
     */
    public static void delEventInfoList(List<TalkingDataEventInfo> talkingDataEventInfos) {

        if (talkingDataEventInfos != null && talkingDataEventInfos.size() != 0) {
            for (TalkingDataEventInfo talkingDataEventInfo : talkingDataEventInfos) {
                delEventById(talkingDataEventInfo.getId());
            }
        }

    }

    /**
     * Looks up the event by id, then deletes its linked pairs and the event itself; a DbException
     * leaves whatever was not yet deleted.
     */
    private static void delEventById(String talkingDataEventInfoId) {
        try {
            TalkingDataEventInfo talkingDataEventInfo = db.findById(
                    TalkingDataEventInfo.class, talkingDataEventInfoId);
            List<TalkingDataKvInfo> talkingDataKvInfoList = talkingDataEventInfo
                    .getTalkingDataKvInfoList(db);
            db.delete(talkingDataKvInfoList);
            db.delete(talkingDataEventInfo);
        } catch (DbException e) {
            e.printStackTrace();
        }

    }

    private static String newUUID() {
        // Dropping the dashes leaves 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

}
