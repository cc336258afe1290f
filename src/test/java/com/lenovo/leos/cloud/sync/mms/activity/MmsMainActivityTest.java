package com.lenovo.leos.cloud.sync.mms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.mms.dao.MmsDaoImpl;
import com.lenovo.leos.cloud.sync.mms.protocol.RequestMmsEntity;
import com.lenovo.leos.cloud.sync.mms.util.ContactNameFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * A tap on a box screen's backup button goes on to the login and the task, not to "task running";
 * the MMS lists read the phone's messages and name their numbers after the contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class MmsMainActivityTest {

    @Test
    public void backupTapIsNotTakenForARunningTask() {
        OperationEnableTimer.clearEnable();
        MmsMainActivity activity = Robolectric.buildActivity(MmsMainActivity.class).setup().get();
        activity.findViewById(R.id.backupBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(activity.getString(R.string.task_state_runing_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void numbersInTheListAreNamedAfterTheirContacts() throws Exception {
        stubphone.PhoneStandIns.register();
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        long id = ContentUris.parseId(cr.insert(Uri.parse("content://com.android.contacts/raw_contacts"), new ContentValues()));
        Uri data = Uri.parse("content://com.android.contacts/data");
        ContentValues name = new ContentValues();
        name.put("raw_contact_id", id);
        name.put("mimetype", "vnd.android.cursor.item/name");
        name.put("data1", "Ann");
        cr.insert(data, name);
        ContentValues phone = new ContentValues();
        phone.put("raw_contact_id", id);
        phone.put("mimetype", "vnd.android.cursor.item/phone_v2");
        phone.put("data1", "13800000001");
        cr.insert(data, phone);
        Field instance = ContactNameFactory.class.getDeclaredField("factory");
        instance.setAccessible(true);
        instance.set(null, null);

        ContactNameFactory names = ContactNameFactory.getInstance(RuntimeEnvironment.getApplication());
        names.setContactByPhoneNumSet(new HashSet<String>(Arrays.asList("13800000001", "13900000002")));

        assertEquals("Ann", names.getContactNameByAddress("13800000001"));
        assertNull(names.getContactNameByAddress("13900000002"));
    }

    private static void mms(ContentResolver cr, long date, String address) {
        ContentValues pdu = new ContentValues();
        pdu.put("msg_box", 1);
        pdu.put("date", date);
        pdu.put("sub", "hi");
        pdu.put("m_type", 132);
        pdu.put("ct_t", "application/vnd.wap.multipart.related");
        pdu.put("read", 1);
        Uri mms = cr.insert(Uri.parse("content://mms"), pdu);
        ContentValues part = new ContentValues();
        part.put("ct", "text/plain");
        part.put("text", "see you");
        part.put("seq", 0);
        part.put("chset", 106);
        cr.insert(Uri.parse(mms + "/part"), part);
        if (address != null) {
            ContentValues addr = new ContentValues();
            addr.put("address", address);
            addr.put("type", 137);
            addr.put("charset", 106);
            cr.insert(Uri.parse(mms + "/addr"), addr);
        }
    }

    @Test
    public void messageWithoutItsNumberIsLeftOutOfTheBackupList() {
        stubphone.PhoneStandIns.register();
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        mms(cr, 1765000000L, "13800000001");
        mms(cr, 1765000100L, null);

        List<RequestMmsEntity> list = new MmsDaoImpl().getMmsEntities(RuntimeEnvironment.getApplication());

        assertEquals(1, list.size());
        assertEquals("13800000001", list.get(0).getAddress());
    }
}
