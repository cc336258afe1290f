package com.lenovo.leos.cloud.sync.calendar.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
}
