/*
 * Holds one photo's transfer state and passes it between Android components as a Parcelable. The
 * state is a percent, the photo's total size and the bytes done that are derived from those two.
 * The two-argument constructor sets totalSize before it calls update, because update reads
 * totalSize to compute curSize. createFromParcel restores all three fields directly and does not
 * recompute them.
 */
package com.lenovo.leos.cloud.sync.photo.holder;

import android.os.Parcel;
import android.os.Parcelable;

public class PhotoProgress implements Parcelable {
	public long progress;
	public long totalSize;
	public long curSize;
	
	public PhotoProgress() {}
	
	public PhotoProgress(long progress, long totalSize) {
		this.progress = progress;
		this.totalSize = totalSize;
		update(progress);
	}

	public void update(long progress) {
		this.progress = progress;
		// Multiplies before dividing, so the bytes per percent are kept: totalSize 250 and
		// progress 50 give 12500 / 100 = 125. A progress of -1 keeps the previous curSize.
		this.curSize = (progress == -1) ? curSize : (progress * totalSize / 100);
	}
	
	public int describeContents() {
		return 0;
	}
	
	/**
	 * 封装 Parcel 数据
	 */
	public void writeToParcel(Parcel dest, int arg1) {
		// The three fields are written in the same order that createFromParcel reads them, so
		// changing one order without the other swaps the values.
		dest.writeLong(progress);
		dest.writeLong(totalSize);
		dest.writeLong(curSize);
	}
	
	public static final Parcelable.Creator<PhotoProgress> CREATOR = new Parcelable.Creator<PhotoProgress>() {
		public PhotoProgress[] newArray(int size) {
            return new PhotoProgress[size];
        }
        
        public PhotoProgress createFromParcel(Parcel source) {
            PhotoProgress values = new PhotoProgress();
            values.progress = source.readLong();
            values.totalSize = source.readLong();
            values.curSize = source.readLong();
            return values;
        }
    };

    @Override
    public String toString() {
    	// Only the percent is printed, not the sizes.
    	return String.valueOf(progress);
    }
}
