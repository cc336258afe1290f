package com.lenovo.leos.cloud.sync.calendar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.view.View;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Reminder;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.calendar.dao.CalendarDaoImpl;
import com.lenovo.leos.cloud.sync.calendar.dao.vo.Event;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.TreeSet;

/**
 * The calendar screen shows the calendar counts of the statistics (not the call log's it is built
 * on), hides the cloud row, and its module (8) runs the calendar task holder as the current task.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarMainActivityTest {

    @Test
    public void showsCalendarCountsAndRunsTheCalendarHolder() {
        StatisticsInfoDataSource.getInstance(RuntimeEnvironment.getApplication())
                .getStatisticsData().put("CALENDAR_LOCAL", "7");
        CalendarMainActivity activity = Robolectric.buildActivity(CalendarMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("7", ((TextView) activity.findViewById(R.id.number_local)).getText().toString());
        View cloudNumber = activity.findViewById(R.id.number_cloud);
        assertEquals(View.INVISIBLE, ((View) cloudNumber.getParent()).getVisibility());

        TaskHoldersManager.init(2, 8);
        assertEquals(8, TaskHoldersManager.getCurrent().getCurrentStatus().moduleId);
        TaskHoldersManager.clearCurrentTask();
    }

    @Test
    public void restoreSuccessNegativeButtonOpensTheCalendar() throws Exception {
        CalendarMainActivity activity = Robolectric.buildActivity(CalendarMainActivity.class).setup().get();
        java.lang.reflect.Field taskType = activity.getClass().getSuperclass().getDeclaredField("taskType");
        taskType.setAccessible(true);
        taskType.setInt(activity, 2);
        TaskInfo info = new TaskInfo();
        info.operationType = 2;
        while (shadowOf(activity).getNextStartedActivity() != null) { }

        activity.createSuccessDialog(info).getButtonById(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertTrue(started.getSelector() != null && started.getSelector().hasCategory(Intent.CATEGORY_APP_CALENDAR));
    }

    @Test
    public void restoredEventKeepsEachOfItsReminders() throws Exception {
        stubphone.PhoneStandIns.register();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues v = new ContentValues();
        v.put(Events.CALENDAR_ID, 1L);
        v.put(Events.TITLE, "Dentist");
        v.put(Events.DTSTART, 1765000000000L);
        v.put(Events.DTEND, 1765003600000L);
        v.put(Events.EVENT_TIMEZONE, "UTC");
        long id = Long.parseLong(resolver.insert(Events.CONTENT_URI, v).getLastPathSegment());
        for (int minutes : new int[] {5, 60}) {
            ContentValues r = new ContentValues();
            r.put(Reminders.EVENT_ID, id);
            r.put(Reminders.MINUTES, minutes);
            resolver.insert(Reminders.CONTENT_URI, r);
        }

        Event event = new Event();
        event.set_id(id);
        event.setCalendarId(1L);
        event.setTitle("Dentist");
        event.setDtStart(1765000000000L);
        event.setDtEnd(1765003600000L);
        event.setEventTimezone("UTC");
        Reminder early = new Reminder();
        early.setMinute(10);
        Reminder late = new Reminder();
        late.setMinute(30);
        event.setReminders(Arrays.asList(early, late));
        new CalendarDaoImpl(RuntimeEnvironment.getApplication()).updateEvent(event);

        TreeSet<Integer> minutes = new TreeSet<>();
        try (Cursor c = resolver.query(Reminders.CONTENT_URI, new String[] {Reminders.MINUTES},
                Reminders.EVENT_ID + " = ?", new String[] {String.valueOf(id)}, null)) {
            while (c.moveToNext()) {
                minutes.add(c.getInt(0));
            }
        }
        assertEquals("[10, 30]", minutes.toString());
    }
}
