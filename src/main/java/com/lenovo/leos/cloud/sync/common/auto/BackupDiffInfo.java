package com.lenovo.leos.cloud.sync.common.auto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The contacts changed since the last backup, as handed to another app: whether there never was a
 * backup, and how many contacts were added, changed and deleted since.
 */
public class BackupDiffInfo implements Parcelable {

    public int opAdd;
    public int opUpdate;
    public int opDelete;
    private boolean neverBackup = true;

    public void setNeverBackup(boolean neverBackup) {
        this.neverBackup = neverBackup;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (neverBackup ? 1 : 0));
        dest.writeInt(opAdd);
        dest.writeInt(opUpdate);
        dest.writeInt(opDelete);
    }

    public static final Parcelable.Creator<BackupDiffInfo> CREATOR = new Parcelable.Creator<BackupDiffInfo>() {
        @Override
        public BackupDiffInfo createFromParcel(Parcel source) {
            BackupDiffInfo info = new BackupDiffInfo();
            info.neverBackup = source.readByte() != 0;
            info.opAdd = source.readInt();
            info.opUpdate = source.readInt();
            info.opDelete = source.readInt();
            return info;
        }

        @Override
        public BackupDiffInfo[] newArray(int size) {
            return new BackupDiffInfo[size];
        }
    };
}
