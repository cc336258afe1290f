/*
 * Holds one calendar event and converts it to and from vCalendar text. setVCalendar parses the
 * text through ICalendar into fields, setVCalendar_Old does the same by scanning CRLF-separated
 * lines, and getVCalendar writes the fields back out as a VCALENDAR with one VEVENT. The
 * recurrence is held twice: the RRule object is the source, and mRRule is a string copy that
 * getRRule refreshes from it and setRRule parses into it. setRRule must therefore run after
 * mDtStart is set, because it reads mDtStart to fill a missing month and day. Reminders are a list
 * of strings whose first element doubles as the single value of getRemMinutes and setRemMinutes
 * and feeds the DALARM and AALARM lines on output.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.zip.vcalendar;

import android.provider.CalendarContract.Attendees;
import android.text.format.Time;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.zip.vcalendar.ICalendar.Component;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.zip.vcalendar.ICalendar.Parameter;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.zip.vcalendar.ICalendar.Property;

import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

public class CalendarItem implements Cloneable {
	private static final String VCALENDAR_END = "END:VCALENDAR";
	private static final String VCALENDAR_BEGIN = "BEGIN:VCALENDAR";
	private static final String VEVENT_END = "END:VEVENT";
	private static final String VEVENT_BEGIN = "BEGIN:VEVENT";
	/**
	 * Ends every line written by getVCalendar and is the separator setVCalendar_Old splits on;
	 * getCompareString removes it again.
	 */
	public static final String NL = "\r\n";
	private static final String TAG = "CalendarItem";

	private static final String VALARM_END = "END:VALARM";
	private static final String VALARM_BEGIN = "BEGIN:VALARM";

	private static final String MONTHLY = "MONTHLY";

	private static final String WEEKLY = "WEEKLY";

	private static final String YEARLY = "YEARLY";

	private static final String DAILY = "DAILY";

	private static final String QUOTED_PRINTABLE = "QUOTED-PRINTABLE";

	public static final String ATTENDEE = "ATTENDEE";
	private static final String SEMICOLON = ";";

	private static final String EQUEL = "=";
	private static final String CHARSET = "CHARSET";
	private static final String COLON = ":";
	private static final String ENCODING = "ENCODING";
	private static final String VALUE = "VALUE";
	private static final String DATE = "DATE";
	private static final String VEVENT = "VEVENT";
	private static final String VALARM = "VALARM";

	public static final String MIME = "text/x-vcalendar";
	/**
	 * The colon-terminated prefixes below are used both to write lines and, in setVCalendar_Old,
	 * to find them with contains. The bare names further down are property names looked up in the
	 * parsed ICalendar tree.
	 */
	private static final String CALENDAR_ID = "x-CALENDAR_ID:";
	private static final String UID = "UID:";
	private static final String SUMMARY = "SUMMARY;CHARSET=UTF-8:";
	private static final String DESCRIPTION = "DESCRIPTION;CHARSET=UTF-8:";
	private static final String URL = "URL:";
	private static final String LOCATION = "LOCATION;CHARSET=UTF-8:";
	private static final String TIMEZONE = "TIMEZONE:";
	private static final String STATUS = "STATUS:";
	private static final String DTSTART = "DTSTART:";
	private static final String DTEND = "DTEND:";
	private static final String DURATION = "DURATION:";
	private static final String ALLDAY_DTSTART = "DTSTART;VALUE=DATE:";
	private static final String ALLDAY_DTEND = "DTEND;VALUE=DATE:";
	private static final String TRIGGER = "TRIGGER:";
	private static final String ACTION = "ACTION:";
	private static final String RRULE = "RRULE:";
	private static final String VISIBILITY = "x-VISIBILITY:";
	private static final String TRANSPARENCY = "x-TRANSPARENCY:";
	private static final String ALL_DAY = "x-ALLDAY:";
	private static final String ATTENDEE_ROLE = "ROLE";
	private static final String ATTENDEE_STATUS = "STATUS";
	private static final String ATTENDEE_RSVP = "RSVP";
	private static final String ATTENDEE_CN = "CN";
	private static final String ATTENDEE_MAIL = "mailto:";
	private static final String DALARM = "DALARM";
	private static final String AALARM = "AALARM";
	private static final String ORIGINAL_EVENT = "ORIGINAL_EVENT:";

	/**
	 * These are the SUMMARY, DESCRIPTION and LOCATION prefixes with an added ENCODING parameter.
	 * After UTF-8 their text continues with ';' rather than ':', so such lines do not match the
	 * plain prefixes and reach their own branches in setVCalendar_Old.
	 */
	private static final String SUMMARY_HTC = "SUMMARY;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:";
	private static final String DESCRIPTION_HTC = "DESCRIPTION;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:";
	private static final String LOCATION_HTC = "LOCATION;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:";

	private static final String SUMMARY_5545 = "SUMMARY";
	private static final String DESCRIPTION_5545 = "DESCRIPTION";
	private static final String LOCATION_5545 = "LOCATION";
	private static final String STATUS_5545 = "STATUS";
	private static final String URL_5545 = "URL";
	private static final String TIMEZONE_5545 = "TIMEZONE";
	private static final String DTSTART_5545 = "DTSTART";
	private static final String DTEND_5545 = "DTEND";
	private static final String DURATION_5545 = "DURATION";
	private static final String RRULE_5545 = "RRULE";
	private static final String TRIGGER_5545 = "TRIGGER";
	private static final String XALLDAY = "x-ALLDAY";
	private static final String XCALENDAR_ID = "x-CALENDAR_ID";
	private static final String XVISIBILITY = "x-VISIBILITY";
	private static final String XTRANSPARENCY = "x-TRANSPARENCY";

	public String getOriginalEvnet() {
		return original_evnet;
	}

	public void setOriginalEvnet(String original_evnet) {
		this.original_evnet = original_evnet;
	}

	/**
	 * Returns the email of the first attendee whose relationship equals the organizer constant, or
	 * null when none matches or the list is null. List order decides which attendee wins when
	 * several match.
	 */
	public String getOwnerAccount(){
		if(null != mAttendees){
			for (RAttendee mail : mAttendees) {
				LogUtil.i(TAG, "mRelationship = " + mail.mRelationship); 
				if(Attendees.RELATIONSHIP_ORGANIZER == mail.mRelationship){
					return mail.mEmail;
				} 
			}
		}
		return null;
	}

	/**
	 * Read only by nextIsTag; each entry keeps its trailing colon so it can be compared with a
	 * token cut up to and including the colon.
	 */
	private static final String[] TAGS = new String[] { "BEGIN:", "END:",
			"PRODID:", "VERSION:", UID, SUMMARY, DESCRIPTION, URL, LOCATION,
			TIMEZONE, STATUS, DTSTART, DTEND, ALLDAY_DTSTART, ALLDAY_DTEND,
			TRIGGER, ACTION, RRULE, VISIBILITY, TRANSPARENCY, CALENDAR_ID,ALL_DAY,DURATION,"EXCEPTION:",ORIGINAL_EVENT };

	/**
	 * updateRRuleForCompatible replaces the '?' with DAILY, WEEKLY, MONTHLY or YEARLY, giving for
	 * example FREQ=WEEKLY;WKST=SU.
	 */
	private static final String BASE_RULE = "FREQ=?;WKST=SU";
	private static final String BYDAY = "BYDAY";
	private static final String BYMONTHDAY = "BYMONTHDAY";

	private static final String VCALENDAR_PRODID = "PRODID:-//SyncCalendar//examplevendor//EN";
	private static final String VCALENDAR_VER = "VERSION:1.0";

	private String mEventId;

	private String mCalendarId;
	private String mCalendarDisplayName;
	private String mTitle;
	private String mDescription;
	private String mHtmlUri;
	private String mLocation;
	private String mTimezone;
	private String original_evnet;

	private String mStatus;
	private long mDtStart;
	private long mDtEnd;
	private String mAllDay;
	private String duration;
	private String mRRule;

	/**
	 * Parsed recurrence. mRRule is only its string copy, rewritten from this object by getRRule
	 * and parsed into it by setRRule.
	 */
	private RRule rule;
	private String mRDate;
	private String mVisibility;
	private String mTransparency;

	/**
	 * mRemMinutes is overwritten by each trigger or alarm value during parsing. It is not what
	 * getRemMinutes returns; that comes from the first element of mReminders.
	 */
	private String mRemMinutes;
	private String mRemMethod;
	private LinkedList<String> mReminders;

	/**
	 * Holds the last text passed to a setVCalendar method or built by getVCalendar.
	 */
	private String mVCalendar;

	private LinkedList<RAttendee> mAttendees;

	/**
	 * Each constructor starts in the device's default time zone with an empty rule, reminder list
	 * and attendee list, so these are non-null from the start.
	 */
	public CalendarItem() {
		mTimezone = TimeZone.getDefault().getID();
		rule = new RRule();
		mReminders = new LinkedList<String>();
		mAttendees = new LinkedList<RAttendee>();
	}

	public CalendarItem(String key) {
		setEventId(key);
		mTimezone = TimeZone.getDefault().getID();
		rule = new RRule();
		mReminders = new LinkedList<String>();
		mAttendees = new LinkedList<RAttendee>();
	}

	/**
	 * Decodes the bytes with the platform default charset, the same charset getContent uses to
	 * encode, and then parses them.
	 */
	public CalendarItem(String key, byte[] value) {
		setEventId(key);
		mTimezone = TimeZone.getDefault().getID();
		rule = new RRule();
		mReminders = new LinkedList<String>();
		mAttendees = new LinkedList<RAttendee>();
		setVCalendar(new String(value));
	}

	public String getKey() {
		return getEventId();
	}

	public void setKey(String key) {
		setEventId(key);
	}

	/**
	 * Builds the text afresh through getVCalendar on each call rather than returning the stored
	 * copy.
	 */
	public byte[] getContent() {
		return getVCalendar().getBytes();
	}

 	public void setContent(byte[] content) {
		setVCalendar(new String(content));
	}

	/**
	 * Appends title, times, all-day flag, location, description, reminders, rule and exceptions in
	 * a fixed order, skipping empty fields. Every line break then becomes a space, so the result
	 * is a single line.
	 */
	public String getCompareString() {
		StringBuffer sb = new StringBuffer();
		if (!StringUtil.isNullOrEmpty(mTitle)) {
			sb.append(SUMMARY).append(mTitle).append(NL);
		}

		// Drops seconds and milliseconds: 3,661,234 ms minus 3,661,234 % 60,000 = 1,234 gives
		// 3,660,000, so times that differ only below a minute give equal strings.
		long gmt_start = mDtStart - mDtStart % 60000;
		long gmt_end = mDtEnd - mDtEnd % 60000;
		if("1".equals(mAllDay)){
			gmt_start = DateTime.getUTC(DateTime.getGMT(gmt_start, mTimezone));
			gmt_end = DateTime.getUTC(DateTime.getGMT(gmt_end, mTimezone));
		}
		sb.append(DTSTART).append(gmt_start).append(NL);
		
		// An end at or before this threshold, including the default 0 when no end was set, leaves
		// out the DTEND line.
		if(gmt_end > 946656000000L )//2000
			sb.append(DTEND).append(gmt_end).append(NL);

		if (!StringUtil.isNullOrEmpty(mAllDay))
			sb.append(ALL_DAY).append(mAllDay).append(NL);

		if (!StringUtil.isNullOrEmpty(mLocation))
			sb.append(LOCATION).append(mLocation).append(NL);
		if (!StringUtil.isNullOrEmpty(mDescription))
			sb.append(DESCRIPTION).append(mDescription).append(NL);

		if (mReminders != null) {
			for (int i = 0; i < mReminders.size(); i++)
				if (!StringUtil.isNullOrEmpty(mReminders.get(i)))
					sb.append(TRIGGER).append(mReminders.get(i)).append(NL);
		}

		// Called for its side effect: it refreshes mRRule from the rule object, so a rule changed
		// through getRule shows up here.
		getRRule();
		if (!StringUtil.isNullOrEmpty(mRRule))
			sb.append(RRULE).append(mRRule).append(NL);

		// exception
		if (rule != null && rule.getException() != null)
			sb.append(rule.getExceptionString()).append(NL);

		// CRs are removed first and LFs then become spaces, so each NL turns into exactly one
		// space.
		return new String(sb).replaceAll("\r", "").replaceAll("\n", " ");
	}

	@Override
	public String toString() {
		return getCompareString();
	}

	public String getCalendarId() {
		return mCalendarId;
	}

	public void setCalendarId(String id) {
		mCalendarId = id;
	}

	public String getCalendarDisplayName() {
		return mCalendarDisplayName;
	}

	public void setCalendarDisplayName(String name) {
		mCalendarDisplayName = name;
	}

	private String getEventId() {
		return mEventId;
	}

	private void setEventId(String id) {
		mEventId = id;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getLocation() {
		return mLocation;
	}

	public void setLocation(String location) {
		mLocation = location;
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

	public void setDescription(String description) {
		mDescription = description;
	}

	public String getHtmlUri() {
		return mHtmlUri;
	}

	public void setHtmlUri(String htmlUri) {
		mHtmlUri = htmlUri;
	}

	public String getStatus() {
		return mStatus;
	}

	public void setStatus(String status) {
		mStatus = status;
	}

	public long getDtStart() {
		return mDtStart;
	}

	public void setDtStart(long dtStart) {
		mDtStart = dtStart;
	}

	public long getDtEnd() {
		return mDtEnd;
	}

	public void setDtEnd(long dtEnd) {
		LogUtil.i(TAG, "setDtEnd = " + dtEnd); 
		mDtEnd = dtEnd;
	}

	public String getAllDay() {
		return mAllDay;
	}

	public void setAllDay(String allday) {
		mAllDay = allday;
	}

	/**
	 * Overwrites mRRule with the rule object's text on every call. Only when the rule is null does
	 * it return null and leave mRRule untouched.
	 */
	public String getRRule() {
		if (rule == null) {
			return null;
		}
		mRRule = rule.toString();
		return mRRule;
	}

	/**
	 * Clears the rule before parsing, so a null or empty argument leaves an empty rule while
	 * mRRule keeps its old text until getRRule next overwrites it. A parsed rule with no month of
	 * year gets the month and day of mDtStart, so mDtStart has to be set first.
	 */
	public void setRRule(String rRule) {
		getRule();
		rule.clear();
		if (StringUtil.isNullOrEmpty(rRule))
			return;

		mRRule = rRule;

		rule.paser(mRRule);
		if (StringUtil.isNullOrEmpty(rule.getMonthOfYear())) {
			Long dStart = Long.valueOf(mDtStart);
			rule.setMonthOfYear(DateTime.getMonth(dStart));
			rule.setDayOfMonth(DateTime.getDay(dStart));
		}
	}

	public String getRDate() {
		return mRDate;
	}

	public void setRDate(String rDate) {
		mRDate = rDate;
	}

	public String getVisibility() {
		return mVisibility;
	}

	public void setVisibility(String visibility) {
		mVisibility = visibility;
	}

	public String getTransparency() {
		return mTransparency;
	}

	public void setTransparency(String transparency) {
		mTransparency = transparency;
	}

	/**
	 * Reads only the first reminder; returns null when the list is null or empty.
	 */
	public String getRemMinutes() {
		if (mReminders != null && mReminders.size() > 0)
			return mReminders.get(0);
		return null;
	}

	/**
	 * Replaces the first reminder, or adds it when the list is missing or empty; any further
	 * reminders are kept.
	 */
	public void setRemMinutes(String minutes) {

		if (mReminders == null) {
			mReminders = new LinkedList<String>();
			mReminders.add(minutes);
		} else {
			if (mReminders.size() <= 0)
				mReminders.add(minutes);
			else
				mReminders.set(0, minutes);
		}
	}

	public String getRemMethod() {
		return mRemMethod;
	}

	public void setRemMethod(String method) {
		mRemMethod = method;
	}

	/**
	 * Returns the field itself, so a caller's changes to the list alter this item.
	 */
	public LinkedList<String> getReminders() {
		return mReminders;
	}

	public void setReminders(LinkedList<String> reminders) {
		mReminders = reminders;
	}

	/**
	 * Creates the rule if it is null, so the result is never null.
	 */
	public RRule getRule() {
		if (rule == null)
			rule = new RRule();
		return rule;
	}

	/**
	 * Skips empty text fields, stores the result in mVCalendar and returns it. Start and end are
	 * written as format2445 strings after switching to formatTZ, with a Z appended.
	 */
	public String getVCalendar() {

		StringBuffer sb = new StringBuffer();

		sb.append(VCALENDAR_BEGIN).append(NL);
		sb.append(VCALENDAR_PRODID).append(NL);
		sb.append(VCALENDAR_VER).append(NL);

		if (!StringUtil.isNullOrEmpty(mCalendarId)) {
			sb.append(CALENDAR_ID).append(mCalendarId).append(NL);
		}

		sb.append(VEVENT_BEGIN).append(NL);

		if (!StringUtil.isNullOrEmpty(mEventId))
			sb.append(UID).append(mEventId).append(NL);

		if (!StringUtil.isNullOrEmpty(mTitle))
			sb.append(SUMMARY).append(mTitle).append(NL);

		if (!StringUtil.isNullOrEmpty(mDescription))
			sb.append(DESCRIPTION).append(mDescription).append(NL);

		if (!StringUtil.isNullOrEmpty(mHtmlUri))
			sb.append(URL).append(mHtmlUri).append(NL);

		if (!StringUtil.isNullOrEmpty(mLocation))
			sb.append(LOCATION).append(mLocation).append(NL);

		if (!StringUtil.isNullOrEmpty(mTimezone))
			sb.append(TIMEZONE).append(mTimezone).append(NL);

		if (!StringUtil.isNullOrEmpty(mStatus))
			sb.append(STATUS).append(mStatus).append(NL);

		if (!StringUtil.isNullOrEmpty(original_evnet))
			sb.append(ORIGINAL_EVENT).append(original_evnet).append(NL);
		// Start and end share one Time object, so setting the end overwrites the start; the alarm
		// step below re-parses strTime to get the start back.
		String formatTZ = TimeZone.getTimeZone("GMT").toString();
		Time startTime = new Time();
		startTime.set(mDtStart);
		startTime.switchTimezone(formatTZ);
		String strTime = startTime.format2445();
		if (!StringUtil.isNullOrEmpty(strTime))
			sb.append(DTSTART).append(strTime).append("Z").append(NL);
		startTime.set(mDtEnd);
		startTime.switchTimezone(formatTZ);
		String strEndTime = startTime.format2445();
		if (!StringUtil.isNullOrEmpty(strEndTime))
			sb.append(DTEND).append(strEndTime).append("Z").append(NL);

		if (!StringUtil.isNullOrEmpty(mAllDay))
			sb.append(ALL_DAY).append(mAllDay).append(NL);

		 // The VALARM block is written even when there are no reminders and no method, which gives
		 // an empty BEGIN/END pair.
		 sb.append(VALARM_BEGIN).append(NL);
		if (mReminders != null) {
			for (int i = 0; i < mReminders.size(); i++)
				if (!StringUtil.isNullOrEmpty(mReminders.get(i)))
					sb.append(TRIGGER).append(mReminders.get(i)).append(NL);
		}

		if (!StringUtil.isNullOrEmpty(mRemMethod))
			sb.append(ACTION).append(mRemMethod).append(NL);
		sb.append(VALARM_END).append(NL);

		// As in getCompareString, this call is what brings mRRule up to date before it is tested.
		getRRule();
		if (!StringUtil.isNullOrEmpty(mRRule))
			sb.append(RRULE).append(mRRule).append(NL);

		if (!StringUtil.isNullOrEmpty(mVisibility))
			sb.append(VISIBILITY).append(mVisibility).append(NL);

		if (!StringUtil.isNullOrEmpty(mTransparency))
			sb.append(TRANSPARENCY).append(mTransparency).append(NL);

		if (!StringUtil.isNullOrEmpty(duration))
			sb.append(DURATION).append(duration).append(NL);

		// exception
		if (rule != null && rule.getException() != null)
			sb.append(rule.getExceptionString()).append(NL);
		
		if(mAttendees != null && mAttendees.size() > 0){
			for (RAttendee vattendee : mAttendees) {
				sb.append(vattendee.getVCalendar()).append(NL);
			}
		}
		// Reads the first reminder as whole minutes before the start: with a first reminder of
		// "15", minute is lowered by 15, so the written alarm lies 15 minutes before the start. A
		// reminder that is not a plain integer, such as "-PT15M", makes parseInt throw; aalam then
		// stays null and both alarm lines are left out.
		if(mReminders != null && !mReminders.isEmpty()){
			String aalam = null;
			try {
				startTime.parse(strTime);
				String first = mReminders.getFirst();
				 startTime.minute -= Integer.parseInt(first);
				 startTime.switchTimezone(formatTZ);
				 aalam = startTime.format2445();
			} catch (Exception e) { 
			}  
			if (aalam != null) {
				sb.append(DALARM).append(":").append(aalam).append("Z").append(NL);
				sb.append(AALARM).append(":").append(aalam).append("Z").append(NL);
			}
		}
		
		sb.append(VEVENT_END).append(NL);

		sb.append(VCALENDAR_END).append(NL);

		mVCalendar = new String(sb);
		return mVCalendar;
	}

	/**
	 * Walks the text from BEGIN:VCALENDAR one CRLF-terminated line at a time. The first matching
	 * contains test in the chain wins, so a line holding several prefixes is read by the earliest
	 * branch. Start, end and alarm strings are only collected in the loop and converted
	 * afterwards, once TIMEZONE and the all-day flag are known.
	 */
	public void setVCalendar_Old(String value) {
		int end, begin;
		String strDtStart = null, strDtEnd = null, mAALarm = null;
		if(StringUtil.isNullOrEmpty(value))
			return;

		begin = 0;
		// Text without BEGIN:VCALENDAR returns at once and leaves the item unchanged; otherwise
		// the reminders are cleared before parsing.
		end = value.indexOf(VCALENDAR_BEGIN, begin);
		if (end == -1)
			return;
		mVCalendar = value;
		if (mReminders == null)
			mReminders = new LinkedList<String>();
		else
			mReminders.clear();

		int valueLength = value.length();

		// end marks the start of the current line and begin marks its CRLF; a last line with no
		// trailing CRLF is never read.
		begin = value.indexOf(NL, end);
		while (begin != -1 && begin <= valueLength) {
			String line = value.substring(end, begin);
			if (VCALENDAR_END.equals(line)) {
				break;
			} else if (line.contains(CALENDAR_ID)) {
				mCalendarId = line.replace(CALENDAR_ID, "");
			} else if (line.contains(SUMMARY)) {
				// Plain SUMMARY, DESCRIPTION and LOCATION values go through Charset.decoding,
				// whereas the quoted-printable variants further down are stored as found.
				mTitle = Charset.decoding(line.replace(SUMMARY,
						""));
			} else if (line.contains(DESCRIPTION)) {
				mDescription = Charset.decoding(line.replace(DESCRIPTION,
						""));
			} else if (line.contains(URL)) {
				mHtmlUri = line.replace(URL, "");
			} else if (line.contains(LOCATION)) {
				mLocation = Charset.decoding(line.replace(LOCATION,
						""));
			} else if (line.contains(TIMEZONE)) {
				mTimezone = line.replace(TIMEZONE, "");
			} else if (line.contains(STATUS)) {
				mStatus = line.replace(STATUS, "");
			}else if (line.contains(ORIGINAL_EVENT)) {
				original_evnet =  line.replace(ORIGINAL_EVENT, "");
			}else if (line.contains(DTSTART)) {
				strDtStart = line.replace(DTSTART, "");

			} else if (line.contains(DTEND)) {
				strDtEnd = line.replace(DTEND, "");

			} else if (line.contains(ALLDAY_DTSTART)) {
				// A date-only start becomes midnight with a Z suffix, so it can pass through the
				// same DateTime.getGMT call as a full timestamp.
				strDtStart = line.replace(ALLDAY_DTSTART, "")
						+ "T000000Z";
				mAllDay = "1";
			} else if (line.contains(ALLDAY_DTEND)) {
				strDtEnd = line.replace(ALLDAY_DTEND, "")
						+ "T000000Z";
				mAllDay = "1";
			}  else if (line.contains(ALL_DAY)) {
				mAllDay = line.replace(ALL_DAY, "");
			}
			else if (line.contains(TRIGGER)) {
				mRemMinutes = line.replace(TRIGGER, "");
				if (!StringUtil.isNullOrEmpty(mRemMinutes)) {
					mReminders.add(mRemMinutes);
				}
			} else if (line.contains(ACTION)) {
				mRemMethod = line.replace(ACTION, "");
			} else if (line.contains(RRULE)) {
				mRRule = line.replace(RRULE, "");
			}
			else if (line.contains(VISIBILITY)) {
				mVisibility = line.replace(VISIBILITY, "");
			} else if (line.contains(TRANSPARENCY)) {
				mTransparency = line.replace(TRANSPARENCY,
						"");
			} else if (line.contains("EXCEPTION:")) {
				// The whole line, prefix included, is handed to the rule's paserException.
				getRule().paserException(line);
			} else if (line.contains(ATTENDEE)) {
				RAttendee attendee = new RAttendee();
				attendee.setVCalendar(line);
				mAttendees.add(attendee);
			} 
			else if (line.contains(DALARM+":")) {
				mAALarm = line.replace(DALARM+":", "");
			} 
			// quoted-printable encoded properties
			else if (line.contains(SUMMARY_HTC)) {
				mTitle = line.replace(SUMMARY_HTC, "");
				LogUtil.i(TAG, "mTitle-->>"+mTitle);
			} else if (line.contains(DESCRIPTION_HTC)) {
				mDescription = line.replace(DESCRIPTION_HTC, "");
			} else if (line.contains(LOCATION_HTC)) {
				mLocation = line.replace(LOCATION_HTC, "");
			}
			// Moves past the CRLF to the start of the next line.
			end = begin + NL.length();
			begin = value.indexOf(NL, end);
		}

		// For all-day items mTimezone is reset to the default zone right after the start is
		// converted, so the end below is converted with the default zone rather than the parsed
		// TIMEZONE.
		if (!StringUtil.isNullOrEmpty(strDtStart)) {
			mDtStart = DateTime.getGMT(strDtStart, mTimezone);
			if("1".equals(mAllDay)){
					mDtStart = DateTime.getAlldayTime(mDtStart, mTimezone);
					mTimezone = TimeZone.getDefault().getID();
			}
		}
		if (!StringUtil.isNullOrEmpty(strDtEnd)) {
			mDtEnd = DateTime.getGMT(strDtEnd, mTimezone);
			if("1".equals(mAllDay)){
				mDtEnd = DateTime.getAlldayTime(mDtEnd, mTimezone);
				mTimezone = TimeZone.getDefault().getID();
			}
		}
		// Needs both a DALARM line and a start. The alarm becomes minutes before the start: a
		// start of 10:00 with a DALARM of 09:45 gives 15.
		if (!StringUtil.isNullOrEmpty(mAALarm) && !StringUtil.isNullOrEmpty(strDtStart)) {
			 LogUtil.i(TAG, "dtAlarm-->> mDtStart="+mDtStart);
			//TZ set
			Time aalarmTime = new Time();
			try {
				aalarmTime.parse(mAALarm);
				aalarmTime.switchTimezone(mTimezone);
			} catch (Exception e) {
			}
			
			long aalarm;
			if("1".equals(mAllDay)){
				// For all-day items the already converted mDtStart is used directly.
				aalarm = (mDtStart-aalarmTime.toMillis(true))/60/1000;
				
			} else {
				
				Time startTime = new Time();
				try {
					startTime.parse(strDtStart);
					startTime.switchTimezone(mTimezone);
				} catch (Exception e) {
				}
				aalarm = (startTime.toMillis(true) - aalarmTime.toMillis(true))/60/1000;
				// In the timed case start and end are derived again from the raw strings with Time
				// in mTimezone, replacing the values DateTime.getGMT produced above.
				mDtStart = startTime.toMillis(true);
				if (!StringUtil.isNullOrEmpty(strDtEnd)) {
					Time endTime = new Time();
					try {
						endTime.parse(strDtEnd);
						endTime.switchTimezone(mTimezone);
						mDtEnd = endTime.toMillis(true);
					} catch (Exception e) {
					}
				}
				
			}
			mRemMinutes = String.valueOf(aalarm);
			if (!StringUtil.isNullOrEmpty(mRemMinutes)) {
				mReminders.add(mRemMinutes);
			}
		}
		// Runs last, so mDtStart is already set when setRRule fills a missing month and day.
		setRRule(mRRule);
		LogUtil.d(TAG, "setVCalendar  " + getVCalendar());
	}

	/**
	 * Only the reminder list is copied. The rule object and the attendee list stay shared between
	 * original and clone, so changing either through one item changes the other.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		CalendarItem item = (CalendarItem) super.clone();
		if (mReminders != null) {
			item.mReminders = new LinkedList<String>();
			item.mReminders.addAll(mReminders);
		}
		return item;
	}

	/**
	 * Compares the text that starts two characters after curPos, up to and including the next
	 * colon, with TAGS. With curPos on the CR of a CR LF pair followed by UID:1, the token is
	 * "UID:" and the result is true. When there is no colon at or after curPos, the result is also
	 * true.
	 */
	protected boolean nextIsTag(String line, int curPos) {
		int endPos = line.indexOf(':', curPos);
		if (endPos == -1) {
			return true;
		}

		String token = line.substring(curPos + 2, endPos + 1);
		for (int j = 0; j < TAGS.length; j++) {
			if (TAGS[j].equals(token)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Appends without checking for empty or duplicate values; getVCalendar later skips empty ones.
	 */
	public void addReminder(String reminder) {
		if (mReminders == null)
			mReminders = new LinkedList<String>();
		mReminders.add(reminder);
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}
	
	/**
	 * Relies on mAttendees being non-null, which each constructor ensures.
	 */
	public void addAttendee(int role,int status,int rsvp,String cn, String email){ 
		mAttendees.add(new RAttendee(role, status, rsvp, cn, email));
	}

	public LinkedList<RAttendee> getmAttendees() {
		return mAttendees;
	}

	/**
	 * The first VEVENT child of the parsed root supplies the event, and x-CALENDAR_ID is read from
	 * the root. Each field is overwritten only when its property exists, except the time zone,
	 * which falls back to the default zone. Reminders are cleared first, while attendees are added
	 * after any already held.
	 */
	public void setVCalendar(String value) {
		if(StringUtil.isNullOrEmpty(value))
			return;
		
		if(value.indexOf(VCALENDAR_BEGIN)==-1)
			return;
		
		mVCalendar = value;
		if (mReminders == null)
			mReminders = new LinkedList<String>();
		else
			mReminders.clear();
		
		LogUtil.i(TAG, "setVCalendar()-->> vcal="+value);
		ICalendar.Component rootComponent = null;
		try {
			// A format error is printed and leaves rootComponent null, so the method returns with
			// reminders already cleared and mVCalendar already replaced.
			rootComponent = ICalendar.parseCalendar(value);
		} catch (ICalendar.FormatException e) { 
			e.printStackTrace();
		}
		
		if(rootComponent == null)
			return;
		
		List<ICalendar.Component> components = rootComponent.getComponents();  
		if(components == null || components.isEmpty())
			return;
		
		ICalendar.Component eventComponent = null;
		int childSize = components.size();
		Property calendarId = rootComponent
				.getFirstProperty(XCALENDAR_ID);
		if (calendarId != null) {
			this.mCalendarId = calendarId.getValue();
		}
		for (int childIndex = 0; childIndex < childSize; childIndex++) {
			ICalendar.Component child = components.get(childIndex);
			if(child != null && child.getName().equals(VEVENT)) {
				eventComponent = child;
				break;
			}
		}
		// Without a VEVENT, only the rule is rebuilt, from whatever mRRule already held.
		if(null == eventComponent) {
			setRRule(mRRule);
			return;
		}
		
		Property aSummary = eventComponent.getFirstProperty(SUMMARY_5545);
		
		Property aDescription = eventComponent.getFirstProperty(DESCRIPTION_5545);
		
		Property aLocation = eventComponent.getFirstProperty(LOCATION_5545);
		
		Property aStatus = eventComponent.getFirstProperty(STATUS_5545);
		
		Property aURL = eventComponent.getFirstProperty(URL_5545);
		
		Property aTimezone = eventComponent.getFirstProperty(TIMEZONE_5545);
		
		Property aDtStart = eventComponent.getFirstProperty(DTSTART_5545);
		
		Property aDtEnd = eventComponent.getFirstProperty(DTEND_5545);
		
		Property aDuration = eventComponent.getFirstProperty(DURATION_5545);
		
		Property aAllDay = eventComponent.getFirstProperty(XALLDAY);
		Property aRRule = eventComponent.getFirstProperty(RRULE_5545);
		Property aVisibility = eventComponent.getFirstProperty(XVISIBILITY);
		Property aTransparency = eventComponent.getFirstProperty(XTRANSPARENCY);
		
		if (null != aSummary) {
			String title = aSummary.getValue();
			Parameter summaryCharset = aSummary.getFirstParameter(CHARSET);
			
			// Text is decoded only when ENCODING is QUOTED-PRINTABLE, using CHARSET or UTF-8 when
			// CHARSET is absent; other values are kept as parsed.
			String summaryCharsetType = summaryCharset!=null?summaryCharset.value:"UTF-8";
			Parameter summaryEnc = aSummary.getFirstParameter(ENCODING);
			mTitle =  (summaryEnc!=null&&summaryEnc.value.equals(QUOTED_PRINTABLE)) ? Charset.decodeQuotedPrintable(title, summaryCharsetType) : title;
		}
		if (null != aDescription) {
			String description = aDescription.getValue();
			Parameter descriptionCharset = aDescription
					.getFirstParameter(CHARSET);
			String descriptionCharsetType = descriptionCharset != null ? descriptionCharset.value : "UTF-8";
			Parameter descriptionEnc = aDescription.getFirstParameter(ENCODING);
			this.mDescription = (descriptionEnc!=null&&descriptionEnc.value.equals(QUOTED_PRINTABLE)) ? Charset.decodeQuotedPrintable(description, descriptionCharsetType)
					: description;
		}
		if (null != aLocation) {
			String location = aLocation.getValue();
			Parameter locationCharset = aLocation.getFirstParameter(CHARSET);
			String locationCharsetType = locationCharset != null ? locationCharset.value
					: "UTF-8";
			Parameter locationEnc = aLocation.getFirstParameter(ENCODING);
			this.mLocation = (locationEnc!=null&&locationEnc.value.equals(QUOTED_PRINTABLE)) ? Charset.decodeQuotedPrintable(location, locationCharsetType)
					: location;
		}
		if (null != aStatus) {
			mStatus = aStatus.getValue();
		}
		if (null != aURL) {
			mHtmlUri = aURL.getValue();
		}
		// Read before the times, because DTSTART and DTEND are switched into this zone.
		if (null != aTimezone) {
			mTimezone = aTimezone.getValue();
		} else {
			mTimezone = TimeZone.getDefault().getID();
		}
		if (null != aDtStart) {
			 String strDtStart = aDtStart.getValue();
			//TZ set
			Time aTime = new Time();
			// If parsing fails, the exception is dropped and mDtStart keeps its previous value.
			try {
				aTime.parse(strDtStart);
				aTime.switchTimezone(mTimezone);
				mDtStart = aTime.toMillis(true);
			} catch (Exception e) {
			}
			Parameter strDtStartType = aDtStart
					.getFirstParameter(VALUE);
			// VALUE=DATE marks an all-day event; an x-ALLDAY property read below overrides this
			// flag.
			if (strDtStartType != null&&strDtStartType.value.equals(DATE)) {
				mAllDay = "1";
				LogUtil.i(TAG, "setVCalendar()-->> dtstart--mAllDay="+mAllDay);
			}
			LogUtil.i(TAG, "setVCalendar()-->> mDtStart="+mDtStart);
		}
		if (null != aDtEnd) {
			String dtEnd = aDtEnd.getValue();
			 //TZ set
			 Time aTime = new Time();
			 try {
				 aTime.parse(dtEnd);
				 aTime.switchTimezone(mTimezone);
				 mDtEnd = aTime.toMillis(true);	
			} catch (Exception e) {
			}
		}
		
		if (null != aDuration) {
			duration = aDuration.getValue();
		}
		
		if (null != aAllDay) {
			mAllDay = aAllDay.getValue();
		}
		if (null != aRRule) {
			mRRule = aRRule.getValue();
		}
		if (null != aVisibility) {
			mVisibility = aVisibility.getValue();
		}
		if (null != aTransparency) {
			mTransparency = aTransparency.getValue();
		}
		List<ICalendar.Property> aattendees = eventComponent.getProperties(ATTENDEE);
		if(aattendees !=null  && !aattendees.isEmpty()){
			LogUtil.i(TAG, "setVCalendar()-->> aattendeeSize="+aattendees.size());
			for (Property aattendee : aattendees) {
				Parameter p1 = aattendee.getFirstParameter(ATTENDEE_ROLE);
				String role = null !=p1 ? p1.value : null;
				Parameter p2 = aattendee.getFirstParameter(ATTENDEE_STATUS);
				String status = null !=p2 ? p2.value : null;
				Parameter p3 = aattendee.getFirstParameter(ATTENDEE_RSVP);
				String rsvp = null !=p3? p3.value : null;
				Parameter p4 = aattendee.getFirstParameter(ATTENDEE_CN);
				String cn = null !=p4 ? p4.value : null;
				// Strips the mailto: prefix so that only the address is kept.
				String email =  aattendee.getValue().replace(ATTENDEE_MAIL, "");
				final RAttendee attendee = new RAttendee();
				attendee.setVCalendar(role, status, rsvp, cn, email);
				mAttendees.add(attendee);
			}
		}
		// isHaveVALARM turns true when the event has any child component, even one that is not a
		// VALARM, and in that case DALARM properties are not read.
		boolean isHaveVALARM = false;
		List<ICalendar.Component> aalarms = eventComponent.getComponents();
		if(aalarms != null && !aalarms.isEmpty()){
			isHaveVALARM = true;
			int sizeCount = aalarms.size();
			for (int i=0;i<sizeCount;i++ ) {
				Component aalarm = aalarms.get(i);
				if(aalarm ==null || !aalarm.getName().equals(VALARM))
					continue;
				List<ICalendar.Property> triggers = aalarm.getProperties(TRIGGER_5545);
				if(triggers !=null  && !triggers.isEmpty()){
					for (Property trigger : triggers) {
						// Each TRIGGER value is stored as written, for example a duration string,
						// and is not converted to minutes.
						mRemMinutes = trigger.getValue();
						if (!StringUtil.isNullOrEmpty(mRemMinutes)) {
							mReminders.add(mRemMinutes);
						}
					}
				}
			}
		}
		if(!isHaveVALARM){
			// no VALARM component: derive reminders from DALARM properties
			List<ICalendar.Property> dalarms = eventComponent.getProperties(DALARM);
			LogUtil.i(TAG, "setVCalendar()-->> dalarms="+dalarms);
			if(dalarms != null && !dalarms.isEmpty()){
				for (Property proDalarm : dalarms) {
					if (null != proDalarm) {
						LogUtil.i(TAG, "setVCalendar()-->> dalarm="+proDalarm.getValue());
						String dAalarm = proDalarm.getValue();
						Time bTime = new Time();
						try {
							bTime.parse(dAalarm);
							bTime.switchTimezone(mTimezone);
						} catch (Exception e) {
						}
						LogUtil.i(TAG, "setVCalendar()-->> dalarm="+bTime);
						// Minutes before the start: a start of 10:00 with a DALARM of 09:45 gives
						// 900,000 ms / 60,000 = 15. This uses the mDtStart set from DTSTART above.
						long aAalarm = (mDtStart- bTime.toMillis(true))/60/1000;
						mRemMinutes = String.valueOf(aAalarm);
						LogUtil.i(TAG, "setVCalendar()-->> mRemMinutes="+mRemMinutes);
						if (!StringUtil.isNullOrEmpty(mRemMinutes)) {
							mReminders.add(mRemMinutes);
						}
						LogUtil.i(TAG, "setVCalendar()-->> mRRule"+mRRule);
						// Old-style rules found alongside a DALARM are rewritten to FREQ form. A
						// rule already rewritten starts with F, hits the default case and is left
						// unchanged, so the repeated calls made for several DALARMs change nothing
						// further.
						if(null != mRRule)
							updateRRuleForCompatible();
					}
				}
			} 
		}
	
		
		// set mRRule -> rrule
		setRRule(mRRule);
	}
	/**
	 * Turns a space-separated rule into a FREQ rule built on BASE_RULE: the first letter gives the
	 * frequency, the digits of the first token give the interval and later tokens give the days.
	 * For example "W2 MO TU #0" becomes FREQ=WEEKLY;WKST=SU;INTERVAL=2;BYDAY=MO,TU. Needs a
	 * non-empty mRRule.
	 */
	private void updateRRuleForCompatible(){
		char ruleChar = mRRule.charAt(0);
		String[] groupRuleMask = mRRule.split(" ");
		String freq = null;
		String byWhat = null;
		boolean isByDay = true;
		switch (ruleChar) {
		case 'D':
			freq = DAILY;
			break;
		case 'W':
			freq = WEEKLY;
			StringBuffer buffer = new StringBuffer();
			buffer.append(groupRuleMask[1]);
			int mLenth = groupRuleMask.length;
			if (mLenth >= 3) {
				// Stops before the last token, so the trailing #0 in the example does not become a
				// day.
				for (int i = 2; i < mLenth - 1; i++) {
					buffer.append(",").append(groupRuleMask[i]);
				}
			}
			byWhat = buffer.toString();
			break;
		case 'M':
			freq = MONTHLY;
			// With fewer than three tokens no day is set. "MP1 1+ MO #0" gives BYDAY=1MO, and
			// "MD1 15 #0" gives BYMONTHDAY=15.
			byWhat = groupRuleMask.length > 2 ? groupRuleMask[2] : null;
			if (null == byWhat) {
			} else if (groupRuleMask[1].contains("+")) {
				byWhat = groupRuleMask[1].replace("+", "") + byWhat;
			} else {
				byWhat = groupRuleMask[1];
				isByDay = false;
			}
			break;
		// Daily and yearly rules keep only FREQ, WKST and the interval; any other detail in the
		// old rule is dropped.
		case 'Y':
			freq = YEARLY;
			break;
		default:
			break;
		}
		// An unrecognised first letter leaves freq null, and mRRule stays as it was.
		if (null != freq) {
			String migrateRule = BASE_RULE.replace("?", freq);
			// Keeps only the digits of the first token, so "MD12" gives 12; an interval of 1, or
			// no digits at all, adds nothing.
			String interval = groupRuleMask[0].replaceAll("[^0-9]", "");
			if (interval.length() > 0 && !"1".equals(interval)) {
				migrateRule = migrateRule + ";INTERVAL=" + interval;
			}
			if (null != byWhat) {
				if (isByDay) {
					migrateRule = migrateRule + ";" + BYDAY + EQUEL
							+ byWhat;
				} else {
					migrateRule = migrateRule + ";" + BYMONTHDAY + EQUEL
							+ byWhat;
				}
			}
			mRRule = migrateRule;
			LogUtil.i(TAG, "setVCalendar()-->> mRRule="+mRRule);
		}
	}
}
