/*
 * Describes one time-based album made of titles, a location, an origin time string and a list of
 * cover entries, and carries it between Android components through a Parcel. The Parcel
 * constructor reads the five strings and then the cover array in the order writeToParcel writes
 * them, so both must change together.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TimeAlbum implements Parcelable {

    private String mainTitle;
    private String location;
    private String originTime;
    private String firstTitle;
    private String secondTitle;
    /**
     * Starts as an empty list so that a new album has no covers rather than null. The Parcel
     * constructor keeps this empty list when the array it reads is null.
     */
    private List<TimePhotoCover> thumbnails = new ArrayList<TimePhotoCover>();


    public String getMainTitle() {
        return mainTitle;
    }

    public void setMainTitle(String mainTitle) {
        this.mainTitle = mainTitle;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getOriginTime() {
        return originTime;
    }

    public void setOriginTime(String originTime) {
        this.originTime = originTime;
    }

    public String getFirstTitle() {
        return firstTitle;
    }

    public void setFirstTitle(String firstTitle) {
        this.firstTitle = firstTitle;
    }

    public String getSecondTitle() {
        return secondTitle;
    }

    public void setSecondTitle(String secondTitle) {
        this.secondTitle = secondTitle;
    }

    public List<TimePhotoCover> getThumbnails() {
        return thumbnails;
    }

    public void setThumbnails(List<TimePhotoCover> thumbnails) {
        this.thumbnails = thumbnails;
    }


    public static final Creator<TimeAlbum> CREATOR = new Creator<TimeAlbum>() {
        @Override
        public TimeAlbum createFromParcel(Parcel in) {
            return new TimeAlbum(in);
        }

        @Override
        public TimeAlbum[] newArray(int size) {
            return new TimeAlbum[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mainTitle);
        dest.writeString(location);
        dest.writeString(originTime);
        dest.writeString(firstTitle);
        dest.writeString(secondTitle);
        // A null list is written as a null array, which the reading side detects and skips.
        dest.writeParcelableArray(thumbnails == null ? null
                : thumbnails.toArray(new TimePhotoCover[thumbnails.size()]), flags);
    }

    protected TimeAlbum(Parcel in) {
        mainTitle = in.readString();
        location = in.readString();
        originTime = in.readString();
        firstTitle = in.readString();
        secondTitle = in.readString();
        // The class loader of TimePhotoCover is passed so that its CREATOR can be found while the
        // array is read.
        Parcelable[] parcelables = in.readParcelableArray(TimePhotoCover.class.getClassLoader());
        if(parcelables != null){
            // readParcelableArray returns a Parcelable[] that cannot be cast to TimePhotoCover[],
            // so the entries are first copied into a typed array. Arrays.asList then gives a
            // fixed-size list, so calling add or remove on the thumbnails of a parceled album
            // throws UnsupportedOperationException.
            thumbnails = Arrays.asList(Arrays.asList(parcelables).toArray(new TimePhotoCover[parcelables.length]));
        }
    }

    public TimeAlbum() {
    }

    @Override
    public String toString() {
        // Returns Object's default text, which is the class name and identity hash, with no field
        // values.
        return super.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
