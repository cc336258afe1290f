/*
 * Keeps the latest auto-merge history in public static fields that callers read directly: the
 * merge count, the removed-contact count, the source contact groups and the merged results.
 * setMergeHistory rebuilds it from clearup records, while createFakeData appends sample entries to
 * whatever is already there.
 */
package com.lenovo.leos.cloud.sync.contact.util;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.clearup.ClearupRecord;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.clearup.SimpleContactInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class AutoMergeHistoryUtil {

    private AutoMergeHistoryUtil() {

    }
    public static int autoMergeCount = 0;
    public static int autoMergeDeleteCount = 0;
    public static List<List<SimpleContactInfo>> fromData = new ArrayList<List<SimpleContactInfo>>();
    public static List<SimpleContactInfo> toData = new ArrayList<SimpleContactInfo>();


    /**
     * Sets the count to 20 and appends 20 results with three phone numbers each, plus for each
     * result a group holding that same result object ten times; the delete count is left
     * untouched.
     */
    public static void createFakeData() {
        autoMergeCount = 20;
        for (int i = 0; i < autoMergeCount; i++) {
            SimpleContactInfo toD = new SimpleContactInfo();
            toD.name = "张大夫"+i;
            List<String> phone = new ArrayList<String>();
            for (int j = 0; j < 3; j++) {
                phone.add("1231231231" + j);
            }
            toD.phoneNumber = phone;
            toData.add(toD);

            List<SimpleContactInfo> tmp = new ArrayList<SimpleContactInfo>();
            for (int k = 0; k < 10; k++) {
                SimpleContactInfo formD = toD;
                tmp.add(formD);
            }
            fromData.add(tmp);
        }
    }


    /**
     * A null map leaves the previous history in place; otherwise the count equals the number of
     * records, even ones without source or result data.
     */
    public static void setMergeHistory(Map<Integer,ClearupRecord> map){
         if (map == null) return;
            autoMergeCount = map.size();
             buildSimpleMergeData(map);
             buildDeleteCount(map);
    }

    private static void buildSimpleMergeData(Map<Integer,ClearupRecord> map) {
        // Clearing first makes each call replace the earlier history; skipped nulls can leave the
        // two lists shorter than the count.
        fromData.clear();
        toData.clear();
        for (Map.Entry<Integer,ClearupRecord> entry : map.entrySet()) {
            List<SimpleContactInfo> l = entry.getValue().getSimpleFromData();
            if (l != null) {
                fromData.add(l);
            }
            SimpleContactInfo s = entry.getValue().getSimpleToData();
            if (s != null) {
                toData.add(s);
            }
        }
    }

    private static void buildDeleteCount(Map<Integer,ClearupRecord> map) {
        autoMergeDeleteCount = 0;
        for (Map.Entry<Integer,ClearupRecord> entry : map.entrySet()) {
            if (entry.getValue().from != null) {
                // A record with n source contacts adds n - 1, e.g. records with 3 and 2 sources
                // give 2 + 1 = 3.
                autoMergeDeleteCount += entry.getValue().from.size() - 1;
            }
        }
    }

}
