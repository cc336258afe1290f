/*
 * Plain holder for one event attendee, with a parse factory that builds it from a JSON object.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo;

import org.json.JSONObject;

public class Attendee {
	/**
	 * Every field is boxed, so null marks a value that was never set.
	 */
	private Long _id;
	private Long eventId;
	private String attendeeName;
	private String attendeeEmail;
	private Integer attendeeStatus;
	private Integer attendeeType;
	private Integer attendeeRelationship;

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

	public String getAttendeeName() {
		return attendeeName;
	}

	public void setAttendeeName(String attendeeName) {
		this.attendeeName = attendeeName;
	}

	public String getAttendeeEmail() {
		return attendeeEmail;
	}

	public void setAttendeeEmail(String attendeeEmail) {
		this.attendeeEmail = attendeeEmail;
	}

	public Integer getAttendeeStatus() {
		return attendeeStatus;
	}

	public void setAttendeeStatus(Integer attendeeStatus) {
		this.attendeeStatus = attendeeStatus;
	}

	public Integer getAttendeeRelationship() {
		return attendeeRelationship;
	}

	public void setAttendeeRelationship(Integer attendeeRelationship) {
		this.attendeeRelationship = attendeeRelationship;
	}

	public Integer getAttendeeType() {
		return attendeeType;
	}

	public void setAttendeeType(Integer attendeeType) {
		this.attendeeType = attendeeType;
	}

	/**
	 * Returns null for a null object. The opt getters turn missing keys into 0 for numbers and an
	 * empty string for text, so {"cid":5} yields _id 5, name "", status 0. The JSON key cid fills
	 * _id, and eventId is not read here, so it stays null.
	 */
	public static Attendee parse(JSONObject obj) {
		Attendee attendee = null;
		if (obj != null) {
			attendee = new Attendee();
			attendee.set_id(obj.optLong("cid"));
			attendee.setAttendeeName(obj.optString("name"));
			attendee.setAttendeeEmail(obj.optString("email"));
			attendee.setAttendeeStatus(obj.optInt("status"));
			attendee.setAttendeeRelationship(obj.optInt("relationship"));
			attendee.setAttendeeType(obj.optInt("type"));
		}
		return attendee;
	}

	@Override
	public String toString() {
		// Renders every field, printing null for unset ones.
		return "Attendee [_id=" + _id + ", eventId=" + eventId
				+ ", attendeeName=" + attendeeName + ", attendeeEmail="
				+ attendeeEmail + ", attendeeStatus=" + attendeeStatus
				+ ", attendeeType=" + attendeeType + ", attendeeRelationship="
				+ attendeeRelationship + "]";
	}

}
