package com.lenovo.leos.cloud.lcp.sync.modules.calendar;

/**
 * 云端日历数据的概况：事件版本号以及事件、提醒、生日的条数（v2/countinfo 的应答）。
 */
public class CalendarCloudInfo {
    private long version;
    private int eventCount;
    private int reminderCount;
    private int birthdayCount;

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public int getEventCount() {
        return eventCount;
    }

    public void setEventCount(int eventCount) {
        this.eventCount = eventCount;
    }

    public int getReminderCount() {
        return reminderCount;
    }

    public void setReminderCount(int reminderCount) {
        this.reminderCount = reminderCount;
    }

    public int getBirthdayCount() {
        return birthdayCount;
    }

    public void setBirthdayCount(int birthdayCount) {
        this.birthdayCount = birthdayCount;
    }
}
