package stubphone;

/**
 * Stands in for the phone calendar app's provider (content://com.lenovo.app.calendar): its
 * birthdays (birthday), schedules (todo) and the local-id/cloud-id mapping of them (sync).
 */
public class CalendarAppStandIn extends SqlProvider {
    public CalendarAppStandIn() {
        table("sync", "cid INTEGER, sid INTEGER, username TEXT, type INTEGER, ex1 TEXT, ex2 TEXT, ex3 TEXT, ex4 TEXT,"
                + " ex5 TEXT");
        table("birthday", "Name TEXT, PhoneNum TEXT, RawContactId INTEGER, year INTEGER, month INTEGER, day INTEGER,"
                + " IsLunar INTEGER, ignoreYear INTEGER, sex INTEGER, note TEXT, photo_uri TEXT, HasAlarm INTEGER,"
                + " AlertTime INTEGER, birthday_reminders INTEGER, next_alarm_time INTEGER, is_deleted INTEGER DEFAULT 0,"
                + " is_imported INTEGER, is_system_headicon INTEGER, local_last_modified_time INTEGER,"
                + " net_last_modified_time INTEGER, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT");
        table("todo", "summary TEXT, description TEXT, location TEXT, category TEXT, classification TEXT,"
                + " completed INTEGER, created INTEGER, due INTEGER, last_mod INTEGER, percent_complete INTEGER,"
                + " priority INTEGER, status INTEGER, type INTEGER, has_alarm INTEGER, \"trigger\" INTEGER, org TEXT,"
                + " flight_id TEXT, from_location TEXT, to_location TEXT, geographic_position TEXT, sms_id TEXT");
    }
}
