/*
 * Models one calendar event and converts it to and from vCalendar text. getVCalendar and
 * getContent write the fields as a VCALENDAR/VEVENT block with an alarm block, attendees and
 * DALARM/AALARM lines. setVCalendar fills the fields back through the ICalendar parse tree, and
 * setVCalendarOld does the same by matching line prefixes. The recurrence is held twice: the RRule
 * object is the working copy and mRRule is text refreshed from it by getRRule, so both writers
 * call getRRule before emitting RRULE, and both parsers end with setRRule once the start time is
 * known. getCompareString gives a single-line text of the comparable fields, which toString also
 * returns.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.calendar;

import android.text.format.Time;
import android.util.TimeFormatException;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

/**
 * Scalar event fields are strings except start and end, which are millisecond longs; an all-day
 * event is flagged by the string "1" in mAllDay.
 */
public class CalendarItem implements Cloneable {
	private static final String TAG = "CalendarItem";
	public static final String ATTENDEE = "ATTENDEE";
	/**
	 * Parameter names read from each ATTENDEE property in setVCalendar; ATTENDEE_MAIL is stripped
	 * from the property value to leave the address.
	 */
	private static final String ATTENDEE_RSVP = "RSVP";
	private static final String ATTENDEE_CN = "CN";
	private static final String ATTENDEE_ROLE = "ROLE";
	private static final String ATTENDEE_STATUS = "STATUS";
	private static final String ATTENDEE_MAIL = "mailto:";

	public String getOriginalEvnet() {
		return originalEvnet;
	}

	public void setOriginalEvnet(String originalEvnet) {
		this.originalEvnet = originalEvnet;
	}

	/**
	 * Emitted as x-CALENDAR_ID before BEGIN:VEVENT, so setVCalendar reads it from the outer
	 * calendar component rather than from the event.
	 */
	private String mCalendarId;
	private String mCalendarDisplayName;
	private String mEventId;
	private String mTitle;
	private String mDescription;
	private String mHtmlUri;
	private String mLocation;
	private String mStatus;
	/**
	 * Start and end in epoch milliseconds; getCompareString truncates both to whole minutes before
	 * comparing.
	 */
	private long mDtStart;
	private long mDtEnd;
	/**
	 * Checked against "1" for all-day handling; any other value is stored and written back
	 * unchanged.
	 */
	private String mAllDay;
	/**
	 * Text form of rule; it may be stale until getRRule copies rule.toString() into it.
	 */
	private String mRRule;
	/**
	 * Holds the most recent reminder value a parser saw; getRemMinutes reads mReminders instead,
	 * not this field.
	 */
	private String mRemMinutes;
	private String mRemMethod;
	private String mRDate;
	private String mVisibility;
	private String mTransparency;
	/**
	 * Reminder values in list order; the first one backs getRemMinutes and the DALARM/AALARM time
	 * in getVCalendar.
	 */
	private LinkedList<String> mReminders;
	/**
	 * Last text given to a parser or produced by getVCalendar.
	 */
	private String mVCalendar;
	private String duration;
	private LinkedList<RAttendee> mAttendees;
	private RRule rule;
	/**
	 * Written as an ORIGINAL_EVENT line by getVCalendar and read back by setVCalendarOld;
	 * setVCalendar does not look it up.
	 */
	private String originalEvnet;

	public final static String MIME = "text/x-vcalendar";

	/**
	 * Line separator for output and the delimiter setVCalendarOld splits on; its two characters
	 * are why that parser advances by index + 2.
	 */
	public final static String NL = "\r\n";

	private final static String VCALENDAR_BEGIN = "BEGIN:VCALENDAR";
	private final static String VCALENDAR_VER = "VERSION:1.0";
	private final static String VCALENDAR_PRODID = "PRODID:-//SyncCalendar//examplevendor//EN";
	private final static String VCALENDAR_END = "END:VCALENDAR";
	private final static String VEVENT_BEGIN = "BEGIN:VEVENT";
	private final static String VEVENT_END = "END:VEVENT";
	private final static String VALARM_BEGIN = "BEGIN:VALARM";
	private final static String VALARM_END = "END:VALARM";

	/**
	 * Line prefixes, property name plus colon, that getVCalendar writes and setVCalendarOld
	 * matches with contains.
	 */
	private final static String TIMEZONE = "TIMEZONE:";
	private final static String CALENDAR_ID = "x-CALENDAR_ID:";
	private final static String UID = "UID:";
	private final static String SUMMARY = "SUMMARY;CHARSET=UTF-8:";
	private final static String DESCRIPTION = "DESCRIPTION;CHARSET=UTF-8:";
	/**
	 * The quoted-printable prefixes are matched only by setVCalendarOld, which stores their values
	 * without decoding.
	 */
	private final static String DESCRIPTION_HTC = "DESCRIPTION;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:";
	private final static String URL = "URL:";
	private final static String LOCATION = "LOCATION;CHARSET=UTF-8:";
	private final static String LOCATION_HTC = "LOCATION;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:";
	private final static String STATUS = "STATUS:";
	private final static String ORIGINAL_EVENT = "ORIGINAL_EVENT:";
	private final static String DTSTART = "DTSTART:";
	private final static String DTEND = "DTEND:";
	private final static String ALLDAY_DTSTART = "DTSTART;VALUE=DATE:";
	private final static String ALLDAY_DTEND = "DTEND;VALUE=DATE:";
	private final static String ALL_DAY = "x-ALLDAY:";
	private final static String DURATION = "DURATION:";
	private final static String RRULE = "RRULE:";
	private final static String VISIBILITY = "x-VISIBILITY:";
	private final static String TRANSPARENCY = "x-TRANSPARENCY:";
	private final static String TRIGGER = "TRIGGER:";
	private final static String ACTION = "ACTION:";
	/**
	 * Bare property names looked up in the ICalendar tree by setVCalendar.
	 */
	private final static String TIMEZONE_5545 = "TIMEZONE";
	private final static String SUMMARY_5545 = "SUMMARY";
	private final static String SUMMARY_HTC = "SUMMARY;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:";

