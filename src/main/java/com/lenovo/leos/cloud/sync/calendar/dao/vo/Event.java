/*
 * Holds one calendar event's values in mutable fields, together with the lists of its reminders
 * and attendees, and has no logic beyond plain getters, setters and a text dump. Every field is a
 * boxed type or a list, so an unset value reads as null rather than zero or false; the one
 * exception is duration, which starts as an empty string. Callers fill an instance one value at a
 * time through the setters. Nothing here checks that values agree with each other, such as a start
 * coming before an end.
 */
package com.lenovo.leos.cloud.sync.calendar.dao.vo;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Reminder;

import java.util.List;

/**
 * The setters store the list references they are given, so a caller that later changes such a list
 * also changes what this event reports.
 */
public class Event {

    /**
     * Boxed Long, so it stays null until set; sid and src_sid are separate fields with their own
     * accessors.
     */
    private Long _id;

    /**
     * sid, src_sid and src_time are carried as they stand, and toString prints them last.
     */
    private Long sid;

    private Long src_sid;

    private String src_time;

    private Long calendarId;

    private String title;

    private String eventLocation;

    private String description;

    private String organizer;

    private Integer eventColor;

    /**
     * dtStart and dtEnd are stored exactly as given; no unit, range or ordering between them is
     * enforced here.
     */
    private Long dtStart;

    private Long dtEnd;

    private String eventTimezone;

    private String eventEndTimezone;

    /**
     * Defaults to the empty string instead of null, so getDuration returns "" on a fresh instance
     * while every other String getter returns null.
     */
    private String duration = "";

    /**
     * An Integer rather than a Boolean, so callers test its numeric value and must also handle
     * null.
     */
    private Integer allDay;

    /**
     * rRule, rDate, exRule and exDate are plain Strings; nothing in this class parses or validates
     * them.
     */
    private String rRule;

    private String rDate;

    private String exRule;

    private String exDate;

    /**
     * originalId is a String while _id is a Long, so comparing the two needs a conversion.
     */
    private String originalId;

    private String originalSyncId;

    private String originalInstanceTime;

    private Integer originalAllDay;

    private Integer accessLevel;

    private Integer availability;

    private Integer guestsCanModify;

    private Integer guestsCanInviteOthers;

    private Integer guestsCanSeeGuests;

    private Integer eventStatus;

    /**
     * Reminder is imported from a different package, while Attendee sits in the same package as
     * Event.
     */
    private List<Reminder> reminders;

    /**
     * Attendee.parse never sets eventId, so attendees built that way do not refer back to this
     * event until a caller sets it.
     */
    private List<Attendee> attendees;

    private static final int COLUMN_COUNT = 27;

    public Long get_id() {
        return _id;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }

    public Long getSid() {
        return sid;
    }

    public void setSid(Long sid) {
        this.sid = sid;
    }

    public Long getSrc_sid() {
        return src_sid;
    }

    public void setSrc_sid(Long src_sid) {
        this.src_sid = src_sid;
    }

    public String getSrc_time() {
        return src_time;
    }

    public void setSrc_time(String src_time) {
        this.src_time = src_time;
    }

