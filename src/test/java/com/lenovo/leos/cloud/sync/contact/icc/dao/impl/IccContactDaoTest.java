package com.lenovo.leos.cloud.sync.contact.icc.dao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.net.Uri;

import com.lenovo.leos.cloud.sync.contact.icc.entity.IccContact;
import com.lenovo.leos.cloud.sync.contact.local.manager.vo.LocalSimpleContact;
import com.lenovo.leos.cloud.sync.contact.local.util.LocalContactUtil;

import stubphone.PhoneStandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** SIM phonebook reading: row mapping, merging of the two card slots, and local-to-SIM mapping. */
@RunWith(RobolectricTestRunner.class)
public class IccContactDaoTest {

    private static void sim(String path, String[] columns, Object[]... rows) {
        for (Object[] r : rows) {
            ContentValues v = new ContentValues();
            for (int i = 0; i < columns.length; i++) {
                if (r[i] == null) {
                    v.putNull(columns[i]);
                } else if (r[i] instanceof Integer) {
                    v.put(columns[i], (Integer) r[i]);
                } else {
                    v.put(columns[i], (String) r[i]);
                }
            }
            RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://icc/" + path), v);
        }
    }

    @Test
    public void readsBothSlotsAndKeepsTheFirstSlotForAContactOnBoth() {
        PhoneStandIns.register();
        String[] cols = {"name", "number", "emails", "additionalNumber", "anrs", "index"};
        sim("adn1", cols,
                new Object[]{"Ann", "100", "a@x", "101", null, 1},
                new Object[]{"Bob", "200", null, "201", "202", 2});
        sim("adn2", cols,
                new Object[]{"Ann", "100", "a@x", "101", null, 7},
                new Object[]{"Cid", "300", null, null, null, 3});

        List<IccContact> all = new LenovoIccContactDaoImpl(RuntimeEnvironment.getApplication(),
                Uri.parse("content://icc/adn1"), Uri.parse("content://icc/adn2")).queryAll();

        assertEquals(3, all.size());
        assertEquals("Ann", all.get(0).getName());
        assertEquals(0, all.get(0).getSimCardType());
        assertEquals(1, all.get(0).getIndex());
        // a present "anrs" column wins over additionalNumber, even when null
        assertNull(all.get(0).getNumber2());
        assertEquals("202", all.get(1).getNumber2());
        assertEquals("Cid", all.get(2).getName());
        assertEquals(1, all.get(2).getSimCardType());
    }

    @Test
    public void aMissingProviderGivesAnEmptyListAndASkippedSlot() {
        List<IccContact> all = new LenovoIccContactDaoImpl(RuntimeEnvironment.getApplication(),
                Uri.parse("content://nosuch/adn"), null).queryAll();
        assertEquals(0, all.size());
    }

    @Test
    public void localContactsKeepOnlyTheirFirstTwoNumbers() {
        LocalSimpleContact local = new LocalSimpleContact();
        local.setDisplayName("Dee");
        local.setEmails("d@x");
        local.setIndex(4);
        local.setPhoneNum(Arrays.asList("1", "2", "3"));

        List<IccContact> icc = LocalContactUtil.conversion(Arrays.asList(local));

        assertEquals(1, icc.size());
        assertEquals("Dee", icc.get(0).getName());
        assertEquals("1", icc.get(0).getNumber());
        assertEquals("2", icc.get(0).getNumber2());
        assertEquals(4, icc.get(0).getIndex());
    }
}