	private final static String DESCRIPTION_5545 = "DESCRIPTION";
	private final static String URL_5545 = "URL";
	private final static String LOCATION_5545 = "LOCATION";

	private final static String STATUS_5545 = "STATUS";
	private final static String DTSTART_5545 = "DTSTART";
	private final static String DTEND_5545 = "DTEND";
	private final static String XALLDAY = "x-ALLDAY";
	private final static String DURATION_5545 = "DURATION";
	private final static String RRULE_5545 = "RRULE";
	private final static String XVISIBILITY = "x-VISIBILITY";
	private final static String XTRANSPARENCY = "x-TRANSPARENCY";
	private final static String XCALENDAR_ID = "x-CALENDAR_ID";
	private final static String TRIGGER_5545 = "TRIGGER";

	private final static String VEVENT = "VEVENT";
	private final static String VALARM = "VALARM";

	/**
	 * Alarm-time properties; getVCalendar writes both after the attendees, and setVCalendar turns
	 * DALARM back into minutes.
	 */
	private final static String DALARM = "DALARM";
	private final static String AALARM = "AALARM";

	private final static String CHARSET = "CHARSET";
	private final static String ENCODING = "ENCODING";

	private final static String QUOTED_PRINTABLE = "QUOTED-PRINTABLE";

	/**
	 * Template for rebuilt rules; updateRRuleForCompatible replaces the question mark with the
	 * frequency.
	 */
	private final static String BASE_RULE = "FREQ=?;WKST=SU";
	private final static String EQUEL = "=";
	private final static String SEMICOLON = ";";

	private final static String COLON = ":";

	private static final String DAILY = "DAILY";
	private static final String WEEKLY = "WEEKLY";
	private static final String MONTHLY = "MONTHLY";
	private static final String YEARLY = "YEARLY";
	private static final String BYDAY = "BYDAY";
	private static final String BYMONTHDAY = "BYMONTHDAY";

	private static final String VALUE = "VALUE";
	private static final String DATE = "DATE";

	/**
	 * Consulted by nextIsTag to decide whether the text after a line break starts a listed tag.
	 */
	private final static String[] TAGS = { "BEGIN:",// 0
			"END:",// 1
			"PRODID:",// 2
			"VERSION:",// 3
			"UID:",// 4
			"SUMMARY;CHARSET=UTF-8:",// 5
			"DESCRIPTION;CHARSET=UTF-8:",// 6
			"URL:",// 7
			"LOCATION;CHARSET=UTF-8:",// 8
			"TIMEZONE:",// 9
			"STATUS:",// 10
			"DTSTART:",// 11
			"DTEND:",// 12
			"DTSTART;VALUE=DATE:",// 13
			"DTEND;VALUE=DATE:",// 14
			"TRIGGER:",// 15
			"ACTION:",// 16
			"RRULE:",// 17
			"x-VISIBILITY:",// 18
			"x-TRANSPARENCY:",// 19
			"x-CALENDAR_ID:",// 20
			"x-ALLDAY:",// 21
			"DURATION:",// 22
			"EXCEPTION:",// 23
			"ORIGINAL_EVENT:",// 24

	};

	/**
	 * Zone ID used to interpret parsed times and all-day conversions; both constructors default it
	 * to the device zone.
	 */
	private String mTimezone;

	/**
	 * Returns the email of the first attendee whose relationship is 2, logging each one checked,
	 * or null when none matches.
	 */
	public String getOwnerAccount() {
		if (mAttendees != null) {
			for (RAttendee a : mAttendees) {
				LogUtil.i(TAG, "mRelationship = " + a.mRelationship);
				if (a.mRelationship == 2) {
					return a.mEmail;
				}
			}
		}
		return null;
	}

	/**
	 * Both constructors create the RRule and both lists, so addAttendee and the parsers can add to
	 * mAttendees without a null check.
	 */
	public CalendarItem() {
		mTimezone = TimeZone.getDefault().getID();
		rule = new RRule();
		mReminders = new LinkedList<String>();
		mAttendees = new LinkedList<RAttendee>();

	}

	public CalendarItem(String aId) {
		setEventId(aId);
		mTimezone = TimeZone.getDefault().getID();
		rule = new RRule();
		mReminders = new LinkedList<String>();
		mAttendees = new LinkedList<RAttendee>();
	}

	public String getKey() {
		return getEventId();
	}

	public void setKey(String key) {
		setEventId(key);
	}

