package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.category.calendar.dao.vo;

/**
 * One reminder of a calendar event (reminders table): minutes before the start and method.
 */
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
}
