package com.lenovo.leos.cloud.lcp.sync.modules.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactChecksumUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The per-contact checksum decides which contacts a sync sends: only real content may change it. */
@RunWith(RobolectricTestRunner.class)
public class ContactChecksumTest {

    private static Field field(String mimetype, String flag, Object value) throws Exception {
        return Field.newInstance(new JSONObject().put("t", mimetype).put("f", flag).put("v", value));
    }

    private static Field row(String androidMimetype, String data1, String data2) {
        Data data = new Data();
        data.mimetype = androidMimetype;
        data.data1 = data1;
        data.data2 = data2;
        return Field.newInstance(data);
    }

    @Test
    public void checksumIgnoresFieldOrderGroupsAndPhotosButNotContentOrStar() throws Exception {
        List<Field> a = new ArrayList<Field>(Arrays.asList(field("NAME", "-1", new JSONObject().put("gn", "Li").put("fn", "Lei")),
                field("PHONE", "MOBILE", "13800000000"), field("EMAIL", "HOME", "li@example.org")));
        List<Field> b = new ArrayList<Field>(Arrays.asList(field("EMAIL", "HOME", "li@example.org"),
                field("GROUP", "-1", "7"), field("PHONE", "MOBILE", "13800000000"),
                field("NAME", "-1", new JSONObject().put("fn", "Lei").put("gn", "Li")), field("IMAGE", "-1", "abc")));
        String base = ContactChecksumUtil.computeChecksumString(false, a);
        assertEquals(base, ContactChecksumUtil.computeChecksumString(false, b));
        assertNotEquals(base, ContactChecksumUtil.computeChecksumString(true, a));

        List<Field> changed = new ArrayList<Field>(Arrays.asList(field("EMAIL", "HOME", "li@example.org"),
                field("PHONE", "MOBILE", "13800000001"), field("NAME", "-1", new JSONObject().put("gn", "Li").put("fn", "Lei"))));
        assertNotEquals(base, ContactChecksumUtil.computeChecksumString(false, changed));
    }

    @Test
    public void phoneRowsReadFromTheProviderBecomeProtocolFieldsAndBack() throws Exception {
        Field phone = row("vnd.android.cursor.item/phone_v2", "10086", "2");
        assertEquals(Field.MIMETYPE_PHONE, phone.mimetype);
        assertEquals("10086", phone.value);
        Data back = phone.toData();
        assertEquals("vnd.android.cursor.item/phone_v2", back.mimetype);
        assertEquals("10086", back.data1);
        assertEquals("2", back.data2);
        assertNull(Field.newInstance(new JSONObject().put("t", "UNKNOWN").put("v", "x")));
    }

    @Test
    public void birthdayWithoutYearKeepsItsMonthAndDay() throws Exception {
        JSONObject date = (JSONObject) row("vnd.android.cursor.item/contact_event", "--12-25", "3").value;
        assertEquals("", date.getString("year"));
        assertEquals("12", date.getString("month"));
        assertEquals("25", date.getString("day"));
    }
}
