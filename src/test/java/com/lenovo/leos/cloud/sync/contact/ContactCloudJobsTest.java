package com.lenovo.leos.cloud.sync.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.common.util.lsf.LsfService4_2_1;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.clearup.ClearupRecord;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.clearup.ContactAutoClearupService;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.ContactSyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.sdcard.task.ContactSDCardBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.sdcard.task.ContactSDCardRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.lcp.wrap.LCPOptions;
import com.lenovo.leos.cloud.sync.common.auto.ContactObserver;
import com.lenovo.leos.cloud.sync.common.auto.LeSyncAppInitWork;
import com.lenovo.leos.cloud.sync.UIv5.V5MainData;
import com.lenovo.leos.cloud.sync.combine.service.MergeContactDao;
import com.lenovo.leos.cloud.sync.combine.service.entity.ContactSimpleInfo;
import com.lenovo.leos.cloud.sync.combine.util.MergerContactDaoFactory;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.contact.adapter.ContactRecycleBinListAdapter;
import com.lenovo.leos.cloud.sync.contact.task.CloudCoverLocalTask;
import com.lenovo.leos.cloud.sync.contact.task.ContactRecycleBinTask;
import com.lenovo.leos.cloud.sync.contact.task.LocalCoverCloudTask;
import com.lenovo.leos.cloud.sync.contact.task.net.PhotoStreamUploader;
import com.lenovo.leos.cloud.sync.contact.task.vo.RecyclableContact;
import com.lenovo.lsf.lenovoid.userauth.NormalUserAuth;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import stubphone.ContactsStandIn;
import stubphone.PhoneStandIns;
import stubserver.CloudServer;

