/*
 * Models one app version as the cloud reports it: size, download URL, checksum, backup flag, a
 * match code and the code, URL and size of a newer version. fromJson builds it from a server JSON
 * object and accepts two key names for code, name and URL. The Parcelable pair writes and reads
 * the fields in one fixed order. VersionComparator orders versions by the number that
 * toVersionNumber derives from the version name.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol.HttpResult;

import java.io.Serializable;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Version implements Parcelable {
	
	/**
	 * Values of the match field; fromJson turns a missing match into 0, which equals MATCH_OK.
	 */
	public static final int MATCH_OK = 0;
	public static final int MATCH_OSVERSION_NO_RIGHT = 1;
	public static final int MATCH_SCREEN_FAIL = 2;
	
	public int versionCode;
	private String versionName;
	/**
	 * Code, download URL and size of a newer version, read from the newvercode, newdldurl and
	 * newsize keys.
	 */
	private int versionCodeUp;
	private String urlUp;
	private long sizeUp;

	
	private long size;
	private String url;
	private String md5;
	private boolean backup;
	private long time;
	private int match;
	
	public int getMatch() {
		return match;
	}

	public void setMatch(int match) {
		this.match = match;
	}

	public static final Creator<Version> CREATOR;
	
	static {
		CREATOR = new Creator<Version>() {
			   
			public Version[] newArray(int size) {
				return new Version[size];
			}

			// Reads the fields in exactly the order writeToParcel writes them. A change to one
			// side must be made to the other, or every later read gets the wrong type or value.
			public Version createFromParcel(Parcel source) {
				
				Version version = new Version();
				version.setVersionCode(source.readInt());
				version.setVersionName(source.readString());
				version.setVersionCodeUp(source.readInt());
				version.setUrlUp(source.readString());
				version.setSizeUp(source.readLong());
				
				version.setSize(source.readLong());
				version.setUrl(source.readString());
				version.setMd5(source.readString());
				version.setMatch(source.readInt());
				// backup travels as a single byte, 1 for true and 0 for false.
				version.setBackup(source.readByte() == 1);
				
				return version;
			}
		};
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flag) {
		
		dest.writeInt(this.versionCode);
		dest.writeString(this.versionName);
		dest.writeInt(this.versionCodeUp);
		dest.writeString(this.urlUp);
		dest.writeLong(this.sizeUp);
		
		dest.writeLong(this.size);
		dest.writeString(this.url);
		dest.writeString(this.md5);
		dest.writeInt(this.match);
		
		dest.writeByte((byte)(this.backup == true ? 1 : 0));
	}

	
	
	/**
	 * Missing keys fall back to the defaults passed to the HttpResult helpers (empty string or 0),
	 * and backup stays false unless its key is present. A backup value that is not a boolean makes
	 * getBoolean throw JSONException out of this method.
	 */
	public static Version fromJson(JSONObject jsonObj) throws JSONException {
		
		Version version = new Version();
		if(jsonObj.has("backup")) {
			version.backup = jsonObj.getBoolean("backup");
		}

		version.md5 = HttpResult.getString(jsonObj, "checksum", "");
		version.size = HttpResult.getLong(jsonObj, "size", 0);
		version.time = HttpResult.getLong(jsonObj, "time", 0);
		version.url = HttpResult.getString(jsonObj, "url", "");
		version.match = HttpResult.getInt(jsonObj, "match", 0);
		
		version.versionCode = HttpResult.getInt(jsonObj, "vc", 0);
		version.versionName = HttpResult.getString(jsonObj, "vn", "");

		// The older vercode key is read only when vc gave 0, so a nonzero vc always wins; vername
		// below is likewise read only when vn was empty.
		if(version.versionCode == 0){
			version.versionCode = HttpResult.getInt(jsonObj, "vercode", 0);
		}
		if(TextUtils.isEmpty(version.versionName)){
			version.versionName = HttpResult.getString(jsonObj, "vername", "");
		}

		version.versionCodeUp = HttpResult.getInt(jsonObj, "newvercode", 0);
		version.urlUp = HttpResult.getString(jsonObj, "newdldurl", "");
		version.sizeUp = HttpResult.getLong(jsonObj, "newsize", 0);

		// dldurl is read only when url was empty.
		if(TextUtils.isEmpty(version.url)){
			version.url = HttpResult.getString(jsonObj, "dldurl", "");
		}
		return version;
	}

	/**
	 * Matches one run of digits followed by at most two groups of a dot and one to three digits;
	 * in "1.2345" find() matches only "1.234".
	 */
	public static final Pattern VERSION = Pattern.compile("([0-9]+)(\\.[0-9]{1,3}){0,2}");

	// Encodes up to three version parts as major * 1000^2 + minor * 1000 + patch; -1 if none found.
	public static long toVersionNumber(String versionName) {
		long versionNumber = -1L;
		// Empty names and names starting with @ are not parsed and give -1. find() takes the first
		// match anywhere in the string, so "v2.10.3-beta" yields "2.10.3" and the result 2*1000000
		// + 10*1000 + 3 = 2010003.
		if(!TextUtils.isEmpty(versionName) && !versionName.startsWith("@")) {
			Matcher matcher = VERSION.matcher(versionName);
			if(matcher.find()) {
				String versionNumberStr0 = matcher.group();
				if(null != versionNumberStr0) {
					String[] numbers = versionNumberStr0.split("\\.");
					// A match always starts with a digit, so split gives at least one part;
					// missing minor or patch parts count as 0, so "5" gives 5000000.
					if(numbers.length>0) {
						// The leading group has no length limit, so a major part beyond the int
						// range is treated as unparsable and yields -1.
						long number0, number1, number2;
						try {
							number0 = numbers.length>0 ? Integer.valueOf(numbers[0]) : 0;
							number1 = numbers.length>1 ? Integer.valueOf(numbers[1]) : 0;
							number2 = numbers.length>2 ? Integer.valueOf(numbers[2]) : 0;
						} catch (NumberFormatException e) {
							return versionNumber;
						}

						// Math.pow returns a double. The cast back to long is exact because an int
						// major times 1000000 stays well below 2^53.
						return ((long)(number0*Math.pow(1000, 2))+number1*1000+number2);
					}
				}
				
			}
		}
		return versionNumber;
	}

	
	public int getVersionCode() {
		return versionCode;
	}
	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}
	
	public String getUrlUp() {
		return urlUp;
	}
	public void setUrlUp(String urlUp) {
		this.urlUp = urlUp;
	}
	public int getVersionCodeUp() {
		return versionCodeUp;
	}
	public void setVersionCodeUp(int versionCodeUp) {
		this.versionCodeUp = versionCodeUp;
	}
	public long getSizeUp() {
		return sizeUp;
	}
	public void setSizeUp(long sizeUp) {
		this.sizeUp = sizeUp;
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
	
	/**
	 * Sorts ascending by toVersionNumber of the version names and puts null Versions after all
	 * non-null ones.
	 */
	public static class VersionComparator implements Comparator<Version>, Serializable {

		private static final long serialVersionUID = 7363365752244311173L;

		@Override
		public int compare(Version v1, Version v2) {
			if(v1 == null && v2 == null) {
				return 0;
			}else if(v2 == null) {
				return -1;
			}else if(v1 == null) {
				return 1;
			}else if(v1.equals(v2)) {
				return 0;
			}
			// A name that cannot be parsed maps to -1, so it sorts before every parsable name.
			return Long.valueOf(toVersionNumber(v1.getVersionName())).compareTo(toVersionNumber(v2.getVersionName()));
		}
	}
}
