/*
 * Holds a compact image reference made of _id, data, groupKey, originalAdlerKey, start, size and
 * sourceType, and carries it through a Parcel or Java serialization. CREATOR rebuilds it through
 * the Parcel constructor, which must read fields in the order writeToParcel writes them.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ShortImageInfo implements Parcelable, Serializable {

    private long _id = 0;
    private long data;
    private String groupKey;
    private String originalAdlerKey;
    //数据的哪个位置开始的
    private int start = 0;
    private long size = 0;
    private int sourceType;

    /**
     * Required by Parcelable; newArray only allocates an array filled with nulls.
     */
    public static final Creator<ShortImageInfo> CREATOR = new Creator<ShortImageInfo>() {
        @Override
        public ShortImageInfo createFromParcel(Parcel source) {
            return new ShortImageInfo(source);
        }

        @Override
        public ShortImageInfo[] newArray(int size) {
            return new ShortImageInfo[size];
        }
    };

    public ShortImageInfo() {

    }

    /**
     * Reads _id, data, groupKey, originalAdlerKey, start and size in that order. The order must
     * stay in step with writeToParcel, or later fields pick up the wrong bytes.
     */
    public ShortImageInfo(Parcel source) {
        _id = source.readLong();
        data = source.readLong();
        groupKey = source.readString();
        originalAdlerKey = source.readString();
        start = source.readInt();
        size = source.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public long get_id() {
        return _id;
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    public long getData() {
        return data;
    }

    public void setData(long data) {
        this.data = data;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getOriginalAdlerKey() {
        return originalAdlerKey;
    }

    public void setOriginalAdlerKey(String originalAdlerKey) {
        this.originalAdlerKey = originalAdlerKey;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_id);
        dest.writeLong(data);
        dest.writeString(groupKey);
        dest.writeString(originalAdlerKey);
        dest.writeInt(start);
        dest.writeLong(size);
    }
}