/** The contact jobs (with the cloud and on the phone), through the app's tasks, the phone's and the server's stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ContactCloudJobsTest {
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Field shared = ContextUtil.class.getDeclaredField("app");
        shared.setAccessible(true);
        shared.set(null, context);
        TheApp.init(RuntimeEnvironment.getApplication());
        CloudServer.start();
        PhoneStandIns.register();
        resolver = context.getContentResolver();
        // Contacts allowed, the start registers the contacts observer (the app's singletons afresh).
        for (Class<?> c : new Class<?>[] {LeSyncAppInitWork.class, ContactObserver.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS");
        LeSyncAppInitWork.I().registerContactObserver();
        assertEquals(null, NormalUserAuth.signIn(context, "ann" + System.nanoTime(), "secret"));
        LcpConfigHub.init().setLenovoPsService(new LsfService4_2_1());
    }

    @After
    public void tearDown() {
        CloudServer.stop();
    }

    private void insert(String given, String family, String phone) {
        Uri raw = resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
        long id = Long.parseLong(raw.getLastPathSegment());
        ContentValues name = new ContentValues();
        name.put("raw_contact_id", id);
        name.put("mimetype", "vnd.android.cursor.item/name");
        name.put("data1", given + " " + family);
        name.put("data2", given);
        name.put("data3", family);
        resolver.insert(ContactsContract.Data.CONTENT_URI, name);
        ContentValues number = new ContentValues();
        number.put("raw_contact_id", id);
        number.put("mimetype", "vnd.android.cursor.item/phone_v2");
        number.put("data1", phone);
        number.put("data2", "2");
        resolver.insert(ContactsContract.Data.CONTENT_URI, number);
    }

    /** The phone's contacts as "name:number", sorted. */
    private String phone() {
        TreeSet<String> out = new TreeSet<>();
        Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI, new String[]{"raw_contact_id", "mimetype", "data1"},
                "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE deleted=0)", null, "raw_contact_id");
        Map<Long, String> names = new java.util.HashMap<>();
        Map<Long, String> numbers = new java.util.HashMap<>();
        while (c.moveToNext()) {
            (c.getString(1).endsWith("/name") ? names : numbers).put(c.getLong(0), c.getString(2));
        }
        c.close();
        for (Long id : names.keySet()) out.add(names.get(id) + ":" + numbers.get(id));
        return out.toString();
    }

    /** The provider tells of the phone's changes; the contacts observer hears them and, once they settle, lets the app read them again. */
    private void settle() throws InterruptedException {
        resolver.notifyChange(ContactsContract.Data.CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(2600);
    }

    private void deleteAll() throws InterruptedException {
        resolver.delete(ContactsContract.RawContacts.CONTENT_URI, null, null);
        resolver.delete(ContactsContract.Data.CONTENT_URI, null, null);
        settle();
    }

    private static final String THREE = "[Ann Lee:13800000001, Bob Ray:13800000002, Cy Ode:13800000003]";

    /** Runs a two-way sync to its end, the state it keeps saved in the background too. */
    private static void sync() throws InterruptedException {
        ContactSyncTask sync = new ContactSyncTask();
        sync.start();
        assertEquals(0, sync.getResult());
        while (ContactSyncTask.isDoingSnapshot()) Thread.sleep(20);
    }

    private void backupThree() throws InterruptedException {
        insert("Ann", "Lee", "13800000001");
        insert("Bob", "Ray", "13800000002");
        insert("Cy", "Ode", "13800000003");
        sync();
    }

    @Test
    public void syncBacksUpAndTheCloudCountsThem() throws Exception {
        backupThree();
        assertEquals(3, ContactUtil.doQueryCloudContactNumber());
    }

    /** On Wi-Fi a sync also compares the contacts' photos with the server's (v5/photo/checksum) before it backs them up. */
    @Test
    public void syncOnWifiChecksThePhotosToo() throws Exception {
        PhoneStandIns.setWifi(true);
        backupThree();
        assertEquals(3, ContactUtil.doQueryCloudContactNumber());
    }

    @Test
    public void cloudPrimaryRestoreBringsTheContactsBack() throws Exception {
        backupThree();
        deleteAll();
        CloudCoverLocalTask restore = new CloudCoverLocalTask(TaskID.RestoreTaskID.RECOVER);
        restore.start();
        assertEquals(0, restore.getResult());
        assertEquals(THREE, phone());
    }

    /** The phone's contacts, where the user cancels a restore just as its batch of contacts is written. */
    public static class CancelledWhileWriting extends ContactsStandIn {
        static CloudCoverLocalTask restore;

        @Override
        public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
                throws OperationApplicationException {
            ContentProviderResult[] results = super.applyBatch(operations);
            if (restore != null) restore.cancel();
            return results;
        }
    }

    @Test
    public void cloudPrimaryRestoreCancelledWhileWritingKeepsThePhonesContacts() throws Exception {
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.android.contacts";
        ShadowContentResolver.registerProviderInternal(info.authority,
                Robolectric.buildContentProvider(CancelledWhileWriting.class).create(info).get());
        backupThree();
        deleteAll();
        insert("Dee", "Fox", "13800000004");
        settle();
        CloudCoverLocalTask restore = new CloudCoverLocalTask(TaskID.RestoreTaskID.RECOVER);
        CancelledWhileWriting.restore = restore;
        try {
            restore.start();
        } finally {
            CancelledWhileWriting.restore = null;
        }
        assertEquals(1, restore.getResult());
        assertEquals("[Dee Fox:13800000004]", phone());
    }

    /** The phone's contacts, whose store takes no batch of changes (as when it is full). */
    public static class TakesNoBatch extends ContactsStandIn {
        @Override
        public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
                throws OperationApplicationException {
            throw new OperationApplicationException("database or disk is full");
        }
    }

    @Test
    public void sdCardRestoreWhoseContactsAreNotWrittenIsNotReportedAsDone() throws Exception {
        insert("Ann", "Lee", "13800000001");
        LCPOptions.I().backupLeSyncSdcard(LCPOptions.MobilePhoneTypeName.LeSync);
        final String file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "contact.zip").getPath();
        ContactSDCardBackupTask backup = new ContactSDCardBackupTask();
        backup.setProblemResolver((key, args) -> ContactSDCardBackupTask.CONTACT_BACKUP_FILE_FULL_PATH.equals(key) ? file : null);
        backup.start();
        assertEquals(0, backup.getResult());
        deleteAll();
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.android.contacts";
        ShadowContentResolver.registerProviderInternal(info.authority,
                Robolectric.buildContentProvider(TakesNoBatch.class).create(info).get());
        ContactSDCardRestoreTask restore = new ContactSDCardRestoreTask(file);
        restore.setProblemResolver((key, args) -> null);
        restore.start();
        assertEquals(201, restore.getResult());
    }

    @Test
    public void localPrimaryReplacesTheCloudsContacts() throws Exception {
        backupThree();
        deleteAll();
        insert("Dee", "Fox", "13800000004");
        settle();
        LocalCoverCloudTask replace = new LocalCoverCloudTask(TaskID.BackupTaskID.RECOVER);
        replace.start();
        assertEquals(0, replace.getResult());
        assertEquals(1, ContactUtil.doQueryCloudContactNumber());
    }

    @Test
    public void contactDeletedAndSyncedIsRecoveredFromTheRecycleBin() throws Exception {
        backupThree();
        resolver.delete(ContactsContract.RawContacts.CONTENT_URI, "_id=1", null);
        resolver.delete(ContactsContract.Data.CONTENT_URI, "raw_contact_id=1", null);
        settle();
        sync();
        assertEquals(2, ContactUtil.doQueryCloudContactNumber());

        ContactRecycleBinTask bin = new ContactRecycleBinTask(RuntimeEnvironment.getApplication());
        final List<Map<String, Object>> answers = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        bin.queryRecyclableContacts(0, "", result -> {
            answers.add(result);
            done.countDown();
        });
        done.await(20, TimeUnit.SECONDS);
        @SuppressWarnings("unchecked")
        List<RecyclableContact> deleted = (List<RecyclableContact>) answers.get(0).get(ContactRecycleBinTask.RECYCLEBIN_DATA_LIST);
        assertEquals(1, deleted.size());
        assertEquals("Ann Lee", deleted.get(0).displayName);
        assertEquals(0, bin.syncRecycleContacts(false, deleted, null).getInt("result"));
        assertEquals(THREE, phone());
        assertEquals(3, ContactUtil.doQueryCloudContactNumber());
    }

    /** A recycle-bin row that the list shows again for another contact keeps the user's ticks and shows that contact's own update text. */
    @Test
    public void recycleBinRowShownAgainForAnotherContactKeepsTheTicks() {
        RecyclableContact ann = new RecyclableContact();
        ann.sid = 101L;
        ann.displayName = "Ann Lee";
        ann.updated = "2024-01-02";
        RecyclableContact bob = new RecyclableContact();
        bob.sid = 102L;
        bob.displayName = "Bob Ray";
        bob.updated = "";
        List<RecyclableContact> bin = new ArrayList<>();
        bin.add(ann);
        bin.add(bob);
        ContactRecycleBinListAdapter adapter = new ContactRecycleBinListAdapter(RuntimeEnvironment.getApplication(), bin, count -> { });
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        View bobRow = adapter.getView(1, null, list);
        ((CheckBox) bobRow.findViewById(R.id.check_box)).setChecked(true);
        View row = adapter.getView(0, null, list);
        // The list scrolls: Ann's row now shows Bob.
        adapter.getView(1, row, list);
        assertEquals(1, adapter.getSelectedContacts().size());
        assertEquals("Bob Ray", adapter.getSelectedContacts().get(0).displayName);
        assertEquals("", ((TextView) row.findViewById(R.id.update)).getText().toString());
    }

    @Test
    public void twoContactsOfOneNameMergeIntoOneWithBothRows() {
        insert("Ann", "Lee", "13800000001");
        insert("Ann", "Lee", "13800000009");
        MergeContactDao dao = MergerContactDaoFactory.getMergeContactDao(RuntimeEnvironment.getApplication());
        ArrayList<Set<Integer>> groups = new ArrayList<>();
        for (List<ContactSimpleInfo> group : V5MainData.INSTANCE.hasMergeContacts(RuntimeEnvironment.getApplication())) {
            Set<Integer> ids = new HashSet<>();
            for (ContactSimpleInfo c : group) ids.add(c.getRawContactId());
            groups.add(ids);
        }
        assertEquals(1, dao.mergeAll(groups));
        Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI, new String[]{"raw_contact_id"},
                "mimetype=? AND raw_contact_id IN (SELECT _id FROM raw_contacts WHERE deleted=0)",
                new String[]{"vnd.android.cursor.item/phone_v2"}, null);
        assertEquals(2, c.getCount());
        c.close();
        Cursor raw = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{"_id"}, "deleted=0", null, null);
        assertEquals(1, raw.getCount());
        raw.close();
    }

    /** A merge whose rows the phone does not write stops with the failure instead of counting the group as merged. */
    @Test
    public void mergeThePhoneDoesNotWriteFails() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.android.contacts";
        ShadowContentResolver.registerProviderInternal(info.authority,
                Robolectric.buildContentProvider(TakesNoBatch.class).create(info).get());
        insert("Ann", "Lee", "13800000001");
        insert("Ann", "Lee", "13800000009");
        MergeContactDao dao = MergerContactDaoFactory.getMergeContactDao(RuntimeEnvironment.getApplication());
        ArrayList<Set<Integer>> groups = new ArrayList<>();
        for (List<ContactSimpleInfo> group : V5MainData.INSTANCE.hasMergeContacts(RuntimeEnvironment.getApplication())) {
            Set<Integer> ids = new HashSet<>();
            for (ContactSimpleInfo c : group) ids.add(c.getRawContactId());
            groups.add(ids);
        }
        assertEquals(1, groups.size());
        assertThrows(RuntimeException.class, () -> dao.mergeAll(groups));
    }

    /** Auto merge: two pairs merged by number, then their kept contacts by the address they share, give one record of all four. */
    @Test
    public void autoMergeOfTwoMergedPairsRecordsAllFourOnce() throws Exception {
        insert("Ann", "Lee", "13800000001");
        insert("Ann", "Lee", "13800000001");
        insert("Ann", "Lee", "13800000002");
        insert("Ann", "Lee", "13800000002");
        for (long id : new long[] {1, 3}) {
            ContentValues email = new ContentValues();
            email.put("raw_contact_id", id);
            email.put("mimetype", "vnd.android.cursor.item/email_v2");
            email.put("data1", "ann@example.com");
            email.put("data2", "1");
            resolver.insert(ContactsContract.Data.CONTENT_URI, email);
        }
        settle();
        Map<Integer, ClearupRecord> records = new ContactAutoClearupService().clearup();
        assertEquals(1, records.size());
        assertEquals(4, records.values().iterator().next().from.size());
    }

    /** A contact photo upload that finds the server gone while the phone is online fails instead of passing quietly. */
    @Test
    public void photoUploadToAServerGoneAwayFails() {
        PhotoStreamUploader uploader = new PhotoStreamUploader(RuntimeEnvironment.getApplication(), "v4/stream/photobackup.action");
        uploader.addMimeItem("101", new ByteArrayInputStream(new byte[] {1, 2, 3}));
        CloudServer.stop();
        assertThrows(IOException.class, uploader::execute);
    }
}
