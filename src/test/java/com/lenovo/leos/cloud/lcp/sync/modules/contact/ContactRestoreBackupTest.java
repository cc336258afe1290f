package com.lenovo.leos.cloud.lcp.sync.modules.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;

import stubphone.PhoneStandIns;
import stubphone.SqlProvider;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.RawContactDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Contact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactChecksumUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactRestoreBackupTest {

    private SqlProvider contacts;

    @Before
    public void setUp() {
        PhoneStandIns.register();
        contacts = PhoneStandIns.provider(ContactsContract.AUTHORITY);
    }

    private static final String ANSWER = "{\"result\":0,\"ct\":[{\"sid\":\"101\",\"st\":true,\"fs\":["
            + "{\"t\":\"NAME\",\"f\":\"-1\",\"v\":{\"gn\":\"Lei\",\"fn\":\"Li\"}},"
            + "{\"t\":\"PHONE\",\"f\":\"MOBILE\",\"v\":\"13800000000\"},"
            + "{\"t\":\"EMAIL\",\"f\":\"HOME\",\"v\":\"li@example.org\"}]}]}";

    @Test
    public void restoredContactIsWrittenAndReadsBackWithTheCloudChecksum() throws Exception {
        final RawContactDao dao = new RawContactDaoImpl("user");
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        final List<Contact> cloud = new ArrayList<Contact>();
        new ContactRestoreResponse(ANSWER).traverseContact(new ContactProtocol.Visitor() {
            @Override
            public boolean onVisit(Bundle bundle) {
                Contact contact = (Contact) bundle.getSerializable("ct");
                cloud.add(contact);
                dao.buildCreateContactOpertions(ops, contact);
                return true;
            }
        });
        RuntimeEnvironment.getApplication().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);

        assertEquals(1, contacts.count("raw_contacts"));
        assertEquals(3, contacts.count("data"));
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[] { "data1", "data2" }, "mimetype=?", new String[] { "vnd.android.cursor.item/phone_v2" }, null);
        assertTrue(c.moveToFirst());
        assertEquals("13800000000", c.getString(0));
        assertEquals(String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE), c.getString(1));
        c.close();

        final List<String> localChecksums = new ArrayList<String>();
        dao.traverseAllVisibleContact(new RawContactDao.ContactVisitor() {
            @Override
            public boolean onVisit(RawContact contact, List<Data> items, int position, int total) {
                List<Field> fields = new ArrayList<Field>();
                for (Data item : items) {
                    fields.add(Field.newInstance(item));
                }
                assertEquals(1, contact.starred);
                localChecksums.add(ContactChecksumUtil.computeChecksumString(contact.starred == 1, fields));
                return true;
            }
        }, null);
        assertEquals(1, localChecksums.size());
        assertEquals(ContactChecksumUtil.computeChecksumString(true, cloud.get(0).fields), localChecksums.get(0));
    }
}
