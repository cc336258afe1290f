/*
 * Holds the data for one group of similar contacts: an id, a count and a list of CheckItem, and it
 * can be passed as a Parcelable. The parcel carries only groupId and itemCount, in that order, so
 * a group read back starts with an empty item list.
 */
package com.lenovo.leos.cloud.sync.combine.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 类名：  CheckGroup
 * 描述：  合并与忽略功能中一个相似组的数据
 */
public class CheckGroup implements Parcelable {
    public static final Parcelable.Creator<CheckGroup> CREATEOR = new Parcelable.Creator<CheckGroup>() {

        public CheckGroup createFromParcel(Parcel source) {
            CheckGroup p = new CheckGroup();
            // The read order must match writeToParcel: groupId first, then itemCount.
            p.groupId = source.readInt();
            p.itemCount = source.readInt();
            return p;

        }

        public CheckGroup[] newArray(int size) {
            return new CheckGroup[size];
        }

    };
    /**
     * The platform looks up the CREATOR field, which refers to the same creator instance as
     * CREATEOR.
     */
    public static final Parcelable.Creator<CheckGroup> CREATOR = CREATEOR;
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(groupId);
        dest.writeInt(itemCount);
    }

    private int groupId;
    private int itemCount;
    private List<CheckItem> items = new ArrayList<>();

    /**
     * Each call appends one item; earlier items are kept.
     */
    public void setItems(CheckItem item) {
        this.items.add(item);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
