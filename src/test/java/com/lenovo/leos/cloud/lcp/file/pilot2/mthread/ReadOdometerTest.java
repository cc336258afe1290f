package com.lenovo.leos.cloud.lcp.file.pilot2.mthread;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

public class ReadOdometerTest {

    @Test(timeout = 5000)
    public void fileShorterThanThreadCountIsSplitIntoRanges() {
        ReadOdometer odometer = ReadOdometer.newInstance(3, 2);

        Map<Long, Long> ranges = odometer.sortedOdometers();
        assertEquals(2, ranges.size());
        assertEquals(Long.valueOf(1), ranges.get(0L));
        assertEquals(Long.valueOf(2), ranges.get(1L));
    }
}
