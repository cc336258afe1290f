package com.lenovo.leos.cloud.sync.common.task.persist.dao;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.lenovo.leos.cloud.lcp.sync.modules.common.persist.DBModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where a phone number belongs (province, city, carrier), cached by its first seven digits. It is
 * kept as the server's JSON entry: toString gives that entry back.
 */
@Table(name = "phone_cell_info")
public class PhoneCellInfo extends DBModel<PhoneCellInfo> {
    private static final String KEY_PREF = "pref";
    private static final String KEY_PROVINCE = "province";
    private static final String KEY_CITY = "city";
    private static final String KEY_OPERATOR = "isp";

    @Column(name = "pref")
    public String pref;
    @Column(name = "province")
    public String province;
    @Column(name = "city")
    public String city;
    @Column(name = "operator")
    public String operator;

    /**
     * @return null when the text is not a JSON object or carries no prefix
     */
    public static PhoneCellInfo parseJson(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            PhoneCellInfo info = new PhoneCellInfo();
            info.pref = obj.optString(KEY_PREF);
            info.province = obj.optString(KEY_PROVINCE);
            info.city = obj.optString(KEY_CITY);
            info.operator = obj.optString(KEY_OPERATOR);
            return info.pref.length() == 0 ? null : info;
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    /**
     * e.g. "Guangdong Shenzhen China Mobile"; the city is left out when it repeats the province.
     */
    public String getDescription() {
        StringBuilder sb = new StringBuilder();
        append(sb, province);
        if (city != null && !city.equals(province)) {
            append(sb, city);
        }
        append(sb, operator);
        return sb.toString();
    }

    private static void append(StringBuilder sb, String part) {
        if (part != null && part.length() > 0) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(part);
        }
    }

    @Override
    public String toString() {
        JSONObject obj = new JSONObject();
        try {
            obj.put(KEY_PREF, pref);
            obj.put(KEY_PROVINCE, province);
            obj.put(KEY_CITY, city);
            obj.put(KEY_OPERATOR, operator);
        } catch (JSONException e) {
            // keys are fixed strings
        }
        return obj.toString();
    }

    @Override
    public PhoneCellInfo clone() {
        PhoneCellInfo info = new PhoneCellInfo();
        info.pref = pref;
        info.province = province;
        info.city = city;
        info.operator = operator;
        return info;
    }
}
