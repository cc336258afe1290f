package com.lenovo.leos.cloud.sync.common.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.ContentObserver;
import android.provider.ContactsContract;

import androidx.fragment.app.FragmentActivity;

import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.common.auto.ContactObserver;
import com.lenovo.leos.cloud.sync.common.auto.LeSyncAppInitWork;
import com.lenovo.leos.cloud.sync.common.fragment.BaseFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Contacts allowed at a screen's prompt, not at the start: the contacts observer is registered then. */
@RunWith(RobolectricTestRunner.class)
public class ContactsGrantTest {

    private static boolean observed(Application app) {
        for (ContentObserver o : shadowOf(app.getContentResolver()).getContentObservers(ContactsContract.Data.CONTENT_URI)) {
            if (o instanceof ContactObserver) return true;
        }
        return false;
    }

    @Test
    public void contactsGrantedAtThePromptAreObserved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        stubphone.PhoneStandIns.register();
        java.lang.reflect.Field shared = com.lenovo.leos.cloud.lcp.wrap.ContextUtil.class.getDeclaredField("app");
        shared.setAccessible(true);
        shared.set(null, app);
        // The app's singletons start afresh with this test's application.
        for (Class<?> c : new Class<?>[] {LeSyncAppInitWork.class, ContactObserver.class}) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        SyncReaperActivity screen = Robolectric.buildActivity(SyncReaperActivity.class).setup().get();
        String[] contacts = {Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS};
        screen.requestPermissions(contacts, false);
        assertFalse(observed(app));
        shadowOf(app).grantPermissions(contacts);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0, 0});
        assertTrue(observed(app));
    }

    public static class Screen extends SyncReaperActivity {
        Boolean[] granted;

        @Override
        public void onPermissionResult(String[] array, Boolean[] result) {
            granted = result;
        }
    }

    @Test
    public void aScreenAskingContactsWithHeldStoragePromptsForThem() {
        String read = Manifest.permission.READ_EXTERNAL_STORAGE, write = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(read, write);
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        screen.requestPermissions(new String[] {write, read, Manifest.permission.READ_CONTACTS}, false);
        assertNull(screen.granted);
        assertArrayEquals(new String[] {Manifest.permission.READ_CONTACTS},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);
    }

    public static class Asker extends BaseFragment {
        Boolean[] granted;

        void ask(String... wanted) {
            requestPermissions(wanted, false);
        }

        @Override
        public void onPermissionResult(String[] array, Boolean[] result) {
            granted = result;
        }
    }

    @Test
    public void contactsAskedWithHeldStorageArePromptedForNotTakenAsGranted() {
        String read = Manifest.permission.READ_EXTERNAL_STORAGE, write = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(read, write);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Asker asker = new Asker();
        host.getSupportFragmentManager().beginTransaction().add(asker, "asker").commitNow();
        asker.ask(write, read, Manifest.permission.READ_CONTACTS);
        assertNull(asker.granted);
        assertArrayEquals(new String[] {Manifest.permission.READ_CONTACTS},
                shadowOf(host).getLastRequestedPermission().requestedPermissions);
    }
}
