/*
 * Describes one album cover as a Parcelable: ids, media type, dimensions, thumbnail and download
 * address strings, display name and a range-support flag, with plain getters and setters. The
 * parcel constructor and writeToParcel walk the eleven fields in the same order, so any field that
 * is added or moved must change in both.
 */
package com.syteza.cloudservice.lpcs;

import android.os.Parcel;
import android.os.Parcelable;

public class LPCSAlbumCovers implements Parcelable {
    private int photoId;
    private boolean supportRange;
    private String type;
    private int width;
    private String thumb640;
    private int mediaType;
    private String thumb200;
    private String thumbnail;
    private int height;
    private String downurl;
    private String displayname;


    /**
     * The only constructor is protected, so outside code gets instances through CREATOR when
     * unparcelling.
     */
    protected LPCSAlbumCovers(Parcel in) {
        photoId = in.readInt();
        // The boolean is stored as one byte: any nonzero value reads as true, matching the 1 or 0
        // that writeToParcel writes.
        supportRange = in.readByte() != 0;
        type = in.readString();
        width = in.readInt();
        thumb640 = in.readString();
        mediaType = in.readInt();
        thumb200 = in.readString();
        thumbnail = in.readString();
        height = in.readInt();
        downurl = in.readString();
        displayname = in.readString();
    }

    /**
     * LPCSAlbum's createTypedArrayList uses this to rebuild each cover from the parcel.
     */
    public static final Creator<LPCSAlbumCovers> CREATOR = new Creator<LPCSAlbumCovers>() {
        @Override
        public LPCSAlbumCovers createFromParcel(Parcel in) {
            return new LPCSAlbumCovers(in);
        }

        @Override
        public LPCSAlbumCovers[] newArray(int size) {
            return new LPCSAlbumCovers[size];
        }
    };

    /**
     * Zero, since no file descriptors are written into the parcel.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i) {
        // Write order must match the constructor's read order field for field; one mismatch shifts
        // every later value.
        parcel.writeInt(photoId);
        parcel.writeByte((byte) (supportRange ? 1 : 0));
        parcel.writeString(type);
        parcel.writeInt(width);
        parcel.writeString(thumb640);
        parcel.writeInt(mediaType);
        parcel.writeString(thumb200);
        parcel.writeString(thumbnail);
        parcel.writeInt(height);
        parcel.writeString(downurl);
        parcel.writeString(displayname);
    }

    /**
     * The accessors that follow change only this object, not any parcel already written.
     */
    public int getPhotoId() {
        return photoId;
    }

    public void setPhotoId(int photoId) {
        this.photoId = photoId;
    }

    public boolean getSupportRange() {
        return supportRange;
    }

    public void setSupportRange(boolean supportRange) {
        this.supportRange = supportRange;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public String getThumb640() {
        return thumb640;
    }

    public void setThumb640(String thumb640) {
        this.thumb640 = thumb640;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public String getThumb200() {
        return thumb200;
    }

    public void setThumb200(String thumb200) {
        this.thumb200 = thumb200;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getDownurl() {
        return downurl;
    }

    public void setDownurl(String downurl) {
        this.downurl = downurl;
    }

    public String getDisplayname() {
        return displayname;
    }

    public void setDisplayname(String displayname) {
        this.displayname = displayname;
    }
}
