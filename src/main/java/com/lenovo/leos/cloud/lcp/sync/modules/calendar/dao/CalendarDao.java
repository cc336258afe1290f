/*
 * Declares the data-access operations the calendar sync code relies on for events and calendars:
 * counts, paged and whole queries, lookups by id, single and batch inserts, updates and deletes.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Calendar;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Event;

import java.util.List;

public interface CalendarDao {

	int getEventCount();
	List<Event> queryEvents(int limit, int offset);
	List<Event> queryEvents();
	Event queryEventById(Long id);
	List<Event> queryEventsByCalendarId(Long id);
	/**
	 * Insert and update methods declare a checked Exception that callers must handle;
	 * updateCalendar is the exception and declares none.
	 */
	Long insertEvent(Event event)throws Exception;
	void deleteEventById(Long id);
	Long updateEvent(Event event)throws Exception;
	List<Calendar> queryCalendars();
	Calendar queryCalendarById(Long id);
	Long insertCalendar(Calendar calendar) throws Exception;
	Long updateCalendar(Calendar calendar);
	void deleteCalendarById(Long id);
	int checkBuildVersion();
	void insertEvents(List<Event> events)throws Exception;
}
