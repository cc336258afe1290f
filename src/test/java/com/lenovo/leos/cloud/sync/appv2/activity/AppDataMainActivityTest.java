package com.lenovo.leos.cloud.sync.appv2.activity;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppDataMainActivityTest {

    @Test
    public void theNumbersShowTheAppStatisticsAndAnUnknownLocalCountAsBlank() {
        AppDataMainActivity activity = Robolectric.buildActivity(AppDataMainActivity.class).setup().get();
        Map<String, String> statistics = new HashMap<>();
        statistics.put("APP_LOCAL", "12");
        statistics.put("APP_DATA_REMOTE", "7");
        activity.onRefreshNumber(statistics);
        TextView local = activity.findViewById(R.id.number_local);
        TextView cloud = activity.findViewById(R.id.number_cloud);
        assertEquals("12", local.getText().toString());
        assertEquals("7", cloud.getText().toString());

        statistics.put("APP_LOCAL", "-1");
        activity.onRefreshNumber(statistics);
        assertEquals(" ", local.getText().toString());
    }
}
