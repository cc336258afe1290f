/*
 * Holds one recommended app from the server. fromJson fills it from a JSON string, and
 * writeToParcel with CREATOR moves it across a Parcel in a fixed field order. Two instances are
 * equal when they share a non-null package name and the same version code. The downloading flag
 * starts at -1, changes only through setDownloading and is not carried across a Parcel.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol.HttpResult;

import org.json.JSONObject;

public class RecommendAppInfo extends AppInfo {
    protected String dldcountdesc;
    protected String abstractdesc;
    protected int vercode;
    protected int isDownloading = -1;
    private String zipFile;
    private String dldurl;

    public void setDownloading(final int isDownloading) {
        this.isDownloading = isDownloading;
    }

    /**
     * A null packageName makes the result false, even when an object is compared with itself.
     * Name, versionName and the other fields are ignored, so two entries with one package and
     * version compare equal.
     */
    @Override
    public boolean equals(final Object o) {
        if(o != null && o instanceof RecommendAppInfo) {
            if(packageName != null && packageName.equals(((RecommendAppInfo) o).packageName)
               && vercode == ((RecommendAppInfo) o).vercode) {
                return true;
            }
        }
        return false;
    }

    public int getDownloading() {
        return this.isDownloading;
    }
    public String getZipFile() {
        return zipFile;
    }
    public void setZipFile(final String zipFile) {
        this.zipFile = zipFile;
    }

    public String getDldurl() {
        return this.dldurl;
    }

    public String getAbstractdesc() {
        return this.abstractdesc;
    }
    public String getDldcountdesc() {
        return this.dldcountdesc;
    }
    /**
     * Returns the server's vercode, the same value equals compares.
     */
    public int getVersionCode() {
        return vercode;
    }

    public static final Parcelable.Creator<RecommendAppInfo> CREATOR = new Parcelable.Creator<RecommendAppInfo>() {
        @Override
        public RecommendAppInfo[] newArray(final int size) {
            return new RecommendAppInfo[size];
        }

        // Must read in writeToParcel's order. isDownloading is not parcelled and returns -1.
        @Override
        public RecommendAppInfo createFromParcel(final Parcel source) {
            final RecommendAppInfo appInfo = new RecommendAppInfo();
            appInfo.name = source.readString();
            appInfo.packageName = source.readString();
            appInfo.iconUrl = source.readString();
            appInfo.appDataSize = source.readLong();
            appInfo.zipedDataSize = source.readLong();
            appInfo.appStatus = (AppStatus) source.readSerializable();
            appInfo.abstractdesc = source.readString();
            appInfo.dldcountdesc = source.readString();
            appInfo.dldurl = source.readString();
            appInfo.vercode = source.readInt();
            appInfo.versionName = source.readString();
            // readValue returns null when writeToParcel wrote null, so index and size keep a null.
            // The data sizes above come back as 0 instead.
            appInfo.index = (Integer) source.readValue(null);
            appInfo.size = (Long) source.readValue(null);
            appInfo.zipFile = source.readString();
            return appInfo;
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * appDataSize and zipedDataSize are written as 0 when null. index and size go through
     * writeValue, which keeps both type and null.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(getName());
        dest.writeString(getPackageName());
        dest.writeString(iconUrl);
        dest.writeLong(appDataSize == null ? 0 : appDataSize);
        dest.writeLong(zipedDataSize == null ? 0 : zipedDataSize);
        dest.writeSerializable(appStatus);
        dest.writeString(abstractdesc);
        dest.writeString(dldcountdesc);
        dest.writeString(dldurl);
        dest.writeInt(vercode);
        dest.writeString(versionName);
        dest.writeValue(index);
        dest.writeValue(size);
        dest.writeString(zipFile);
    }

    /**
     * Missing keys take the defaults passed to HttpResult; for example, an absent "order" gives
     * index 0. If the string is not valid JSON, the error is logged and an object with unset
     * fields is returned instead of null. zipFile is never set here.
     */
    public static RecommendAppInfo fromJson(final String data) {
        final RecommendAppInfo appInfo = new RecommendAppInfo();
        try {
            final JSONObject json = new JSONObject(data);
            appInfo.dldcountdesc = HttpResult.getString(json, "dldcountdesc", "");
            appInfo.abstractdesc = HttpResult.getString(json, "abstractdesc", "");
            appInfo.packageName = HttpResult.getString(json, "pkgname", "");
            appInfo.name = HttpResult.getString(json, "appname", "");
            appInfo.index = HttpResult.getInt(json, "order", 0);
            appInfo.vercode = HttpResult.getInt(json, "vercode", 0);
            appInfo.versionName = HttpResult.getString(json, "vername", "");
            appInfo.iconUrl = HttpResult.getString(json, "iconurl", "");
            appInfo.dldurl = HttpResult.getString(json, "dldurl", "");
            appInfo.size = HttpResult.getLong(json, "size", 0L);
        } catch (final Exception e) {
            LogUtil.e("SelectableAppInfo", e.getMessage());
        }
        return appInfo;
    }

    /**
     * Always null, so callers must check for null before using the result.
     */
    @Override
    public JSONObject asJson() {
        return null;
    }
}
