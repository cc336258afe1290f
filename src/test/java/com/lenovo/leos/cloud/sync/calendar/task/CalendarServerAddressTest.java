package com.lenovo.leos.cloud.sync.calendar.task;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.Utility;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.CloudServer;

/** The calendar tasks' requests go to the calendar service's address from its LDS address list. */
@RunWith(RobolectricTestRunner.class)
public class CalendarServerAddressTest {

    @BeforeClass
    public static void startServer() {
        CloudServer.start();
    }

    @AfterClass
    public static void stopServer() {
        CloudServer.stop();
    }

    @Test
    public void checksumAddressComesFromTheCalendarServiceList() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HttpURIMaker maker = Utility.getCalendarURIMaker(context, "v1/checksum.action?gzip=true");
        assertEquals("https://api.sync.example/calendarapi/v1/checksum.action?gzip=true",
                maker.make().toString().replaceFirst("&lpsust=.*", ""));
    }
}
