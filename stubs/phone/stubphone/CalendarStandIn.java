package stubphone;

/**
 * Stands in for the phone's calendar provider (content://com.android.calendar): calendars, events,
 * reminders and attendees.
 */
public class CalendarStandIn extends SqlProvider {
    public CalendarStandIn() {
        table("calendars", "name TEXT, calendar_displayName TEXT, account_name TEXT, account_type TEXT,"
                + " calendar_color INTEGER, calendar_access_level INTEGER, ownerAccount TEXT, visible INTEGER,"
                + " maxReminders INTEGER, calendar_timezone TEXT, deleted INTEGER DEFAULT 0");
        table("events", "calendar_id INTEGER, title TEXT, eventLocation TEXT, description TEXT, organizer TEXT,"
                + " eventColor INTEGER, eventStatus INTEGER DEFAULT 0, allDay INTEGER DEFAULT 0, eventTimezone TEXT,"
                + " eventEndTimezone TEXT, dtstart INTEGER, dtend INTEGER, duration TEXT, rrule TEXT, rdate TEXT,"
                + " exrule TEXT, exdate TEXT, original_id TEXT, original_sync_id TEXT, originalInstanceTime INTEGER,"
                + " originalAllDay INTEGER, accessLevel INTEGER DEFAULT 0, availability INTEGER DEFAULT 0,"
                + " guestsCanModify INTEGER, guestsCanInviteOthers INTEGER, guestsCanSeeGuests INTEGER,"
                + " hasAttendeeData INTEGER, hasAlarm INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0");
        table("reminders", "event_id INTEGER, minutes INTEGER, method INTEGER");
        table("attendees", "event_id INTEGER, attendeeName TEXT, attendeeEmail TEXT, attendeeStatus INTEGER,"
                + " attendeeType INTEGER, attendeeRelationship INTEGER");
    }
}
