package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lenovo.leos.cloud.lcp.sync.modules.app.Status;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppGroupInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppInfo;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The server's app lists become the groups and apps the restore screens offer, and the backup
 * check becomes one status per package.
 */
@RunWith(RobolectricTestRunner.class)
public class AppListAnswerTest {

    private static final String GROUPS = "{\"result\":true,\"data\":{\"lastbackuptime\":\"2024-01-02\","
            + "\"appgrouplist\":["
            + "{\"gptitle\":\"Often used\",\"gporder\":2,\"appnum\":1,\"isSelect\":true,\"applist\":["
            + "{\"pn\":\"com.example.mail\",\"an\":\" Mail \",\"order\":5,\"ad\":1,\"vc\":12,\"vn\":\"1.2\",\"size\":3000}]},"
            + "{\"gptitle\":\"Others\",\"gporder\":1,\"appnum\":1,\"applist\":["
            + "{\"pkgname\":\"com.example.maps\",\"appname\":\"Maps\",\"iconurl\":\"http://icons.example/m.png\"}]}]}}";

    @Test
    public void restoreGroupsCarryTheirAppsAndSelection() throws JSONException {
        AppRevertResponse response = new AppRevertResponse(GROUPS);
        List<CloudAppGroupInfo> groups = response.parseCloudAppGroupInfo();

        assertEquals(0, response.getResult());
        assertEquals("2024-01-02", response.parseLastBackUpTime());
        assertEquals(2, groups.size());
        CloudAppGroupInfo often = groups.get(0);
        assertEquals("Often used", often.getTitle());
        assertEquals(2, often.getOrder());
        CloudAppInfo mail = often.getAppList().get(0);
        assertEquals("com.example.mail", mail.getPackageName());
        assertEquals("Mail", mail.getName());
        assertEquals(12, mail.getVersionCode());
        assertEquals(1, mail.isAd());
        assertTrue(mail.isSelected());
        CloudAppInfo maps = groups.get(1).getAppList().get(0);
        assertEquals("com.example.maps", maps.getPackageName());
        assertEquals("https://icons.example/m.png", maps.getIconUrl());
        assertFalse(maps.isSelected());
    }

    @Test
    public void recentGroupsUseTheSameListAndAGroupWithoutAppsFails() {
        try {
            new AppRecentGroupResponse("{\"result\":true,\"data\":{\"appgrouplist\":["
                    + "{\"gptitle\":\"x\",\"gporder\":1,\"appnum\":0}]}}").parseCloudAppGroupInfo();
            fail("a group without applist is refused");
        } catch (JSONException expected) {
            // the whole list is refused
        }
    }

    @Test
    public void backupCheckGivesOneStatusPerPackage() throws JSONException {
        BackupCheckResult result = (BackupCheckResult) new BackupCheckResult().parse(new JSONObject(
                "{\"result\":0,\"not_exist\":[\"a.new\"],\"exist\":[\"b.same\"],"
                        + "\"backuped\":[{\"pn\":\"c.old\",\"dbt\":\"1700000000\"}],\"new_version\":[\"d.up\"]}"));

        List<BackupStatus> statuses = result.getAppstatus();
        assertEquals(4, statuses.size());
        assertEquals("a.new", statuses.get(0).getPackageName());
        assertEquals(Status.NOT_EXISTS, statuses.get(0).getStatus());
        assertEquals(Status.EXISTS, statuses.get(1).getStatus());
        assertEquals(Status.BACKUPED, statuses.get(2).getStatus());
        assertEquals("1700000000", statuses.get(2).getBackupTime());
        assertEquals(Status.NEW_VERSION, statuses.get(3).getStatus());
        assertEquals(0, result.getResult());
    }

    @Test
    public void theSameAppWithAnotherSelectionAndProgressIsFoundInASet() throws JSONException {
        String json = "{\"pn\":\"com.example.mail\",\"an\":\"Mail\",\"vc\":12,\"vn\":\"1.2\",\"size\":3000}";
        CloudAppInfo listed = CloudAppInfo.fromJson(new JSONObject(json));
        CloudAppInfo ticked = CloudAppInfo.fromJson(new JSONObject(json));
        ticked.setSelected(!listed.isSelected());
        ticked.setCurrentProgress(50);
        Set<AppInfo> apps = new HashSet<>();
        apps.add(listed);

        assertEquals(listed, ticked);
        assertTrue(apps.contains(ticked));
    }
}