	/**
	 * Serializes through getVCalendar, so each call also replaces mVCalendar; an encoding failure
	 * is rethrown as IllegalArgumentException.
	 */
	public byte[] getContent() {
		String vcal = getVCalendar();
		try {
			return vcal.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogUtil.e(e);
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Decodes the bytes as UTF-8 and hands the text to setVCalendar, not setVCalendarOld.
	 */
	public void setContent(byte[] content) {
		try {
			String s = new String(content, "UTF-8");
			setVCalendar(s);
		} catch (UnsupportedEncodingException e) {
			LogUtil.e(e);
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * 用于之前已经备份数据的比较
	 */
	public String getCompareString() {
		StringBuffer sb = new StringBuffer();

		if (!StringUtil.isNullOrEmpty(mTitle)) {
			sb.append(SUMMARY);
			sb.append(mTitle);
			sb.append(NL);
		}
		// Drops the seconds and milliseconds: 125000 % 60000 is 5000, so a start of 125000
		// compares as 120000.
		long dtstart = mDtStart - mDtStart % 60000;
		long dtend = mDtEnd - mDtEnd % 60000;
		// All-day times are passed through DateTime.getGMT and then DateTime.getUTC with mTimezone
		// before being written.
		if ("1".equals(mAllDay)) {
			dtstart = DateTime.getUTC(DateTime.getGMT(dtstart, mTimezone));
			dtend = DateTime.getUTC(DateTime.getGMT(dtend, mTimezone));
		}
		sb.append(DTSTART);
		sb.append(dtstart);
		sb.append(NL);
		// DTEND is added only when the truncated end is above the fixed cutoff 946656000000, so an
		// unset end of 0 adds nothing.
		if (dtend > 946656000000L) {
			sb.append(DTEND);
			sb.append(dtend);
			sb.append(NL);
		}
		if (!StringUtil.isNullOrEmpty(mAllDay)) {
			sb.append(ALL_DAY);
			sb.append(mAllDay);
			sb.append(NL);
		}

		if (!StringUtil.isNullOrEmpty(mLocation)) {
			sb.append(LOCATION);
			sb.append(mLocation);
			sb.append(NL);
		}
		if (!StringUtil.isNullOrEmpty(mDescription)) {
			sb.append(DESCRIPTION);
			sb.append(mDescription);
			sb.append(NL);
		}

		// Each non-empty reminder adds a TRIGGER line in list order, so reordering reminders
		// changes the resulting string.
		if (mReminders != null) {
			for (int i = 0; i < mReminders.size(); i++) {
				if (!StringUtil.isNullOrEmpty(mReminders.get(i))) {
					sb.append(TRIGGER);
					sb.append(mReminders.get(i));
					sb.append(NL);
				}
			}
		}

		// Called only to refresh mRRule from rule before it is tested below.
		getRRule();
		if (!StringUtil.isNullOrEmpty(mRRule)) {
			sb.append(RRULE);
			sb.append(mRRule);
			sb.append(NL);
		}
		// Recurrence exceptions come from the RRule object, not from mRRule.
		if (rule != null && rule.getException() != null) {
			sb.append(rule.getExceptionString());
			sb.append(NL);
		}

		String compare = new String(sb);
		// CR is removed and LF becomes a space, so "A\r\nB" turns into "A B" and the result is one
		// line; a title holding a newline compares equal to one with a space there.
		compare = compare.replaceAll("\r", "").replaceAll("\n", " ");
		return compare;
	}

	/**
	 * Returns the comparison text, not the full vCalendar.
	 */
	public String toString() {
		return getCompareString();
	}

	public String getCalendarId() {
		return mCalendarId;
	}

	public void setCalendarId(String aCalendarId) {
		mCalendarId = aCalendarId;
	}

	public String getCalendarDisplayName() {
		return mCalendarDisplayName;
	}

	public void setCalendarDisplayName(String aCalendarDisplayName) {
		mCalendarDisplayName = aCalendarDisplayName;
	}

	/**
	 * The event ID is private; callers reach it through getKey, setKey or the one-argument
	 * constructor.
	 */
	private String getEventId() {
		return mEventId;
	}

	private void setEventId(String aUid) {
		mEventId = aUid;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String aTitle) {
		mTitle = aTitle;
	}

	public String getLocation() {
		return mLocation;
	}

	public void setLocation(String aLocation) {
		mLocation = aLocation;
	}

	public String getTimezone() {
		return mTimezone;
	}

	public void setTimezone(String mTimezone) {
		this.mTimezone = mTimezone;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String aDescription) {
		mDescription = aDescription;
	}

	public String getHtmlUri() {
		return mHtmlUri;
	}

	public void setHtmlUri(String aHtmlUri) {
		mHtmlUri = aHtmlUri;
	}

	public String getStatus() {
		return mStatus;
	}

	public void setStatus(String aStatus) {
		mStatus = aStatus;
	}

	public long getDtStart() {
		return mDtStart;
	}

	public void setDtStart(long aDtStart) {
		mDtStart = aDtStart;
	}

	public long getDtEnd() {
		return mDtEnd;
	}

	public void setDtEnd(long aDtEnd) {
		LogUtil.i("CalendarItem", "setDtEnd = " + aDtEnd);
		mDtEnd = aDtEnd;
	}

	public String getAllDay() {
		return mAllDay;
	}

	public void setAllDay(String aAllDay) {
		mAllDay = aAllDay;
	}

	/**
	 * Returns null only when rule is null, leaving mRRule unchanged; otherwise mRRule is
	 * overwritten with rule.toString().
	 */
	public String getRRule() {
		if (rule == null) {
			return null;
		}
		mRRule = rule.toString();
		return mRRule;
	}

	/**
	 * mDtStart must be set first: when the parsed rule has no month of year, month and day are
	 * taken from the start time. Null or empty input clears the rule and returns, leaving the old
	 * mRRule until getRRule next refreshes it.
	 */
	public void setRRule(String rruleString) {
		getRule();
		rule.clear();
		if (StringUtil.isNullOrEmpty(rruleString)) {
			return;
		}
		this.mRRule = rruleString;
		rule.paser(mRRule);
		if (StringUtil.isNullOrEmpty(rule.getMonthOfYear())) {
			long time = Long.valueOf(mDtStart);
			rule.setMonthOfYear(DateTime.getMonth(time));
			rule.setDayOfMonth(DateTime.getDay(time));
		}
	}

	public String getRDate() {
		return mRDate;
	}

	public void setRDate(String aRDate) {
		mRDate = aRDate;
	}

	public String getVisibility() {
		return mVisibility;
	}

	public void setVisibility(String aVisibility) {
		mVisibility = aVisibility;
	}

	public String getTransparency() {
		return mTransparency;
	}

	public void setTransparency(String aTransparency) {
		mTransparency = aTransparency;
	}

	/**
	 * Returns the first reminder, or null when the list is missing or empty.
	 */
	public String getRemMinutes() {
		if (mReminders != null && mReminders.size() > 0) {
			return mReminders.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Replaces the first reminder or, if the list is empty or missing, adds it as the only entry.
	 */
	public void setRemMinutes(String aRemMinutes) {
		if (mReminders == null) {
			mReminders = new LinkedList<String>();
			mReminders.add(aRemMinutes);
		} else {
			if (mReminders.size() > 0) {
				mReminders.set(0, aRemMinutes);
			} else {
				mReminders.add(aRemMinutes);
			}
		}
	}

	public String getRemMethod() {
		return mRemMethod;
	}

	public void setRemMethod(String aRemMethod) {
		mRemMethod = aRemMethod;
	}

	public LinkedList<String> getReminders() {
		return mReminders;
	}

	/**
	 * Keeps the caller's list itself, so later changes to it show in this item; null is accepted
	 * and the readers check for it.
	 */
	public void setReminders(LinkedList<String> mReminders) {
		this.mReminders = mReminders;
	}

	/**
	 * Creates an empty RRule on first use so callers get a non-null rule.
	 */
	public RRule getRule() {
		if (rule == null) {
			rule = new RRule();
		}
		return rule;
	}

	public String getVCalendar() {
		StringBuffer sb = null;
		Time rtime;
		String timezone;
		String startDate;
		String endDate;

		sb = new StringBuffer();

		sb.append(VCALENDAR_BEGIN);
		sb.append(NL);

		sb.append(VCALENDAR_PRODID);
		sb.append(NL);

		sb.append(VCALENDAR_VER);
		sb.append(NL);

		// The calendar ID is written before BEGIN:VEVENT, at the calendar level.
		if (!StringUtil.isNullOrEmpty(mCalendarId)) {
			sb.append(CALENDAR_ID);
			sb.append(mCalendarId);
			sb.append(NL);
		}

		sb.append(VEVENT_BEGIN);
		sb.append(NL);

		if (!StringUtil.isNullOrEmpty(mEventId)) {
			sb.append(UID);
			sb.append(mEventId);
			sb.append(NL);
		}

		if (!StringUtil.isNullOrEmpty(mTitle)) {
			sb.append(SUMMARY);
			sb.append(mTitle);
			sb.append(NL);
		}

		if (!StringUtil.isNullOrEmpty(mDescription)) {
			sb.append(DESCRIPTION);
			sb.append(mDescription);
			sb.append(NL);
		}

		if (!StringUtil.isNullOrEmpty(mHtmlUri)) {
			sb.append(URL);
			sb.append(mHtmlUri);
			sb.append(NL);
		}

		if (!StringUtil.isNullOrEmpty(mLocation)) {
			sb.append(LOCATION);
			sb.append(mLocation);
			sb.append(NL);
		}

		if (!StringUtil.isNullOrEmpty(mTimezone)) {
			sb.append(TIMEZONE);
			sb.append(mTimezone);
			sb.append(NL);
		}

		if (!StringUtil.isNullOrEmpty(mStatus)) {
			sb.append(STATUS);
			sb.append(mStatus);
			sb.append(NL);
		}
		if (!StringUtil.isNullOrEmpty(originalEvnet)) {
			sb.append(ORIGINAL_EVENT);
			sb.append(originalEvnet);
			sb.append(NL);
		}

		// Start and end millisecond values are loaded into one Time object, formatted with
		// format2445 and suffixed with "Z".
		rtime = new Time();
		timezone = TimeZone.getTimeZone("GMT").toString();
		rtime.set(mDtStart);
		rtime.switchTimezone(timezone);
		startDate = rtime.format2445();

		if (!StringUtil.isNullOrEmpty(startDate)) {
			sb.append(DTSTART);
			sb.append(startDate);
			sb.append("Z");
			sb.append(NL);
		}

		rtime.set(mDtEnd);
		rtime.switchTimezone(timezone);
		endDate = rtime.format2445();

		if (!StringUtil.isNullOrEmpty(endDate)) {
			sb.append(DTEND);
			sb.append(endDate);
			sb.append("Z");
			sb.append(NL);
		}

		if (!StringUtil.isNullOrEmpty(mAllDay)) {
			sb.append(ALL_DAY);
			sb.append(mAllDay);
			sb.append(NL);
		}

		// The VALARM block is written even with no reminders and no method, giving an empty
		// BEGIN/END pair.
		sb.append(VALARM_BEGIN);
		sb.append(NL);

		if (mReminders != null) {
			for (int i = 0; i < mReminders.size(); i++) {
				if (!StringUtil.isNullOrEmpty(mReminders.get(i))) {
					sb.append(TRIGGER);
					sb.append(mReminders.get(i));
					sb.append(NL);
				}
			}
		}

		if (!StringUtil.isNullOrEmpty(mRemMethod)) {
			sb.append(ACTION);
			sb.append(mRemMethod);
			sb.append(NL);
		}

		sb.append(VALARM_END);
		sb.append(NL);

		// Refreshes mRRule from rule so the RRULE line reflects the current rule object.
		getRRule();
		if (!StringUtil.isNullOrEmpty(mRRule)) {
			sb.append(RRULE);
			sb.append(mRRule);
			sb.append(NL);
		}

		if (!StringUtil.isNullOrEmpty(mVisibility)) {
			sb.append(VISIBILITY);
			sb.append(mVisibility);
			sb.append(NL);
		}

		if (!StringUtil.isNullOrEmpty(mTransparency)) {
			sb.append(TRANSPARENCY);
			sb.append(mTransparency);
			sb.append(NL);
		}

		if (!StringUtil.isNullOrEmpty(duration)) {
			sb.append(DURATION);
			sb.append(duration);
			sb.append(NL);
		}

		// Exception text comes from the rule object and is appended as its own line.
		if (rule != null && rule.getException() != null) {
			sb.append(rule.getExceptionString());
			sb.append(NL);
		}

		// Each attendee contributes its own line through RAttendee.getVCalendar.
		if (mAttendees != null && mAttendees.size() > 0) {
			for (RAttendee at : mAttendees) {
				sb.append(at.getVCalendar());
				sb.append(NL);
			}
		}

		// DALARM and AALARM hold the start time minus the first reminder's minutes
		if (mReminders != null && !mReminders.isEmpty()) {
			String alarmTime = " ";
			try {
				// The formatted start text is parsed back and the first reminder subtracted as
				// minutes; a reminder that is not a number throws NumberFormatException, caught
				// below, leaving alarmTime as a single space.
				rtime.parse(startDate);
				String tempTime = mReminders.getFirst();
				rtime.minute -= Integer.parseInt(tempTime);
				rtime.switchTimezone(timezone);
				alarmTime = rtime.format2445();
			} catch (TimeFormatException e) {
				LogUtil.w(e);
			} catch (Exception e) {
				LogUtil.w(e);
			}

			sb.append(DALARM);
			sb.append(":");
			sb.append(alarmTime);
			sb.append("Z");
			sb.append(NL);

			sb.append(AALARM);
			sb.append(":");
			sb.append(alarmTime);
			sb.append("Z");
			sb.append(NL);
		}

		sb.append(VEVENT_END);
		sb.append(NL);

		sb.append(VCALENDAR_END);
		sb.append(NL);

		// mVCalendar is replaced by the generated text on every call.
		mVCalendar = new String(sb);

		return mVCalendar;
	}

	/**
	 * Parses by scanning CRLF-separated lines from BEGIN:VCALENDAR up to the END:VCALENDAR line;
	 * text after the last CRLF is not read. Input that is empty or lacks BEGIN:VCALENDAR changes
	 * nothing.
	 */
	public void setVCalendarOld(final String vcal) {
		if (StringUtil.isNullOrEmpty(vcal)) {
			return;
		}
		int start = vcal.indexOf(VCALENDAR_BEGIN);
		if (start == -1) {
			return;
		}
		this.mVCalendar = vcal;
		// Reminders are cleared before parsing but attendees are not, so parsing twice adds the
		// attendees again.
		if (mReminders == null) {
			mReminders = new LinkedList<String>();
		} else {
			mReminders.clear();
		}
		int vcallen;
		int index;
		String line = null;
		String dtstart = null;
		String dtend = null;
		String dalarm = null;

		vcallen = vcal.length();
		index = vcal.indexOf(NL, start);
		// Each pass takes the text between start and the next CRLF as one line.
		while (index != -1 && index <= vcallen) {
			line = vcal.substring(start, index);
			if (VCALENDAR_END.equals(line)) {
				break;
			}

			// Branch order decides a line's field: the first prefix found anywhere in the line
			// wins, and replace removes every occurrence of that prefix from the line.
			if (line.contains(CALENDAR_ID)) {
				mCalendarId = line.replace(CALENDAR_ID, "");
			} else if (line.contains(SUMMARY)) {
				mTitle = Charset.decoding(line.replace(SUMMARY, ""));
			} else if (line.contains(DESCRIPTION)) {
				mDescription = Charset.decoding(line.replace(DESCRIPTION, ""));
			} else if (line.contains(URL)) {
				mHtmlUri = line.replace(URL, "");
			} else if (line.contains(LOCATION)) {
				mLocation = Charset.decoding(line.replace(LOCATION, ""));
			} else if (line.contains(TIMEZONE)) {
				mTimezone = line.replace(TIMEZONE, "");
			} else if (line.contains(STATUS)) {
				mStatus = line.replace(STATUS, "");
			}else if (line.contains(ORIGINAL_EVENT)){
				originalEvnet = line.replace(ORIGINAL_EVENT, "");
				
			} else if (line.contains(DTSTART)) {
				dtstart = line.replace(DTSTART, "");
			} else if (line.contains(DTEND)) {
				dtend = line.replace(DTEND, "");
			} else if (line.contains(ALLDAY_DTSTART)) {
				// A date-only value gets "T000000Z" appended so it later parses like a timed
				// value, and the event is marked all-day.
				dtstart = line.replace(ALLDAY_DTSTART, "");
				dtstart += "T000000Z";
				mAllDay = "1";
			} else if (line.contains(ALLDAY_DTEND)) {
				dtend = line.replace(ALLDAY_DTEND, "");
				dtend += "T000000Z";
				mAllDay = "1";
			} else if (line.contains(ALL_DAY)) {
				mAllDay = line.replace(ALL_DAY, "");
			} else if (line.contains(TRIGGER)) {
				// Each non-empty TRIGGER value is appended to the reminders in order of
				// appearance.
				mRemMinutes = line.replace(TRIGGER, "");
				if (!StringUtil.isNullOrEmpty(mRemMinutes)) {
					mReminders.add(mRemMinutes);
				}
			} else if (line.contains(ACTION)) {
				mRemMethod = line.replace(ACTION, "");
			} else if (line.contains(RRULE)) {
				mRRule = line.replace(RRULE, "");
			} else if (line.contains(VISIBILITY)) {
				mVisibility = line.replace(VISIBILITY, "");
			} else if (line.contains(TRANSPARENCY)) {
				mTransparency = line.replace(TRANSPARENCY, "");
			} else if (line.contains("EXCEPTION:")) {

				// The whole line, prefix included, is handed to the rule's exception parser.
				getRule().paserException(line);
			} else if (line.contains(ATTENDEE)) {// "ATTENDEE",
				// Each line containing ATTENDEE becomes a new RAttendee parsed from that line.
				RAttendee at = new RAttendee();
				at.setVCalendar(line);
				mAttendees.add(at);
			} else if (line.contains(DALARM + COLON)) {
				// Only the last DALARM line is kept; it is turned into a reminder after the loop.
				dalarm = line.replace(DALARM + COLON, "");
			} else if (line.contains(SUMMARY_HTC)) {
				mTitle = line.replace(SUMMARY_HTC, "");
				LogUtil.i(TAG, "mTitle-->>" + mTitle);
			} else if (line.contains(DESCRIPTION_HTC)) {
				mDescription = line.replace(DESCRIPTION_HTC, "");
			} else if (line.contains(LOCATION_HTC)) {
				mLocation = line.replace(LOCATION_HTC, "");
			}

			// Skips the two CRLF characters to reach the next line.
			start = index + 2;
			index = vcal.indexOf(NL, start);
		}

		// Times are converted after the loop so a TIMEZONE line anywhere in the text applies to
		// them.
		if (!StringUtil.isNullOrEmpty(dtstart)) {
			mDtStart = DateTime.getGMT(dtstart, mTimezone);

			// All-day values go through DateTime.getAlldayTime and mTimezone is then reset to the
			// device zone, so the DTEND conversion below uses the device zone.
			if ("1".equals(mAllDay)) {
				mDtStart = DateTime.getAlldayTime(mDtStart, mTimezone);
				mTimezone = TimeZone.getDefault().getID();
			}
		}

		if (!StringUtil.isNullOrEmpty(dtend)) {
			mDtEnd = DateTime.getGMT(dtend, mTimezone);
			if ("1".equals(mAllDay)) {
				mDtEnd = DateTime.getAlldayTime(mDtEnd, mTimezone);
				mTimezone = TimeZone.getDefault().getID();
			}
		}

		// The reminder is derived from the alarm time as (start - alarm) / 60000, so a 10:00 start
		// with a 09:45 DALARM yields "15". Parse failures are logged and no reminder is derived
		// from the unparsed value.
		if (!StringUtil.isNullOrEmpty(dalarm)
				&& !StringUtil.isNullOrEmpty(dtstart)) {

			LogUtil.i(TAG, "dtAlarm-->> mDtStart=" + mDtStart);

			Time time = new Time();
			// Flags record parse failures so a reminder built from an unparsed time is not added.
			boolean alarmParsed = true;
			try {
				time.parse(dalarm);
				time.switchTimezone(mTimezone);
			} catch (Exception e) {
				LogUtil.w(e);
				alarmParsed = false;
			}

			long timetemp = 0;
			boolean startParsed = true;
			// All-day events use the converted mDtStart; timed events parse the raw start text
			// again with Time.
			if ("1".equals(mAllDay)) {
				timetemp = (mDtStart - time.toMillis(true)) / (1000 * 60);
			} else {
				Time time_2 = new Time();
				try {
					time_2.parse(dtstart);
					time_2.switchTimezone(mTimezone);
				} catch (Exception e) {
					LogUtil.w(e);
					startParsed = false;
				}

				// Integer division truncates, so a gap of 14.5 minutes gives 14, and an alarm
				// after the start gives a negative count.
				timetemp = (time_2.toMillis(true) - time.toMillis(true))
						/ (1000 * 60);

				// For timed events, start and end are recomputed from the raw text through Time
				// and, when they parse, replace the DateTime.getGMT results above.
				if (startParsed) {
					mDtStart = time_2.toMillis(true);
				}
				// A failure while parsing the end is ignored and keeps the mDtEnd set earlier.
				if (!StringUtil.isNullOrEmpty(dtend)) {
					Time time_3 = new Time();
					try {
						time_3.parse(dtend);
						time_3.switchTimezone(mTimezone);
						mDtEnd = time_3.toMillis(true);
					} catch (Exception e) {
					}
				}
			}

			mRemMinutes = String.valueOf(timetemp);
			if (alarmParsed && startParsed && !StringUtil.isNullOrEmpty(mRemMinutes)) {
				mReminders.add(mRemMinutes);
			}

		}

		// Runs once mDtStart is final so setRRule can fill a missing month and day; the log call
		// rebuilds mVCalendar from the parsed fields, replacing the input text.
		setRRule(mRRule);
		LogUtil.d(TAG, "setVCalendar  " + getVCalendar());
	}	
	
	@Override
	protected Object clone() throws CloneNotSupportedException {
		// The reminder list is copied; Object.clone being shallow, the attendee list and RRule
		// object stay shared between original and clone.
		CalendarItem clone = (CalendarItem) super.clone();

		if (mReminders != null) {
			clone.mReminders = new LinkedList<String>();
			clone.mReminders.addAll(mReminders);
		}

		return clone;
	}

	/**
	 * Returns true when no colon follows, or when the text from two characters past end (skipping
	 * CRLF) through the next colon equals a TAGS entry; for "\r\nDTEND:x" with end at the CR, the
	 * text is "DTEND:" and the result is true.
	 */
	protected boolean nextIsTag(String cal, int end) {
		int tmp;
		String tag;
		tmp = cal.indexOf(':', end);
		if (tmp == -1)
			return true;
		tag = cal.substring(end + 2, tmp + 1);
		for (int j = 0; j < TAGS.length; j++) {
			if (TAGS[j].equals(tag))
				return true;
		}
		return false;
	}

	/**
	 * Creates the list if missing, then appends; duplicates and null are kept.
	 */
	public void addReminder(String string) {
		if (mReminders == null) {
			mReminders = new LinkedList<String>();
		}
		mReminders.add(string);
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	/**
	 * Relies on the constructors having created mAttendees.
	 */
	public void addAttendee(int relationship, int status, int type,
			String name, String email) {
		mAttendees.add(new RAttendee(relationship, status, type, name,
				email));
	}

	public LinkedList<RAttendee> getmAttendees() {
		return mAttendees;
	}

	/**
	 * Reminders are cleared before parsing even when the text then fails to parse; attendees are
	 * only appended to. Empty text, text without BEGIN:VCALENDAR, a parse error or a calendar
	 * without sub-components returns early.
	 */
	public void setVCalendar(String vcal) {
		if (StringUtil.isNullOrEmpty(vcal) || vcal.indexOf(VCALENDAR_BEGIN) == -1)
			return;
		this.mVCalendar = vcal;
		if (mReminders == null) {
			mReminders = new LinkedList<String>();
		} else {
			mReminders.clear();
		}
		LogUtil.i(TAG, "setVCalendar()-->> vcal="
				+ vcal);
		
		ICalendar.Component comp = null;
		try {
			comp = ICalendar.parseCalendar(vcal);
		} catch (ICalendar.FormatException e) {
			LogUtil.w(e);
		}
		if (comp == null)
			return;

		// components
		List<ICalendar.Component> subs = comp.getComponents();// 除calendar外的其他所有内容
		if (subs == null || subs.isEmpty())
			return;

		ICalendar.Property prop;
		// Read from the outer calendar component, where getVCalendar writes it.
		prop = comp.getFirstProperty(XCALENDAR_ID);
		if (prop != null) {
			mCalendarId = prop.getValue();
		}

		// only the first VEVENT is used
		for (int k = 0, len = subs.size(); k < len; k++) {
			ICalendar.Component c = subs.get(k);
			if (c == null || !c.getName().equals(VEVENT)) { // 不是VEVENT则跳过
				continue;
			}

			ICalendar.Property sumProp = c.getFirstProperty(SUMMARY_5545);//文字摘要 
			ICalendar.Property desProp = c.getFirstProperty(DESCRIPTION_5545);//描述 
			ICalendar.Property locProp = c.getFirstProperty(LOCATION_5545);//地址，网络会议地址 
			ICalendar.Property staProp = c.getFirstProperty(STATUS_5545);//状态
			ICalendar.Property urlProp = c.getFirstProperty(URL_5545);//网址 
			ICalendar.Property timProp = c.getFirstProperty(TIMEZONE_5545);//时区
			ICalendar.Property stsProp = c.getFirstProperty(DTSTART_5545);//事件起开时间 
			ICalendar.Property edeProp = c.getFirstProperty(DTEND_5545);//结束时间 
			ICalendar.Property durProp = c.getFirstProperty(DURATION_5545);//持续时间 

			ICalendar.Property alldayProp = c.getFirstProperty(XALLDAY);
			ICalendar.Property rruleProp = c.getFirstProperty(RRULE_5545);//循环规则 
			ICalendar.Property vibledProp = c.getFirstProperty(XVISIBILITY);
			ICalendar.Property sparentProp = c.getFirstProperty(XTRANSPARENCY);

			String convertString, convertCharset;
			ICalendar.Parameter charsetParam;
			ICalendar.Parameter encodingParam;
			// The charset defaults to UTF-8 and only a QUOTED-PRINTABLE encoding triggers
			// decoding; otherwise the raw value is kept. Description and location below follow the
			// same steps.
			if (sumProp != null) {
				convertString = sumProp.getValue();
				charsetParam = sumProp.getFirstParameter(CHARSET);
				if (charsetParam != null) {
					convertCharset = charsetParam.value;
				} else {
					convertCharset = "UTF-8";
				}
				encodingParam = sumProp.getFirstParameter(ENCODING);
				if (encodingParam != null && encodingParam.value.equals(QUOTED_PRINTABLE)) {
					mTitle = Charset.decodeQuotedPrintable(convertString, convertCharset);
				} else {
					mTitle = convertString;
				}
			}
			if (desProp != null) {
				convertString = desProp.getValue();
				charsetParam = desProp.getFirstParameter(CHARSET);
				if (charsetParam != null) {
					convertCharset = charsetParam.value;
				} else {
					convertCharset = "UTF-8";
				}
				encodingParam = desProp.getFirstParameter(ENCODING);
				if (encodingParam != null && encodingParam.value.equals(QUOTED_PRINTABLE)) {
					mDescription = Charset.decodeQuotedPrintable(convertString, convertCharset);
				} else {
					mDescription = convertString;
				}
			}
			if (locProp != null) {
				convertString = locProp.getValue();
				charsetParam = locProp.getFirstParameter(CHARSET);
				if (charsetParam != null) {
					convertCharset = charsetParam.value;
				} else {
					convertCharset = "UTF-8";
				}
				encodingParam = locProp.getFirstParameter(ENCODING);
				if (encodingParam != null && encodingParam.value.equals(QUOTED_PRINTABLE)) {
					mLocation = Charset.decodeQuotedPrintable(convertString, convertCharset);
				} else {
					mLocation = convertString;
				}
			}
			if (staProp != null) {
				mStatus = staProp.getValue();
			}
			if (urlProp != null) {
				mHtmlUri = urlProp.getValue();
			}
			// Set on every parse: without a TIMEZONE property the device zone replaces any earlier
			// value.
			if (timProp != null) {
				mTimezone = timProp.getValue();
			}else {
				mTimezone = TimeZone.getDefault().getID();
			}
			// Parse failures are swallowed and leave the previous mDtStart; the VALUE=DATE check
			// still runs.
			if (stsProp != null) {
				String convertStarttime = stsProp.getValue();
				Time timeStart = new Time();
				try {
					timeStart.parse(convertStarttime);
					timeStart.switchTimezone(mTimezone);
					mDtStart = timeStart.toMillis(true);
				} catch (Exception e) {
				}
				ICalendar.Parameter valueParam = stsProp.getFirstParameter(VALUE);
				if(valueParam!=null&&valueParam.value.equals(DATE)){// a DATE-valued start marks an all-day event
					mAllDay="1";
					LogUtil.i(TAG, "setVCalendar()-->> dtstart--mAllDay="
							+ mAllDay);
				}
				LogUtil.i(TAG, "setVCalendar()-->> mDtStart=" + mDtStart);
			}
			if (edeProp != null) {
				String convertEndtime = edeProp.getValue();
				Time timeEnd = new Time();
				try {
					timeEnd.parse(convertEndtime);
					timeEnd.switchTimezone(mTimezone);
					mDtEnd = timeEnd.toMillis(true);
				} catch (Exception e) {
				}
			}
			if (durProp != null) {
				duration = durProp.getValue();
			}
			// Applied after the DATE check, so an explicit x-ALLDAY value overrides the "1" set
			// from VALUE=DATE.
			if (alldayProp != null) {
				mAllDay = alldayProp.getValue();
			}
			if (rruleProp != null) {
				mRRule = rruleProp.getValue();
			}
			if (vibledProp != null) {
				mVisibility = vibledProp.getValue();
			}
			if (sparentProp != null) {
				mTransparency = sparentProp.getValue();
			}

			//attendees
			List<ICalendar.Property> attendees = c.getProperties(ATTENDEE);
			if (attendees != null && !attendees.isEmpty()) {
				ICalendar.Parameter param;
				int aattendeeSize = attendees.size();
				LogUtil.i(TAG, "setVCalendar()-->> aattendeeSize="
						+ aattendeeSize);
				for (ICalendar.Property p : attendees) {
					String aRole, aStatus, aRsvp, aName, aEmail;
					param = p.getFirstParameter(ATTENDEE_ROLE);
					aRole = param != null ? param.value : null;
					param = p.getFirstParameter(ATTENDEE_STATUS);
					aStatus = param != null ? param.value : null;
					param = p.getFirstParameter(ATTENDEE_RSVP);
					aRsvp = param != null ? param.value : null;
					param = p.getFirstParameter(ATTENDEE_CN);
					aName = param != null ? param.value : null;
					// Missing parameters become null; the address is the property value with
					// "mailto:" removed.
					aEmail = p.getValue().replace(ATTENDEE_MAIL, "");
					RAttendee attendee = new RAttendee();
					attendee.setVCalendar(aRole, aStatus, aRsvp, aName, aEmail);
					mAttendees.add(attendee);
				}
			}

			// any sub-component means DALARM properties are ignored
			boolean foundAlarms = false;
			List<ICalendar.Component> vas = c.getComponents();
			if (vas != null && !vas.isEmpty()) {
				for (int i = 0, len2 = vas.size(); i < len2; i++) {
					ICalendar.Component va = vas.get(i);
					if (va == null || !va.getName().equals(VALARM)) {
						continue;
					}
					List<ICalendar.Property> reminders = va
							.getProperties(TRIGGER_5545);
					if (reminders == null || reminders.isEmpty()) {
						continue;
					}
					// TRIGGER values are stored verbatim, unlike DALARM values, which are turned
					// into minutes.
					for (ICalendar.Property p : reminders) {
						mRemMinutes = p.getValue();
						if (!StringUtil.isNullOrEmpty(mRemMinutes)) {
							mReminders.add(mRemMinutes);
						}
					}
				}
				foundAlarms = true;
			}
			if (!foundAlarms) {
				List<ICalendar.Property> dalarms = c
						.getProperties(DALARM);
				LogUtil.i(TAG, "setVCalendar()-->> dalarms="
						+ dalarms);
				if (dalarms != null && !dalarms.isEmpty()) {
					for (ICalendar.Property dp : dalarms) {
						if (dp != null) {
							LogUtil.i(TAG,
									"setVCalendar()-->> dalarm="
											+ dp.getValue());
							String convertAlarmtime = dp.getValue();
							Time timeAlarm = new Time();
							boolean alarmParsed = true;
							try {
								timeAlarm.parse(convertAlarmtime);
								timeAlarm.switchTimezone(mTimezone);
							} catch (Exception e) {
								LogUtil.w(e);
								alarmParsed = false;
							}
							LogUtil.i(TAG, "setVCalendar()-->> dalarm="
									+ timeAlarm);
							// Minutes before the start, truncated: an alarm 30 seconds before the
							// start gives 30000 / 60000 = 0.
							mRemMinutes = String
									.valueOf((mDtStart - timeAlarm
											.toMillis(true)) / (1000 * 60));
							LogUtil.i(TAG,
									"setVCalendar()-->> mRemMinutes="
											+ mRemMinutes);
							if (alarmParsed && !StringUtil.isNullOrEmpty(mRemMinutes)) {
								mReminders.add(mRemMinutes);
							}
							LogUtil.i(TAG, "setVCalendar()-->> mRRule"
									+ mRRule);
							// The rule of an event read through DALARM is rewritten from vCalendar
							// 1.0 form into RRULE form.
							if (mRRule != null) {
								updateRRuleForCompatible();
							}
						}
					}

				}

			}

			// Stops after the first VEVENT.
			break;
		}
		// Runs after mDtStart is set so setRRule can derive a missing month and day from it.
		setRRule(mRRule);
	}

	/**
	 * Rewrites a space-separated vCalendar 1.0 rule in mRRule into RFC 5545 form. "W1 MO WE #0"
	 * gives "FREQ=WEEKLY;WKST=SU;BYDAY=MO,WE" because the last item is dropped. "MP1 1+ MO #0"
	 * gives "FREQ=MONTHLY;WKST=SU;BYDAY=1MO". "MD1 15 #0" gives
	 * "FREQ=MONTHLY;WKST=SU;BYMONTHDAY=15", and "MD1 #5" no day. A rule starting with 'Y' gives
	 * only "FREQ=YEARLY;WKST=SU". An interval above one, as in "W2 MO #0", adds ";INTERVAL=2".
	 */
	private void updateRRuleForCompatible() {
		// Converts a space-separated vCalendar 1.0 rule into an RFC 5545 RRULE
		String freq = null;
		String byday = null;
		boolean returnValue = true;
		// Only the first character picks the frequency, so "MP" and "MD" rules both take the
		// monthly branch.
		char monthRule = mRRule.charAt(0);
		String[] items = mRRule.split(" ");
		switch (monthRule) {
		case 'D':
			freq = DAILY;
			break;
		case 'W':
			freq = WEEKLY;
			StringBuffer sb = new StringBuffer();
			// The first day follows the frequency item; the loop stops before the last item, which
			// is dropped.
			sb.append(items[1]);
			if (items.length >= 3) {
				for (int index = 2; index < items.length - 1; index++) {
					sb.append(",");
					sb.append(items[index]);
				}
			}
			byday = sb.toString();
			break;
		case 'M':
			freq = MONTHLY;
			// Needs at least three items; "MD1 #5" has two and gets no day.
			if (items.length > 2) {
				String dependRule = items[1];
				if (dependRule.contains("+")) {
					// "1+" with "MO" becomes "1MO": the plus sign is removed and the weekday
					// appended.
					byday = dependRule.replace("+", "") + items[2];
				} else {
					// Without a plus sign the item is a day of the month, so it is later written
					// as BYMONTHDAY.
					returnValue = false;
					byday = dependRule;
				}
			}
			break;
		case 'Y':
			freq = YEARLY;
			break;
		default:
			break;
		}
		// An unrecognised first letter leaves freq null and mRRule unchanged.
		if (freq != null) {
			freq = BASE_RULE.replaceAll("\\?", freq);
			// The interval is the digits of the first item: "W2" gives "2", and "1" or no digits
			// adds nothing.
			String interval = items[0].replaceAll("[^0-9]", "");
			if (interval.length() > 0 && !"1".equals(interval)) {
				freq += SEMICOLON + "INTERVAL" + EQUEL + interval;
			}
			if (byday != null) {
				if (returnValue) {
					freq += SEMICOLON + BYDAY + EQUEL + byday;
				} else {
					freq += SEMICOLON + BYMONTHDAY + EQUEL + byday;
				}
			}
			mRRule = freq;
			LogUtil.i(TAG, "setVCalendar()-->> mRRule="
					+ mRRule);
		}
	}
	
}
