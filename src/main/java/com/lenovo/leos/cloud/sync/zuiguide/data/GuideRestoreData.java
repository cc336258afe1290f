/*
 * Parcelable carrier for restore information: which data types are present, a last-time value and
 * the device and user names. writeToParcel and the Parcel constructor must handle the fields in
 * the same order: four booleans as bytes, then the long, then three strings. Changing the order on
 * one side only would shift every later field. CREATOR rebuilds instances through that
 * constructor.
 */
package com.lenovo.leos.cloud.sync.zuiguide.data;

import android.os.Parcel;
import android.os.Parcelable;

public class GuideRestoreData implements Parcelable {

    // data type
    public boolean hasContact;
    public boolean hasCallLog;
    public boolean hasDeskLayout;
    public boolean hasSetting;
    public long lastTime;

    // user info
    public String deviceId;
    public String deviceName;
    public String userName;

    public GuideRestoreData() {
    }

    protected GuideRestoreData(Parcel in) {
        // Any non-zero byte reads as true; writeToParcel only ever writes 0 or 1.
        hasContact = in.readByte() != 0;
        hasCallLog = in.readByte() != 0;
        hasDeskLayout = in.readByte() != 0;
        hasSetting = in.readByte() != 0;
        lastTime = in.readLong();
        deviceId = in.readString();
        deviceName = in.readString();
        userName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (hasContact ? 1 : 0));
        dest.writeByte((byte) (hasCallLog ? 1 : 0));
        dest.writeByte((byte) (hasDeskLayout ? 1 : 0));
        dest.writeByte((byte) (hasSetting ? 1 : 0));
        dest.writeLong(lastTime);
        dest.writeString(deviceId);
        dest.writeString(deviceName);
        dest.writeString(userName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<GuideRestoreData> CREATOR = new Parcelable.Creator<GuideRestoreData>() {
        @Override
        public GuideRestoreData createFromParcel(Parcel in) {
            return new GuideRestoreData(in);
        }

        @Override
        public GuideRestoreData[] newArray(int size) {
            return new GuideRestoreData[size];
        }
    };
}
