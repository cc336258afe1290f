/*
 * Holds one cover thumbnail URL with a media type and a direction type, and carries it through a
 * Parcel. The Parcel constructor reads the string and the two ints in the order writeToParcel
 * writes them.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class TimePhotoCover implements Parcelable {

    /**
     * These are plain int values for mediaType and directionType, and nothing in this class checks
     * that a setter receives one of them. A new cover has mediaType 0, equal to photoType, and
     * directionType 0, which matches neither VERTICAL nor HORIZONTAL.
     */
    public final static int photoType = 0;
    public final static int videoType = 1;

    public final static int VERTICAL = 1;
    public final static int HORIZONTAL = 2;

    private String thumbnail_600_url;
    private int mediaType;
    private int directionType;

    public String getThumbnail_600_url() {
        return thumbnail_600_url;
    }

    public void setThumbnail_600_url(String thumbnail_600_url) {
        this.thumbnail_600_url = thumbnail_600_url;
    }

    public int getMediaType() {
        return mediaType;
    }

    public int getDirectionType() {
        return directionType;
    }

    public void setDirectionType(int directionType) {
        this.directionType = directionType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(thumbnail_600_url);
        dest.writeInt(mediaType);
        dest.writeInt(directionType);

    }

    /**
     * Required by Parcelable; TimeAlbum reads its covers through this creator.
     */
    public static final Creator<TimePhotoCover> CREATOR = new Creator<TimePhotoCover>() {
        @Override
        public TimePhotoCover createFromParcel(Parcel in) {
            return new TimePhotoCover(in);
        }

        @Override
        public TimePhotoCover[] newArray(int size) {
            return new TimePhotoCover[size];
        }
    };

    public TimePhotoCover() {

    }

    public TimePhotoCover(Parcel in) {
        thumbnail_600_url = in.readString();
        mediaType = in.readInt();
        directionType = in.readInt();
    }
}
