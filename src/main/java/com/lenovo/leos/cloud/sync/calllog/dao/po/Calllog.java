/*
 * Holds one call-log record as public fields and renders it as a text line. A nested comparator
 * orders records by phone number, and uid() builds a matching key from the number, the date in
 * seconds and the call type.
 */
package com.lenovo.leos.cloud.sync.calllog.dao.po;

import java.io.Serializable;
import java.util.Comparator;

public class Calllog {
    public int _id;

    public long clientId;
    public int type;
    public String number;
    public Long date;
    public int isRead;
    public String cachedName;
    public long duration;
    public int isNew;
    public String defaultSortOrder;
    public String contentType;
    public int cachedNumberType;
    public String cachedNumberLabel;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("_id:").append(_id).append("client_id:").append(clientId).append(",type:").append(type)
        .append(",number:").append(number).append(",date:")
        .append(date).append(",is_read:")
        .append(isRead).append(",cached_name:").append(cachedName)
        .append(",duration:").append(duration)
        .append(",is_new:").append(isNew).append(",default_sort_rder:")
        .append(defaultSortOrder).append(",content_type:").append(contentType)
        .append(",cached_number_type:").append(cachedNumberType)
        .append(",cached_number_label").append(cachedNumberLabel);
        return sb.toString();
    }
	
	/**
	 * Compares number text, with a null number treated as empty, so a record with no number sorts
	 * before any record that has one. A null record sorts after every non-null record.
	 */
	public static class CalllogComparator implements Comparator<Calllog>,Serializable {

		private static final long serialVersionUID = -6581811593564146155L;

		public int compare(Calllog o1, Calllog o2) {
			if (o1 == o2)
				return 0;
			if (o2 == null)
				return -1;
			if (o1 == null)
				return 1;
			String n1 = o1.number;
			if (n1 == null)
				n1 = "";
			String n2 = o2.number;
			if (n2 == null)
				n2 = "";
			return n1.compareTo(n2);
		}

	}
    /**
     * Key made of the number with spaces removed, then date/1000, then type, with no separators.
     * For example, "138 0013" with date 1500000001999 and type 2 gives "1380013"+"1500000001"+"2".
     * Calls in the same second with the same number and type therefore share a key.
     */
    public String uid(){
        StringBuilder sb=new StringBuilder();
        if(this.number!=null){
            int l=this.number.length();
            for(int i=0;i<l;i++){
                char c=this.number.charAt(i);
                if(c!=' ')
                    sb.append(c);
            }
        }
        // 日期按秒计
        sb.append(this.date/1000).append(this.type);
        return sb.toString();
    }
}
