/*
 * Holds one birthday entry as a plain mutable bean and derives two text fingerprints from its
 * fields. Several of the string constants are key names that the checksum methods also reuse as
 * labels inside the hashed text, so renaming those constants changes every fingerprint.
 * getMainFieldChecksum hashes a smaller field set with CRC32 plus Adler-32, while
 * getContentCrcValue hashes a wider set with CRC32 alone. Neither reads id, sid, the modify times,
 * nextAlarmTime, rawContactId, isDeleted, the import flag or data1 to data5, so editing those
 * leaves both values unchanged. Setters do no validation.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.vo;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.CalendarSupportUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ChecksumUtil;

public class BirthDay {
	/**
	 * NAME, NOTE, IS_LUNAR, SEX, PHOTO_URI, MONTH, DAY, IS_SYSTEM_HEADICON and YEAR double as
	 * labels in getMainFieldChecksum and getContentCrcValue, so changing the text of any of them
	 * changes the checksums computed for every record.
	 */
	public static final String NAME = "Name";
	public static final String NOTE = "note";

	public static final String ALERT_TIME = "AlertTime";

	public static final String BIRTHDAY_REMINDERS = "birthday_reminders";

	public static final String IS_LUNAR = "IsLunar";

	public static final String IGNORE_YEAR = "ignoreYear";

	public static final String LOCAL_LAST_MODIFY_TIME = "local_last_modified_time";

	public static final String NET_LAST_MODIFY_TIME = "net_last_modified_time";

	public static final String HAS_ALARM = "HasAlarm";

	public static final String SEX = "sex";

	public static final String PHOTO_URI = "photo_uri";

	public static final String NEXT_ALARM_TIME = "next_alarm_time";

	public static final String PHONE_NUM = "PhoneNum";

	public static final String RAW_CONTACT_ID = "RawContactId";

	public static final String MONTH = "month";

	public static final String DAY = "day";
	
	public static final String YEAR = "year";

	public static final String IS_DELETED = "is_deleted";

	public static final String IS_IMPORTED = "is_imported";

	public static final String IS_SYSTEM_HEADICON = "is_system_headicon";
	
	public static final String ID = "_id";
	public static final String PHOTO = "photo";
	
    public static final String DATA1 = "data1";

    public static final String DATA2 = "data2";

    public static final String DATA3 = "data3";
    
    public static final String DATA4 = "data4";

    public static final String DATA5 = "data5";

	private long id;
	private long sid;
	private String name;
	private String note;
	private long alertTime;
	private int birthdayReminders;
	private int isLunar;
	private int ignoreYear;
	private long localLastModifyTime;
	private long netLastModifyTime;
	private int hasAlarm;
	private int sex;
	private String photoUri;
	private long nextAlarmTime;
	private String phoneNumber;
	private long rawContactId;
	/**
	 * month, day and year enter both checksums as decimal text, e.g. month 3 becomes "month:3"; no
	 * range is checked, so 0 or 13 is accepted and hashed like any other value.
	 */
	private int month;
	private int day;
	private int isDeleted;
	/**
	 * Reached only through getIs_impored and setIs_impored, and printed by toString under the
	 * label is_impored; it is left out of both checksums.
	 */
	private int isImpored;
	private int isSystemHeadIcon;
	private int year;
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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public long getAlertTime() {
		return alertTime;
	}

	public void setAlertTime(long alertTime) {
		this.alertTime = alertTime;
	}

	public int getBirthdayReminders() {
		return birthdayReminders;
	}

	public void setBirthdayReminders(int birthdayReminders) {
		this.birthdayReminders = birthdayReminders;
	}

	public int getIsLunar() {
		return isLunar;
	}

	public void setIsLunar(int isLunar) {
		this.isLunar = isLunar;
	}

	public int getIgnoreYear() {
		return ignoreYear;
	}

	public void setIgnoreYear(int ignoreYear) {
		this.ignoreYear = ignoreYear;
	}

	public long getLocalLastModifyTime() {
		return localLastModifyTime;
	}

	public void setLocalLastModifyTime(long localLastModifyTime) {
		this.localLastModifyTime = localLastModifyTime;
	}

	public long getNetLastModifyTime() {
		return netLastModifyTime;
	}

	public void setNetLastModifyTime(long netLastModifyTime) {
		this.netLastModifyTime = netLastModifyTime;
	}

	public int getHasAlarm() {
		return hasAlarm;
	}

	public void setHasAlarm(int hasAlarm) {
		this.hasAlarm = hasAlarm;
	}


	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getPhotoUri() {
		return photoUri;
	}

	public void setPhotoUri(String photoUri) {
		this.photoUri = photoUri;
	}


	public long getNextAlarmTime() {
		return nextAlarmTime;
	}

	public void setNextAlarmTime(long nextAlarmTime) {
		this.nextAlarmTime = nextAlarmTime;
	}


	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public long getRawContactId() {
		return rawContactId;
	}

	public void setRawContactId(long rawContactId) {
		this.rawContactId = rawContactId;
	}


	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public int getIsDeleted() {
		return isDeleted;
	}

	public void setIsDeleted(int isDeleted) {
		this.isDeleted = isDeleted;
	}

	public int getIs_impored() {
		return isImpored;
	}

	public void setIs_impored(int is_impored) {
		this.isImpored = is_impored;
	}

	public int getIsSystemHeadIcon() {
		return isSystemHeadIcon;
	}

	public void setIsSystemHeadIcon(int isSystemHeadIcon) {
		this.isSystemHeadIcon = isSystemHeadIcon;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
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
	

	

	@Override
	public String toString() {
		return "BirthDay [id=" + id + ", sid=" + sid + ", name=" + name
				+ ", note=" + note + ", alertTime=" + alertTime
				+ ", birthdayReminders=" + birthdayReminders + ", isLunar="
				+ isLunar + ", ignoreYear=" + ignoreYear
				+ ", localLastModifyTime=" + localLastModifyTime
				+ ", netLastModifyTime=" + netLastModifyTime + ", hasAlarm="
				+ hasAlarm + ", sex=" + sex + ", photoUri=" + photoUri
				+ ", nextAlarmTime=" + nextAlarmTime + ", phoneNumber="
				+ phoneNumber + ", rawContactId=" + rawContactId + ", month="
				+ month + ", day=" + day + ", isDeleted=" + isDeleted
				+ ", is_impored=" + isImpored + ", isSystemHeadIcon=" + isSystemHeadIcon
				+ ", year=" + year + "]";
	}


	/**
	 * Builds one string of label:value pieces for nine fields in fixed order and returns the CRC32
	 * text immediately followed by the Adler-32 text of its bytes. For name "Ann" and note "hi"
	 * the string begins "Name:Annnote:hi", with no separator between pieces, so reordering the
	 * pieces or editing a label gives a different result for the same data.
	 */
	public String getMainFieldChecksum() {
		// Text fields pass through CalendarSupportUtils.replaceNullStr before concatenation; int
		// fields are appended directly in decimal.
		String s1 = BirthDay.NAME + ":" + CalendarSupportUtils.replaceNullStr(name);
		String s2 = BirthDay.NOTE + ":" + CalendarSupportUtils.replaceNullStr(note);
		String s3 = BirthDay.IS_LUNAR + isLunar;
		String s4 = BirthDay.SEX + ":" + sex;
		String s5 = BirthDay.PHOTO_URI + ":" + CalendarSupportUtils.replaceNullStr(photoUri);
		String s6 = BirthDay.MONTH + ":" + month;
		String s7 = BirthDay.DAY + ":" + day;
		String s8 = BirthDay.IS_SYSTEM_HEADICON + ":" + isSystemHeadIcon;
		String s9 = BirthDay.YEAR + ":" + year;

		String s = s1 + s2 + s3 + s4 + s5 + s6 + s7 + s8 + s9;

		// getBytes uses the platform default charset, so a name with non-ASCII characters can give
		// different bytes, and therefore different checksums, on runtimes whose default charsets
		// differ.
		byte[] data = s.getBytes();
		String crcValue = ChecksumUtil.crc32(data);
		String adlerValue = ChecksumUtil.adler32(data);
		// The two checksum strings are joined with no delimiter, so the result cannot be split
		// back into its CRC32 and Adler-32 parts by a separator.
		return crcValue + "" + adlerValue;
	}

	/**
	 * Covers fourteen fields, adding alertTime, birthdayReminders, ignoreYear, hasAlarm and
	 * phoneNumber to the main set, and returns only the CRC32 text. A change to any of those five
	 * fields therefore alters this value but leaves getMainFieldChecksum as it was.
	 */
	public String getContentCrcValue() {
	       String s1 = BirthDay.NAME + ":" + CalendarSupportUtils.replaceNullStr(name);
	        String s2 = BirthDay.NOTE + ":" + CalendarSupportUtils.replaceNullStr(note);
	        String s3 = BirthDay.ALERT_TIME + ":" + alertTime;
	        String s4 = BirthDay.BIRTHDAY_REMINDERS + ":" + birthdayReminders;
	        String s5 = BirthDay.IS_LUNAR + ":" + isLunar;
	        String s6 = BirthDay.IGNORE_YEAR + ":" + ignoreYear;
	        String s7 = BirthDay.HAS_ALARM + ":" + hasAlarm;
	        String s8 = BirthDay.SEX + ":" + sex;
	        String s9 = BirthDay.PHOTO_URI + ":" + CalendarSupportUtils.replaceNullStr(photoUri);
	        String s10 = BirthDay.PHONE_NUM + ":" + CalendarSupportUtils.replaceNullStr(phoneNumber);
	        String s11 = BirthDay.MONTH + ":" + month;
	        String s12 = BirthDay.DAY + ":" + day;
	        String s13 = BirthDay.IS_SYSTEM_HEADICON + ":" + isSystemHeadIcon;
	        String s14 = BirthDay.YEAR + ":" + year;

	        String s = s1 + s2 + s3 + s4 + s5 + s6 + s7 + s8 + s9 + s10 + s11 + s12 + s13 + s14;

	        byte[] data = s.getBytes();
	        String crcValue = ChecksumUtil.crc32(data);
	        // Appending the empty string leaves the CRC32 text as it is; unlike the main checksum,
	        // no Adler-32 part is added.
	        return crcValue + "";
	}
	
}
