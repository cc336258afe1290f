package com.lenovo.base.lib.ex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringExTest {

    @Test
    public void literalNullCountsAsEmpty() {
        assertTrue(StringEx.isEmptyOrNull("NULL"));
        assertTrue(StringEx.isEmptyOrNull(""));
        assertFalse(StringEx.isEmptyOrNull("x"));
    }

    @Test
    public void unparsableNumbersGiveZero() {
        assertEquals(0, StringEx.toInteger("99999999999"));
        assertEquals(42, StringEx.toInteger("42"));
        assertEquals(0L, StringEx.toLong("abc"));
    }

    @Test
    public void chineseNamesOfSeveralCharactersAreChinese() {
        assertTrue(StringEx.isChinese("\u5f20\u4e09"));
        assertFalse(StringEx.isChinese("Zhang"));
    }
}
