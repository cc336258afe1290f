package com.lenovo.leos.cloud.lcp.task.apptask;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 一个被还原的应用在通知报告中的记录：包名、名称、版本、是否装好、安装状态和还原时间；随 NotificationAppDB 存入文件。
 */
public class NotificationAppInfo implements Parcelable {
    private String packageName;
    private String appName;
    private String versionName;
    private int versionCode;
    private boolean installSuccess;
    private int installStatus;
    private long restoredTime;

    public NotificationAppInfo() {
    }

    /**
     * 读出的顺序必须与 writeToParcel 写入的顺序一致。
     */
    protected NotificationAppInfo(Parcel in) {
        packageName = in.readString();
        appName = in.readString();
        versionName = in.readString();
        versionCode = in.readInt();
        installSuccess = in.readInt() != 0;
        installStatus = in.readInt();
        restoredTime = in.readLong();
    }

    public static final Creator<NotificationAppInfo> CREATOR = new Creator<NotificationAppInfo>() {
        @Override
        public NotificationAppInfo createFromParcel(Parcel in) {
            return new NotificationAppInfo(in);
        }

        @Override
        public NotificationAppInfo[] newArray(int size) {
            return new NotificationAppInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(appName);
        dest.writeString(versionName);
        dest.writeInt(versionCode);
        dest.writeInt(installSuccess ? 1 : 0);
        dest.writeInt(installStatus);
        dest.writeLong(restoredTime);
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public boolean isInstallSuccess() {
        return installSuccess;
    }

    public void setInstallSuccess(boolean installSuccess) {
        this.installSuccess = installSuccess;
    }

    public int getInstallStatus() {
        return installStatus;
    }

    public void setInstallStatus(int installStatus) {
        this.installStatus = installStatus;
    }

    public long getRestoredTime() {
        return restoredTime;
    }

    public void setRestoredTime(long restoredTime) {
        this.restoredTime = restoredTime;
    }
}
