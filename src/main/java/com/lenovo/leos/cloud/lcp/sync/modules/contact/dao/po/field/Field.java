/*
 * Models one contact data item as a field that converts among three shapes: an Android contacts
 * Data row, a JSON object with keys "t", "f" and "v", and the in-memory flag/value pair. The
 * static newInstance factories pick a subclass by mimetype and then call the fetchFlag and
 * fetchValue hooks, and toData runs the reverse hooks flagToData and valueToData. Subclasses
 * change the mapping by overriding getTypeId, getFlagName and getNullFlagValue, or the hooks
 * themselves. Equality, hashing and ordering all use toString, which renders JSON values as a
 * key-sorted string so key order does not matter.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.JSONUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Field implements Comparable<Field>, Serializable {

	private static final long serialVersionUID = 6862062152288332591L;

	/**
	 * FLAG_CUSTOM names the custom slot in subclass flag tables; NA_FLAG is the base default flag
	 * when none can be read from a row.
	 */
	public static final String FLAG_CUSTOM = "CUSTOM";
    public static final String NA_FLAG = "-1";

    /**
     * Protocol mimetypes used in the JSON "t" key and in the mimetype field; the static table
     * below maps each of these except MIMETYPE_IDENTITY to an Android mimetype.
     */
    public final static String MIMETYPE_ADDRESS       = "ADDRESS";
    public final static String MIMETYPE_EMAIL         = "EMAIL";
    public final static String MIMETYPE_EVENT         = "EVENT";
    public final static String MIMETYPE_GROUP         = "GROUP";
    public final static String MIMETYPE_IDENTITY      = "MIMETYPE_IDENTITY";
    public final static String MIMETYPE_IM            = "IM";
    public final static String MIMETYPE_NAME          = "NAME";
    public final static String MIMETYPE_NICKNAME      = "NICKNAME";
    public final static String MIMETYPE_NOTES         = "NOTES";
    public final static String MIMETYPE_ORGANIZATION  = "ORGANIZATION";
    public final static String MIMETYPE_PHONE         = "PHONE";
    public final static String MIMETYPE_PHOTO         = "IMAGE";
    public final static String MIMETYPE_RELATION      = "RELATION";
    public final static String MIMETYPE_WEBSITES      = "WEBSITES";
    public final static String MIMETYPE_SIPADDRESS = "SIPADDRESS";
    public final static String MIMETYPE_SOCIALNETWORK = "SOCIALNETWORK";
    public static final String MIMETYPE_LUNAR_BIRTHDAY = "MIMETYPE_LUNAR_BIRTHDAY";

    /**
     * Android-side mimetypes shared by newInstance(Data) and the protocol-to-Android table.
     */
    public final static String ANDROID_MIMETYPE_X_SIPADDRESS = "vnd.android.cursor.item/sip_address";
    public final static String ANDROID_MIMETYPE_X_SOCIALNETWORK = "vnd.android.cursor.item/socialnetwork";
    
    public final static String ANDROID_MIMETYPE_X_LUNAR_BIRTHDAY   = "vnd.android.cursor.item/lenovo_contact_lunar_birthday";
    
    /**
     * Maps a protocol mimetype to a fresh subclass instance with flag and value unset; any other
     * value, including MIMETYPE_IDENTITY, null or the empty string, returns null.
     */
    public static Field newInstance(String mimetype) {
           Field field = null;
           if (MIMETYPE_NAME.equals(mimetype)) {
                  field = new StructuredName();
           } else if (MIMETYPE_EMAIL.equals(mimetype)) {
                  field = new Email();
           } else if (MIMETYPE_PHONE.equals(mimetype)) {
                  field = new Phone();
           } else if (MIMETYPE_ADDRESS.equals(mimetype)) {
                  field = new StructuredPostal();
           } else if (MIMETYPE_EVENT.equals(mimetype)) {
                  field = new Event();
           } else if (MIMETYPE_IM.equals(mimetype)) {
                  field = new Im();
           } else if (MIMETYPE_NOTES.equals(mimetype)) {
                  field = new Note();
           } else if (MIMETYPE_RELATION.equals(mimetype)) {
                  field = new Relation();
           } else if (MIMETYPE_WEBSITES.equals(mimetype)) {
                  field = new Website();
           } else if (MIMETYPE_ORGANIZATION.equals(mimetype)) {
                  field = new Organization();
           } else if (MIMETYPE_PHOTO.equals(mimetype)) {
                  field = new Photo();
           } else if (MIMETYPE_GROUP.equals(mimetype)) {
                  field = new GroupMembership();
           } else if (MIMETYPE_NICKNAME.equals(mimetype)) {
                  field = new Nickname();
           }else if(MIMETYPE_SIPADDRESS.equals(mimetype)){
               field=new SipAddress();
           }else if(MIMETYPE_SOCIALNETWORK.equals(mimetype)){
               field=new SocialNetwork();
           }else if(MIMETYPE_LUNAR_BIRTHDAY.equals(mimetype)){
           	field = new LunarBirthday();
           }
           return field;
    	
    }

    /**
     * Builds a field from a contacts row: the Android mimetype selects the subclass, then the flag
     * is read before the value; unknown mimetypes and a null row return null.
     */
    public static Field newInstance(Data data) {
           if (data == null) {
                  return null;
           }
           String mimetype = data.mimetype;
           Field field = null;
           if ("vnd.android.cursor.item/name".equals(mimetype)) {
                  field = new StructuredName();
           } else if ("vnd.android.cursor.item/email_v2".equals(mimetype)) {
                  field = new Email();
           } else if ("vnd.android.cursor.item/phone_v2".equals(mimetype)) {
                  field = new Phone();
           } else if ("vnd.android.cursor.item/postal-address_v2".equals(mimetype)) {
                  field = new StructuredPostal();
           } else if ("vnd.android.cursor.item/contact_event".equals(mimetype)) {
                  field = new Event();
           } else if ("vnd.android.cursor.item/im".equals(mimetype)) {
                  field = new Im();
           } else if ("vnd.android.cursor.item/note".equals(mimetype)) {
                  field = new Note();
           } else if ("vnd.android.cursor.item/relation".equals(mimetype)) {
                  field = new Relation();
           } else if ("vnd.android.cursor.item/website".equals(mimetype)) {
                  field = new Website();
           } else if ("vnd.android.cursor.item/organization".equals(mimetype)) {
                  field = new Organization();
           } else if ("vnd.android.cursor.item/photo".equals(mimetype)) {
                  field = new Photo();
           } else if ("vnd.android.cursor.item/group_membership".equals(mimetype)) {
                  field = new GroupMembership();
           } else if ("vnd.android.cursor.item/nickname".equals(mimetype)) {
                  field = new Nickname();
           }else if(ANDROID_MIMETYPE_X_SIPADDRESS.equals(mimetype)){
               field = new SipAddress();
           }else if(ANDROID_MIMETYPE_X_SOCIALNETWORK.equals(mimetype)){
               field = new SocialNetwork();
           }else if(ANDROID_MIMETYPE_X_LUNAR_BIRTHDAY.equals(mimetype)){
           	field = new LunarBirthday();
           }
           if (field != null) {
                  field.fetchFlagFromData(data);
                  field.fetchValueFromData(data);
                  // The ids cross over: the field's id comes from data.cid and its cid from
                  // data.rawContactId, and toData writes id back into data.cid.
                  field.id = data.cid;
                  field.cid = data.rawContactId;
                  field.sid=data.sid;
                  field.stared=data.stared;
           }
           return field;
    }

    /**
     * Builds a field from JSON where "t" holds the protocol mimetype, "f" the flag and "v" the
     * value; a missing "t" reads as the empty string, which newInstance(String) rejects, so the
     * result is null.
     */
    public static Field newInstance(JSONObject obj) {
        Field field = null;
        if (obj == null) {
            field = null;
        } else {
            String t = obj.optString("t");
            field = newInstance(t);
        }
        if (field != null){
            field.fetchFlagFromJson(obj);
            field.fetchValueFromJson(obj);
        }
        return field;
    }

    /**
     * Row id, copied from data.cid and written back to it by toData.
     */
    public int id;
    /**
     * Raw contact id, read from data.rawContactId.
     */
    public int cid;
    /**
     * Type label: a name from the subclass table, a custom label, or the default from
     * getNullFlagValue.
     */
    public String flag;
    /**
     * Payload: the data1 string by default, a JSONObject for subclasses that override the value
     * hooks, as Organization does, or whatever the JSON "v" key held.
     */
    public Object value;
    public String sid;
    public int stared;
    public Field() {
           super();
    }

    /**
     * Protocol mimetype, set by each subclass constructor and checked first by compareTo, equals
     * and hashCode.
     */
    public String mimetype;

    /**
     * Cache for jsonToChecksumString; once set it is returned on every later call.
     */
    private String sortCacheString = null;


    /**
     * Writes the flag, then the value, then the id and the Android mimetype into a new row; the
     * subclass hooks decide which data columns get filled.
     */
    public Data toData() {
           Data data = new Data();
           flagToData(data);
           valueToData(data);
           data.cid = id;
           data.mimetype = mimetypeProtocol2Android(mimetype);
           return data;
    }

    /**
     * Protocol-to-Android mimetype table, covering the same sixteen kinds as the branches in
     * newInstance(Data).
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
           lenovo2androidMimeType.put(MIMETYPE_LUNAR_BIRTHDAY, ANDROID_MIMETYPE_X_LUNAR_BIRTHDAY);
           }
    /**
     * Unmapped or null protocol mimetypes fall back to the note mimetype, so toData always yields
     * a row with an Android mimetype; for example MIMETYPE_IDENTITY becomes the note type.
     */
    private static String mimetypeProtocol2Android(String mimetypeProtocol) {
           String android = lenovo2androidMimeType.get(mimetypeProtocol);
           if (null == android) {
                  android = "vnd.android.cursor.item/note";
           }
           return android;
    }

    /**
     * Default value hook: the raw data1 string.
     */
    protected void fetchValueFromData(Data data) {
           this.value = data.data1;
    }

    /**
     * Default JSON value hook: "v" as stored, so it may be a String, a number or a JSONObject, or
     * null when the key is absent.
     */
    protected void fetchValueFromJson(JSONObject json) {
           this.value = json.opt("v");
    }

    /**
     * Default flag hook: data2 is parsed as the type id, where 0 means a custom label held in
     * data3 and any other id is looked up through getFlagName. In Nickname, data2 "4" gives
     * SHORT_NAME, and data2 "0" with data3 "Buddy" gives "Buddy".
     */
    protected void fetchFlagFromData(Data data) {
           if (null != data && null != data.data2) {
                  try {
                         int type = Integer.parseInt(data.data2);
                         if (0 == type) {
                                this.flag = data.data3;
                         } else {
                                this.flag = getFlagName(type);
                         }
                  } catch (Exception e) {
                         // A non-numeric data2 is logged and skipped, leaving the flag to the
                         // default below.
                         e.printStackTrace();
                  }
           }

           // A null row, a missing data2, a failed parse, an id getFlagName does not know and a
           // null data3 all end here, at getNullFlagValue, which is NA_FLAG in this class.
           if (this.flag == null) {
                  this.flag = getNullFlagValue();
           }
    }

    /**
     * A missing "f" reads as the empty string, not null, so no default flag is applied on this
     * path.
     */
    protected void fetchFlagFromJson(JSONObject json) {
        this.flag = json.optString("f");
    }

    /**
     * Inverse of fetchFlagFromData: a known flag is written as its type id in data2, and anything
     * else, including a null flag, becomes type 0 with the text in data3. The base getTypeId knows
     * no flags, so here every flag takes the custom path.
     */
    protected void flagToData(Data data) {        
        Integer type = getTypeId(this.flag);
           if (null == type) {               
                  data.data2 = String.valueOf(0);
                  data.data3 = this.flag;
           } else {
                  data.data2 = type.toString();
           }
    }
            
    /**
     * Stringifies the value into data1, so a JSONObject value is stored as its JSON text; null
     * stays null.
     */
    protected void valueToData(Data data) {
          data.data1 = this.value == null ? null : String.valueOf(this.value);
    }

    /**
     * Subclass hook mapping a flag to its numeric type; null means unknown and sends flagToData
     * down the custom path.
     */
    protected Integer getTypeId(String flag) {
        return null;
    }

    /**
     * Subclass hook mapping a type id back to a flag name; null lets fetchFlagFromData fall back
     * to the default flag.
     */
    protected String getFlagName(int typeId) {
        return null;
    }

    /**
     * Default flag for rows that give none; subclasses return their own.
     */
    protected String getNullFlagValue() {
        return NA_FLAG;
    }

    @Override
    public String toString() {
        // A null value renders as the empty string, so empty fields of one mimetype compare and
        // hash alike.
        if (this.value == null) {
            return "";
        }
        // JSONObject values go through the sorted checksum string, so two objects with the same
        // entries in a different key order print the same.
        return (this.value instanceof JSONObject) ? this.jsonToChecksumString((JSONObject)this.value) : this.value.toString();
    }

    @Override
    public int compareTo(Field another) {
        // Orders by mimetype, then flag, then rendered value, treating a null mimetype or flag as
        // empty; any field sorts after null.
        if (another == null) return 1;

        String aMimeType = this.mimetype == null ? "" : this.mimetype;
        String bMimeType = another.mimetype == null ? "" : another.mimetype;
        if (!aMimeType.equals(bMimeType)) {
            return aMimeType.compareTo(bMimeType);
        }
        
        String aFlag = this.flag == null ? "" : this.flag;
        String bFlag = another.flag == null ? "" : another.flag;
        if (!aFlag.equals(bFlag)) {
            return aFlag.compareTo(bFlag);
        }
        
        return this.toString().compareTo(another.toString());
    }

    // Builds a key-sorted JSON string of the non-empty entries, cached after the first call.
    protected String jsonToChecksumString(JSONObject json) {
           if (json == null) {
                  return "";
           }

           // A non-null cache returns before the argument's keys are read, so the string reflects
           // the JSON seen on the first call.
           if (this.sortCacheString != null) {
                  return this.sortCacheString;
           }

           Iterator<String> keys = json.keys();

           StringBuffer buffer = new StringBuffer("{");
           // The array is sized from length() and filled from keys(), which walk the same entries.
           int size = json.length();
           String[] keyNames = new String[size];
           int i = 0;
           while (keys.hasNext()) {
                  keyNames[i++] = keys.next();
           }
           // Sorting the keys makes the output independent of insertion order; for example,
           // entries b=2, a=1 and an empty c are written as a, then b, and c is dropped.
           java.util.Arrays.sort(keyNames);

           for (String key : keyNames) {
                  String value = json.optString(key);
                  // Entries whose optString is empty are skipped, so an empty value and a missing
                  // key give the same string.
                  if (value == null || (value.length() == 0)) {
                         continue;
                  }
                  // A length above 1 means an entry already follows the opening brace, so commas
                  // go only between written entries.
                  if (buffer.length() > 1) {
                         buffer.append(',');
                  }

                  buffer.append(JSONUtil.quote(key));
                  buffer.append(':');
                  buffer.append(JSONUtil.valueToString(value));
           }
           return (this.sortCacheString = buffer.append('}').toString());
    }

    /**
     * Appends the value of key only when it is non-empty; a missing key reads as empty through
     * optString.
     */
    protected void appendIfNotEmpty(StringBuilder buffer, JSONObject json, String key) {
        String value = json.optString(key);
        if (!TextUtils.isEmpty(value)) {
            buffer.append(value);
        }
    }

    /**
     * Leaves the key out for null or empty values, so the checksum string matches the one for an
     * absent key.
     */
    protected void putIfNotEmpty(JSONObject json, String key, String value) throws JSONException {
        if (!TextUtils.isEmpty(value)) {
            json.put(key, value);
        }
    }


    
    /**
     * Unlike toString, this returns null for a null value, and it renders a JSONObject with its
     * own toString rather than the sorted form.
     */
    public String getDisplayText() {
           if (this.value == null) {
               return null;
           }
           if (this.value instanceof String) {
               return (String) this.value;
           } else {
               return this.value.toString();
           }
    }

    @Override
    public boolean equals(Object another) {
           if (another == null || !(another instanceof Field)) {
                  return false;
           }

           // Flag and id are not compared here: fields of one mimetype with the same rendered
           // value are equal whatever their type label.
           if (!this.mimetype.equals(((Field)another).mimetype)) {
                  return false;
           }

           if (!this.toString().equals(another.toString())) {
                  return false;
           }

           return true;
    }

    /**
     * Built from the same mimetype and rendered string as equals, so equal fields hash alike.
     */
    @Override
    public int hashCode() {
        return this.mimetype.hashCode() + this.toString().hashCode();
    }
}
