/*
 * App entry built from a server JSON record. It carries the current Version, an optional list of
 * other versions, a data download address and a signing-key digest. fromJson reads the server
 * fields with fallback keys, getLastVersion picks the newest matching version from the list, and
 * writeToParcel with CREATOR carries the entry between Android components. Size, version code,
 * version name and checksum come from the current Version and become zero or empty text when it is
 * unset.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.StringUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol.HttpResult;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.ByteArrayUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.app.util.SignatureUtil;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudAppInfo extends AppInfo {

	private static final String TAG = "CloudAppInfo";
	private List<Version> versions;
	
	private Version version;

	private String dataurl;
	
	private String cloudPKMD5; // cloud version PublicKeyMD5
	
	private int match; // cloud version match
	
	private int order;
	private int ad;
	/**
	 * Shadows the icon field of AppInfo. The getIcon and setIcon overrides below use this field,
	 * so they leave the inherited one untouched.
	 */
	private Drawable icon;
	
	private boolean isstoreapp;
	
	
	
	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	/**
	 * Returns 1 or 0 rather than a boolean; fromJson stores the JSON flag in that form.
	 */
	public int isAd() {
		return ad;
	}

	public void setAd(int ad) {
		this.ad = ad;
	}

	public int getMatch() {
		return match;
	}
	
	public void setMatch(int match) {
		this.match = match;
	}

	public String getCloudPKMD5() {
		return cloudPKMD5;
	}

	public void setCloudPKMD5(String cloudPKMD5) {
		this.cloudPKMD5 = cloudPKMD5;
	}

	@Override
	public Drawable getIcon() {
		return icon;
	}
	
	@Override
	public void setIcon(Drawable icon) {
		this.icon = icon;
	}
	
	public String getDataurl() {
		return dataurl;
	}

	public void setDataurl(String dataurl) {
		this.dataurl = dataurl;
	}
	
	
	public boolean isStoreapp() {
		return isstoreapp;
	}

	public void setIsstoreapp(boolean isstoreapp) {
		this.isstoreapp = isstoreapp;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getName());
		dest.writeString(getPackageName());		
		dest.writeString(iconUrl);
		dest.writeString(dataurl);
		dest.writeLong(appDataSize == null ? 0l : appDataSize);
		dest.writeLong(zipedDataSize == null ? 0l : zipedDataSize);
		dest.writeSerializable(appStatus);
		dest.writeString(cloudPKMD5);
		dest.writeInt(match);
		dest.writeInt(order);
		dest.writeInt(ad);
		dest.writeParcelable(version, flags);
		
		dest.writeList(versions);
		dest.writeInt(isstoreapp ? 1 : 0);
		dest.writeInt(needNewVersion ? 1 : 0);
	}

	public static final Parcelable.Creator<CloudAppInfo> CREATOR = new Parcelable.Creator<CloudAppInfo>() {
		@Override
		public CloudAppInfo createFromParcel(Parcel in) {
			CloudAppInfo appInfo = new CloudAppInfo();		
			// Assigns the field directly, so setName's trimming is not applied to the parcelled
			// value.
			appInfo.name = in.readString();
			appInfo.setPackageName(in.readString());
			appInfo.setIconUrl(in.readString());
			appInfo.setDataurl(in.readString());
			appInfo.setAppDataSize(in.readLong());
			appInfo.setZipedAppDataSize(in.readLong());
			appInfo.setAppStatus((AppStatus)in.readSerializable());
			appInfo.setCloudPKMD5(in.readString());
			appInfo.setMatch(in.readInt());
			appInfo.setOrder(in.readInt());
			appInfo.setAd(in.readInt());
			// Version's own class loader lets the parcel rebuild Version objects for both the
			// single version and the list.
			ClassLoader classLoader = Version.class.getClassLoader();
			appInfo.setVersion((Version) in.readParcelable(classLoader));
			appInfo.versions = new ArrayList<Version>();
			in.readList(appInfo.versions, classLoader);
			appInfo.setIsstoreapp(in.readInt() == 1 ? true : false);
			appInfo.needNewVersion = (in.readInt() == 1 ? true : false);
			return appInfo;
		}

		@Override
		public CloudAppInfo[] newArray(int size) {
			return new CloudAppInfo[size];
		}
	};

	
	public Version getVersion() {
		return version;
	}

	public void setVersion(Version version) {
		this.version = version;
	}

	/**
	 * Scans the list only when it holds more than one entry, and in that case version must be set.
	 * Starting from the current version's number and time, it takes any entry with match 0 whose
	 * number is higher, or equal with a later time. For example, with the current version at time
	 * 5, a matching entry with the same number at time 7 wins. If nothing beats the current
	 * version, the current version is returned.
	 */
	public Version getLastVersion() {
		Version lastVersion = null;
				
		if(versions != null && versions.size() > 1){		
			long base = Version.toVersionNumber(version.getVersionName());
			long lastTime = version.getTime();
			for (int i=0; i<versions.size(); i++) {
				Version v = versions.get(i);
				long vn = Version.toVersionNumber(v.getVersionName());
				if (v.getMatch() == 0) {
					if (base < vn) {
						base = vn;
						lastVersion = v;
						lastTime = v.getTime();
					} else if (base == vn) {
						if(lastTime < v.getTime()){
							base = vn;
							lastVersion = v;
							lastTime = v.getTime();
						}						
					}
				}
			}
		}
		return lastVersion == null ? version : lastVersion;
	
	}
	
	/**
	 * Reports the current version's package size, or 0 without a version, in place of the
	 * inherited field.
	 */
	@Override
	public long getSize() {
		return version != null ? version.getSize() : 0;
	}
		
	@Deprecated
	public void loadIcon(ImageView imageView, Context context) {	
		LogUtil.w(TAG, "loadIcon deprecated,use NewIconCache.asyncLoad()");
	}

	public int getVersionCode() {	
		return version != null ? version.getVersionCode() : 0;
	}
	
	public String getVersionName(){
		String s = version != null ? version.getVersionName() : "";
		return s != null ? s : "";
	}
	
	public String getChecksum() {
		return version != null ? version.getMd5() : "";
	}
	
	public List<Version> getVersions() {
		return versions;
	}
	
	public JSONObject asJson() {
		JSONObject result = new JSONObject();
		try {
			result.put("package_name", getPackageName());
			result.put("version_code", getVersionCode());
			result.put("version_name", getVersionName());
			result.put("checksum", getChecksum());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Empty defaults let the fallback keys pkgname, appname and iconurl fill the package name,
	 * name and icon when the primary keys give nothing. realsize becomes the data size and
	 * datasize the compressed size.
	 */
	public static CloudAppInfo fromJson(JSONObject source) throws JSONException{
		CloudAppInfo appInfo = new CloudAppInfo();
		appInfo.packageName = HttpResult.getString(source, "pn", ""); 
		appInfo.iconUrl = HttpResult.getString(source, "icon", "");
		appInfo.name = StringUtil.trim(HttpResult.getString(source, "an", ""));
		appInfo.version = Version.fromJson(source);
		appInfo.dataurl = HttpResult.getString(source, "dataurl", "");
		appInfo.appDataSize = HttpResult.getLong(source, "realsize", 0l);
		appInfo.zipedDataSize = HttpResult.getLong(source, "datasize", 0l);
		appInfo.cloudPKMD5 = HttpResult.getString(source, "pk", "");
		appInfo.match = HttpResult.getInt(source, "match", 0);
		appInfo.order = HttpResult.getInt(source, "order", 0); 
		appInfo.ad = HttpResult.getBoolean(source, "ad", false) ? 1 : 0;
		appInfo.isstoreapp = HttpResult.getBoolean(source, "isstoreapp", false);
		if(TextUtils.isEmpty(appInfo.packageName)){
			appInfo.packageName = HttpResult.getString(source, "pkgname", "");
		}
		if(TextUtils.isEmpty(appInfo.name)){
			appInfo.name = StringUtil.trim(HttpResult.getString(source, "appname", ""));
		}
		if(TextUtils.isEmpty(appInfo.iconUrl)){
			appInfo.iconUrl = HttpResult.getString(source, "iconurl", "");
			// Only the fallback icon address is upgraded: one that starts with http but not https
			// has its scheme switched to https, with the rest kept.
			if(!appInfo.iconUrl.startsWith("https") && appInfo.iconUrl.startsWith("http")){
				appInfo.iconUrl = "https" + appInfo.iconUrl.substring("http".length());
			}
		}
		return appInfo;
	}
	
	/**
	 * Reads the installed package's public key through SignatureUtil and digests it. Any exception
	 * prints its stack trace and yields null, which callers must handle.
	 */
	public String getPKMD5(Context context) {
		try {
			String keyStr = SignatureUtil.getAPKPublicKey(context, getPackageName());
			return parseToMD5(keyStr);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Takes the MD5 of the key string's bytes in the platform default charset, rendered by
	 * ByteArrayUtil.base16. Returns an empty string if MD5 is unavailable.
	 */
	private String parseToMD5(String keyStr) {
	    MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	    md5.update(keyStr.getBytes());
	    return ByteArrayUtil.base16(md5.digest());
	}

	/**
	 * Overrides the base method so the compressed size read from the server survives a cache
	 * clear.
	 */
	@Override
	public void clearCacheData() {
		// do nothing
    }

	@Override
	public String toString() {
		return "CloudAppInfo [versions=" + versions + ", version=" + version
				+ ", packageName=" + packageName + ", iconUrl=" + iconUrl
				+ ", appname=" + name + ", icon=" + icon + ", dataurl="
				+ dataurl + "]";
	}
	
	
}
