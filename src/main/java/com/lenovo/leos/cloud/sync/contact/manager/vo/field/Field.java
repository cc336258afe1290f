/*
 * One piece of contact data that converts between three forms: a platform data row (Data, with the
 * value in data1, the type id in data2 and a custom label in data3), a JSON object (t type, f
 * flag, v value) and this object. Each newInstance factory picks the subclass from the mimetype
 * and then runs the flag and value readers, which subclasses override. toData runs flagToData and
 * valueToData and maps the protocol mimetype back to the platform one. Flags are text names turned
 * into numeric type ids and back through getTypeId and getFlagName. toString and compareTo give
 * the text and the order used to compare fields.
 */
package com.lenovo.leos.cloud.sync.contact.manager.vo.field;

import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.common.util.JSONUtil;
import com.lenovo.leos.cloud.sync.contact.dao.po.Data;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Field implements Comparable<Field>, Serializable {

    /**
     * Protocol-side type names used in the JSON t key and in mimetype. newInstance(String) and
     * lenovo2androidMimeType cover all of them except MIMETYPE_IDENTITY.
     */
    public static final String MIMETYPE_ADDRESS = "ADDRESS";
    public static final String MIMETYPE_EMAIL = "EMAIL";
    public static final String MIMETYPE_EVENT = "EVENT";
    public static final String MIMETYPE_GROUP = "GROUP";
    public static final String MIMETYPE_IM = "IM";
    public static final String MIMETYPE_NICKNAME = "NICKNAME";
    public static final String MIMETYPE_IDENTITY = "MIMETYPE_IDENTITY";
    public static final String MIMETYPE_NAME = "NAME";
    public static final String MIMETYPE_NOTES = "NOTES";
    public static final String MIMETYPE_ORGANIZATION = "ORGANIZATION";
    public static final String MIMETYPE_PHONE = "PHONE";
    public static final String MIMETYPE_PHOTO = "IMAGE";
    public static final String MIMETYPE_RELATION = "RELATION";
    public static final String MIMETYPE_WEBSITES = "WEBSITES";
    public static final String MIMETYPE_SIPADDRESS = "SIPADDRESS";
    public static final String MIMETYPE_SOCIALNETWORK = "SOCIALNETWORK";
    /**
     * Flag text for the platform custom type; Email and Event map it to their TYPE_CUSTOM.
     */
    public static final String FLAG_CUSTOM = "CUSTOM";

    private static final long serialVersionUID = 6862062152288332591L;
    public static final String ANDROID_MIMETYPE_X_SIPADDRESS = "vnd.android.cursor.item/sip_address";
    public static final String ANDROID_MIMETYPE_X_SOCIALNETWORK = "vnd.android.cursor.item/socialnetwork";

    /**
     * Maps a protocol type to a platform data mimetype and is read only by toData.
     * newInstance(Data) compares the platform strings directly instead.
     */
    private static final Map<String, String> lenovo2androidMimeType = new HashMap<String, String>();
    static {
        lenovo2androidMimeType.put(MIMETYPE_NAME, "vnd.android.cursor.item/name");
        lenovo2androidMimeType.put(MIMETYPE_EMAIL, "vnd.android.cursor.item/email_v2");
        lenovo2androidMimeType.put(MIMETYPE_PHONE, "vnd.android.cursor.item/phone_v2");
        lenovo2androidMimeType.put(MIMETYPE_ADDRESS, "vnd.android.cursor.item/postal-address_v2");
        lenovo2androidMimeType.put(MIMETYPE_SIPADDRESS, ANDROID_MIMETYPE_X_SIPADDRESS);
        lenovo2androidMimeType.put(MIMETYPE_EVENT, "vnd.android.cursor.item/contact_event");
        lenovo2androidMimeType.put(MIMETYPE_IM, "vnd.android.cursor.item/im");
        lenovo2androidMimeType.put(MIMETYPE_NICKNAME, "vnd.android.cursor.item/nickname");
        lenovo2androidMimeType.put(MIMETYPE_NOTES, "vnd.android.cursor.item/note");
        lenovo2androidMimeType.put(MIMETYPE_SOCIALNETWORK, ANDROID_MIMETYPE_X_SOCIALNETWORK);
        lenovo2androidMimeType.put(MIMETYPE_RELATION, "vnd.android.cursor.item/relation");
        lenovo2androidMimeType.put(MIMETYPE_WEBSITES, "vnd.android.cursor.item/website");
        lenovo2androidMimeType.put(MIMETYPE_ORGANIZATION, "vnd.android.cursor.item/organization");
        lenovo2androidMimeType.put(MIMETYPE_PHOTO, "vnd.android.cursor.item/photo");
        lenovo2androidMimeType.put(MIMETYPE_GROUP, "vnd.android.cursor.item/group_membership");
    }
    /**
     * Flag for kinds without a type. It is the default getNullFlagValue result and the fixed flag
     * of GroupMembership and Identity.
     */
    public static final String NA_FLAG = "-1";
    public int stared;
    public String sid;
    public String flag;
    public String mimetype;
    /**
     * A String for plain kinds, while Event keeps a JSONObject. valueToData writes it through
     * String.valueOf.
     */
    public Object value;
    public int _id;
    /**
     * Raw contact id copied from Data.raw_contact_id; toData does not write it back.
     */
    public int cid;
    /**
     * Filled by jsonToChecksumString on its first call with a non-null json, and never cleared.
     */
    private String sortCacheString = null;

    /**
     * Returns a new, empty subclass for a protocol type, or null for any other string, including
     * null and MIMETYPE_IDENTITY.
     */
    public static Field newInstance(String mimetype) {
        return MIMETYPE_NAME.equals(mimetype) ? new StructuredName() : (MIMETYPE_EMAIL
                .equals(mimetype) ? new Email() : (MIMETYPE_PHONE.equals(mimetype) ? new Phone()
                : (MIMETYPE_ADDRESS.equals(mimetype) ? new StructuredPostal()
                        : (MIMETYPE_EVENT.equals(mimetype) ? new Event()
                                : (MIMETYPE_IM.equals(mimetype) ? new Im()
                                        : (MIMETYPE_NOTES.equals(mimetype) ? new Note()
                                                : (MIMETYPE_RELATION.equals(mimetype) ? new Relation()
                                                        : (MIMETYPE_WEBSITES.equals(mimetype) ? new Website()
                                                                : (MIMETYPE_ORGANIZATION
                                                                        .equals(mimetype) ? new Organization()
                                                                        : (MIMETYPE_PHOTO
                                                                                .equals(mimetype) ? new Photo()
                                                                                : (MIMETYPE_GROUP
                                                                                        .equals(mimetype) ? new GroupMembership()
                                                                                        : (MIMETYPE_NICKNAME
                                                                                                .equals(mimetype) ? new Nickname()
                                                                                                : (MIMETYPE_SIPADDRESS
                                                                                                        .equals(mimetype) ? new SipAddress()
                                                                                                        : (MIMETYPE_SOCIALNETWORK
                                                                                                                .equals(mimetype) ? new SocialNetwork()
                                                                                                                : null))))))))))))));
    }

    /**
     * Builds a field from a platform data row, or returns null for a null row or an unmapped
     * mimetype. The flag is read before the value, and then the row id, raw contact id, sid and
     * stared are copied over.
     */
    public static Field newInstance(Data data) {
        Field field = null;
        if (data != null) {
            String dataMimeType = data.mimetype;
            if ("vnd.android.cursor.item/name".equals(dataMimeType)) {
                field = new StructuredName();
            } else if ("vnd.android.cursor.item/email_v2".equals(dataMimeType)) {
                field = new Email();
            } else if ("vnd.android.cursor.item/phone_v2".equals(dataMimeType)) {
                field = new Phone();
            } else if ("vnd.android.cursor.item/postal-address_v2".equals(dataMimeType)) {
                field = new StructuredPostal();
            } else if ("vnd.android.cursor.item/contact_event".equals(dataMimeType)) {
                field = new Event();
            } else if ("vnd.android.cursor.item/im".equals(dataMimeType)) {
                field = new Im();
            } else if ("vnd.android.cursor.item/note".equals(dataMimeType)) {
                field = new Note();
            } else if ("vnd.android.cursor.item/relation".equals(dataMimeType)) {
                field = new Relation();
            } else if ("vnd.android.cursor.item/website".equals(dataMimeType)) {
                field = new Website();
            } else if ("vnd.android.cursor.item/organization".equals(dataMimeType)) {
                field = new Organization();
            } else if ("vnd.android.cursor.item/photo".equals(dataMimeType)) {
                field = new Photo();
            } else if ("vnd.android.cursor.item/group_membership".equals(dataMimeType)) {
                field = new GroupMembership();
            } else if ("vnd.android.cursor.item/nickname".equals(dataMimeType)) {
                field = new Nickname();
            } else if (ANDROID_MIMETYPE_X_SIPADDRESS.equals(dataMimeType)) {
                field = new SipAddress();
            } else if (ANDROID_MIMETYPE_X_SOCIALNETWORK.equals(dataMimeType)) {
                field = new SocialNetwork();
            }
            if (field != null) {
                field.fetchFlagFromData(data);
                field.fetchValueFromData(data);
                field._id = data._id;
                field.cid = data.raw_contact_id;
                field.sid = data.sid;
                field.stared = data.stared;
            }
        }
        return field;
    }

    /**
     * The flag and value fill data2, data3 and data1. Besides these, only _id and the platform
     * mimetype are set, so cid, sid and stared are not carried into the row.
     */
    public Data toData() {
        Data data = new Data();
        flagToData(data);
        valueToData(data);
        data._id = this._id;
        data.mimetype = mimetypeProtocol2Android(mimetype);
        return data;
    }

    /**
     * Default for kinds that do not override it: no flag has a numeric type, so flagToData stores
     * every flag as custom type 0 with the flag as the label.
     */
    protected Integer getTypeId(String flagStr) {
        return null;
    }

    /**
     * Default: no non-zero type id has a name, so fetchFlagFromData falls back to
     * getNullFlagValue.
     */
    protected String getFlagName(int flagId) {
        return null;
    }

    private static String mimetypeProtocol2Android(String protocol) {
        String androidtype = lenovo2androidMimeType.get(protocol);
        // unknown protocol types are stored as notes
        if (androidtype == null) {
            androidtype = "vnd.android.cursor.item/note";
        }
        return androidtype;
    }

    /**
     * Reads the JSON form, where t picks the subclass and f and v give the flag and value.
     * optString gives "" for a missing t, so the result is then null.
     */
    public static Field newInstance(JSONObject jsonfield) {
        Field field = jsonfield == null ? null : newInstance(jsonfield.optString("t"));
        if (field != null) {
            field.fetchFlagFromJson(jsonfield);
            field.fetchValueFromJson(jsonfield);
        }
        return field;
    }

    protected void fetchValueFromData(Data data) {
        value = data.data1;
    }

    /**
     * opt leaves value null when v is absent and keeps a nested object as a JSONObject.
     */
    protected void fetchValueFromJson(JSONObject jsonfield) {
        value = jsonfield.opt("v");
    }

    /**
     * A non-numeric data2 throws NumberFormatException, which is logged, leaving flag null. Any
     * null flag at the end becomes getNullFlagValue(), whether it came from no data2, an unknown
     * type id, or type 0 with a null data3. For example, data2 "0" with data3 "Gym" gives flag
     * "Gym".
     */
    protected void fetchFlagFromData(Data data) {
        if (data != null && data.data2 != null) {
            try {
                int typeId = Integer.parseInt(data.data2);
                // type 0 is the custom type, whose label is kept in data3
                if (typeId == 0) {
                    flag = data.data3;
                } else {
                    flag = getFlagName(typeId);
                }
            } catch (Exception nfe) {
                nfe.printStackTrace();
            }
        }
        if (flag == null) {
            flag = getNullFlagValue();
        }
    }

    protected String getNullFlagValue() {
        return NA_FLAG;
    }

    /**
     * optString returns "" for a missing f, so a field built from JSON has an empty flag, not a
     * null one.
     */
    protected void fetchFlagFromJson(JSONObject jsonField) {
        flag = jsonField.optString("f");
    }

    /**
     * A flag with a known type id writes only data2, set to that id. Any other flag, including
     * null, writes data2 "0" and the flag text into data3; e.g. "Gym" gives "0" and "Gym".
     */
    protected void flagToData(Data data) {
        Integer typeId = getTypeId(flag);
        if (typeId == null) {
            data.data2 = String.valueOf(0);
            data.data3 = flag;
        } else {
            data.data2 = typeId.toString();
        }
    }

    protected void valueToData(Data data) {
        // A JSONObject value is written through its own toString, not through the sorted form from
        // jsonToChecksumString.
        data.data1 = value == null ? null : String.valueOf(value);
    }

    /**
     * Empty for a null value. A JSONObject value gives the sorted checksum string, so the order in
     * which its keys were added does not affect compareTo.
     */
    public String toString() {
        String s;
        if (value == null)
            s = "";
        else {
            boolean isJson = value instanceof JSONObject;
            s = isJson ? jsonToChecksumString((JSONObject) value) : value.toString();
        }
        return s;
    }

    /**
     * Orders by mimetype, then flag, then toString text, treating a null mimetype or flag as "". A
     * null argument returns 1, so it sorts before this field.
     */
    public int compareTo(Field f) {
        int result;
        if (f == null)
            result = 1;
        else {
            String tV = mimetype == null ? "" : mimetype;
            String fV = f.mimetype == null ? "" : f.mimetype;
            if (!tV.equals(fV)) {
                result = tV.compareTo(fV);
            } else {
                tV = flag == null ? "" : flag;
                fV = f.flag == null ? "" : f.flag;
                if (!tV.equals(fV)) {
                    result = tV.compareTo(fV);
                } else {
                    tV = this.toString();
                    fV = f.toString();
                    result = tV.compareTo(fV);
                }
            }
        }
        return result;
    }

    // builds a JSON string with sorted keys and empty values left out, cached after the first call
    protected String jsonToChecksumString(final JSONObject json) {
        String s;
        if (json == null)
            s = "";
        else if (sortCacheString != null)
            s = sortCacheString;
        else {
            // Keys are collected into an array sized by json.length() and then sorted, so the
            // output does not depend on the object's iteration order.
            Iterator<String> keys = json.keys();
            StringBuffer sb = new StringBuffer("{");
            String[] list = new String[json.length()];
            int count = 0;
            while (keys.hasNext()) {
                String key = keys.next();
                list[count++] = key;
            }
            Arrays.sort(list);
            for (int index = 0; index < list.length; index++) {
                String key = list[index];
                // Empty string values are skipped; e.g. {b:2, a:1, c:""} yields a then b, with c
                // dropped.
                String vo = json.optString(key);
                if (vo == null || vo.length() == 0)
                    continue;
                // sb starts as "{", so a comma goes only between entries.
                if (sb.length() > 1)
                    sb.append(',');
                sb.append(JSONUtil.quote(key));
                sb.append(':');
                sb.append(JSONUtil.valueToString(vo));
            }
            sb.append('}');
            s = sb.toString();
            sortCacheString = s;
        }
        return s;
    }

    /**
     * Appends the key's text only when it is non-empty; a missing key reads as "" through
     * optString and adds nothing.
     */
    protected void appendIfNotEmpty(final StringBuilder sb, final JSONObject json, final String key) {
        final String n = json.optString(key);
        if (!TextUtils.isEmpty(n)) {
            sb.append(n);
        }
    }

    /**
     * Skips null and empty values, so such keys never appear in the JSON.
     */
    protected void putIfNotEmpty(final JSONObject json, final String key, final String value)
            throws JSONException {
        if (!TextUtils.isEmpty(value)) {
            json.put(key, value);
        }
    }

}
