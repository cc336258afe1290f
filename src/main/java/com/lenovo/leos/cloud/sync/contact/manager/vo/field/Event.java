/*
 * Contact event field whose value is a JSONObject holding year, month and day strings.
 * fetchValueFromData parses a platform data1 given in several date forms into that object, and
 * valueToData writes it back as year-month-day. The flag defaults to OTHER.
 */
package com.lenovo.leos.cloud.sync.contact.manager.vo.field;

import android.provider.ContactsContract.CommonDataKinds;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.contact.dao.po.Data;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class Event extends Field {

    public static final Bimap<String, Integer> FLAG_2_TYPE;
    public static final String VAL_YEAR = "year";
    public static final String VAL_DAY = "day";
    public static final String VAL_MONTH = "month";
    public static final String FLAG_ANNIVERSARY = "ANNIVERSARY";
    public static final String FLAG_OTHER = "OTHER";
    public static final String FLAG_BIRTHDAY = "BIRTHDAY";
    static {
        FLAG_2_TYPE = new Bimap<String, Integer>();
        FLAG_2_TYPE.add(FLAG_CUSTOM, CommonDataKinds.Event.TYPE_CUSTOM);
        FLAG_2_TYPE.add(FLAG_ANNIVERSARY, CommonDataKinds.Event.TYPE_ANNIVERSARY);
        FLAG_2_TYPE.add(FLAG_OTHER, CommonDataKinds.Event.TYPE_OTHER);
        FLAG_2_TYPE.add(FLAG_BIRTHDAY, CommonDataKinds.Event.TYPE_BIRTHDAY);
    }

    public Event() {
        mimetype = MIMETYPE_EVENT;
    }

    @Override
    protected Integer getTypeId(String flagStr) {
        return FLAG_2_TYPE.getV(flagStr);
    }

    @Override
    protected String getFlagName(int flagId) {
        return FLAG_2_TYPE.getK(flagId);
    }

    @Override
    protected void valueToData(Data data) {
        // Writes data1 only when value is a JSONObject whose year, month and day are all non-empty
        // digit strings; e.g. 1990, 5 and 17 give "1990-5-17" with no zero padding. Otherwise
        // data1 keeps what it had, and a non-JSON value fails the cast and is only logged.
        if(value != null)try {
            JSONObject jsondate = (JSONObject)value;
            String year = jsondate.optString(VAL_YEAR);
            String month = jsondate.optString(VAL_MONTH);
            String day = jsondate.optString(VAL_DAY);
            if(!TextUtils.isEmpty(year) && TextUtils.isDigitsOnly(year)
                    && !TextUtils.isEmpty(month) && TextUtils.isDigitsOnly(month)
                    && !TextUtils.isEmpty(day) && TextUtils.isDigitsOnly(day))
                data.data1 = year + '-' + month + '-' + day;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Formats the timestamp values read by fetchValueFromData, in the default time zone and
     * locale.
     */
    private final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
    
    @Override
    protected void fetchValueFromData(Data data) {
        try {
            String val = data.data1;
            if(val != null) {
                String[] dateArrary = null;
                // a digits-only value is taken as a timestamp in milliseconds
                if (TextUtils.isDigitsOnly(val)) {
                    Date dt = new Date(Long.parseLong(val));
                    dateArrary = df.format(dt).split("-");
                }
                // The checks run in order and each later match replaces the earlier split, so a
                // value containing both "/" and "-" is split on "-"; e.g. "1990/5/17" gives year
                // 1990, month 5 and day 17.
                if (-1 != val.indexOf("/")) {
                    dateArrary = val.split("/");
                }
                if (-1 != val.indexOf("-")) {
                    if (val.startsWith("--")) {
                        // A date without a year, such as "--12-25", keeps an empty year.
                        dateArrary = val.substring(1).split("-");
                    } else {
                        dateArrary = val.split("-");
                    }
                }
                if(dateArrary != null) {
                    // With fewer than three parts, ArrayIndexOutOfBoundsException is thrown and
                    // caught below, leaving value unchanged. A value matching none of the forms
                    // also leaves it unchanged.
                    String year = dateArrary[0];
                    String month = dateArrary[1];
                    String day = dateArrary[2];
                    // Drops any trailing text after the day; e.g. "1990-05-17T08:00" yields day
                    // "17".
                    if (day.length() > 2) {
                        day = day.substring(0, 2);
                    }
                    JSONObject jsondate = new JSONObject();
                    jsondate.put(VAL_DAY, day);
                    jsondate.put(VAL_MONTH, month);
                    jsondate.put(VAL_YEAR, year);
                    value = jsondate;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    

    @Override
    protected String getNullFlagValue() {
        // Used by Field.fetchFlagFromData when the row gives no flag.
        return FLAG_OTHER; 
    }

}
