/*
 * Maps one key/value pair to the xUtils table talkingDataKvInfo; talkingDataEventInfoId holds the
 * owning event's id and is the column TalkingDataEventInfo queries on.
 */
package com.obradex.db;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 事件的一对key/value，talkingDataEventInfoId指向所属事件
 */
@Table(name = "talkingDataKvInfo")
public class TalkingDataKvInfo {
    @Column(name = "id", isId = true)
    private String id;
    @Column(name = "key")
    private String key;
    @Column(name = "value")
    private String value;
    /**
     * Must equal the owning TalkingDataEventInfo id, or that event's lookup will not find this
     * pair.
     */
    @Column(name = "talkingDataEventInfoId")
    private String talkingDataEventInfoId;

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setTalkingDataEventInfoId(String talkingDataEventInfoId) {
        this.talkingDataEventInfoId = talkingDataEventInfoId;
    }
}
