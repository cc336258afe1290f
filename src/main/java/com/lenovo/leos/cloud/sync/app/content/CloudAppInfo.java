/*
 * Describes an app as the cloud knows it. fromJson builds one from a server object, and
 * writeToParcel with CREATOR copies it across Android components. Size, version code, version name
 * and checksum all come from the current version, falling back to 0 or "" when it is null.
 * getLastVersion picks the newest entry from the versions list. The public-key MD5 is computed
 * from the package installed on the device.
 */
package com.lenovo.leos.cloud.sync.app.content;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.lenovo.leos.cloud.sync.app.http.result.HttpResult;
import com.lenovo.leos.cloud.sync.app.utils.ByteArrayUtil;
import com.lenovo.leos.cloud.sync.app.utils.Lists;
import com.lenovo.leos.cloud.sync.common.util.SignatureUtil;

import java.security.MessageDigest;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudAppInfo extends SelectableAppInfo implements Parcelable {
    
    private static final String TAG = "CloudAppInfo";
    
    private String appname;

    /**
     * 包名
     */
    private String packageName;

    /**
     * 图标 url
     */
    private String iconUrl;

    /**
     * Read from the "dataurl" key in fromJson and carried through the parcel.
     */
    private String dataurl;
    
    /**
     * apk 版本的详细描述
     */
    private Version version;

    /**
     * 版本列表
     */
    private List<Version> versions;

    /**
     * 显示图标
     */
    private Drawable icon;
    
    /**
     * App公钥MD5
     */
    private String pkMD5;
    
    
    public void setName(String name) {
        this.appname = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }
    
    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public String getIconUrl() {
        return iconUrl;
    }


    public String getDataurl() {
        return dataurl;
    }


    public void setDataurl(String dataurl) {
        this.dataurl = dataurl;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getName());
        dest.writeString(getPackageName());
        dest.writeString(iconUrl);
        dest.writeString(dataurl);
        dest.writeLong(appDataSize);
        Status status = getStatus();
        // An empty string stands for a null status; the reader skips setStatus when it sees it.
        dest.writeString(status != null ? status.name() : "");
        dest.writeParcelable(version, flags);
        dest.writeList(versions);
    }
    
    public static final Parcelable.Creator<CloudAppInfo> CREATOR = new Parcelable.Creator<CloudAppInfo>() {
        @Override
        public CloudAppInfo[] newArray(int size) {
            return new CloudAppInfo[size];
        }
        
        @Override
        public CloudAppInfo createFromParcel(Parcel source) {
            // Fields are read back in exactly the order writeToParcel wrote them.
            CloudAppInfo result = new CloudAppInfo();
            result.appname = source.readString();
            result.packageName = source.readString();
            result.iconUrl = source.readString();
            result.dataurl = source.readString();
            result.appDataSize = source.readLong();
            String statusName = source.readString();
            if (!TextUtils.isEmpty(statusName))
                result.setStatus(Status.valueOf(statusName));
            // Version's class loader is needed to rebuild the nested Version parcelable and the
            // list items.
            ClassLoader cl = Version.class.getClassLoader();
            result.version = source.readParcelable(cl);
            // readList fills an existing list, so a fresh one is created first.
            result.versions = Lists.newList();
            source.readList(result.versions, cl);
            return result;
        }
    };

    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    /**
     * Scans only when there are at least two versions. It starts from the current version's number
     * and time. Among entries with match 0, it keeps one with a higher version number, or the same
     * number and a later time. Example: current 1.2 at time 100, then entries 1.3 at t=50, 1.3 at
     * t=80 and 2.0 with match 1. The first 1.3 wins on number, the second wins on time, and 2.0 is
     * skipped, so the result is the second 1.3.
     */
    public Version getLastVersion() {
        Version last = null;
        if (versions != null && versions.size() > 1) {
            // With two or more versions, the current version must be non-null here.
            long l = Version.toVersionNumber(version.getVersionName());
            long t = version.getTime();
            for (int i = 0; i < versions.size(); i++) {
                Version item = versions.get(i);
                long n = Version.toVersionNumber(item.getVersionName());
                if (item.getMatch() == 0) {
                    if (l < n) {
                        l = n;
                        last = item;
                        t = item.getTime();
                    } else if (l == n
                            && t < item.getTime()) {
                        t = item.getTime();
                        last = item;
                    }
                }
            }
        }
        // Falls back to the current version, which may itself be null.
        if (last == null) {
            last = version;
        }
        return last;
    }

    public String getName() {
        return appname;
    }
    
    public String getPackageName() {
        return packageName;
    }

    public long getSize() {
        return version != null ? version.getSize() : 0;
    }

    @Deprecated
    public void loadIcon(ImageView image) {
        // Does nothing besides logging a warning.
        Log.w(TAG, "loadIcon deprecated,use NewIconCache.asyncLoad()");
    }

    public int getVersionCode() {
        return version != null ? version.getVersionCode() : 0;
    }

    @Override
    public String getVersionName() {
        return version != null ? version.getVersionName() : "";
    }

    @Override
    public String getChecksum() {
        return version != null ? version.getMd5() : "";
    }

    public List<Version> getVersions() {
        return versions;
    }
    
    @Override
    public JSONObject asJson() {
        JSONObject bean = new JSONObject();
        try {
            bean.put("package_name", getPackageName());
            bean.put("version_code", getVersionCode());
            bean.put("version_name", getVersionName());
            bean.put("checksum", getChecksum());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bean;
    }
    
    /**
     * Missing keys default to "" and a missing datasize to 0. The Version is parsed from the same
     * object. The versions list and status are left unset, so getLastVersion returns the current
     * version.
     */
    public static CloudAppInfo fromJson(JSONObject json) throws JSONException{
        CloudAppInfo result =  new CloudAppInfo();
        result.packageName = HttpResult.getString(json,"pn","");
        result.iconUrl = HttpResult.getString(json,"icon","");
        result.appname = HttpResult.getString(json,"an","");
        result.version = Version.fromJson(json);
        result.pkMD5 = HttpResult.getString(json,"pk","");
        result.dataurl = HttpResult.getString(json,"dataurl","");
        result.appDataSize=HttpResult.getLong(json, "datasize", 0L);
        return result;
    }

    /**
     * Hashes the signing public key of the package installed on the device, not the stored "pk"
     * value; any exception leaves the result null.
     */
    public String getPKMD5(Context context) {
    	String md5 = null;
    	try {
			String publickey = SignatureUtil.getAPKPublicKey(context, getPackageName());
			md5 = parseToMD5(publickey);
		} catch (Exception e) {
			e.printStackTrace();
		}    	
    	return md5;
    }
    
    /**
     * Returns the MD5 of the string's default-charset bytes in base16, or "" if MD5 is
     * unavailable. A null input throws, which getPKMD5 catches, and the result stays null.
     */
    private String parseToMD5(String str) {

		String result = "";
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			e.printStackTrace();
			return result;
		}
		md5.update(str.getBytes());
		result = ByteArrayUtil.base16(md5.digest());
		return result;
		
	}
}
