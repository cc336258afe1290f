/*
 * Extends the contact with a local id, a pinyin-based sort letter and a photo download item. The
 * JSON constructor falls back to displayValue when there is no name, turns the name into uppercase
 * pinyin and keeps its first letter for grouping, using '#' for anything outside A–Z. The parcel
 * appends these values after the parent's, with the download item carried as a JSON string. equals
 * treats two contacts as the same on identity, on a matching cid other than -1, or on equal field
 * arrays.
 */
package com.lenovo.leos.cloud.sync.contact.task.vo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.github.promeg.pinyinhelper.Pinyin;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.photostream.PhotoStreamDownloaderV2;

import org.json.JSONException;
import org.json.JSONObject;

public class V5RecyclableContact extends RecyclableContact {
    /**
     * -1 means there is no local id. Both constructors set it, and the parcel encodes it as an
     * absent flag.
     */
    public long cid;
    public char sortLetters;
    public String pinyin;

    public PhotoStreamDownloaderV2.DownloadMimeItem downloadMimeItem;
    
    /**
     * Encodes sid, path and object_key as JSON. A missing item gives null, which is written to the
     * parcel as a null string.
     */
    private String formatMimeItem(){
        if(downloadMimeItem == null){
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("sid", downloadMimeItem.getSid());
            json.put("path", downloadMimeItem.getPath());
            json.put("object_key", downloadMimeItem.getObjectKey());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
    
    /**
     * Reverses formatMimeItem, with missing keys becoming empty strings. A null or malformed
     * string ends in one of the catches and returns null.
     */
    private PhotoStreamDownloaderV2.DownloadMimeItem parseMimeItem(final String mimeString){
        try {
            JSONObject json = new JSONObject(mimeString);
            String sid = json.optString("sid");
            String path = json.optString("path");
            String objectKey = json.optString("object_key");
            return new PhotoStreamDownloaderV2.DownloadMimeItem(sid, path, objectKey);
        } catch (JSONException e) { 
            e.printStackTrace();
        } catch (NullPointerException e) {
           e.printStackTrace();
        }
        return null;
    }

    public V5RecyclableContact(){
        cid = -1;
    }
    public V5RecyclableContact(JSONObject obj) {
        super(obj);
        cid = -1;
        if(TextUtils.isEmpty(displayName)) {
            displayName = displayValue;
        }

        // Words are joined with a single space. displayName can still be null here if displayValue
        // was null too.
        pinyin = Pinyin.toPinyin(displayName, " ");
        if(!TextUtils.isEmpty(pinyin)){
            pinyin = pinyin.toUpperCase();
            sortLetters = pinyin.charAt(0);
        }

        // For example, pinyin "ZHANG SAN" gives 'Z', while a name beginning with "1" gives '1' and
        // is then changed to '#'. Empty pinyin leaves the char at 0, which also becomes '#'.
        if(sortLetters == 0 || sortLetters < 'A' || sortLetters > 'Z') {
            sortLetters = '#';
        }
    }

    protected V5RecyclableContact(Parcel in) {
        super(in);
        if (in.readByte() == 0) {
            cid = -1;
        } else {
            cid = in.readLong();
        }
        // The char was written as an int in writeToParcel and is narrowed back here.
        sortLetters = (char) in.readInt();
        pinyin = in.readString();
        downloadMimeItem = parseMimeItem(in.readString());
    }

    public static final Parcelable.Creator<V5RecyclableContact> CREATOR = new Parcelable.Creator<V5RecyclableContact>() {
        @Override
        public V5RecyclableContact createFromParcel(Parcel in) {
            return new V5RecyclableContact(in);
        }

        @Override
        public V5RecyclableContact[] newArray(int size) {
            return new V5RecyclableContact[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        if (cid == -1) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(cid);
        }
        dest.writeInt(sortLetters);
        dest.writeString(pinyin);
        dest.writeString(formatMimeItem());
    }

    @Override
    public boolean equals(Object o) {
        // RecyclableContact does not override equals, so this check is Object identity.
        if(super.equals(o)) {
            return true;
        }
        if(cid != -1 && o instanceof V5RecyclableContact) {
            if(((V5RecyclableContact) o).cid == cid) {
                return true;
            }
        }
        if(fields != null
                && o instanceof V5RecyclableContact) {
            if(fields
                    .equals(((V5RecyclableContact) o).fields)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // Prefers the download item's JSON, then the field array's text, then the default Object
        // string.
        return downloadMimeItem != null ? formatMimeItem() : fields != null ? fields.toString() :
                super.toString();
    }
}
