package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import androidx.test.core.app.ApplicationProvider;

import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.calendar.CalendarItem;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.calendar.CalendarManager;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.calendar.RRule;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.BackupFilePreview;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.BackupZip;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.FileUtils;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.vcalendar.VCalComposer;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.vcalendar.VCalFileReader;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.vcalendar.component.VCalendar;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.vcard.VCardComposer;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.vcard.VCardEntryConstructor;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.zip.BackupXmlInfo;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.zip.BackupXmlParser;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.category.calendar.protocal.CalendarSupportByPlatform;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.TreeSet;

import ezvcard.Ezvcard;
import ezvcard.VCard;

/**
 * The files the SD-card engine writes (contact.vcf, calendar.vcs) are read back into the phone as
 * they were; damaged files are refused.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupFormatsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        context = ApplicationProvider.getApplicationContext();
        stubphone.PhoneStandIns.register();
        resolver = context.getContentResolver();
    }

    private TreeSet<String> rows(Uri uri, String... columns) {
        TreeSet<String> set = new TreeSet<String>();
        Cursor c = resolver.query(uri, columns, null, null, null);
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

    private void addContact(String given, String family, String number, int phoneType, String email) {
        long id = Long.parseLong(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()).getLastPathSegment());
        ContentValues name = new ContentValues();
        name.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        name.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.DISPLAY_NAME, given + " " + family);
        name.put(StructuredName.GIVEN_NAME, given);
        name.put(StructuredName.FAMILY_NAME, family);
        resolver.insert(ContactsContract.Data.CONTENT_URI, name);
        ContentValues phone = new ContentValues();
        phone.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        phone.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        phone.put(Phone.NUMBER, number);
        phone.put(Phone.TYPE, phoneType);
        resolver.insert(ContactsContract.Data.CONTENT_URI, phone);
        ContentValues mail = new ContentValues();
        mail.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        mail.put(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        mail.put(Email.ADDRESS, email);
        mail.put(Email.TYPE, Email.TYPE_WORK);
        resolver.insert(ContactsContract.Data.CONTENT_URI, mail);
    }

    @Test
    public void contactsWrittenAsVCardComeBackTheSame() {
        addContact("Ada", "Lovelace", "+44 20 7946 0000", Phone.TYPE_WORK, "ada@example.org");
        addContact("三", "张", "138 0013 8000", Phone.TYPE_MOBILE, "zhang@example.org");
        String[] cols = {"mimetype", "data1", "data2", "data3"};
        TreeSet<String> before = rows(ContactsContract.Data.CONTENT_URI, cols);
        // A raw contact marked deleted is not backed up.
        addContact("Deleted", "One", "1", Phone.TYPE_HOME, "gone@example.org");
        ContentValues deleted = new ContentValues();
        deleted.put("deleted", 1);
        resolver.update(ContactsContract.RawContacts.CONTENT_URI, deleted, "_id=3", null);

        VCardComposer composer = new VCardComposer(context, -1073741824, true);
        assertTrue(composer.init(ContactsContract.RawContacts.CONTENT_URI, " deleted = 0 ", null, null));
        assertEquals(2, composer.getCount());
        StringBuilder file = new StringBuilder();
        while (!composer.isAfterLast()) {
            file.append(composer.createOneEntry());
        }
        composer.terminate();

        resolver.delete(ContactsContract.Data.CONTENT_URI, null, null);
        resolver.delete(ContactsContract.RawContacts.CONTENT_URI, null, null);
        VCardEntryConstructor constructor = new VCardEntryConstructor(-1073741824, new Account("Phone", "Local Phone Account"));
        constructor.onVCardStarted(context);
        for (VCard card : Ezvcard.parse(file.toString()).all()) {
            assertTrue(constructor.onEntry(card));
        }
        constructor.onVCardEnded();

        assertEquals(before, rows(ContactsContract.Data.CONTENT_URI, cols));
        assertEquals(2, rows(ContactsContract.RawContacts.CONTENT_URI, "_id").size());
        assertEquals(new TreeSet<String>(Arrays.asList("Phone|Local Phone Account")),
                rows(ContactsContract.RawContacts.CONTENT_URI, "account_name", "account_type"));
    }

    @Test
    public void calendarEventsWrittenAsVCalendarComeBackTheSame() throws IOException {
        CalendarSupportByPlatform.initCanlendarSupport();
        ContentValues cal = new ContentValues();
        cal.put("name", "Personal");
        resolver.insert(Uri.parse("content://com.android.calendar/calendars"), cal);
        long[][] times = {{1700000000000L, 1700003600000L}, {1700100000000L, 1700107200000L}};
        String[] titles = {"Dentist", "Lunch with Ada"};
        for (int i = 0; i < 2; i++) {
            ContentValues ev = new ContentValues();
            ev.put("calendar_id", 1);
            ev.put("title", titles[i]);
            ev.put("eventLocation", "Main Street " + i);
            ev.put("description", "note " + i);
            ev.put("dtstart", times[i][0]);
            ev.put("dtend", times[i][1]);
            ev.put("hasAlarm", 1);
            Uri event = resolver.insert(Uri.parse("content://com.android.calendar/events"), ev);
            ContentValues rem = new ContentValues();
            rem.put("event_id", Long.parseLong(event.getLastPathSegment()));
            rem.put("minutes", 15 + i);
            rem.put("method", 1);
            resolver.insert(Uri.parse("content://com.android.calendar/reminders"), rem);
        }
        String[] cols = {"calendar_id", "title", "eventLocation", "description", "dtstart", "dtend"};
        TreeSet<String> before = rows(Uri.parse("content://com.android.calendar/events"), cols);

        VCalComposer composer = new VCalComposer(context);
        File vcs = tmp.newFile("calendar.vcs");
        FileOutputStream out = new FileOutputStream(vcs);
        out.write(composer.getVCalHead().getBytes("UTF-8"));
        out.write(composer.buildVEventString(1).getBytes("UTF-8"));
        out.write(composer.buildVEventString(2).getBytes("UTF-8"));
        out.write(composer.getVCalEnd().getBytes("UTF-8"));
        out.close();
        resolver.delete(Uri.parse("content://com.android.calendar/events"), null, null);
        resolver.delete(Uri.parse("content://com.android.calendar/reminders"), null, null);

        VCalFileReader reader = new VCalFileReader(Uri.fromFile(vcs), context);
        assertEquals(2, reader.getComponentsCount());
        CalendarManager manager = new CalendarManager();
        while (reader.hasNextComponent()) {
            CalendarItem item = new CalendarItem();
            item.setVCalendar(VCalendar.getVCalendarHead() + reader.readNextComponent() + "\r\n"
                    + VCalendar.getVCalendarTrail() + "\r\n");
            item.setCalendarId("1");
            assertTrue(manager.addItem(item, resolver));
        }
        reader.close();

        assertEquals(before, rows(Uri.parse("content://com.android.calendar/events"), cols));
        assertEquals(new TreeSet<String>(Arrays.asList("15", "16")),
                rows(Uri.parse("content://com.android.calendar/reminders"), "minutes"));
    }

    @Test
    public void aWeeklyRuleWrittenWithoutIntervalIsReadBack() {
        RRule rule = new RRule();
        rule.paser("FREQ=WEEKLY;BYDAY=MO;WKST=MO");

        assertEquals("FREQ=WEEKLY;BYDAY=MO;WKST=MO", rule.toString());
    }

    @Test
    public void aRuleEndingOnADateKeepsItsEnd() {
        RRule rule = new RRule();
        rule.paser("FREQ=DAILY;UNTIL=20240110;WKST=MO");

        assertEquals("FREQ=DAILY;UNTIL=20240110T000000Z;WKST=MO", rule.toString());
    }

    private String restoreLegacyRule(String rrule) {
        CalendarItem item = new CalendarItem();
        item.setVCalendar(VCalendar.getVCalendarHead() + "BEGIN:VEVENT\r\nSUMMARY:Team meeting\r\n"
                + "DTSTART:20240101T090000Z\r\nDTEND:20240101T100000Z\r\nRRULE:" + rrule + "\r\n"
                + "DALARM:20240101T084500Z\r\nEND:VEVENT\r\n" + VCalendar.getVCalendarTrail() + "\r\n");
        item.setCalendarId("1");
        resolver.delete(Uri.parse("content://com.android.calendar/events"), null, null);
        CalendarSupportByPlatform.initCanlendarSupport();
        assertTrue(new CalendarManager().addItem(item, resolver));
        return rows(Uri.parse("content://com.android.calendar/events"), "rrule").first();
    }

    @Test
    public void legacyRulesKeepTheirPositionAndInterval() {
        assertEquals("FREQ=MONTHLY;BYDAY=1MO;WKST=MO", restoreLegacyRule("MP1 1+ MO #0"));
        assertEquals("FREQ=WEEKLY;INTERVAL=2;BYDAY=TU;WKST=MO", restoreLegacyRule("W2 TU #0"));
    }

    @Test
    public void aLegacyMonthlyRuleWithOnlyIntervalAndCountIsRestored() {
        assertTrue(restoreLegacyRule("MD1 #5").startsWith("FREQ=MONTHLY;BYMONTHDAY="));
    }

    @Test
    public void damagedBackupFilesAreRefused() throws IOException {
        File notVcs = tmp.newFile("calendar.vcs");
        FileOutputStream out = new FileOutputStream(notVcs);
        out.write("BEGIN:VEVENT\r\nSUMMARY:half\r\n".getBytes("UTF-8"));
        out.close();
        try {
            new VCalFileReader(Uri.fromFile(notVcs), context);
            fail("a file without VCALENDAR must be refused");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("not a vCalendar"));
        }

        File notZip = tmp.newFile("backup.zip");
        out = new FileOutputStream(notZip);
        out.write(new byte[] {0x50, 0x4b, 0x03, 0x04, 0x00, 0x13});
        out.close();
        assertNull(BackupZip.readFile(notZip.getPath(), "backup.xml"));
        assertNull(BackupXmlParser.parse("<root><component><name>sms"));
        BackupXmlInfo info = BackupXmlParser.parse("<root><backupdate>20240102030405</backupdate><component_list>"
                + "<component><name>contact</name><count>3</count></component>"
                + "<component><name>sms</name><count>x</count></component></component_list></root>");
        assertEquals(3, info.getContactNum());
        assertEquals(0, info.getSmsNum());
        assertEquals("20240102030405", info.getBackupDateString());
    }

    @Test
    public void zipBackupPreviewShowsTheArchiveSize() throws IOException {
        File vcf = tmp.newFile("contact.vcf");
        FileOutputStream out = new FileOutputStream(vcf);
        out.write("BEGIN:VCARD\r\nVERSION:2.1\r\nN:Lovelace;Ada\r\nEND:VCARD\r\n".getBytes("UTF-8"));
        out.close();
        File zip = new File(tmp.getRoot(), "20240102030405.zip");
        BackupZip archive = new BackupZip(zip.getAbsolutePath());
        archive.addFileByFileName(vcf.getAbsolutePath(), "Contact/contact.vcf");
        archive.finish();

        assertTrue(zip.length() > 0);
        assertEquals(zip.length(), new BackupFilePreview(context, zip).getFileSize());
    }

    @Test
    public void createFileMakesAFileInItsNewFolder() {
        File made = FileUtils.createFile(new File(tmp.getRoot(), "Calendar/calendar.vcs").getAbsolutePath());

        assertTrue(made.isFile());
    }
}
