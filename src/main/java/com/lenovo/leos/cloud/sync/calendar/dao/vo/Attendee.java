package com.lenovo.leos.cloud.sync.calendar.dao.vo;

import org.json.JSONObject;

public class Attendee {
	private Long _id;

	private Long eventId;

	private String attendeeName;

	private String attendeeEmail;

	private Integer attendeeStatus;

	private Integer attendeeRelationship;

	private Integer attendeeType;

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
	 * 解析JSONArray中的单个{@link  Attendee}<br>
	 * <p>
	 * { "cid":"1", "email":"...", "name":"预定会议室",
	 * "status":2, "type":1,"relationship":0 }
	 * <p>
	 * useage: <br>
	 * JSONArray attendeeArr = event.optJSONArray("attendees");<br>
	 * int len = attendeeArr.length();<br>
	 * List<Attendee> attendees = null;<br>
	 * if (len > 0) {<br>
	 * attendees = new ArrayList<>();<br>
	 * for (int i=0; i<len; i++) {<br>
	 * JSONObject attendeeJSON = attendeeArr.getJSONObject(i);<br>
	 * Attendee attendee = Attendee.parse(attendeeJSON);<br>
	 * attendees.add(attendee);<br>
	 * }<br>
	 * } <br>
	 *
	 * @return entity of {@link Attendee} if event is not null
	 * otherwise return null
	 */
	public static Attendee parse(JSONObject event) {
		// Null input yields null rather than an empty Attendee, so callers must check the result
		// before adding it to a list.
		Attendee attendee = null;
		if (event != null) {
			attendee = new Attendee();

			// The JSON "cid" goes into _id; eventId is never set here and stays null until the
			// caller assigns it.
			attendee.set_id(event.optLong("cid"));
			// The opt getters never yield null: a missing key gives "" for strings and 0 for
			// numbers, so after parse every field but eventId is non-null.
			attendee.setAttendeeName(event.optString("name"));
			attendee.setAttendeeEmail(event.optString("email"));
			attendee.setAttendeeStatus(event.optInt("status"));
			attendee.setAttendeeRelationship(event.optInt("relationship"));
			attendee.setAttendeeType(event.optInt("type"));
		}
		return attendee;
	}

}
