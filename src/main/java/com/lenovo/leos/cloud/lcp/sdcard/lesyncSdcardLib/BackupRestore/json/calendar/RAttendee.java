/*
 * Converts one calendar attendee between its fields and a vCalendar ATTENDEE line. getVCalendar
 * writes "ATTENDEE", then the ;CN=, ;ROLE=, ;STATUS= and ;RSVP= parameters, then :mailto: and the
 * address, each part only when it is set. setVCalendar reads the same text back: it finds each
 * prefix with getAttact and turns role, status and RSVP text into array indexes with
 * getValueIndex. Role, status and RSVP are kept as indexes into the three name arrays, where 0
 * means none and is never written.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.calendar;

public class RAttendee  {
	private static final String ATTENDEE_CN ="CN=";
	private static final String ATTENDEE_ROLE = "ROLE=";
	private static final String ATTENDEE_STATUS = "STATUS=";
	private static final String ATTENDEE_RSVP ="RSVP=";
	private static final String ATTENDEE_MAIL ="mailto:";
	
	/**
	 * Index into ROLE_LIST; mStatus and mType likewise index STATUS_LIST and RSVP_LIST, and each
	 * must stay within its array's bounds for getVCalendar.
	 */
	int mRelationship;
	int mStatus;
	int mType;
	String mName;
	String mEmail;
	public final static int ROLE_NONE  =0;
	public final static int ROLE_ATTENDEE = 1;
	public final static int ROLE_ORGANIZER = 2;
	public final static int ROLE_PERFORMER = 3;
	public final static int ROLE_SPEAKER = 4;
	/**
	 * Order matches the ROLE_ constants, so ROLE_ORGANIZER (2) writes "ORGANIZER".
	 */
	private static final String  ROLE_LIST[] =
		{
			"NONE",	"ATTENDEE","ORGANIZER","PERFORMER","SPEAKER"
		};
	
	public static final int STATUS_NONE=0;
	public static final int STATUS_ACCEPTED=1;
	public static final int STATUS_DECLINED=2;
	public static final int STATUS_INVITED=3;
	public static final int STATUS_TENTATIVE=4;
	
	private static final String STATUS_LIST[] =
		{
			"NONE","ACCEPTED","DECLINED","INVITED","TENTATIVE"
		};
	
	/**
	 * Index 1 writes "YES" and 2 writes "NO"; no named constants exist for these.
	 */
	private static final String RSVP_LIST[]=
		{
			"NONE","YES","NO"
		};
	RAttendee(){}
	RAttendee(int relationship,int status,int type,String name,String mail){
		mRelationship=relationship;
		mStatus=status;
		mType=type;
		mName=name;
		mEmail = mail;
	}

	
	/**
	 * Example: name "Ann", indexes 2, 1, 1 and email "a@b" give
	 * "ATTENDEE;CN=Ann;ROLE=ORGANIZER;STATUS=ACCEPTED;RSVP=YES:mailto:a@b".
	 */
	public String getVCalendar(){
		StringBuffer vcal = new StringBuffer();
		vcal.append("ATTENDEE");
		if (!StringUtil.isNullOrEmpty(mName)) {
			vcal.append(';');
			vcal.append(ATTENDEE_CN);
			vcal.append(mName);
		}
		if ( mRelationship>0) {
			vcal.append(';');
			vcal.append(ATTENDEE_ROLE);
			vcal.append(ROLE_LIST[mRelationship]);
		}
		if ( mStatus>0) {
			vcal.append(';');
			vcal.append(ATTENDEE_STATUS);
			vcal.append(STATUS_LIST[mStatus]);
		}
		
		if ( mType>0) {
			vcal.append(';');
			vcal.append(ATTENDEE_RSVP);
			vcal.append(RSVP_LIST[mType]);
		}
		if (!StringUtil.isNullOrEmpty(mEmail)) {
			vcal.append(':');
			vcal.append(ATTENDEE_MAIL);
			vcal.append(mEmail);
		}
		return vcal.toString();
	}
	/**
	 * Each field is read on its own, so an absent or unknown ROLE, STATUS or RSVP value becomes
	 * index 0, the same as NONE.
	 */
	public void setVCalendar(String context) {
		mName = Charset.decoding(getAttact(context, ATTENDEE_CN, ';'));
		mRelationship = getValueIndex(ROLE_LIST, getAttact(context, ATTENDEE_ROLE, ';'));
		mStatus = getValueIndex(STATUS_LIST, getAttact(context, ATTENDEE_STATUS, ';'));
		mType = getValueIndex(RSVP_LIST, getAttact(context, ATTENDEE_RSVP, ';'));
		mEmail = Charset.decoding(getAttact(context, ATTENDEE_MAIL, ';'));
	}
	/**
	 * Returns the text after flag up to the next split char, the mail part or the end, or null if flag is absent.
	 * Example: "CN=Ann;ROLE=ATTENDEE" with "CN=" gives "Ann".
	 */
	private String getAttact(String context,String flag,char split){
		int begin = context.indexOf(flag);
		if (begin>=0) {
			int end = context.indexOf(split,begin);
			// The last parameter ends at ":mailto:" rather than at ';', so with "RSVP=" the text
			// "RSVP=YES:mailto:a@b" gives "YES", not "YES:mailto:a@b".
			int mail = context.indexOf(':' + ATTENDEE_MAIL, begin + flag.length());
			if (mail >= 0 && (end < 0 || mail < end)) {
				end = mail;
			}
			if (end<0) {
				end = context.length();
			}
			return context.substring(begin+flag.length(), end);
		}
		return null;
	}
	
	/**
	 * Matching is exact and case-sensitive, and a null or unmatched value returns 0.
	 */
	private int getValueIndex(String []list,String value){
		for(int i=0;i<list.length;i++){
			if (list[i].equals(value)) {
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Takes role, status and RSVP as names rather than indexes, and stores the name and email
	 * exactly as passed.
	 */
	public void setVCalendar(String role,String status,String rsvp,String name,String email){
		mRelationship = getValueIndex(ROLE_LIST, role);
		mStatus = getValueIndex(STATUS_LIST, status);
		mType = getValueIndex(RSVP_LIST, rsvp);
		mEmail = email;
		mName = name;
	}
}
