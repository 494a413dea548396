/*
 * Maps one saved event to the xUtils table talkingDataEventInfo with a string primary key; its
 * key/value pairs live in a separate table and are fetched through a DbManager on request rather
 * than held as a field.
 */
package com.obradex.db;

import java.util.List;

import org.xutils.DbManager;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;
import org.xutils.ex.DbException;

/**
 * 本地保存的事件，key/value存在TalkingDataKvInfo里
 */
@Table(name = "talkingDataEventInfo")
public class TalkingDataEventInfo {
    @Column(name = "id", isId = true)
    private String id;
    @Column(name = "eventId")
    private String eventId;
    @Column(name = "label")
    private String label;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * 该事件的key/value
     */
    public List<TalkingDataKvInfo> getTalkingDataKvInfoList(DbManager db) throws DbException {
        // Matches the pair table's talkingDataEventInfoId column against this row's id, so only
        // pairs saved with that same id are returned.
        return db.selector(TalkingDataKvInfo.class).where("talkingDataEventInfoId", "=", id).findAll();
    }
}
