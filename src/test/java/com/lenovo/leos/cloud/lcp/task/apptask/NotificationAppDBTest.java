package com.lenovo.leos.cloud.lcp.task.apptask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The restore report keeps one entry per package (the latest wins), counts the apps that
 * installed, and survives being stored as a parcel.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationAppDBTest {

    private static NotificationAppInfo app(String pkg, boolean installed, long time) {
        NotificationAppInfo info = new NotificationAppInfo();
        info.setPackageName(pkg);
        info.setAppName(pkg.toUpperCase());
        info.setVersionName("1.0");
        info.setVersionCode(10);
        info.setInstallSuccess(installed);
        info.setInstallStatus(installed ? 1 : 2);
        info.setRestoredTime(time);
        return info;
    }

    @Test
    public void reportKeepsLatestEntryPerPackageAndSurvivesParcel() {
        NotificationAppDB db = new NotificationAppDB();
        assertFalse(db.hasData());
        db.addNotificationAppInfo(app("a.mail", false, 1));
        db.addNotificationAppInfo(app("b.maps", true, 2));
        db.addNotificationAppInfo(app("a.mail", true, 3));
        db.setRestoreStartTime(100);
        db.setRestoreEndTime(200);

        assertEquals(2, db.getNotificationAppInfos().size());
        assertEquals(2, db.getSuccessInstallCount());
        assertEquals("a.mail", db.getNotificationAppInfos().get(1).getPackageName());

        Parcel parcel = Parcel.obtain();
        db.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        NotificationAppDB back = NotificationAppDB.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        List<NotificationAppInfo> apps = back.getNotificationAppInfos();
        assertEquals(100, back.getLastResotreStartTime());
        assertEquals(2, apps.size());
        NotificationAppInfo mail = apps.get(1);
        assertEquals("a.mail", mail.getPackageName());
        assertEquals("A.MAIL", mail.getAppName());
        assertEquals("1.0", mail.getVersionName());
        assertEquals(10, mail.getVersionCode());
        assertTrue(mail.isInstallSuccess());
        assertEquals(1, mail.getInstallStatus());
        assertEquals(3, mail.getRestoredTime());
        assertFalse(apps.get(0).getPackageName().equals(mail.getPackageName()));
    }
}
