/*
 * Holds one attendee of a calendar event and can build one from a sync JSON object. parse reads
 * the attendee keys defined in CalendarProtocol and fills every field except eventId, so a caller
 * must call setEventId to tie the attendee to its event.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.category.calendar.dao.vo;

import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.category.calendar.protocal.CalendarProtocol;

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
   * Returns null for a null object. Otherwise a missing key does not throw: it falls back to the
   * org.json opt defaults. A missing cid gives _id 0, a missing name or email gives an empty
   * string, and a missing status, relationship or type gives 0. For example, {"name":"A"} yields
   * name "A", email "", and status, relationship and type all 0.
   */
  public static Attendee parse(JSONObject jasonReminder) {

    if (jasonReminder == null) {
      return null;
    }

    Attendee attendee = new Attendee();
    attendee.set_id(jasonReminder.optLong(CalendarProtocol.KEY_CID));
    attendee.attendeeName = jasonReminder.optString(CalendarProtocol.KEY_NAME);
    attendee.attendeeEmail = jasonReminder.optString(CalendarProtocol.KEY_EMAIL);
    attendee.attendeeStatus = jasonReminder.optInt(CalendarProtocol.KEY_STATUS);
    attendee.attendeeRelationship = jasonReminder.optInt(CalendarProtocol.KEY_RELATIONSHIP);
    attendee.attendeeType = jasonReminder.optInt(CalendarProtocol.KEY_TYPE);
    return attendee;
  }
  
}