    public Long getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(Long calendarId) {
        this.calendarId = calendarId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getEventLocation() {
        return eventLocation;
    }

    public void setEventLocation(String eventLocation) {
        this.eventLocation = eventLocation;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOrganizer() {
        return organizer;
    }

    public void setOrganizer(String organizer) {
        this.organizer = organizer;
    }

    public Integer getEventColor() {
        return eventColor;
    }

    public void setEventColor(Integer eventColor) {
        this.eventColor = eventColor;
    }

    public Long getDtStart() {
        return dtStart;
    }

    public void setDtStart(Long dtStart) {
        this.dtStart = dtStart;
    }

    public Long getDtEnd() {
        return dtEnd;
    }

    public void setDtEnd(Long dtEnd) {
        this.dtEnd = dtEnd;
    }

    public String getEventTimezone() {
        return eventTimezone;
    }

    public void setEventTimezone(String eventTimezone) {
        this.eventTimezone = eventTimezone;
    }

    public String getEventEndTimezone() {
        return eventEndTimezone;
    }

    public void setEventEndTimezone(String eventEndTimezone) {
        this.eventEndTimezone = eventEndTimezone;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public Integer getAllDay() {
        return allDay;
    }

    public void setAllDay(Integer allDay) {
        this.allDay = allDay;
    }

    /**
     * The accessor names keep the field's lowercase r, getrRule and setrRule, so code that looks
     * these up by name must use exactly these spellings.
     */
    public String getrRule() {
        return rRule;
    }

    public void setrRule(String rRule) {
        this.rRule = rRule;
    }

    public String getrDate() {
        return rDate;
    }

    public void setrDate(String rDate) {
        this.rDate = rDate;
    }

    public String getExRule() {
        return exRule;
    }

    public void setExRule(String exRule) {
        this.exRule = exRule;
    }

    public String getExDate() {
        return exDate;
    }

    public void setExDate(String exDate) {
        this.exDate = exDate;
    }

    public String getOriginalId() {
        return originalId;
    }

    public void setOriginalId(String originalId) {
        this.originalId = originalId;
    }

    public String getOriginalSyncId() {
        return originalSyncId;
    }

    public void setOriginalSyncId(String originalSyncId) {
        this.originalSyncId = originalSyncId;
    }

    public String getOriginalInstanceTime() {
        return originalInstanceTime;
    }

    public void setOriginalInstanceTime(String originalInstanceTime) {
        this.originalInstanceTime = originalInstanceTime;
    }

    public Integer getOriginalAllDay() {
        return originalAllDay;
    }

    public void setOriginalAllDay(Integer originalAllDay) {
        this.originalAllDay = originalAllDay;
    }

    public Integer getAccessLevel() {
        return accessLevel;
    }

    public void setAccessLevel(Integer accessLevel) {
        this.accessLevel = accessLevel;
    }

    public Integer getAvailability() {
        return availability;
    }

    public void setAvailability(Integer availability) {
        this.availability = availability;
    }

    public Integer getGuestsCanModify() {
        return guestsCanModify;
    }

    public void setGuestsCanModify(Integer guestsCanModify) {
        this.guestsCanModify = guestsCanModify;
    }

    public Integer getGuestsCanInviteOthers() {
        return guestsCanInviteOthers;
    }

    public void setGuestsCanInviteOthers(Integer guestsCanInviteOthers) {
        this.guestsCanInviteOthers = guestsCanInviteOthers;
    }

    public Integer getGuestsCanSeeGuests() {
        return guestsCanSeeGuests;
    }

    public void setGuestsCanSeeGuests(Integer guestsCanSeeGuests) {
        this.guestsCanSeeGuests = guestsCanSeeGuests;
    }

    public Integer getEventStatus() {
        return eventStatus;
    }

    public void setEventStatus(Integer eventStatus) {
        this.eventStatus = eventStatus;
    }

    public List<Reminder> getReminders() {
        return reminders;
    }

    public void setReminders(List<Reminder> reminders) {
        this.reminders = reminders;
    }

    public List<Attendee> getAttendees() {
        return attendees;
    }

    /**
     * Keeps the given list itself rather than a copy; passing null is accepted and makes
     * getAttendees return null.
     */
    public void setAttendees(List<Attendee> attendees) {
        this.attendees = attendees;
    }

    @Override
    public String toString() {
        // Prints every field, with sid, src_sid and src_time at the end, and shows nulls as
        // "null". Lists print through each element's own toString, and Attendee defines none, so
        // attendees appear as default object strings.
        return "Event [_id=" + _id + ", calendarId=" + calendarId + ", title=" + title + ", eventLocation=" + eventLocation
                + ", description=" + description + ", organizer=" + organizer + ", eventColor=" + eventColor + ", dtStart="
                + dtStart + ", dtEnd=" + dtEnd + ", eventTimezone=" + eventTimezone + ", eventEndTimezone=" + eventEndTimezone
                + ", duration=" + duration + ", allDay=" + allDay + ", rRule=" + rRule + ", rDate=" + rDate + ", exRule="
                + exRule + ", exDate=" + exDate + ", originalId=" + originalId + ", originalSyncId=" + originalSyncId
                + ", originalInstanceTime=" + originalInstanceTime + ", originalAllDay=" + originalAllDay + ", accessLevel="
                + accessLevel + ", availability=" + availability + ", guestsCanModify=" + guestsCanModify
                + ", guestsCanInviteOthers=" + guestsCanInviteOthers + ", guestsCanSeeGuests=" + guestsCanSeeGuests
                + ", eventStatus=" + eventStatus + ", reminders=" + reminders + ", attendees=" + attendees + ", sid=" + sid
                + ", src_sid=" + src_sid + ", src_time=" + src_time + "]";
    }


}
