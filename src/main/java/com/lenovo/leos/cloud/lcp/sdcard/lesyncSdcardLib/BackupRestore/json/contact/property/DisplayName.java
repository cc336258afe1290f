/*
 * Carries a contact's display name and reads and writes it under the "displayName" key. It turns
 * the name into a structured-name row for the contacts provider and derives a pinyin-style sort
 * key on demand.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.contact.property;

import android.content.ContentValues;
import android.provider.ContactsContract;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.FileUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Display Name of Contact.
 *
 */
public class DisplayName extends ContactProperty {
    private String displayName;
    /**
     * Computed lazily by getSortKey and cached there; it has no setter, and getContentValues does
     * not use it.
     */
    private String sortKey;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Builds three strings from the name's tokens: all sources in order, the first letters of the
     * type 2 targets, and the full type 2 targets. If the token list is null or empty, nothing is
     * cached, so each later call converts the name again.
     */
    public String getSortKey() {
        if (sortKey == null && displayName != null) {
            List<HanziToPinyin.Token> tokens = HanziToPinyin.getInstance()
                    .get(displayName);
            if (tokens != null && tokens.size() > 0) {
                StringBuilder sb = new StringBuilder();
                StringBuilder sbh = new StringBuilder();
                StringBuilder sbl = new StringBuilder();
                for (HanziToPinyin.Token token : tokens) {
                    // type 2: pinyin token
                    if (2 == token.type) {
                        sbl.append(token.target);
                        sb.append(token.source);
                        sbh.append(token.target.charAt(0));
                    } else {
                        sb.append(token.source);
                    }
                }
                // Initials are added only when more than one type 2 token was seen. One token with
                // source "A" and target "XU" gives "AXU", while sources "A","B" with targets
                // "XU","YE" give "AB XYXUYE".
                if (sbh.toString().length() > 1) {
                    sb.append(' ').append(sbh.toString());
                }
                sb.append(sbl);
                sortKey = sb.toString();
            }
        }
        return sortKey;
    }

    /**
     * Contact passes the whole contact JSON here, so the key is read from the top level. Returns
     * false when the string is not a valid JSON object.
     */
    @Override
    public boolean unpack(String contactPropertyJson) {
        try {
            JSONObject object = new JSONObject(contactPropertyJson);
            setDisplayName(FileUtils.getValueFromJson(object,"displayName"));
            return true;
        } catch (JSONException e) {
            LogUtil.w(e);
        }
        return false;
    }

    /**
     * With a null display name the key is removed, so the object is empty.
     */
    @Override
    public JSONObject pack() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("displayName", getDisplayName());
        } catch (JSONException e) {
            LogUtil.w(e);
        }
        return jsonObj;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues val = new ContentValues();
        FileUtils.putNotNullContentValues(val, ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        FileUtils.putNotNullContentValues(val,
                ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                getDisplayName());
        return val;
    }
}
