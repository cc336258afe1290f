/*
 * Flat holder for one contact data row: its id, owning raw contact, mimetype and the generic data1
 * to data15 columns, plus a few extra attributes; toString renders it for logging.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po;

public class Data {
    /**
     * Column name for the owning raw contact id; the same text is used as the label in toString.
     */
    public static final String COLUMN_RAW_CONTACT_ID = "raw_contact_id";

    // _id
    public int cid;
    public int rawContactId;
    public String sid;
    public String mimetype;
    public String data1;
    public String data2;
    public String data3;
    public String data4;
    public String data5;
    public String data6;
    public String data7;
    public String data8;
    public String data9;
    public String data10;
    public String data11;
    public String data12;
    public String data13;
    public String data14;
    /**
     * The one binary column, kept as raw bytes rather than text.
     */
    public byte[] data15;
    public int stared;
    public String accountType;
    public String sortKey;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Output starts with the raw contact id and then _id; sid, stared, accountType and sortKey
        // are not printed, and every entry, the last one included, ends with a comma.
        sb.append("raw_contact_id").append('=').append(rawContactId).append(',');
        sb.append("_id").append('=').append(cid).append(',');
        sb.append("mimetype").append('=').append(mimetype).append(',');
        sb.append("data1").append('=').append(data1).append(',');
        sb.append("data2").append('=').append(data2).append(',');
        sb.append("data3").append('=').append(data3).append(',');
        sb.append("data4").append('=').append(data4).append(',');
        sb.append("data5").append('=').append(data5).append(',');
        sb.append("data6").append('=').append(data6).append(',');
        sb.append("data7").append('=').append(data7).append(',');
        sb.append("data8").append('=').append(data8).append(',');
        sb.append("data9").append('=').append(data9).append(',');
        sb.append("data10").append('=').append(data10).append(',');
        sb.append("data11").append('=').append(data11).append(',');
        sb.append("data12").append('=').append(data12).append(',');
        sb.append("data13").append('=').append(data13).append(',');
        sb.append("data14").append('=').append(data14).append(',');
        // Prints only the byte count of data15, or "null", rather than its contents.
        sb.append("data15").append('=').append((data15 == null ? "null" : data15.length)).append(',');
        return sb.toString();
    }
}
