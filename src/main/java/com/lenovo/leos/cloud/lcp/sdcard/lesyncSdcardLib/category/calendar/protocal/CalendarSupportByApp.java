/*
 * Fills CalendarSupport's shared static fields with the calendar provider's content URIs and the
 * CalendarContract integer codes. initCanlendarSupport writes in order: event-level names and
 * codes first, then Attendees, Reminders and Calendars. Until it has run, the CalendarSupport Uri
 * fields stay null and its int codes keep their initial values. Most string assignments repeat the
 * initializers already in CalendarSupport. They restore those values if other code has changed
 * them, and where a value differs, this call's value is the one that takes effect. This class
 * keeps no other state besides its events Uri.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.category.calendar.protocal;

import android.net.Uri;

public class CalendarSupportByApp {
    /**
     * Parsed once when the class loads. initCanlendarSupport copies this same Uri object into
     * CalendarSupport.CALANDEREVENTURI, so both fields point to one instance until one of them is
     * reassigned.
     */
    public static Uri CALANDEREVENTURI = Uri.parse("content://com.android.calendar/events");
    
    /**
     * Must run before any code reads the CalendarSupport Uri fields, or those reads get null. A
     * repeat call only reassigns equal values; the parsed URIs become new Uri objects each time.
     */
    public static void initCanlendarSupport(){
        CalendarSupport.CALANDEREVENTURI = CALANDEREVENTURI;
        // CALENDER_CONTENT_URI and Calendars.CONTENT_URI are parsed from the same string but are
        // distinct objects, so compare them with equals rather than ==.
        CalendarSupport.CALENDER_CONTENT_URI = Uri.parse("content://com.android.calendar/calendars");
        CalendarSupport.ACCOUNT_TYPE_LOCAL = "LOCAL";
        CalendarSupport.CALENDAR_ID = "calendar_id";
        CalendarSupport.DELETED = "deleted";
        CalendarSupport.DELETED = "deleted";
        CalendarSupport.HAS_ALARM = "hasAlarm";
        CalendarSupport.TITLE = "title";
        CalendarSupport.STATUS = "eventStatus";
        CalendarSupport.ORGANIZER = "organizer";
        CalendarSupport.EVENT_LOCATION = "eventLocation";
        CalendarSupport.DESCRIPTION = "description";
        CalendarSupport.ALL_DAY = "allDay";
        CalendarSupport.EVENT_TIMEZONE = "eventTimezone";
        CalendarSupport.DTSTART = "dtstart";
        CalendarSupport.DURATION = "duration";
        CalendarSupport.DTEND = "dtend";
        CalendarSupport.RRULE = "rrule";
        CalendarSupport.HAS_ATTENDEE_DATA = "hasAttendeeData";
        CalendarSupport.RDATE = "rdate";
        CalendarSupport.ACCESS_LEVEL = "accessLevel";
        CalendarSupport.AVAILABILITY = "availability";
        CalendarSupport.EVENT_COLOR = "eventColor";
        CalendarSupport.EVENT_END_TIMEZONE = "eventEndTimezone";
        CalendarSupport.EXRULE = "exrule";
        CalendarSupport.EXDATE = "exdate";
        CalendarSupport.ORIGINAL_ID = "original_id";
        CalendarSupport.ORIGINAL_SYNC_ID = "original_sync_id";
        CalendarSupport.ORIGINAL_INSTANCE_TIME = "originalInstanceTime";
        CalendarSupport.ORIGINAL_ALL_DAY = "originalAllDay";
        CalendarSupport.GUESTS_CAN_MODIFY = "guestsCanModify";
        CalendarSupport.GUESTS_CAN_INVITE_OTHERS = "guestsCanInviteOthers";
        CalendarSupport.GUESTS_CAN_SEE_GUESTS = "guestsCanSeeGuests";
        CalendarSupport.CALLER_IS_SYNCADAPTER = "caller_is_syncadapter";
        // Replaces the initial 0, 1 and 2 with the platform's CalendarContract.Events status
        // codes.
        CalendarSupport.STATUS_TENTATIVE = android.provider.CalendarContract.Events.STATUS_TENTATIVE;
        CalendarSupport.STATUS_CONFIRMED = android.provider.CalendarContract.Events.STATUS_CONFIRMED;
        CalendarSupport.STATUS_CANCELED = android.provider.CalendarContract.Events.STATUS_CANCELED;
        
        CalendarSupport.Attendees.CONTENT_URI = Uri.parse("content://com.android.calendar/attendees");
        CalendarSupport.Attendees.EVENT_ID = "event_id";
        CalendarSupport.Attendees.ATTENDEE_NAME = "attendeeName";
        // Overwrites CalendarSupport's initial value with "attendeeEmail", so the email column
        // name read from CalendarSupport depends on this method having run.
        CalendarSupport.Attendees.ATTENDEE_EMAIL = "attendeeEmail";
        CalendarSupport.Attendees.ATTENDEE_STATUS = "attendeeStatus";
        CalendarSupport.Attendees.ATTENDEE_TYPE = "attendeeType";
        CalendarSupport.Attendees.ATTENDEE_RELATIONSHIP = "attendeeRelationship";
        // The attendee status, type and relationship codes come from CalendarContract.Attendees.
        // The NONE codes were 0 before this call.
        CalendarSupport.Attendees.ATTENDEE_STATUS_NONE = android.provider.CalendarContract.Attendees.ATTENDEE_STATUS_NONE;             
        CalendarSupport.Attendees.ATTENDEE_STATUS_ACCEPTED = android.provider.CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED;         
        CalendarSupport.Attendees.ATTENDEE_STATUS_DECLINED = android.provider.CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED;         
        CalendarSupport.Attendees.ATTENDEE_STATUS_INVITED = android.provider.CalendarContract.Attendees.ATTENDEE_STATUS_INVITED;          
        CalendarSupport.Attendees.ATTENDEE_STATUS_TENTATIVE = android.provider.CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE;        
        CalendarSupport.Attendees.TYPE_NONE = android.provider.CalendarContract.Attendees.TYPE_NONE;                        
        CalendarSupport.Attendees.TYPE_REQUIRED = android.provider.CalendarContract.Attendees.TYPE_REQUIRED;                    
        CalendarSupport.Attendees.TYPE_OPTIONAL = android.provider.CalendarContract.Attendees.TYPE_OPTIONAL;                    
        CalendarSupport.Attendees.RELATIONSHIP_NONE = android.provider.CalendarContract.Attendees.RELATIONSHIP_NONE;                
        CalendarSupport.Attendees.RELATIONSHIP_ATTENDEE = android.provider.CalendarContract.Attendees.RELATIONSHIP_ATTENDEE;            
        CalendarSupport.Attendees.RELATIONSHIP_ORGANIZER = android.provider.CalendarContract.Attendees.RELATIONSHIP_ORGANIZER;           
        CalendarSupport.Attendees.RELATIONSHIP_PERFORMER = android.provider.CalendarContract.Attendees.RELATIONSHIP_PERFORMER;           
        CalendarSupport.Attendees.RELATIONSHIP_SPEAKER = android.provider.CalendarContract.Attendees.RELATIONSHIP_SPEAKER;   
        
        CalendarSupport.Reminders.CONTENT_URI = Uri.parse("content://com.android.calendar/reminders");
        CalendarSupport.Reminders.EVENT_ID = "event_id";
        CalendarSupport.Reminders.METHOD = "method";
        CalendarSupport.Reminders.MINUTES = "minutes";
        // A literal 1, not read from CalendarContract, unlike the three method codes after it.
        CalendarSupport.Reminders.METHOD_DEFAULT = 1;
        CalendarSupport.Reminders.METHOD_ALERT = android.provider.CalendarContract.Reminders.METHOD_ALERT;
        CalendarSupport.Reminders.METHOD_EMAIL = android.provider.CalendarContract.Reminders.METHOD_EMAIL;
        CalendarSupport.Reminders.METHOD_SMS = android.provider.CalendarContract.Reminders.METHOD_SMS;  
        
        CalendarSupport.Calendars.CONTENT_URI = Uri.parse("content://com.android.calendar/calendars");
        CalendarSupport.Calendars.ACCOUNT_NAME = "account_name";
        CalendarSupport.Calendars.NAME = "name";
        CalendarSupport.Calendars.CALENDAR_DISPLAY_NAME = "calendar_displayName";
        CalendarSupport.Calendars.ACCOUNT_TYPE = "account_type";
        CalendarSupport.Calendars.CALENDAR_COLOR = "calendar_color";
        CalendarSupport.Calendars.CALENDAR_ACCESS_LEVEL = "calendar_access_level";
        CalendarSupport.Calendars.OWNER_ACCOUNT = "ownerAccount";
        CalendarSupport.Calendars.VISIBLE = "visible";
        CalendarSupport.Calendars.MAX_REMINDERS = "maxReminders";
        CalendarSupport.Calendars.CALENDAR_TIME_ZONE = "calendar_timezone";
        // Replaces CalendarSupport's initial 700 with the platform's CalendarContract.Calendars
        // value.
        CalendarSupport.Calendars.CAL_ACCESS_OWNER = android.provider.CalendarContract.Calendars.CAL_ACCESS_OWNER;
    }
}
