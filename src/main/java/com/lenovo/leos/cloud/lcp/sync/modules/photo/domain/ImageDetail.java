/*
 * A plain record of one photo's details: identity, capture time, camera make and model,
 * dimensions, size, file type, exposure settings and location. It is passed between Android
 * components as a Parcelable. The Parcel constructor reads the fields in the exact order
 * writeToParcel writes them, so any field added or reordered must change both together.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.domain;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageDetail implements Parcelable {
	public long id = 0;
	public long photoTime = 0;
	public String make = null;
	public String model = null;
	public long width = 0;
	public long height = 0;
	public long size = 0;
	public String detectedFileTypeName = null;
	public String focalLength = null;
	public String shutterSpeedValue = null;
	public String fNumber = null;
	public String isoSpeedRatings = null;
	public String location = null;
    
	public ImageDetail() {
		super();
	}
	/**
	 * Strings written as null come back as null, since readString mirrors writeString.
	 */
	protected ImageDetail(Parcel in) {
	    id = in.readLong();
	    photoTime = in.readLong();
	    make = in.readString();
	    model = in.readString();
	    width = in.readLong();
	    height = in.readLong();
	    size = in.readLong();
	    detectedFileTypeName = in.readString();
	    focalLength = in.readString();
	    shutterSpeedValue = in.readString();
	    fNumber = in.readString();
	    isoSpeedRatings = in.readString();
	    location = in.readString();
	}
	
	public static final Creator<ImageDetail> CREATOR = new Creator<ImageDetail>() {
	    @Override
	    public ImageDetail createFromParcel(Parcel in) {
	        return new ImageDetail(in);
	    }

	    @Override
	    public ImageDetail[] newArray(int size) {
	        return new ImageDetail[size];
	    }
	};

	public ImageDetail getInfo() {
		return this;
	}
	
	/**
	 * The parse result is discarded, so the returned item keeps every field at its default; a
	 * malformed string throws JSONException.
	 */
	public static ImageDetail fromJson(String json)throws JSONException {
		ImageDetail item = new ImageDetail();
		// only checks that the input is valid JSON
		new JSONObject(json);

		return item;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	    dest.writeLong(id);
	    dest.writeLong(photoTime);
	    dest.writeString(make);
	    dest.writeString(model);
	    dest.writeLong(width);
	    dest.writeLong(height);
	    dest.writeLong(size);
	    dest.writeString(detectedFileTypeName);
	    dest.writeString(focalLength);
	    dest.writeString(shutterSpeedValue);
	    dest.writeString(fNumber);
	    dest.writeString(isoSpeedRatings);
	    dest.writeString(location);
	}

	@Override
	public String toString() {
		return "ImageDetail{" +
				"photoTime=" + photoTime +
				", make='" + make + '\'' +
				", model='" + model + '\'' +
				", width=" + width +
				", height=" + height +
				", size=" + size +
				", detectedFileTypeName='" + detectedFileTypeName + '\'' +
				", focalLength='" + focalLength + '\'' +
				", shutterSpeedValue='" + shutterSpeedValue + '\'' +
				", fNumber='" + fNumber + '\'' +
				", isoSpeedRatings='" + isoSpeedRatings + '\'' +
				", location='" + location + '\'' +
				'}';
	}
}
