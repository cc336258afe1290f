/*
 * Carries the outcome of a contact comparison between processes: a result code plus added, changed
 * and deleted counts for the local side and the cloud side. writeToParcel flattens the seven ints,
 * and the Parcel constructor, reached through CREATOR, reads them back. The parcel holds no field
 * names, so the two must keep the same order.
 */
package com.lenovo.leos.cloud.sync.remote.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class ContactChangeData implements  Parcelable{

    public static final int RESULT_OK = 0;
    public static final int RESULT_WIFI_NOT_CONNECTED = -1;
    public static final int  RESULT_NOT_LOGIN = -2;

    /**
     * Holds one of the RESULT_ codes; a default-constructed object starts at 0, which equals
     * RESULT_OK.
     */
    private int result;
    private int localAddCount;
    private int localDiffCount;
    private int localDelCount;

    private int cloudAddCount;
    private int cloudDiffCount;
    private int cloudDelCount;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public int getLocalAddCount() {
        return localAddCount;
    }

    public void setLocalAddCount(int localAddCount) {
        this.localAddCount = localAddCount;
    }

    public int getLocalDiffCount() {
        return localDiffCount;
    }

    public void setLocalDiffCount(int localDiffCount) {
        this.localDiffCount = localDiffCount;
    }

    public int getLocalDelCount() {
        return localDelCount;
    }

    public void setLocalDelCount(int localDelCount) {
        this.localDelCount = localDelCount;
    }

    public int getCloudAddCount() {
        return cloudAddCount;
    }

    public void setCloudAddCount(int cloudAddCount) {
        this.cloudAddCount = cloudAddCount;
    }

    public int getCloudDiffCount() {
        return cloudDiffCount;
    }

    public void setCloudDiffCount(int cloudDiffCount) {
        this.cloudDiffCount = cloudDiffCount;
    }

    public int getCloudDelCount() {
        return cloudDelCount;
    }

    public void setCloudDelCount(int cloudDelCount) {
        this.cloudDelCount = cloudDelCount;
    }

    public ContactChangeData() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a new field has to be added at
     * the same position in both.
     */
    public ContactChangeData(Parcel in) {
        this.result = in.readInt();
        this.localAddCount = in.readInt();
        this.localDiffCount = in.readInt();
        this.localDelCount = in.readInt();
        this.cloudAddCount = in.readInt();
        this.cloudDiffCount = in.readInt();
        this.cloudDelCount = in.readInt();
    }

    /**
     * The Parcelable machinery looks up this static field to rebuild objects and arrays on the
     * receiving side.
     */
    public static final Creator<ContactChangeData> CREATOR = new Creator<ContactChangeData>() {

        @Override
        public ContactChangeData createFromParcel(Parcel in) {
            return new ContactChangeData(in);
        }

        @Override
        public ContactChangeData[] newArray(int size) {
            return new ContactChangeData[size];
        }
    };
    /**
     * Returns 0 because the object holds only ints and no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(result);
        parcel.writeInt(localAddCount);
        parcel.writeInt(localDiffCount);
        parcel.writeInt(localDelCount);
        parcel.writeInt(cloudAddCount);
        parcel.writeInt(cloudDiffCount);
        parcel.writeInt(cloudDelCount);
    }

}
