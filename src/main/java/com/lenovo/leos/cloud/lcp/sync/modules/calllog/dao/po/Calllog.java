/*
 * Plain, mutable record for one call-log entry, filled by the call-log DAO and written back
 * through it. It also builds a string key from number, date and type, and offers a comparator that
 * orders entries by number.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.po;

import java.io.Serializable;
import java.util.Comparator;

public class Calllog {

    public int id;
    public long clientId;
    public int type;
    public String number;
    public Long date;
    public int isRead;
    public String cachedName;
    public long duration;
    public int isNew;
    /**
     * Starts at 1 and keeps that value whenever the DAO reads on SDK 18 or below and so never sets
     * it.
     */
    public int presentation=1;

    public String defaultSortOrder;
    public String contentType;
    public int cachedNumberType;
    public String cachedNumberLabel;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("_id:").append(id).append("client_id:").append(clientId).append(",type:").append(type)
                .append(",number:").append(number).append(",date:").append(date).append(",is_read:").append(isRead)
                .append(",cached_name:").append(cachedName).append(",duration:").append(duration)
                .append(",is_new:").append(isNew).append(",default_sort_rder:").append(defaultSortOrder)
                .append(",content_type:").append(contentType).append(",cached_number_type:").append(cachedNumberType)
                .append(",cached_number_label").append(cachedNumberLabel);
        return sb.toString();
    }

    /**
     * Builds the key from the number without spaces, the date in whole seconds and the type; e.g.
     * number "138 0000", date 1500000000123, type 2 gives "138000015000000002". date must be
     * non-null because it is unboxed for the division.
     */
    public String uid() {
        StringBuilder uid = new StringBuilder();
        if (this.number!=null)
        {
            int len = this.number.length();
            for(int i=0; i<len; i++) {
                char c = this.number.charAt(i);
                if(c !=  ' ')
                    uid.append(c);
            }
        }


        uid.append(this.date / 1000).append(this.type);
        return uid.toString();
    }

    /**
     * Orders null entries after non-null ones, then compares numbers as strings, treating a null
     * number as empty.
     */
    public static class CalllogComparator implements Comparator<Calllog>, Serializable {

        private static final long serialVersionUID = -5082909758223074149L;

        @Override
        public int compare(Calllog c1, Calllog c2) {
            if (c1 == null && c2 == null) {
                return 0;
            }
            if (c1 != null && c2 != null) {
                // Calllog does not override equals, so only the same instance short-circuits to 0
                // here.
                if (c1.equals(c2)) {
                    return 0;
                }
            }
            if (c2 == null) {
                return -1;
            }
            if (c1 == null) {
                return 1;
            }
            String c1Number = c1.number == null ? "" : c1.number;
            String c2Number = c2.number == null ? "" : c2.number;
            return c1Number.compareTo(c2Number);
        }
    }
}
