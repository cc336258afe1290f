/*
 * Copies the platform CalendarContract content URIs, column names and constant values into the
 * static fields of CalendarSupport and its nested Attendees, Reminders and Calendars holders. Code
 * elsewhere can then read every calendar name through CalendarSupport alone. Those fields carry
 * the platform values only after initCanlendarSupport has run, so it must be called before any
 * calendar query is built from them.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.category.calendar.protocal;

import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

public class CalendarSupportByPlatform {

    /**
     * Every statement is a plain static write of a platform constant, so a repeated call rewrites
     * the same values and changes nothing.
     */
    static public void initCanlendarSupport(){
	    // The event table URI goes here, and the calendar table URI goes to CALENDER_CONTENT_URI
	    // on the next line. Calendars.CONTENT_URI is assigned again below to
	    // CalendarSupport.Calendars.CONTENT_URI, so both fields name the same table.
	    CalendarSupport.CALANDEREVENTURI = Events.CONTENT_URI;
		CalendarSupport.CALENDER_CONTENT_URI = Calendars.CONTENT_URI;
		// The id column is taken from Events, but it is the shared BaseColumns _id name, so it
		// also serves the other tables.
		CalendarSupport._ID = Events._ID;
			// The local account type comes from CalendarContract itself rather than from Events,
			// like CALLER_IS_SYNCADAPTER further down.
			CalendarSupport.ACCOUNT_TYPE_LOCAL = android.provider.CalendarContract.ACCOUNT_TYPE_LOCAL;
			CalendarSupport.CALENDAR_ID = Events.CALENDAR_ID;
			CalendarSupport.DELETED = Events.DELETED;
			CalendarSupport.HAS_ALARM = Events.HAS_ALARM;
			CalendarSupport.TITLE = Events.TITLE;
			CalendarSupport.STATUS = Events.STATUS;
			CalendarSupport.ORGANIZER = Events.ORGANIZER;
			CalendarSupport.EVENT_LOCATION = Events.EVENT_LOCATION;
			CalendarSupport.DESCRIPTION = Events.DESCRIPTION;
			CalendarSupport.ALL_DAY =  Events.ALL_DAY;
			CalendarSupport.EVENT_TIMEZONE = Events.EVENT_TIMEZONE;
			CalendarSupport.DTSTART = Events.DTSTART;
			CalendarSupport.DURATION = Events.DURATION;
			CalendarSupport.DTEND = Events.DTEND;
			CalendarSupport.RRULE = Events.RRULE;
			CalendarSupport.HAS_ATTENDEE_DATA = Events.HAS_ATTENDEE_DATA;
			CalendarSupport.RDATE = Events.RDATE;
			CalendarSupport.ACCESS_LEVEL = Events.ACCESS_LEVEL;
			CalendarSupport.AVAILABILITY = Events.AVAILABILITY;
			CalendarSupport.EVENT_COLOR = Events.EVENT_COLOR;
			CalendarSupport.EVENT_END_TIMEZONE = Events.EVENT_END_TIMEZONE;
			CalendarSupport.EXRULE = Events.EXRULE;
			CalendarSupport.EXDATE = Events.EXDATE;
			CalendarSupport.ORIGINAL_ID = Events.ORIGINAL_ID;
			CalendarSupport.ORIGINAL_SYNC_ID = Events.ORIGINAL_SYNC_ID;
			CalendarSupport.ORIGINAL_INSTANCE_TIME= Events.ORIGINAL_INSTANCE_TIME;
			CalendarSupport.ORIGINAL_ALL_DAY = Events.ORIGINAL_ALL_DAY;
			CalendarSupport.GUESTS_CAN_MODIFY = Events.GUESTS_CAN_MODIFY;
			CalendarSupport.GUESTS_CAN_INVITE_OTHERS = Events.GUESTS_CAN_INVITE_OTHERS;
			CalendarSupport.GUESTS_CAN_SEE_GUESTS = Events.GUESTS_CAN_SEE_GUESTS;
			// This is the name of a URI query parameter, not a column. Callers append it to a
			// content URI to act as a sync adapter.
			CalendarSupport.CALLER_IS_SYNCADAPTER = CalendarContract.CALLER_IS_SYNCADAPTER;
		
			// These are the values stored in the Events STATUS column that was assigned above.
			CalendarSupport.STATUS_TENTATIVE = Events.STATUS_TENTATIVE;
			CalendarSupport.STATUS_CONFIRMED = Events.STATUS_CONFIRMED;
			CalendarSupport.STATUS_CANCELED = Events.STATUS_CANCELED;
		
			// The Attendees table rows link to events through EVENT_ID.
			CalendarSupport.Attendees.CONTENT_URI = android.provider.CalendarContract.Attendees.CONTENT_URI;
			CalendarSupport.Attendees.EVENT_ID = android.provider.CalendarContract.Attendees.EVENT_ID;
			CalendarSupport.Attendees.ATTENDEE_NAME = android.provider.CalendarContract.Attendees.ATTENDEE_NAME;
			CalendarSupport.Attendees.ATTENDEE_EMAIL = android.provider.CalendarContract.Attendees.ATTENDEE_EMAIL;
			CalendarSupport.Attendees.ATTENDEE_STATUS = android.provider.CalendarContract.Attendees.ATTENDEE_STATUS;
			CalendarSupport.Attendees.ATTENDEE_TYPE = android.provider.CalendarContract.Attendees.ATTENDEE_TYPE;
			CalendarSupport.Attendees.ATTENDEE_RELATIONSHIP = android.provider.CalendarContract.Attendees.ATTENDEE_RELATIONSHIP;
		
			// These are the codes held in the ATTENDEE_STATUS column.
			CalendarSupport.Attendees.ATTENDEE_STATUS_NONE=android.provider.CalendarContract.Attendees.ATTENDEE_STATUS_NONE;
			CalendarSupport.Attendees.ATTENDEE_STATUS_ACCEPTED=android.provider.CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED;
			CalendarSupport.Attendees.ATTENDEE_STATUS_DECLINED=android.provider.CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED;
			CalendarSupport.Attendees.ATTENDEE_STATUS_INVITED=android.provider.CalendarContract.Attendees.ATTENDEE_STATUS_INVITED;
			CalendarSupport.Attendees.ATTENDEE_STATUS_TENTATIVE=android.provider.CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE;
		
			// These are the codes held in the ATTENDEE_TYPE column.
			CalendarSupport.Attendees.TYPE_NONE=android.provider.CalendarContract.Attendees.TYPE_NONE;
			CalendarSupport.Attendees.TYPE_REQUIRED=android.provider.CalendarContract.Attendees.TYPE_REQUIRED;
			CalendarSupport.Attendees.TYPE_OPTIONAL=android.provider.CalendarContract.Attendees.TYPE_OPTIONAL;
		
			// These are the codes held in the ATTENDEE_RELATIONSHIP column.
			CalendarSupport.Attendees.RELATIONSHIP_NONE=android.provider.CalendarContract.Attendees.RELATIONSHIP_NONE;
			CalendarSupport.Attendees.RELATIONSHIP_ATTENDEE=android.provider.CalendarContract.Attendees.RELATIONSHIP_ATTENDEE;
			CalendarSupport.Attendees.RELATIONSHIP_ORGANIZER=android.provider.CalendarContract.Attendees.RELATIONSHIP_ORGANIZER;
			CalendarSupport.Attendees.RELATIONSHIP_PERFORMER=android.provider.CalendarContract.Attendees.RELATIONSHIP_PERFORMER;
			CalendarSupport.Attendees.RELATIONSHIP_SPEAKER=android.provider.CalendarContract.Attendees.RELATIONSHIP_SPEAKER;
		
			// The Reminders table rows also link to events through EVENT_ID, with MINUTES giving
			// the lead time of each reminder.
			CalendarSupport.Reminders.CONTENT_URI=android.provider.CalendarContract.Reminders.CONTENT_URI;
			CalendarSupport.Reminders.EVENT_ID=android.provider.CalendarContract.Reminders.EVENT_ID;
			CalendarSupport.Reminders.METHOD=android.provider.CalendarContract.Reminders.METHOD;
			CalendarSupport.Reminders.MINUTES=android.provider.CalendarContract.Reminders.MINUTES;
		
			// These are the codes held in the Reminders METHOD column.
			CalendarSupport.Reminders.METHOD_DEFAULT=android.provider.CalendarContract.Reminders.METHOD_DEFAULT;
			CalendarSupport.Reminders.METHOD_ALERT=android.provider.CalendarContract.Reminders.METHOD_ALERT;
			CalendarSupport.Reminders.METHOD_EMAIL=android.provider.CalendarContract.Reminders.METHOD_EMAIL;
			CalendarSupport.Reminders.METHOD_SMS=android.provider.CalendarContract.Reminders.METHOD_SMS;
		
			// This is the same URI that was already stored in CalendarSupport.CALENDER_CONTENT_URI
			// at the top of the method.
			CalendarSupport.Calendars.CONTENT_URI=Calendars.CONTENT_URI;
			CalendarSupport.Calendars.ACCOUNT_NAME=Calendars.ACCOUNT_NAME;
			CalendarSupport.Calendars.NAME=Calendars.NAME;
			CalendarSupport.Calendars.CALENDAR_DISPLAY_NAME=Calendars.CALENDAR_DISPLAY_NAME;
			CalendarSupport.Calendars.ACCOUNT_TYPE=Calendars.ACCOUNT_TYPE;
			CalendarSupport.Calendars.CALENDAR_COLOR=Calendars.CALENDAR_COLOR;
			CalendarSupport.Calendars.CALENDAR_ACCESS_LEVEL=Calendars.CALENDAR_ACCESS_LEVEL;
			CalendarSupport.Calendars.OWNER_ACCOUNT=Calendars.OWNER_ACCOUNT;
			CalendarSupport.Calendars.VISIBLE=Calendars.VISIBLE;
			CalendarSupport.Calendars.MAX_REMINDERS=Calendars.MAX_REMINDERS;
			CalendarSupport.Calendars.CALENDAR_TIME_ZONE=Calendars.CALENDAR_TIME_ZONE;
			// This is the value of CALENDAR_ACCESS_LEVEL that marks the owner's full access.
			CalendarSupport.Calendars.CAL_ACCESS_OWNER=Calendars.CAL_ACCESS_OWNER;
    }
}
