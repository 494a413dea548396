/*
 * Holds one event's id, label and key/value pairs; only the pair list has a setter here.
 */
package com.obradex;

import java.util.List;

/**
 * userClickInfo的参数：事件id、标签和附加的key/value
 */
public class TalkingDataEventVO {
	private String event_id;
	private String label;
	private List<TalkingDataKvVO> kv;

	public String getEvent_id() {
		return event_id;
	}

	public String getLabel() {
		return label;
	}

	public List<TalkingDataKvVO> getKv() {
		return kv;
	}

	public void setKv(List<TalkingDataKvVO> kv) {
		this.kv = kv;
	}
}
