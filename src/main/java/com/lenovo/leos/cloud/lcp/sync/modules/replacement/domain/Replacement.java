/*
 * Carries one data category's transfer payload: a task mode, the content as base64 text, its md5
 * and a local file path. Backup code reads the mode and base64 to build the request, and restore
 * code fills them from the reply before swapping the base64 for a written file path. It implements
 * Parcelable so that lists of these objects can be put into an Android Bundle.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.replacement.domain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 类Replacement.java的实现描述：replacement
 * app,sms,callrecord,contact
 */
public class Replacement implements Parcelable {
    /**
     * 取值见ReplacementProtocol.TASK_MOD_INT_*
     */
    private int taskMode;

    /**
     * 文件的base64
     */
    private String fileBase64;

    /**
     * 文件的md5
     */
    private String md5;

    /**
     * 文件路径如果是base64类型需要落地到这里
     */
    private String filePath;

    public Replacement() {

    }

    /**
     * Reads fields in the exact order writeToParcel writes them: one int, then fileBase64, md5 and
     * filePath. Reordering either method alone would shift every value that follows.
     */
    protected Replacement(Parcel in) {
        taskMode = in.readInt();
        fileBase64 = in.readString();
        md5 = in.readString();
        filePath = in.readString();
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getTaskMode() {
        return taskMode;
    }

    public void setTaskMode(int taskMode) {
        this.taskMode = taskMode;
    }

    public String getFileBase64() {
        return fileBase64;
    }

    public void setFileBase64(String fileBase64) {
        this.fileBase64 = fileBase64;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    @Override
    public String toString() {
        // Leaves out fileBase64 and md5, so logging an instance does not print the payload.
        return "Replacement{" +
                "taskMode=" + taskMode +
                ", filePath='" + filePath + '\'' +
                '}';
    }

    /**
     * Parcelable requires this static CREATOR, and it rebuilds instances through the protected
     * Parcel constructor.
     */
    public static final Creator<Replacement> CREATOR = new Creator<Replacement>() {
        @Override
        public Replacement createFromParcel(Parcel in) {
            return new Replacement(in);
        }

        @Override
        public Replacement[] newArray(int size) {
            return new Replacement[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(taskMode);
        dest.writeString(fileBase64);
        dest.writeString(md5);
        dest.writeString(filePath);
    }
}
