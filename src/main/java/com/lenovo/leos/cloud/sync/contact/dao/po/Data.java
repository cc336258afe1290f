/*
 * Plain holder for one contacts data row: its own id, the raw contact it belongs to, its MIME
 * type, fourteen string columns, one binary column, a starred flag and a sid. TraverserAdapter
 * fills it column by column from a cursor, and the traversers hand it to visitors.
 */
package com.lenovo.leos.cloud.sync.contact.dao.po;

public class Data {

    /**
     * Column name matching the raw_contact_id field, usable in selections against the data table.
     */
    public static final String COLUMN_RAW_CONTACT_ID = "raw_contact_id";
    public int _id;
    public int raw_contact_id;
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
    public byte[] data15;
    /**
     * Copied from cursor column 18 in TraverserAdapter.
     */
    public int stared;
    public String sid;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("raw_contact_id=").append(raw_contact_id).append(',');
        sb.append("_id=").append(_id).append(',');
        sb.append("mimetype=").append(mimetype).append(',');
        sb.append("data1=").append(data1).append(',');
        sb.append("data2=").append(data2).append(',');
        sb.append("data3=").append(data3).append(',');
        sb.append("data4=").append(data4).append(',');
        sb.append("data5=").append(data5).append(',');
        sb.append("data6=").append(data6).append(',');
        sb.append("data7=").append(data7).append(',');
        sb.append("data8=").append(data8).append(',');
        sb.append("data9=").append(data9).append(',');
        sb.append("data10=").append(data10).append(',');
        sb.append("data11=").append(data11).append(',');
        sb.append("data12=").append(data12).append(',');
        sb.append("data13=").append(data13).append(',');
        sb.append("data14=").append(data14).append(',');
        // Prints only the blob's length, or "null", so binary content does not end up in the text;
        // stared and sid are not part of the output, and the text ends with a comma.
        sb.append("data15=").append(data15==null?"null":data15.length).append(',');
        return sb.toString();
    }

}
