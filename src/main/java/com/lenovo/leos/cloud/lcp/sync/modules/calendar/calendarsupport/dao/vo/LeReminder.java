/*
 * Holds one reminder entry as a plain mutable bean and derives two text fingerprints from its
 * fields. Several string constants double as the labels written into those fingerprints, so their
 * texts must stay the same for the hashes to stay the same. getMainFieldChecksum hashes nine
 * descriptive fields with CRC32 plus Adler-32; getContentCrcValue hashes fifteen fields, adding
 * the schedule and alarm settings, with CRC32 alone. Neither reads id, sid, smsId, nextAlarmTime,
 * alertType, lastModifyTime, tag or data1 to data5, so changing those alters no fingerprint.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.vo;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.CalendarSupportUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ChecksumUtil;

public class LeReminder {
	public static final String STARTDATE = "StartDate";
	public static final String HASALARM = "HasAlarm";
	public static final String DAYOFMONTH = "DayOfMonth";
	public static final String TITLE = "Title";
	public static final String DESCRIPTION = "Description";
	public static final String OTHERDESCRIPTION = "OtherDescription";
	public static final String SKIPCOUNT = "SkipCount";
	public static final String CARDREMINDER = "card_reminders";
	public static final String ALARMTIME = "alarm_time";
	public static final String ALARMTYPE = "alarm_type";
	public static final String FLIGHTID = "flight_id";
	public static final String SMSID = "sms_id";
	public static final String FROMLOCATION = "from_location";
	public static final String TOLOCATION = "to_location";
	public static final String TYPE = "type";
	public static final String STATE = "state";
	public static final String NEXTALARMTIME = "next_alarm_time";
	public static final String ORG = "org";
	public static final String ALERT_TYPE = "alert_type";
	/**
	 * Two modify-time key names are defined here, while the class holds a single lastModifyTime
	 * field, which neither checksum reads.
	 */
	public static final String LOCAL_LAST_MODIFY_TIME = "local_last_modified_time";
	public static final String NET_LAST_MODIFY_TIME = "net_last_modified_time";
    public static final String ID = "_id";
    public static final String TAG = "tag";
    public static final String DATA1 = "data1";
	public static final String DATA2 = "data2";
	public static final String DATA3 = "data3";
    public static final String DATA4 = "data4";
    public static final String DATA5 = "data5";

	private long id;
	private long sid;
	private String title;
	private long startDate;
	/**
	 * Read by both checksums as decimal text, e.g. 15 becomes "DayOfMonth:15"; no range is checked
	 * on set.
	 */
	private int DayOfMonth;
	private int hasAlarm;
	private String description;
	private int cardReminders;
	/**
	 * alarmTime is an int, unlike the long startDate and nextAlarmTime; it enters only the content
	 * checksum, as "alarm_time:" followed by its decimal value.
	 */
	private int alarmTime;
	private int alarmtype;
	private int skipCount;
	private String flightId;
	private long smsId;
	private String fromLocation;
	private String toLocation;
	private int type;
	private int state;
	private long nextAlarmTime;
	private String org;
	private int alertType;
	/**
	 * Hashed only by getMainFieldChecksum, so editing it changes the main value while
	 * getContentCrcValue stays the same.
	 */
	private String otherDescription;
	private long lastModifyTime;
	private String tag;
	private String data1;
	private String data2;
	private String data3;
	private String data4;
	private String data5;
	
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getSid() {
		return sid;
	}
	public void setSid(long sid) {
		this.sid = sid;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public long getStartDate() {
		return startDate;
	}
	public void setStartDate(long startDate) {
		this.startDate = startDate;
	}
	public int getDayOfMonth() {
		return DayOfMonth;
	}
	public void setDayOfMonth(int dayOfMonth) {
		DayOfMonth = dayOfMonth;
	}
	public int getHasAlarm() {
		return hasAlarm;
	}
	public void setHasAlarm(int hasAlarm) {
		this.hasAlarm = hasAlarm;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getOtherDescription() {
		return otherDescription;
	}
	public void setOtherDescription(String otherDescription) {
		this.otherDescription = otherDescription;
	}
	public int getCardReminders() {
		return cardReminders;
	}
	public void setCardReminders(int cardReminders) {
		this.cardReminders = cardReminders;
	}
	public int getAlarmTime() {
		return alarmTime;
	}
	public void setAlarmTime(int alarmTime) {
		this.alarmTime = alarmTime;
	}
	public int getAlarmtype() {
		return alarmtype;
	}
	public void setAlarmtype(int alarmtype) {
		this.alarmtype = alarmtype;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getSkipCount() {
		return skipCount;
	}
	public void setSkipCount(int skipCount) {
		this.skipCount = skipCount;
	}
	public long getSmsId() {
		return smsId;
	}
	public void setSmsId(long smsId) {
		this.smsId = smsId;
	}
	public String getFlightId() {
		return flightId;
	}
	public void setFlightId(String flightId) {
		this.flightId = flightId;
	}
	public String getFromLocation() {
		return fromLocation;
	}
	public void setFromLocation(String fromLocation) {
		this.fromLocation = fromLocation;
	}
	public String getToLocation() {
		return toLocation;
	}
	public void setToLocation(String toLocation) {
		this.toLocation = toLocation;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public long getNextAlarmTime() {
		return nextAlarmTime;
	}
	public void setNextAlarmTime(long nextAlarmTime) {
		this.nextAlarmTime = nextAlarmTime;
	}
	public String getOrg() {
		return org;
	}
	public void setOrg(String org) {
		this.org = org;
	}
	public long getLastModifyTime() {
		return lastModifyTime;
	}
	public void setLastModifyTime(long lastModifyTime) {
		this.lastModifyTime = lastModifyTime;
	}

	public int getAlertType() {
		return alertType;
	}

	public void setAlertType(int alertType) {
		this.alertType = alertType;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
    public String getData1() {
        return data1;
    }
    public void setData1(String data1) {
        this.data1 = data1;
    }
    public String getData2() {
        return data2;
    }
    public void setData2(String data2) {
        this.data2 = data2;
    }
    public String getData3() {
        return data3;
    }
    public void setData3(String data3) {
        this.data3 = data3;
    }
    public String getData4() {
        return data4;
    }
    public void setData4(String data4) {
        this.data4 = data4;
    }
    public String getData5() {
        return data5;
    }
    public void setData5(String data5) {
        this.data5 = data5;
    }

    /**
     * Concatenates label:value pieces for nine fields in fixed order and returns the CRC32 text
     * followed directly by the Adler-32 text. With title "Tea" and startDate 5 the string starts
     * "Title:TeaStartDate:5"; there is no separator between pieces, so reordering them or changing
     * a label changes the result for unchanged data.
     */
    public String getMainFieldChecksum() {
        // String fields go through CalendarSupportUtils.replaceNullStr first; numeric fields are
        // appended directly in decimal.
        String s1 = TITLE + ":" + CalendarSupportUtils.replaceNullStr(title);
        String s2 = STARTDATE + ":" + startDate;
        String s3 = DAYOFMONTH + ":" + DayOfMonth;
        String s4 = DESCRIPTION + ":" + CalendarSupportUtils.replaceNullStr(description);
        String s5 = OTHERDESCRIPTION + ":" + CalendarSupportUtils.replaceNullStr(otherDescription);
        String s6 = TYPE + ":" + type;
        String s7 = FLIGHTID + ":" + CalendarSupportUtils.replaceNullStr(flightId);
        String s8 = FROMLOCATION + ":" + CalendarSupportUtils.replaceNullStr(fromLocation);
        String s9 = TOLOCATION + ":" + CalendarSupportUtils.replaceNullStr(toLocation);

        String s = s1 + s2 + s3 + s4 + s5 + s6 + s7 + s8 + s9;

        // getBytes uses the platform default charset, so non-ASCII titles or locations can hash
        // differently on runtimes whose default charsets differ.
        byte[] data = s.getBytes();
        String crcValue = ChecksumUtil.crc32(data);
        String adlerValue = ChecksumUtil.adler32(data);
        return crcValue + "" + adlerValue;
    }

    /**
     * Hashes fifteen fields, including hasAlarm, alarmTime, alarmtype, state, org, skipCount and
     * cardReminders, which the main checksum skips. It leaves out otherDescription and returns
     * only the CRC32 text. Editing any alarm setting therefore changes this value while
     * getMainFieldChecksum stays the same.
     */
    public String getContentCrcValue() {
        String s1 = TITLE + ":" + CalendarSupportUtils.replaceNullStr(title);
        String s2 = STARTDATE + ":" + startDate;
        String s3 = DAYOFMONTH + ":" + DayOfMonth;
        String s4 = HASALARM + ":" + hasAlarm;
        String s5 = DESCRIPTION + ":" + CalendarSupportUtils.replaceNullStr(description);
        String s8 = TYPE + ":" + type;
        String s10 = ALARMTIME + ":" + alarmTime;
        String s11 = ALARMTYPE + ":" + alarmtype;
        String s12 = FLIGHTID + ":" + CalendarSupportUtils.replaceNullStr(flightId);
        String s14 = FROMLOCATION + ":" + CalendarSupportUtils.replaceNullStr(fromLocation);
        String s15 = TOLOCATION + ":" + CalendarSupportUtils.replaceNullStr(toLocation);
        String s16 = STATE + ":" + state;
        String s18 = ORG + ":" + CalendarSupportUtils.replaceNullStr(org);
        String s21 = SKIPCOUNT + ":" + skipCount;
        String s22 = CARDREMINDER + ":" + cardReminders;

        // The order of this concatenation fixes the hashed text; adding, removing or reordering a
        // piece changes the value computed for every existing record.
        String s = s1 + s2 + s3 + s4 + s5 + s8 + s10 + s11 + s12 + s14 + s15 + s16 + s18 + s21 + s22;
        byte[] data = s.getBytes();
        String crcValue = ChecksumUtil.crc32(data);
        return crcValue + "";
    }
}
