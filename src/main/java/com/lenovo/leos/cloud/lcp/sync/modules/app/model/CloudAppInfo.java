/*
 * Represents an app as the cloud describes it. It is built from a JSON object by fromJson or from
 * a Parcel by CREATOR, and it is written back with writeToParcel. Version data sits in a current
 * Version plus an optional list of Versions. Size, version code, version name and checksum all
 * read from the current Version and fall back to 0 or an empty string when it is null.
 * getLastVersion picks the newest matching entry from the list, and getPKMD5 hashes a signing
 * public key looked up by package name.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.app.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.lenovo.leos.cloud.lcp.sync.modules.app.Status;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.ByteArrayUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.app.util.SignatureUtil;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云端或者线上的APP对象
 */
public class CloudAppInfo extends SelectableAppInfo implements Parcelable {
    private static final String TAG = "CloudAppInfo";
    // 应用名称
    private String appname;
    // 包名
    private String packageName;
    // 图标路径
    private String iconUrl;

    private Drawable icon;
    private String dataurl;

    private Version version;
    private List<Version> versions;

    /**
     * createFromParcel must read the fields in exactly the order writeToParcel writes them, so a
     * change to one needs the same change to the other.
     */
    public static final Creator<CloudAppInfo> CREATOR = new Creator<CloudAppInfo>() {
        public CloudAppInfo[] newArray(int size) {
            return new CloudAppInfo[size];
        }

        public CloudAppInfo createFromParcel(Parcel source) {
            CloudAppInfo app = new CloudAppInfo();
            app.appname = source.readString();
            app.packageName = source.readString();
            app.iconUrl = source.readString();
            app.dataurl = source.readString();
            app.appDataSize = source.readLong();
            // An empty string stands for no status, as writeToParcel writes it, and Status.valueOf
            // would throw on it, so it is skipped.
            String name = source.readString();
            if (!TextUtils.isEmpty(name)) {
                app.setStatus(Status.valueOf(name));
            }
            // Version's class loader lets the Parcel rebuild Version objects both for the single
            // parcelable and inside the list.
            ClassLoader classLoader = Version.class.getClassLoader();
            app.version = source.readParcelable(classLoader);
            app.versions = new ArrayList<Version>();
            source.readList(app.versions, classLoader);
            return app;
        }

    };

    public void setName(String n) {
        appname = n;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable drawable) {
        icon = drawable;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String  getDataurl() {
        return dataurl;
    }

    public void setDataurl(String dataurl) {
        this.dataurl = dataurl;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getName());
        dest.writeString(getPackageName());
        dest.writeString(iconUrl);
        dest.writeString(dataurl);
        dest.writeLong(appDataSize);
        Status status = getStatus();
        // Status is written by its enum name so that createFromParcel can restore it with
        // Status.valueOf.
        dest.writeString(status != null ? status.name() : "");
        dest.writeParcelable(version, flags);
        dest.writeList(versions);
    }

    public Version getVersion() {
        return version;
    }

    public void setVersion(Version v) {
        this.version = v;
    }

    /**
     * Searches the list only when it has more than one entry, and starts from the current version,
     * which is returned unless a listed version beats it. A candidate counts only if its match
     * value is 0, and it wins with a higher version number, or with an equal number and a later
     * time. Example: with the current number 5 at time 100, an entry with number 5 at time 200 and
     * match 0 is chosen, while an entry with number 6 and match 1 is ignored.
     */
    public Version getLastVersion() {
        Version thenew = null;
        if (versions != null && versions.size() > 1) {
            long max = Version.toVersionNumber(version.getVersionName());
            long time = version.getTime();
            for (int i = 0; i < versions.size(); i++) {
                Version v = versions.get(i);
                long code = Version.toVersionNumber(v.getVersionName());
                if (v.getMatch() == 0) {
                    if (max < code) {
                        max = code;
                        time = v.getTime();
                        thenew = v;
                    } else if (max == code && time < v.getTime()) {
                        max = code;
                        time = v.getTime();
                        thenew = v;
                    }
                }
            }
        }
        return thenew == null ? version : thenew;
    }

    @Override
    public String getName() {
        return appname;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }



    @Override
    public long getSize() {
        return version != null ? version.getSize() : 0;
    }

    @Override
    @Deprecated
    public void loadIcon(ImageView image) {
        Log.w(TAG, "loadIcon deprecated,use NewIconCache.asyncLoad()");
    }

    @Override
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
        // Writes long key names, unlike the short keys that fromJson reads and that
        // LocalAppInfo.asJson writes.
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
     * Reads the short keys pn, icon, an, dataurl and datasize, each defaulting to an empty string
     * or 0 when absent; the version fields are parsed from the same object by Version.fromJson.
     */
    public static CloudAppInfo fromJson(JSONObject json) throws JSONException {
        CloudAppInfo app = new CloudAppInfo();
        app.packageName = json.has("pn") ? json.getString("pn") : "";
        app.iconUrl = json.has("icon") ? json.getString("icon") : "";
        app.appname = json.has("an") ? json.getString("an") : "";
        app.version = Version.fromJson(json);
        app.dataurl = json.has("dataurl") ? json.getString("dataurl") : "";
        app.appDataSize = json.has("datasize") ? json.getLong("datasize") : 0;
        return app;
    }

    /**
     * Hashes the public key that SignatureUtil.getAPKPublicKey returns for this package name and
     * gives its MD5 as base16 text; any exception, including a null key reaching parseToMD5, is
     * printed and yields null.
     */
    public String getPKMD5(Context context) {
        String str = null;
        try {
            String pk = SignatureUtil.getAPKPublicKey(context, getPackageName());
            str = parseToMD5(pk);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    private String parseToMD5(String str)
            throws UnsupportedEncodingException {
        MessageDigest messageDigest;
        try {
            // If MD5 is unavailable, the result is an empty string rather than null.
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        messageDigest.update(str.getBytes("UTF-8"));
        return ByteArrayUtil.base16(messageDigest.digest());
    }
}
