package com.lenovo.leos.cloud.sync.remote.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;

import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.util.lsf.LsfService4_2_1;
import com.lenovo.leos.cloud.sync.remote.aidl.IRemoteTaskCallback;
import com.lenovo.leos.cloud.sync.remote.aidl.IRemoteTaskService;
import com.lenovo.lsf.lenovoid.userauth.NormalUserAuth;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubphone.PhoneStandIns;
import stubserver.CloudServer;

/** Another app binds the task service, starts a contact backup and hears its progress and end. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTaskServiceTest {
    @BeforeClass
    public static void startServer() {
        CloudServer.start();
    }

    @AfterClass
    public static void stopServer() {
        CloudServer.stop();
    }

    @Test
    public void boundCallerStartsAContactBackupAndHearsItsEnd() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PhoneStandIns.register();
        TheApp.init(app);
        assertNull(NormalUserAuth.signIn(app, "ivan", "secret"));
        LcpConfigHub.init().setLenovoPsService(new LsfService4_2_1());
        ContentValues raw = new ContentValues();
        raw.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "Local Phone Account");
        long id = Long.parseLong(app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, raw).getLastPathSegment());
        ContentValues name = new ContentValues();
        name.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        name.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        name.put(ContactsContract.Data.DATA1, "Ada Lovelace");
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, name);

        Intent bind = new Intent().setClassName(app, RemoteTaskService.class.getName());
        IRemoteTaskService service = IRemoteTaskService.Stub.asInterface(
                Robolectric.buildService(RemoteTaskService.class, bind).create().get().onBind(bind));
        assertTrue(service.isUserLogin());
        final List<String> finished = new ArrayList<>();
        service.registerCallback(new IRemoteTaskCallback.Stub() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onFinish(String message) {
                finished.add(message);
            }
        });
        service.startBackupTask("contact");
        assertTrue(service.isTaskRunning());
        for (int i = 0; i < 600 && finished.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull(finished.isEmpty() ? null : finished.get(0));
        // The finish text counts the contact the backup added.
        assertTrue(finished.get(0), finished.get(0).contains("tip insert first msg1"));
        assertFalse(service.isTaskRunning());
    }
}
