/*
 * Describes one downloadable version of an app: version code and name, size, download URL,
 * checksum, a compatibility match code, a time and a backup flag. Instances are built from a
 * server JSON object by fromJson and passed between Android components as a Parcelable.
 * VersionComparator orders them by the number toVersionNumber derives from the version name, not
 * by versionCode.
 */
package com.lenovo.leos.cloud.sync.app.content;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.app.http.result.HttpResult;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Version implements Parcelable {
    
    /**
     * A leading number followed by at most two dot parts of one to three digits, so later parts
     * always stay below 1000; find() takes the first such run, e.g. "2.10.5" inside
     * "v2.10.5-beta".
     */
    public static final Pattern VERSION = Pattern.compile("([0-9]+)(\\.[0-9]{1,3}){0,2}");
    /**
     * Codes kept in match; fromJson uses 0 (MATCH_OK) when the key is absent.
     */
    public static final int MATCH_OK = 0;
    public static final int MATCH_OSVERSION_NO_RIGHT = 1;
    public static final int MATCH_SCREEN_FAIL = 2;
    
    public int versionCode;
    private String versionName;
    private long size;
    private String url;
    private String md5;
    private int match;
    private long time;
    private boolean backup;
    
    public int getMatch() {
        return match;
    }
    public void setMatch(int match) {
        this.match = match;
    }
    public int describeContents() {
        return 0;
    }
    
    public void writeToParcel(Parcel dest, int flags) {
        
        // The write order here must match the read order in createFromParcel exactly; a new field
        // has to be added at the same position in both.
        dest.writeInt(this.versionCode);
        dest.writeString(this.versionName);
        dest.writeLong(this.size);
        dest.writeString(this.url);
        dest.writeString(this.md5);
        dest.writeInt(this.match);
        dest.writeLong(this.time);
        dest.writeByte(this.backup ? (byte)1 : (byte)0);
    }
    
    public static final Parcelable.Creator<Version> CREATOR = new Creator<Version>() {
        
        public Version[] newArray(int size) {
            return new Version[size];
        }
        
        public Version createFromParcel(Parcel source) {
            
            Version v = new Version();
            v.setVersionCode(source.readInt());
            v.setVersionName(source.readString());
            v.setSize(source.readLong());
            v.setUrl(source.readString());
            v.setMd5(source.readString());
            v.setMatch(source.readInt());
            v.setTime(source.readLong());
            // Only a byte of exactly 1 reads back as true.
            v.setBackup(source.readByte() == 1);
            return v;
        }
    };
    
    
    public static Version fromJson(JSONObject obj) throws JSONException {

        Version version = new Version();
        // Without a "backup" key the flag keeps its default, false.
        if (obj.has("backup")) {
            version.backup = obj.getBoolean("backup");
        }
        
        // JSON keys differ from field names: "checksum" fills md5, "vc" fills versionCode and "vn"
        // fills versionName; each read passes a default of "" or 0.
        version.md5 = HttpResult.getString(obj, "checksum", "");
        version.size = HttpResult.getLong(obj, "size", 0L);
        version.time = HttpResult.getLong(obj, "time", 0L);
        version.url = HttpResult.getString(obj, "url", "");
        version.match = HttpResult.getInt(obj, "match", 0);
        version.versionCode = HttpResult.getInt(obj, "vc", 0);
        version.versionName = HttpResult.getString(obj, "vn", "");
        
        return version;
    }
    
    public static class VersionComparator implements Comparator<Version> {

        public int compare(Version lhs, Version rhs) {

            int comp;
            if (lhs == rhs) {
                comp = 0;
            } else if (rhs == null) {
                comp = -1;
            } else if (lhs == null) {
                comp = 1;
            } else {
                Long l = toVersionNumber(lhs.getVersionName());
                Long r = toVersionNumber(rhs.getVersionName());
                comp = l.compareTo(r);
            }
            return comp;
        }
    }
    
    /**
     * Packs up to three parts into one long as a*1000000 + b*1000 + c, e.g. "3.12.7" gives 3000000
     * + 12000 + 7 = 3012007 and "4" gives 4000000. Empty names, names starting with "@", names
     * with no digits, and a first part too large for an int all give -1.
     */
    public static long toVersionNumber(String version) {
        
        if (TextUtils.isEmpty(version) || version.startsWith("@")) {
            return -1;
        }
        
        Matcher m = VERSION.matcher(version);
        if (!m.find()) {
            return -1;
        }
        
        String ver = m.group();
        if (ver == null) {
            return -1;
        }
        
        String[] parts = ver.split("\\.");
        if (parts.length <= 0) {
            return -1;
        }
        
        long a, b, c;
        try {
            a = parts.length > 0 ? Integer.valueOf(parts[0]) : 0;
            b = parts.length > 1 ? Integer.valueOf(parts[1]) : 0;
            c = parts.length > 2 ? Integer.valueOf(parts[2]) : 0;
        } catch (NumberFormatException e) {
            return -1;
        }
        
        // Math.pow returns a double, so the sum is cast back to long.
        return (long) (a * Math.pow(1000, 2) + b * 1000 + c);
    }
    
    public int getVersionCode() {
        return versionCode;
    }
    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }
    public String getVersionName() {
        return versionName;
    }
    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
    public long getSize() {
        return size;
    }
    public void setSize(long size) {
        this.size = size;
    }
    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    public String getMd5() {
        return md5;
    }
    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public boolean isBackup() {
        return backup;
    }

    public void setBackup(boolean backup) {
        this.backup = backup;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
    
}
