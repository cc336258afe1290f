/*
 * Declares the data-access contract for local calendars and events: single and bulk lookups,
 * deletes by id, inserts and updates that may throw checked exceptions, and a build-version check.
 */
package com.lenovo.leos.cloud.sync.calendar.dao;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Calendar;
import com.lenovo.leos.cloud.sync.calendar.dao.vo.Event;

import java.util.List;

public interface CalendarDao {

	Calendar queryCalendarById(Long id);

	List<Calendar> queryCalendars();


	List<Event> queryEventsByCalendarId(Long id);

	Event queryEventById(Long id);

	List<Event> queryEvents();


	void deleteCalendarById(Long id);

	void deleteEventById(Long id);

	Long insertEvent(Event event) throws Exception;
	
	void insertEvents(List<Event> events) throws Exception;
	
	Long insertCalendar(Calendar cal) throws Exception;

	Long updateEvent(Event event) throws Exception;

	Long updateCalendar(Calendar cal);

	int checkBuildVersion();
	
	/**
	 * Interface fields are implicitly static and final, so every implementation shares this
	 * account type and name.
	 */
	public final static String ACCOUNT_TYPE="LOCAL";
	
	public final static String ACCOUNT_NAME="lesync_local_name";
}
