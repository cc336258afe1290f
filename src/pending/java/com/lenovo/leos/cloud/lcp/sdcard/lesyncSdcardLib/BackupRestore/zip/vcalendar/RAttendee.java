package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.zip.vcalendar;

/**
 * Holds one ATTENDEE line of a vCalendar entry. Role, status and RSVP are kept as indexes into the
 * matching name lists below.
 */
public class RAttendee {
	
	private static final String ATTENDEE_CN = "CN=";
	private static final String ATTENDEE_ROLE = "ROLE=";
	private static final String ATTENDEE_STATUS = "STATUS=";
	private static final String ATTENDEE_RSVP = "RSVP=";
	private static final String ATTENDEE_MAIL = "mailto:";
	/**
	 * Relationship: Unspecified
	 */
	public static final int ROLE_NONE = 0;
	/**
	 * Relationship: Attendee
	 */
	public static final int ROLE_ATTENDEE = 1;
	/**
	 * Relationship: Organizer
	 */
	public static final int ROLE_ORGANIZER = 2;
	/**
	 * Relationship: Performer
	 */
	public static final int ROLE_PERFORMER = 3;
	/**
	 * Relationship: Speaker
	 */
	public static final int ROLE_SPEAKER = 4;

	/**
	 * Attendee status: None
	 */
	public static final int STATUS_NONE = 0;
	/**
	 * Attendee status: Accepted
	 */
	public static final int STATUS_ACCEPTED = 1;
	/**
	 * Attendee status: Declined
	 */
	public static final int STATUS_DECLINED = 2;
	/**
	 * Attendee status: Invited
	 */
	public static final int STATUS_INVITED = 3;
	/**
	 * Attendee status: Tentative
	 */
	public static final int STATUS_TENTATIVE = 4;
	
	
	/**
	 * Array positions must match the ROLE_ and STATUS_ constants, so that a constant can be used
	 * directly as an index.
	 */
	private static final String ROLE_LIST[] = { "NONE", "ATTENDEE", "ORGANIZER",
		"PERFORMER", "SPEAKER" };
	private static final String STATUS_LIST[] = { "NONE", "ACCEPTED", "DECLINED",
		"INVITED", "TENTATIVE" };
	private static final String RSVP_LIST[] = { "NONE", "YES", "NO"};
	
	
	int mRelationship; 	//  attendees relationship
	int mStatus; 		//  attendee status
	int mType; 	        // attendee type
	String mName;		// attendee name;
	String mEmail; 		// attendee email
	
	/**
	 * Leaves every field at zero or null, which means every part is unset.
	 */
	RAttendee() {

	}
	
	/**
	 * Creates an  attendee.
	 * 
	 * @param relationship The relationship between the Attendee and the Organizer.
	 * @param status The status of the Attendee within this calendar entry.
	 * @param type The RSVP type of the Attendee.
	 * @param name Attendee name.
	 * @param email The email address of the Attendee.
	 */
	RAttendee(int relationship, int status, int type, String name,
			String email ) {

		mRelationship = relationship;
		mStatus = status;
		mType = type;
		mName = name;
		mEmail = email;
	}
	
	/**
	 * Builds e.g. ATTENDEE;CN=name;ROLE=ORGANIZER:mailto:addr. Zero and empty fields are left out.
	 * Each index must be within its list (role and status 0 to 4, RSVP 0 to 2), or the array
	 * lookup throws.
	 */
	public String getVCalendar() {
		
		StringBuffer sb = new StringBuffer();
		sb.append("ATTENDEE");
		
		//CN
		if(! StringUtil.isNullOrEmpty(mName)) {
			sb.append(';');
			sb.append(ATTENDEE_CN);
			sb.append(mName);
		}
		
		//ROLE
		if(mRelationship > ROLE_NONE) {
			sb.append(';');
			sb.append(ATTENDEE_ROLE);
			sb.append(ROLE_LIST[mRelationship]);
		}
		
		//Status
		if(mStatus > STATUS_NONE) {
			sb.append(';');
			sb.append(ATTENDEE_STATUS);
			sb.append(STATUS_LIST[mStatus]);
		}
		
		//RSVP
		if(mType > ROLE_NONE) {
			sb.append(';');
			sb.append(ATTENDEE_RSVP);
			sb.append(RSVP_LIST[mType]);
		}
		
		
		// The email comes after ':' so that it follows all ';' parameters.
		if(! StringUtil.isNullOrEmpty(mEmail)) {
		
			sb.append(':');
			sb.append(ATTENDEE_MAIL);
			sb.append(mEmail);
		}
		
		
		return sb.toString();
	}
	
	
	/**
	 * Each key is looked up anywhere in value. A missing key gives a null name or email and index
	 * 0. value must not be null.
	 */
	public void setVCalendar(String value) {
		int mail = value.indexOf(":" + ATTENDEE_MAIL);
		String params = mail < 0 ? value : value.substring(0, mail);
		mName = Charset.decoding(getAttact(params, ATTENDEE_CN, ';'));
		mRelationship = getValueIndex(ROLE_LIST, getAttact(params, ATTENDEE_ROLE, ';'));
		mStatus = getValueIndex(STATUS_LIST, getAttact(params, ATTENDEE_STATUS, ';'));
		mType = getValueIndex(RSVP_LIST, getAttact(params, ATTENDEE_RSVP, ';'));
		mEmail = Charset.decoding(getAttact(value, ATTENDEE_MAIL, ';'));
	}
		
	
	/**
	 * Returns the text between key and the next split char, or up to the end if there is none.
	 * Returns null if key is absent.
	 */
	private String getAttact(String value, String key, char split) {
		int s = value.indexOf(key);
		if (s < 0) {
			return null;
		}
		s = s + key.length();
		int end = value.indexOf(split,s);
		if(end < 0) {
			end = value.length();
		}
		return value.substring(s, end);
	}

	/**
	 * Returns 0, the NONE entry, for null or unknown names, so bad input never gives an
	 * out-of-range index.
	 */
	private int getValueIndex(String[] array,String value) {
		
		for(int i = 0; i < array.length; i++) {
			
			if(array[i].equals(value)) {
				return i;
			}
		}
		return 0;
	}

	public void setVCalendar(String roleStr, String statusStr, String typeStr,
			String name, String email) {
		mRelationship = getValueIndex(ROLE_LIST,roleStr);
		mStatus = getValueIndex(STATUS_LIST, statusStr);
		mType = getValueIndex(RSVP_LIST, typeStr);
		mEmail = email;
		mName = name;
	}
		
}
