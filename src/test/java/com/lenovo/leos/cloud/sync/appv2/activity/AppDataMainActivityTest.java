package com.lenovo.leos.cloud.sync.appv2.activity;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppInfo;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.appv2.adapter.AppListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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

    @Test
    public void removingARowCountsTheAppsThatStaySelected() {
        AppDataMainActivity activity = Robolectric.buildActivity(AppDataMainActivity.class).setup().get();
        List<AppInfo> apps = new ArrayList<>();
        for (String name : new String[] {"notes", "maps", "mail"}) {
            CloudAppInfo app = new CloudAppInfo();
            app.setName(name);
            app.setPackageName("com.example." + name);
            apps.add(app);
        }
        final int[] shown = new int[1];
        AppListAdapter adapter = new AppListAdapter(activity, apps, (selected, total) -> shown[0] = selected);
        adapter.selectAll(true);
        adapter.removeItem(0);
        assertEquals(2, adapter.getSelectCount());
        assertEquals(2, shown[0]);
    }
}
