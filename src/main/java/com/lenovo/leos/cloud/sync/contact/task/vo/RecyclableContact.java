/*
 * Holds one contact parsed from a JSON object whose short keys fill the fields, such as fs for the
 * field array and sid for the server id. The constructor walks the field array to collect the
 * name, phone numbers and email addresses, then derives the text to display. The class is
 * Parcelable. The Parcel constructor must read values in exactly the order writeToParcel writes
 * them, and a subclass appends its own values after these.
 */
package com.lenovo.leos.cloud.sync.contact.task.vo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Email;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Phone;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.StructuredName;
import com.lenovo.leos.cloud.sync.contact.util.ContactUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecyclableContact implements Parcelable {
    public String displayName;
    public List<String> phoneList;
    public List<String> emailList;
    /**
     * Holds the last email address found in fields, not the first.
     */
    public String email;
    public JSONArray fields;
    public JSONArray cg;
    public Long sid;
    public boolean starred;
    public int state;
    public boolean photoed;
    public boolean isSelected;
    public String displayValue;
    public String updated;
    
    /**
     * Returns false for a null list or a single number, and true only for two or more.
     */
    public boolean hasMorePhoneNum(){
        if(phoneList != null && phoneList.size() > 1) {
            return true;
        }
        return false;
    }
    
    /**
     * Uses the first phone number when it is non-empty. Otherwise, only when both displayName and
     * displayValue are empty, it falls back to the email, then to the first field's display text.
     * For example, a contact named "A" with no phone keeps displayValue null.
     */
    private void buildDisplayValue() {
        if(phoneList != null && phoneList.size() > 0 && !TextUtils.isEmpty(phoneList.get(0))) {
            displayValue = phoneList.get(0);
            return;
        }

        if(TextUtils.isEmpty(displayName) && TextUtils.isEmpty(displayValue)) {
            if(!TextUtils.isEmpty(email)) {
                displayValue = email;
            } else if(fields != null && fields.length() > 0) {
                Field field = Field.newInstance(fields.optJSONObject(0));
                if(field != null ) {
                    displayValue = field.getDisplayText();
                }
            }
        }
    }
    
    public RecyclableContact(){}
    /**
     * The opt getters give 0, false or "" for missing keys, so a missing sid becomes 0, not null.
     */
    public RecyclableContact(JSONObject obj) {
        this.state = obj.optInt("state");
        this.starred = obj.optBoolean("st");
        this.photoed = obj.optBoolean("p");
        this.sid = obj.optLong("sid");
        this.updated = obj.optString("updated");
        this.fields = obj.optJSONArray("fs");
        this.cg = obj.optJSONArray("cg");
        // With no fs entries, displayValue is never built and stays null.
        if (fields != null && fields.length() > 0) {
            boolean nameParsed = false;
            for (int i = 0; i < fields.length(); i++) {
                Field field = Field.newInstance(fields
                        .optJSONObject(i));
                // Only the first StructuredName sets displayName, and later ones are ignored.
                if (!nameParsed && field instanceof StructuredName) {
                    displayName = ContactUtil
                            .parseContactDisplayName((JSONObject) field.value);
                    nameParsed = true;
                }
                // Only String values are collected. Each list stays null, not empty, when no
                // matching field is found.
                if (field instanceof Phone
                        && field.value instanceof String) {
                    if (null == phoneList) {
                        phoneList = new ArrayList<String>();
                    }
                    phoneList.add((String) field.value);
                }
                if (field instanceof Email
                        && field.value instanceof String) {
                    if (null == emailList) {
                        emailList = new ArrayList<String>();
                    }
                    emailList.add((String) field.value);
                    email = (String) field.value;
                }
            }
            buildDisplayValue();
        }
    }

    /**
     * fields and cg are not in the parcel, so they come back null after a round trip.
     */
    protected RecyclableContact(Parcel in) {
        displayName = in.readString();
        phoneList = in.createStringArrayList();
        emailList = in.createStringArrayList();
        email = in.readString();
        // This is the presence flag written in writeToParcel: 0 means sid was null and no long
        // follows.
        if (in.readByte() == 0) {
            sid = null;
        } else {
            sid = in.readLong();
        }
        starred = in.readByte() != 0;
        state = in.readInt();
        photoed = in.readByte() != 0;
        isSelected = in.readByte() != 0;
        displayValue = in.readString();
        updated = in.readString();
    }

    public static final Parcelable.Creator<RecyclableContact> CREATOR = new Parcelable.Creator<RecyclableContact>() {
        @Override
        public RecyclableContact createFromParcel(Parcel in) {
            return new RecyclableContact(in);
        }

        @Override
        public RecyclableContact[] newArray(int size) {
            return new RecyclableContact[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(displayName);
        dest.writeStringList(phoneList);
        dest.writeStringList(emailList);
        dest.writeString(email);
        // A flag byte goes before sid so that a null Long can be told apart from a real value when
        // read back.
        if (sid == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(sid);
        }
        dest.writeByte((byte) (starred ? 1 : 0));
        dest.writeInt(state);
        dest.writeByte((byte) (photoed ? 1 : 0));
        dest.writeByte((byte) (isSelected ? 1 : 0));
        dest.writeString(displayValue);
        dest.writeString(updated);
    }
}
