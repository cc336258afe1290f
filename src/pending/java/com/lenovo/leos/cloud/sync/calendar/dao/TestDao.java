/*
 * Android test cases that create a CalendarDaoImpl on the test context and call its query, delete,
 * insert and update methods with hard-coded ids such as 1, 3, 652, 655 and 657. No test asserts
 * anything. A test fails only when a call throws, for instance when a missing row makes a lookup
 * return null before toString. Each test method builds its own DAO instance, so no state carries
 * between tests through the field.
 */
package com.lenovo.leos.cloud.sync.calendar.dao;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.test.AndroidTestCase;
import android.util.Log;

import com.lenovo.leos.cloud.sync.calendar.dao.vo.Attendee;
import com.lenovo.leos.cloud.sync.calendar.dao.vo.Calendar;
import com.lenovo.leos.cloud.sync.calendar.dao.vo.Event;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Reminder;

import java.util.ArrayList;
import java.util.List;

public class TestDao extends AndroidTestCase{
	
	private static final String TAG = "testDao";
	/**
	 * Typed as the implementation because testupdateReminder calls updateReminder, which
	 * CalendarDao does not declare.
	 */
	private CalendarDaoImpl calendarDao;
	public void testqueryCalendars() {
		calendarDao = new CalendarDaoImpl(getContext());
		List<Calendar> calendars=calendarDao.queryCalendars();
		for(Calendar tmpCal : calendars){
			Log.d(TAG, tmpCal.toString());
		}
	}

	public void testqueryCalendarById() {
		calendarDao = new CalendarDaoImpl(getContext());
		// If no calendar with id 1 exists and the query returns null, toString throws and the test
		// fails.
		Log.d(TAG, calendarDao.queryCalendarById(1l).toString());
	}

	
	public void testqueryEventsByCalendarId() {
		calendarDao = new CalendarDaoImpl(getContext());
		List<Event> events=calendarDao.queryEventsByCalendarId(1l);
		Log.d(TAG, "event size---->"+events.size()+"--------");
		for(Event tEvent : events){
			Log.d(TAG, tEvent.toString());
		}
	}

	public void testqueryEventById() {
		calendarDao = new CalendarDaoImpl(getContext());
		Log.d(TAG, calendarDao.queryEventById(652l).toString());
	}

	public void testdeleteCalendarById() {
		calendarDao = new CalendarDaoImpl(getContext());
		calendarDao.deleteCalendarById(2l);
	}

	public void testInsertEvent() {
		calendarDao = new CalendarDaoImpl(getContext());
		Event event = new Event();
		java.util.Calendar beginTime = java.util.Calendar.getInstance();
		// The month argument of java.util.Calendar.set is zero-based. This overload leaves seconds
		// and milliseconds at the current time's values.
		beginTime.set(2012, 9, 14, 7, 30);
		long startMillis = beginTime.getTimeInMillis();
		java.util.Calendar endTime = java.util.Calendar.getInstance();
		endTime.set(2012, 9, 14, 8, 45);
		// Both instants carry the same leftover seconds, so the span is exactly 75 minutes, which
		// is 4,500,000 ms.
		long endMillis = endTime.getTimeInMillis();
		event.setDtStart(startMillis);
		event.setDtEnd(endMillis);
		event.setTitle("Jazzercise---------test");
		event.setDescription("Group workout");
		event.setEventTimezone("America/Los_Angeles");
		event.setCalendarId(1l);
		Reminder reminder=new Reminder();
		reminder.setMinute(15);
		reminder.setMethod(1);
		List<Reminder> reminders=new ArrayList<Reminder>();
		reminders.add(reminder);
		event.setReminders(reminders);
		Attendee attendee = new Attendee();
		attendee.setAttendeeEmail("test.user@mail.example");
		attendee.setAttendeeName("tester");
		List<Attendee> attendees=new ArrayList<Attendee>();
		attendees.add(attendee);
		event.setAttendees(attendees);
	}

	public void testUpdateEvent() {
		calendarDao = new CalendarDaoImpl(getContext());
		Event event2 = new Event();
		// The id picks which existing event the update targets. Only the fields set below are
		// given values.
		event2.set_id(3l);
		event2.setTitle("Jazzercise---------test43434343----modify");
		event2.setEventTimezone("America/Los_Angeles");
		event2.setCalendarId(1l);
		java.util.Calendar beginTime = java.util.Calendar.getInstance();
		beginTime.set(2012, 9, 14, 7, 30);
		long startMillis = beginTime.getTimeInMillis();
		java.util.Calendar endTime = java.util.Calendar.getInstance();
		endTime.set(2012, 9, 14, 8, 45);
		long endMillis = endTime.getTimeInMillis();
		event2.setEventLocation("软件园");
		event2.setDtStart(startMillis);
		event2.setDtEnd(endMillis);
		try {
			calendarDao.updateEvent(event2);
		} catch (Exception e) {
			// Checked exceptions are wrapped so the test method needs no throws clause and still
			// fails on error.
			throw new RuntimeException(e);
		}
	}
	public void testupdateReminder(){
		calendarDao = new CalendarDaoImpl(getContext());
		Reminder remider=new Reminder();
		remider.setMethod(2);
		calendarDao.updateReminder(657l, remider);
	}

	public void testDeleteEvent() {
		calendarDao = new CalendarDaoImpl(getContext());
		calendarDao.deleteEventById(655l);
	}

	public void testInsertCalendar() {
		calendarDao = new CalendarDaoImpl(getContext());
		Calendar calendar = new Calendar();
		calendar.setDisplayName("new local calendar displayname");
		calendar.setName("new local calendar name");
		calendar.setCalendarColor(-7829368);
		calendar.setCalendarAccessLevel(700);
		try {
			calendarDao.insertCalendar(calendar);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	public Account testGetAccount(){
		AccountManager manager=AccountManager.get(getContext());
		// Throws ArrayIndexOutOfBoundsException when the device has no accounts and getAccounts
		// returns an empty array.
		return manager.getAccounts()[0];
	}
	
	public void testUpdateCalendar(){
		calendarDao = new CalendarDaoImpl(getContext());
		Calendar cal = new Calendar();
		cal.setDisplayName("hahhahh-----test");
		// Only the display name and id are set, so the update is keyed to calendar 3. The returned
		// Long is ignored.
		cal.set_id(3l);
		calendarDao.updateCalendar(cal);
	}
}
