/*
 * Holds one group of short image entries, with its type, a time and a count, and moves it between
 * Android components as a Parcelable. writeToParcel writes type, time and count and then the
 * entries as an array; createFromParcel reads them back in that order and rebuilds the list.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ImageGroup implements Parcelable {

	/**
	 * Values for type; a new group starts at 0, which matches neither.
	 */
	public static final int TYPE_AD = 1;
	public static final int TYPE_GROUP = 2;

	private int type = 0;
	private long time = 0;
	/**
	 * Stored on its own and not derived from shortImageInfos, so it can differ from the list size.
	 */
	private int count = 0;
	private List<ShortImageInfo> shortImageInfos = new ArrayList<ShortImageInfo>();
	
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public List<ShortImageInfo> getShortImageInfos() {
		return shortImageInfos;
	}

	public void setShortImageInfos(List<ShortImageInfo> infos) {
		this.shortImageInfos = infos;
	}

	/**
	 * Null entries are dropped, so the list holds only non-null items.
	 */
	public void addImgeInfo(ShortImageInfo info) {

		if (info != null) {
			shortImageInfos.add(info);
		}

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeInt(type);
		dest.writeLong(time);
		dest.writeInt(count);

		if (shortImageInfos != null) {
			dest.writeParcelableArray(shortImageInfos.toArray(new ShortImageInfo[shortImageInfos.size()]),
					flags);
		}
	}

	public static final Parcelable.Creator<ImageGroup> CREATOR = new Parcelable.Creator<ImageGroup>() {

		@Override
		public ImageGroup[] newArray(int size) {
			return new ImageGroup[size];
		}

		@Override
		public ImageGroup createFromParcel(Parcel source) {

			ImageGroup item = new ImageGroup();

			item.type = source.readInt();
			item.time = source.readLong();
			item.count = source.readInt();

			// The ShortImageInfo class loader lets the array's elements be recreated as that type.
			Parcelable[] parcelableArray = source.readParcelableArray(ShortImageInfo.class.getClassLoader());

			if (parcelableArray != null) {
				// The elements are copied into a typed array and then into a LinkedList, because
				// the list from Arrays.asList has a fixed size and addImgeInfo must be able to
				// append to it.
				item.shortImageInfos = new LinkedList<ShortImageInfo>(Arrays.asList(Arrays.asList(parcelableArray).toArray(
						new ShortImageInfo[parcelableArray.length])));
			}

			return item;
		}
	};

}
