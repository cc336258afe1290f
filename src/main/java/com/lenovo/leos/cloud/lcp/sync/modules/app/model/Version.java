/*
 * Describes one stored version of an app: code, name, size, download url, checksum, backup flag,
 * time and match status. fromJson fills it from short server keys, and writeToParcel and CREATOR
 * copy the same fields in a fixed order. toVersionNumber turns a dotted name into a number, which
 * VersionComparator uses for ordering.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.app.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Version implements Parcelable {
	public static final int MATCH_OK = 0;
	public static final int MATCH_OSVERSION_NO_RIGHT = 1;
	public static final int MATCH_SCREEN_FAIL = 2;
	/**
	 * 数字.N格式版本
	 */
	public static final Pattern VERSION = Pattern.compile("([0-9]+)(\\.[0-9]{1,3}){0,2}");
	public int versionCode;
	private String versionName;
	private long size;
	private String url;
	private String md5;
	private boolean backup;
	private long time;
    /**
     * 应用匹配状态
     */
	private int match;
	
	
	public int getMatch() {
		return match;
	}

	public void setMatch(int match) {
		this.match = match;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order here must match the reads in createFromParcel exactly. The backup flag
		// travels as a byte, 1 for true and 0 for false.
		dest.writeInt(this.versionCode);
		dest.writeString(this.versionName);
		dest.writeLong(this.size);
		dest.writeString(this.url);
		dest.writeString(this.md5);
		dest.writeInt(this.match);
		dest.writeByte((byte) (true == backup ? 1 : 0));
		dest.writeLong(this.time);
	}
	
	public static final Parcelable.Creator<Version> CREATOR = new Parcelable.Creator<Version>() {

		@Override
		public Version[] newArray(int size) {
			return new Version[size];
		}

		@Override
		public Version createFromParcel(Parcel source) {
			Version ev = new Version();
			ev.setVersionCode(source.readInt());
			ev.setVersionName(source.readString());
			ev.setSize(source.readLong());
			ev.setUrl(source.readString());
			ev.setMd5(source.readString());
			ev.setMatch(source.readInt());
			ev.setBackup(source.readByte()==1?true:false);
			ev.setTime(source.readLong());
			return ev;
		}
	};
	
	public static Version fromJson(JSONObject json) throws JSONException {
		Version v = new Version();
		// Absent keys fall back to defaults: backup stays false, strings become empty and numbers
		// become zero. The keys checksum, vc and vn fill md5, versionCode and versionName.
		if (json.has("backup"))
			v.backup = json.getBoolean("backup");
		v.md5 = json.has("checksum") ? json.getString("checksum") : "";
		v.size = json.has("size") ? json.getLong("size") : 0l;	
		v.time = json.has("time") ? json.getLong("time") : 0l;	
		v.url = json.has("url") ? json.getString("url") : "";
		v.match = json.has("match") ? json.getInt("match") : 0;
		v.versionCode = json.has("vc") ? json.getInt("vc") : 0;
		v.versionName = json.has("vn") ? json.getString("vn") : "";
		return v;
	}
	
	public static long toVersionNumber(String ver) {
		// Empty names and names starting with "@" get -1, the same as a name that contains no
		// digits.
		if(TextUtils.isEmpty(ver) || ver.startsWith("@")) 
			return -1;
		
		// VERSION matches a leading number followed by at most two parts of one to three digits,
		// so only the first three components of a name count.
		Matcher m = VERSION.matcher(ver);
		if(m.find()) {
			String vgroup = m.group();
			if(vgroup != null) {
				String[] matchver = vgroup.split("\\.");
				if (matchver.length > 0) {
					long v1 = matchver.length > 0 ? Integer.valueOf(matchver[0]) : 0;
					long v2 = matchver.length > 1 ? Integer.valueOf(matchver[1]) : 0;
					long v3 = matchver.length > 2 ? Integer.valueOf(matchver[2]) : 0;
					return (long) (v1 * Math.pow(1000, 2) + v2 * 1000 + v3);	
				}
			}
		}
		return -1;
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
	public static class VersionComparator implements Comparator<Version>, Serializable {
		private static final long serialVersionUID = 1L;

		@Override
		public int compare(Version lhs, Version rhs) {
			int result = 0;
			// Equal versions and two nulls compare as 0, and a null sorts after any non-null.
			// Names with no numeric form (-1) sort before every name that parses.
			if ((lhs != null || rhs != null)
					&& (lhs == null || rhs == null || !lhs.equals(rhs))) {
				if (rhs == null) {
					result = -1;
				} else if (lhs == null) {
					result = 1;
				} else {
					Long l = Version.toVersionNumber(lhs.getVersionName());
					Long r = Version.toVersionNumber(rhs.getVersionName());
					result = l.compareTo(r);
				}
			}
			return result;
		}
		
	}
}
