package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import androidx.test.core.app.ApplicationProvider;

import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.Iterpreter;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.Composer;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.calendarSupport.ReminderSDcardRetoreTask;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.BackupZip;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.Constants;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.vcard.VCardEntryConstructor;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.zip.ZipRestoreEngine;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.category.calendar.protocal.CalendarSupport;
import com.lenovo.leos.cloud.lcp.sdcard.manager.query.work.SdCardScanWorkListener;
import com.lenovo.leos.cloud.lcp.sdcard.manager.query.work.StdFileSdCardScanWork;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.restoreentity.BackupInfo;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.restoreentity.StdFileBackupInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.CalendarSupportUriManager;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * Backs phone data up with BackupEngine into a folder and restores it with RestoreEngine.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreEngineTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private ContentResolver resolver;
    private File folder;

    /** Records each module's end result. */
    static class Recorder implements ProgressReporter {
        final List<String> results = new ArrayList<String>();

        @Override
        public void onStart(Composer composer) {
        }

        @Override
        public void onStart(Iterpreter composer) {
        }

        @Override
        public void onOneFinished(Composer composer, boolean result) {
        }

        @Override
        public void onOneFinished(Iterpreter composer, boolean result) {
        }

        @Override
        public void onEnd(Composer composer, BackupEngine.BackupResultType result) {
            results.add(composer.getModuleType() + ":" + result);
        }

        @Override
        public void onEnd(Iterpreter composer, BackupEngine.BackupResultType result) {
            results.add(composer.getModuleType() + ":" + result);
        }

        @Override
        public void onErr(IOException e) {
            results.add("err:" + e.getMessage());
        }
    }

    @Before
    public void setUp() throws IOException {
        context = ApplicationProvider.getApplicationContext();
        ContextUtil.init(context);
        stubphone.PhoneStandIns.register();
        resolver = context.getContentResolver();
        folder = tmp.newFolder("20240102030405");
    }

    private Recorder backup(int module) {
        Recorder recorder = new Recorder();
        BackupEngine engine = new BackupEngine(context, recorder);
        engine.setBackupModelList(new ArrayList<Integer>(Arrays.asList(module)));
        assertTrue(engine.startBackup(folder.getAbsolutePath()));
        return recorder;
    }

    private Recorder restore(int module) {
        Recorder recorder = new Recorder();
        RestoreEngine engine = new RestoreEngine(context, recorder);
        engine.setvCardInterpreter(new VCardEntryConstructor(-1073741824, new Account("Phone", "Local Phone Account")));
        engine.setRestoreModelList(new ArrayList<Integer>(Arrays.asList(module)));
        final List<Constants.RestoreResultType> done = new ArrayList<Constants.RestoreResultType>();
        engine.setOnRestoreEndListner(new RestoreEngine.OnRestoreDoneListner() {
            @Override
            public void onFinishRestore(Constants.RestoreResultType result) {
                done.add(result);
            }
        });
        engine.startRestore(folder.getAbsolutePath());
        assertEquals(Arrays.asList(Constants.RestoreResultType.Success), done);
        return recorder;
    }

    /** Rows of a table as sorted "a|b|c" strings of the given columns. */
    private TreeSet<String> rows(Uri uri, String selection, String... columns) {
        TreeSet<String> set = new TreeSet<String>();
        Cursor c = resolver.query(uri, columns, selection, null, null);
        while (c.moveToNext()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < columns.length; i++) {
                sb.append(i == 0 ? "" : "|").append(c.getString(i));
            }
            set.add(sb.toString());
        }
        c.close();
        return set;
    }

    private void addContact(String given, String family, String number, String email) {
        ContentValues raw = new ContentValues();
        raw.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "Local Phone Account");
        long id = Long.parseLong(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, raw).getLastPathSegment());
        ContentValues name = new ContentValues();
        name.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        name.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.GIVEN_NAME, given);
        name.put(StructuredName.FAMILY_NAME, family);
        name.put(StructuredName.DISPLAY_NAME, given + " " + family);
        resolver.insert(ContactsContract.Data.CONTENT_URI, name);
        ContentValues phone = new ContentValues();
        phone.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        phone.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        phone.put(Phone.NUMBER, number);
        phone.put(Phone.TYPE, Phone.TYPE_WORK);
        resolver.insert(ContactsContract.Data.CONTENT_URI, phone);
        ContentValues mail = new ContentValues();
        mail.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        mail.put(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        mail.put(Email.ADDRESS, email);
        mail.put(Email.TYPE, Email.TYPE_HOME);
        resolver.insert(ContactsContract.Data.CONTENT_URI, mail);
    }

    private TreeSet<String> contactData() {
        return rows(ContactsContract.Data.CONTENT_URI, null, "mimetype", "data1", "data2", "data3");
    }

    @Test
    public void contactsComeBackAfterBackupAndRestore() {
        addContact("Ada", "Lovelace", "+44 20 7946 0000", "ada@example.org");
        addContact("三", "张", "138 0013 8000", "zhang@example.org");
        TreeSet<String> before = contactData();

        assertEquals(Arrays.asList("1:Success"), backup(1).results);
        assertTrue(new File(folder, "Contact/contact.vcf").isFile());

        resolver.delete(ContactsContract.Data.CONTENT_URI, null, null);
        resolver.delete(ContactsContract.RawContacts.CONTENT_URI, null, null);
        assertEquals(Arrays.asList("1:Success"), restore(1).results);

        assertEquals(before, contactData());
        assertEquals(2, rows(ContactsContract.RawContacts.CONTENT_URI, "account_name='Phone'", "_id").size());
    }

    @Test
    public void messagesComeBackAfterBackupAndRestore() {
        ContentValues in = new ContentValues();
        in.put("address", "10086");
        in.put("body", "Balance: 12.50\nThanks 你好");
        in.put("date", 1700000000000L);
        in.put("read", 1);
        resolver.insert(Uri.parse("content://sms/inbox"), in);
        ContentValues out = new ContentValues();
        out.put("address", "+8613800138000");
        out.put("body", "On my way");
        out.put("date", 1700000100000L);
        out.put("read", 1);
        resolver.insert(Uri.parse("content://sms/sent"), out);
        TreeSet<String> before = rows(Uri.parse("content://sms"), null, "address", "body", "type", "date");

        assertEquals(Arrays.asList("2:Success"), backup(2).results);
        resolver.delete(Uri.parse("content://sms"), null, null);
        assertEquals(Arrays.asList("2:Success"), restore(2).results);

        assertEquals(before, rows(Uri.parse("content://sms"), null, "address", "body", "type", "date"));
    }

    @Test
    public void callLogComesBackAfterBackupAndRestore() {
        for (int i = 0; i < 3; i++) {
            ContentValues v = new ContentValues();
            v.put(CallLog.Calls.NUMBER, "5550" + i);
            v.put(CallLog.Calls.DATE, 1700000000000L + i * 60000L);
            v.put(CallLog.Calls.DURATION, 30 * i);
            v.put(CallLog.Calls.TYPE, 1 + i);
            resolver.insert(CallLog.Calls.CONTENT_URI, v);
        }
        TreeSet<String> before = rows(CallLog.Calls.CONTENT_URI, null, "number", "date", "duration", "type");

        assertEquals(Arrays.asList("512:Success"), backup(512).results);
        resolver.delete(CallLog.Calls.CONTENT_URI, null, null);
        assertEquals(Arrays.asList("512:Success"), restore(512).results);

        assertEquals(before, rows(CallLog.Calls.CONTENT_URI, null, "number", "date", "duration", "type"));
    }

    @Test
    public void calendarEventsComeBackAfterBackupAndRestore() {
        ContentValues cal = new ContentValues();
        cal.put("name", "Personal");
        resolver.insert(Uri.parse("content://com.android.calendar/calendars"), cal);
        ContentValues ev = new ContentValues();
        ev.put("calendar_id", 1);
        ev.put("title", "Dentist");
        ev.put("eventLocation", "Main Street 5");
        ev.put("description", "Bring the card");
        ev.put("dtstart", 1700000000000L);
        ev.put("dtend", 1700003600000L);
        ev.put("eventTimezone", "UTC");
        ev.put("hasAlarm", 1);
        Uri event = resolver.insert(Uri.parse("content://com.android.calendar/events"), ev);
        ContentValues rem = new ContentValues();
        rem.put("event_id", Long.parseLong(event.getLastPathSegment()));
        rem.put("minutes", 15);
        rem.put("method", 1);
        resolver.insert(Uri.parse("content://com.android.calendar/reminders"), rem);
        String[] cols = {"calendar_id", "title", "eventLocation", "description", "dtstart", "dtend"};
        TreeSet<String> before = rows(Uri.parse("content://com.android.calendar/events"), null, cols);

        assertEquals(Arrays.asList("8:Success"), backup(8).results);
        resolver.delete(Uri.parse("content://com.android.calendar/events"), null, null);
        resolver.delete(Uri.parse("content://com.android.calendar/reminders"), null, null);
        assertEquals(Arrays.asList("8:Success"), restore(8).results);

        assertEquals(before, rows(CalendarSupport.CALANDEREVENTURI, null, cols));
        assertEquals(new TreeSet<String>(Arrays.asList("15")),
                rows(Uri.parse("content://com.android.calendar/reminders"), null, "minutes"));
    }

    @Test
    public void damagedOrMissingBackupFilesRestoreNothing() throws IOException {
        File vcf = new File(folder, "Contact/contact.vcf");
        vcf.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(vcf);
        out.write(new byte[] {0x50, 0x4b, 0x03, 0x04, 0x00, 0x13, 0x37});
        out.close();
        File vcs = new File(folder, "Calendar/calendar.vcs");
        vcs.getParentFile().mkdirs();
        out = new FileOutputStream(vcs);
        out.write("BEGIN:VEVENT\r\nSUMMARY:half\r\n".getBytes("UTF-8"));
        out.close();

        assertEquals(Arrays.asList("1:EmptyData"), restore(1).results);
        assertEquals(Arrays.asList("8:EmptyData"), restore(8).results);
        // No Calllog folder at all.
        assertEquals(Arrays.asList("512:EmptyData"), restore(512).results);
        assertTrue(rows(ContactsContract.RawContacts.CONTENT_URI, null, "_id").isEmpty());
        assertTrue(rows(Uri.parse("content://com.android.calendar/events"), null, "_id").isEmpty());
    }

    private Recorder restoreJson(File bk) {
        Recorder recorder = new Recorder();
        com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.JsonRestoreEngine engine =
                new com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.JsonRestoreEngine(context, recorder);
        engine.setRestoreModelList(new ArrayList<Integer>(Arrays.asList(512)));
        engine.startRestore(bk.getAbsolutePath());
        return recorder;
    }

    @Test
    public void jsonBackupIsRestoredAndADamagedOneRestoresNothing() throws IOException {
        File bk = new File(folder, "backup.bk");
        FileOutputStream out = new FileOutputStream(bk);
        out.write(("{\"calllog_size\":\"2\",\"backup_time\":\"1700000000000\"}\n"
                + "{\"backup_type\":\"type_calllog\",\"date\":\"1700000000000\",\"number\":\"5551\","
                + "\"duration\":\"12\",\"new\":\"0\",\"type\":\"1\"}\n"
                + "{\"backup_type\":\"type_calllog\",\"date\":\"1700000060000\",\"number\":\"5552\","
                + "\"duration\":\"0\",\"new\":\"1\",\"type\":\"3\"}\n").getBytes("UTF-8"));
        out.close();

        assertEquals(Arrays.asList("512:Success"), restoreJson(bk).results);
        assertEquals(new TreeSet<String>(Arrays.asList("5551|12|1", "5552|0|3")),
                rows(CallLog.Calls.CONTENT_URI, null, "number", "duration", "type"));

        resolver.delete(CallLog.Calls.CONTENT_URI, null, null);
        out = new FileOutputStream(bk);
        out.write("{\"calllog_size\":\"2\"}{\"backup_type\":\"type_calllog\",\"number".getBytes("UTF-8"));
        out.close();
        restoreJson(bk);
        assertTrue(rows(CallLog.Calls.CONTENT_URI, null, "_id").isEmpty());
    }

    @Test
    public void jsonBackupIsRestoredThroughTheOverloadTakingTheModuleList() throws IOException {
        File bk = new File(folder, "backup.bk");
        FileOutputStream out = new FileOutputStream(bk);
        out.write(("{\"calllog_size\":\"1\",\"backup_time\":\"1700000000000\"}\n"
                + "{\"backup_type\":\"type_calllog\",\"date\":\"1700000000000\",\"number\":\"5551\","
                + "\"duration\":\"12\",\"new\":\"0\",\"type\":\"1\"}\n").getBytes("UTF-8"));
        out.close();

        Recorder recorder = new Recorder();
        com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.JsonRestoreEngine engine =
                new com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.JsonRestoreEngine(context, recorder);
        engine.startRestore(bk.getAbsolutePath(), new ArrayList<Integer>(Arrays.asList(512)));

        assertEquals(Arrays.asList("512:Success"), recorder.results);
        assertEquals(new TreeSet<String>(Arrays.asList("5551|12|1")),
                rows(CallLog.Calls.CONTENT_URI, null, "number", "duration", "type"));
    }

    @Test
    public void aJsonBackupWithAnAppWhoseApkIsBesideItRestoresToTheEnd() throws Exception {
        final File bk = new File(folder, "backup.bk");
        FileOutputStream out = new FileOutputStream(bk);
        out.write(("{\"app_size\":\"1\",\"backup_time\":\"1700000000000\"}\n"
                + "{\"backup_type\":\"type_app\",\"name\":\"com.example.notes\",\"label\":\"Notes\"}\n").getBytes("UTF-8"));
        out.close();
        new File(folder, "backup").mkdirs();
        new FileOutputStream(new File(folder, "backup/com.example.notes.apk")).close();

        final Recorder recorder = new Recorder();
        Thread restore = new Thread() {
            @Override
            public void run() {
                new com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.JsonRestoreEngine(context, recorder)
                        .startRestore(bk.getAbsolutePath(), new ArrayList<Integer>(Arrays.asList(16)));
            }
        };
        restore.setDaemon(true);
        restore.start();
        restore.join(15000);

        assertFalse(restore.isAlive());
        assertEquals(Arrays.asList("16:Success"), recorder.results);
    }

    @Test
    public void aMissingJsonBackupIsReportedAsFailed() {
        com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.JsonRestoreEngine engine =
                new com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.JsonRestoreEngine(context, new Recorder());
        final List<Constants.RestoreResultType> done = new ArrayList<Constants.RestoreResultType>();
        engine.setOnRestoreEndListner(new com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.JsonRestoreEngine.OnJsonRestoreDoneListner() {
            @Override
            public void onJsonFinishRestore(Constants.RestoreResultType result) {
                done.add(result);
            }
        });
        engine.setRestoreModelList(new ArrayList<Integer>(Arrays.asList(512)));
        engine.startRestore(new File(folder, "missing.bk").getAbsolutePath());

        assertEquals(Arrays.asList(Constants.RestoreResultType.Fail), done);
    }

    @Test
    public void aReminderRestoreFromAMissingFileKeepsTheLocalReminders() throws Exception {
        ContentValues v = new ContentValues();
        v.put("title", "Dentist");
        resolver.insert(CalendarSupportUriManager.LeReminderUri, v);

        new ReminderSDcardRetoreTask(new File(folder, "CALENDARSUPPORT-reminder.zip").getAbsolutePath(), null).startTask();

        assertEquals(new TreeSet<String>(Arrays.asList("Dentist")), rows(CalendarSupportUriManager.LeReminderUri, null, "title"));
    }

    @Test
    public void backupListShowsWhatWasWritten() {
        addContact("Ada", "Lovelace", "+44 20 7946 0000", "ada@example.org");
        ContentValues v = new ContentValues();
        v.put(CallLog.Calls.NUMBER, "55501");
        v.put(CallLog.Calls.DATE, 1700000000000L);
        v.put(CallLog.Calls.TYPE, 2);
        resolver.insert(CallLog.Calls.CONTENT_URI, v);
        resolver.insert(CallLog.Calls.CONTENT_URI, v);
        backup(1);
        backup(512);

        final List<BackupInfo> found = new ArrayList<BackupInfo>();
        StdFileSdCardScanWork work = new StdFileSdCardScanWork(Arrays.asList(tmp.getRoot().getAbsolutePath()));
        work.setListener(new SdCardScanWorkListener() {
            @Override
            public void finish(List<BackupInfo> items, boolean isCancel, Exception exception) {
                assertFalse(isCancel);
                found.addAll(items);
            }
        });
        work.start();

        assertEquals(1, found.size());
        StdFileBackupInfo info = (StdFileBackupInfo) found.get(0);
        assertEquals(1, info.getContact());
        assertEquals(2, info.getCall());
        assertEquals(0, info.getSms());
    }

    @Test
    public void zipRestoreRunTwiceRestoresEachModuleOnce() throws IOException {
        addContact("Ada", "Lovelace", "+44 20 7946 0000", "ada@example.org");
        backup(1);
        File zip = new File(tmp.getRoot(), "backup.zip");
        BackupZip archive = new BackupZip(zip.getAbsolutePath());
        archive.addFileByFileName(new File(folder, "Contact/contact.vcf").getAbsolutePath(), "Contact/contact.vcf");
        archive.finish();
        resolver.delete(ContactsContract.Data.CONTENT_URI, null, null);
        resolver.delete(ContactsContract.RawContacts.CONTENT_URI, null, null);

        Recorder recorder = new Recorder();
        ZipRestoreEngine engine = new ZipRestoreEngine(context, recorder);
        engine.setRestoreModelList(new ArrayList<Integer>(Arrays.asList(1)));
        engine.startRestore(zip.getAbsolutePath());
        assertEquals(Arrays.asList("1:Success"), recorder.results);
        recorder.results.clear();
        engine.startRestore(zip.getAbsolutePath());
        assertEquals(Arrays.asList("1:Success"), recorder.results);
    }

    /** A phone whose message store turns down every batch of writes. */
    public static class RefusingSms extends stubphone.TelephonyStandIn {
        @Override
        public android.content.ContentProviderResult[] applyBatch(
                ArrayList<android.content.ContentProviderOperation> operations)
                throws android.content.OperationApplicationException {
            throw new android.content.OperationApplicationException("storage full");
        }
    }

    @Test
    public void messagesThePhoneDoesNotWriteFailTheRestore() {
        android.content.pm.ProviderInfo info = new android.content.pm.ProviderInfo();
        info.authority = "sms";
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("sms",
                org.robolectric.Robolectric.buildContentProvider(RefusingSms.class).create(info).get());
        com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.sms.Sms sms =
                new com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.sms.Sms();
        sms.setAddress("5551");
        sms.setBody("hello");
        sms.setDate("1700000000000");
        sms.setType("1");
        final com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.sms.SmsBatch batch =
                com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.sms.SmsBatch.instance();
        batch.addInsertSms(sms, context);

        assertThrows(RuntimeException.class, () -> batch.applyBatch(context));
    }
}
