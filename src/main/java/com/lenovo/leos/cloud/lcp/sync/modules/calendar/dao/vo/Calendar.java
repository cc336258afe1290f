package com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo;

/**
 * 一个日历（日历提供者 calendars 表的一行），及其在云端的 sid。未读到的列为 null。
 */
public class Calendar {
    private Long _id;
    private Long sid;
    private String name;
    private String displayName;
    private String accountName;
    private String accountType;
    private Integer calendarColor;
    private Integer calendarAccessLevel;
    private String ownerAccount;
    private Integer visible;
    private Integer maxReminder;
    private String calendarTimezone;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public Integer getCalendarColor() {
        return calendarColor;
    }

    public void setCalendarColor(Integer calendarColor) {
        this.calendarColor = calendarColor;
    }

    public Integer getCalendarAccessLevel() {
        return calendarAccessLevel;
    }

    public void setCalendarAccessLevel(Integer calendarAccessLevel) {
        this.calendarAccessLevel = calendarAccessLevel;
    }

    public String getOwnerAccount() {
        return ownerAccount;
    }

    public void setOwnerAccount(String ownerAccount) {
        this.ownerAccount = ownerAccount;
    }

    public Integer getVisible() {
        return visible;
    }

    public void setVisible(Integer visible) {
        this.visible = visible;
    }

    public Integer getMaxReminder() {
        return maxReminder;
    }

    public void setMaxReminder(Integer maxReminder) {
        this.maxReminder = maxReminder;
    }

    public String getCalendarTimezone() {
        return calendarTimezone;
    }

    public void setCalendarTimezone(String calendarTimezone) {
        this.calendarTimezone = calendarTimezone;
    }
}
