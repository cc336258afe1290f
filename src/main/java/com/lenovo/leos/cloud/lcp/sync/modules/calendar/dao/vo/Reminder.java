/*
 * Plain holder for one event reminder, built from a JSON object by parse.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo;

import org.json.JSONObject;

public class Reminder {
	private Long _id;
	private Long eventId;
	private Integer minute;
	private Integer method;

	public Long get_id() {
		return _id;
	}

	public void set_id(Long _id) {
		this._id = _id;
	}

	public Long getEventId() {
		return eventId;
	}

	public void setEventId(Long eventId) {
		this.eventId = eventId;
	}

	public Integer getMinute() {
		return minute;
	}

	public void setMinute(Integer minute) {
		this.minute = minute;
	}

	public Integer getMethod() {
		return method;
	}

	public void setMethod(Integer method) {
		this.method = method;
	}

	/**
	 * Returns null for null input. The JSON key cid maps to _id and minutes maps to minute, and
	 * absent keys become 0, so {"method":1} gives _id 0, eventId 0, method 1, minute 0. Unlike
	 * Attendee.parse, this reads eventId from event_id.
	 */
	public static Reminder parse(JSONObject obj) {
		Reminder reminder = null;
		if (obj != null) {
			reminder = new Reminder();
			reminder.set_id(obj.optLong("cid"));
			reminder.setEventId(obj.optLong("event_id"));
			reminder.setMethod(obj.optInt("method"));
			reminder.setMinute(obj.optInt("minutes"));
		}
		return reminder;
	}

	@Override
	public String toString() {
		return "Reminder [_id=" + _id + ", eventId=" + eventId + ", minute="
				+ minute + ", method=" + method + "]";
	}

}
