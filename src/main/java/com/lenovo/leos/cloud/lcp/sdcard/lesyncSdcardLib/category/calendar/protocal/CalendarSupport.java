/*
 * Holds calendar provider column names, content URIs and status codes as public static fields.
 * They are grouped into nested classes for attendees, reminders and calendars, with event fields
 * at the top level. No field is final, so any code can reassign them at run time.
 * CalendarSupportByApp.initCanlendarSupport fills in the Uri fields and replaces the int codes
 * with the platform's values. Code that reads these fields before that method runs sees null URIs
 * and the initializer values written here, so that call has to come first.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.category.calendar.protocal;

import android.net.Uri;

public class CalendarSupport {
  
  /**
   * Both are null until initCanlendarSupport assigns the events and calendars URIs.
   */
  public static Uri CALANDEREVENTURI ;
  public static Uri CALENDER_CONTENT_URI ;
  public static String ACCOUNT_TYPE_LOCAL = "LOCAL";
  
  
   
  public static String CALENDAR_ID = "calendar_id";
  public static String DELETED = "deleted";
  public static String HAS_ALARM = "hasAlarm";
  public static String TITLE = "title";
  public static String STATUS = "eventStatus";
  public static String ORGANIZER = "organizer";
  public static String EVENT_LOCATION = "eventLocation";
  public static String DESCRIPTION = "description";
  public static String ALL_DAY = "allDay";
  public static String EVENT_TIMEZONE = "eventTimezone";
  public static String DTSTART = "dtstart";
  public static String DURATION = "duration";
  public static String DTEND = "dtend";
  public static String RRULE = "rrule";
  public static String HAS_ATTENDEE_DATA = "hasAttendeeData";
  public static String RDATE = "rdate";
  public static String ACCESS_LEVEL = "accessLevel";
  public static String AVAILABILITY = "availability";
  public static String EVENT_COLOR = "eventColor";
  public static String EVENT_END_TIMEZONE = "eventEndTimezone";
  public static String EXRULE = "exrule";
  public static String EXDATE = "exdate";
  public static String ORIGINAL_ID = "original_id";
  public static String ORIGINAL_SYNC_ID = "original_sync_id";
  public static String ORIGINAL_INSTANCE_TIME = "originalInstanceTime";
  public static String ORIGINAL_ALL_DAY = "originalAllDay";
  public static String GUESTS_CAN_MODIFY = "guestsCanModify";
  public static String GUESTS_CAN_INVITE_OTHERS = "guestsCanInviteOthers";
  public static String GUESTS_CAN_SEE_GUESTS = "guestsCanSeeGuests";
  public static String CALLER_IS_SYNCADAPTER = "caller_is_syncadapter";
  /**
   * initCanlendarSupport does not reassign _ID, so it keeps this initializer there.
   */
  public static String _ID = "_id";
  
  /**
   * With no initializer this starts at 0. CONFIRMED and CANCELED start at 1 and 2, and all three
   * are replaced by the CalendarContract values at init.
   */
  public static int STATUS_TENTATIVE;
  public static int STATUS_CONFIRMED = 1;
  public static int STATUS_CANCELED = 2;
  
  public static class Attendees{
    
    /**
     * Null until init. The int codes below that have no initializer (ATTENDEE_STATUS_NONE,
     * TYPE_NONE, RELATIONSHIP_NONE) start at 0 until they are copied from the platform.
     */
    public static Uri CONTENT_URI;
    public static String EVENT_ID = "event_id";
    public static String ATTENDEE_NAME = "attendeeName";
    public static String ATTENDEE_EMAIL = "attendeeName";
    public static String ATTENDEE_STATUS = "attendeeStatus";
    public static String ATTENDEE_TYPE = "attendeeType";
    public static String ATTENDEE_RELATIONSHIP = "attendeeRelationship";
    public static int ATTENDEE_STATUS_NONE;             
    public static int ATTENDEE_STATUS_ACCEPTED = 1;         
    public static int ATTENDEE_STATUS_DECLINED = 2;         
    public static int ATTENDEE_STATUS_INVITED = 3;          
    public static int ATTENDEE_STATUS_TENTATIVE = 4;        
    public static int TYPE_NONE;                        
    public static int TYPE_REQUIRED = 1;                    
    public static int TYPE_OPTIONAL = 2;                    
    public static int RELATIONSHIP_NONE;                
    public static int RELATIONSHIP_ATTENDEE = 1;            
    public static int RELATIONSHIP_ORGANIZER = 2;           
    public static int RELATIONSHIP_PERFORMER = 3;           
    public static int RELATIONSHIP_SPEAKER = 4;             
    
  }
  
  
  public static class Reminders{

    /**
     * Null until initCanlendarSupport parses the reminders URI.
     */
    public static Uri CONTENT_URI;
    public static String EVENT_ID = "event_id";
    public static String METHOD = "method";
    public static String MINUTES = "minutes";
    /**
     * Starts at 0; initCanlendarSupport sets it to the literal 1 rather than a platform constant.
     */
    public static int METHOD_DEFAULT;
    public static int METHOD_ALERT = 1;
    public static int METHOD_EMAIL = 2;
    public static int METHOD_SMS = 3;
  }

  public static class Calendars{
    
    /**
     * Null until init, which parses the same string used for CALENDER_CONTENT_URI into a separate
     * Uri object.
     */
    public static Uri CONTENT_URI;
    public static String ACCOUNT_NAME = "account_name";
    public static String NAME = "name";
    public static String CALENDAR_DISPLAY_NAME = "calendar_displayName";
    public static String ACCOUNT_TYPE = "account_type";
    public static String CALENDAR_COLOR = "calendar_color";
    public static String CALENDAR_ACCESS_LEVEL = "calendar_access_level";
    public static String OWNER_ACCOUNT = "ownerAccount";
    public static String VISIBLE = "visible";
    public static String MAX_REMINDERS = "maxReminders";
    public static String CALENDAR_TIME_ZONE = "calendar_timezone";
    /**
     * Replaced by the platform's CalendarContract.Calendars value when initCanlendarSupport runs.
     */
    public static int CAL_ACCESS_OWNER = 700;
  }

  
}
