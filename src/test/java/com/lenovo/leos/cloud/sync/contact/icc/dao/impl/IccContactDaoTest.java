package com.lenovo.leos.cloud.sync.contact.icc.dao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.lenovo.leos.cloud.sync.contact.icc.entity.IccContact;
import com.lenovo.leos.cloud.sync.contact.local.manager.vo.LocalSimpleContact;
import com.lenovo.leos.cloud.sync.contact.local.util.LocalContactUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** SIM phonebook reading: row mapping, merging of the two card slots, and local-to-SIM mapping. */
@RunWith(RobolectricTestRunner.class)
public class IccContactDaoTest {

    /** A SIM phonebook provider serving fixed rows per path. */
    public static class SimProvider extends ContentProvider {
        static final Map<String, MatrixCursor> ROWS = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = ROWS.get(uri.getPath());
            if (c != null) {
                c.moveToPosition(-1);
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static MatrixCursor rows(String[] columns, Object[]... rows) {
        MatrixCursor c = new MatrixCursor(columns);
        for (Object[] r : rows) {
            c.addRow(r);
        }
        return c;
    }

    @Test
    public void readsBothSlotsAndKeepsTheFirstSlotForAContactOnBoth() {
        Robolectric.setupContentProvider(SimProvider.class, "icc");
        String[] cols = {"name", "number", "emails", "additionalNumber", "anrs", "index"};
        SimProvider.ROWS.put("/adn1", rows(cols,
                new Object[]{"Ann", "100", "a@x", "101", null, 1},
                new Object[]{"Bob", "200", null, "201", "202", 2}));
        SimProvider.ROWS.put("/adn2", rows(cols,
                new Object[]{"Ann", "100", "a@x", "101", null, 7},
                new Object[]{"Cid", "300", null, null, null, 3}));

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
