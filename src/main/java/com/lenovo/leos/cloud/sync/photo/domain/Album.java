/*
 * Album model that holds metadata plus one loaded page of ImageInfo entries. offset is the
 * album-wide position of the page's first image, and imagesCount is the album total. getAlbum
 * builds an album from server JSON, and clone copies only the metadata. The Parcel form carries
 * id, name, time, path, imagesCount and cover only, so the image list, backup count, offset and
 * pendingCount do not survive a Parcel round trip. cleanImage resets the page state before a
 * reload.
 */
package com.lenovo.leos.cloud.sync.photo.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.lenovo.leos.cloud.sync.photo.dao.protocol.Protocol;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Album implements Serializable, Parcelable {
    private static final long serialVersionUID = -1677812011278407387L;
    public String              albumId;
    public String              albumName;
    public String              lastModifyTime;
    public String              indexImagePath;
    /**
     * The album-wide image total, which isFinalPage compares against the loaded range; it is not
     * the size of imagesList.
     */
    private int                imagesCount;
    private int                backupImagesCount;
    public ImageInfo           coverImage;
    public LinkedList<ImageInfo>    imagesList = new LinkedList<ImageInfo>();
    public int offset;
    public int pendingCount = 0;

    public int getImagesCount() {
        return imagesCount;
    }

    public void setImagesCount(int amout) {
        this.imagesCount = amout;
    }
    
    public int getBackupImagesCount() {
        return backupImagesCount;
    }

    public void setBackupImagesCount(int backupImages) {
        this.backupImagesCount = backupImages;
    }
    
    public List<ImageInfo> getImagesList() {
        return imagesList;
    }
    
    public boolean hasImages() {
        return imagesList.size() > 0;
    }

    /**
     * Worked case: with imagesCount 50 and offset 20, 30 loaded images give 20+30 == 50 and return
     * false, while 10 loaded images give 30 != 50 and return true.
     */
    public boolean isFinalPage() {
        return getImagesCount() != offset + imagesList.size();
    }
    
    /**
     * Both ends are inclusive: with offset 20 and 10 loaded images, every position from 20 through
     * 30 returns true.
     */
    public boolean isInCurPage(int position) {
    	return position <= offset + imagesList.size() && position >= offset;
    }


    public boolean isPageBottom() {
        return hasImages() && isFinalPage();
    }

    @Override
    public String toString() {
        StringBuilder toString = new StringBuilder();
        toString.append("[albumId:").append(albumId); 
        toString.append(",").append("albumName:").append(albumName);
        toString.append(",").append("lastModifyTime:").append(lastModifyTime);
        toString.append(",").append("imageIndexPath:").append(indexImagePath);
        toString.append(",").append("imagesCount:").append(getImagesCount());
        toString.append("]");
        return toString.toString();
    }

    public void setImagesList(LinkedList<ImageInfo> list) {
        this.imagesList = list;
    }
    
    /**
     * Appends each entry to the existing list instead of replacing it. Because imagesList has the
     * static type LinkedList, the closing call picks the LinkedList overload and reassigns the
     * same list.
     */
    public void setImagesList(List<ImageInfo> list) {
        for (ImageInfo image : list) {
            imagesList.add(image);
        }
        setImagesList(imagesList);
    }

    /**
     * Requires "name" and "photolist" at the top level, and "id", "name", "url" and "size" in
     * every array entry; any missing key throws JSONException. albumId, the counts and offset stay
     * at their defaults.
     */
    public static Album getAlbum(String info) throws JSONException {
        Album album = new Album();
        JSONObject json = new JSONObject(info);
        album.albumName = json.getString(Protocol.KEY_NAME);
        LinkedList<ImageInfo> images = new LinkedList<ImageInfo>();
        JSONArray array = json.getJSONArray(Protocol.KEY_PHOTO_LIST);
        for (int i = 0, count = array.length(); i < count; i++) {
            ImageInfo image = new ImageInfo();
            JSONObject imageJson = array.getJSONObject(i);
            image._id = imageJson.getInt(Protocol.KEY_ID);
            image.title = imageJson.getString(Protocol.KEY_NAME);
            image.downUrl = imageJson.getString(Protocol.KEY_URL);
            image.size = imageJson.getInt(Protocol.KEY_SIZE);
            images.add(image);
        }
        // images is declared as a LinkedList, so this call picks the overload that replaces the
        // list instead of appending.
        album.setImagesList(images);
        return album;
    }
    
    /**
     * The cover ImageInfo is shared, not copied. The image list, backup count, offset and
     * pendingCount start empty or zero in the copy.
     */
    public static Album clone(Album album) {
        Album clone = new Album();
        clone.albumId = album.albumId;
        clone.albumName = album.albumName;
        clone.lastModifyTime = album.lastModifyTime;
        clone.indexImagePath = album.indexImagePath;
        clone.coverImage = album.coverImage;
        clone.imagesCount = album.imagesCount;
        return clone;
    }

    /**
     * Assigns a new list instead of clearing the old one, so a list obtained earlier from
     * getImagesList keeps its entries.
     */
    public void cleanImage() {
        offset = 0;
        pendingCount = 0;
        imagesList = new LinkedList<ImageInfo>();
    }
    
    public static final Parcelable.Creator<Album> CREATOR = new Creator<Album>() {
        
        @Override
        public Album[] newArray(int size) {
            return new Album[size];
        }
        
        @Override
        public Album createFromParcel(Parcel source) {
            // Reads must follow the exact order that writeToParcel writes the fields.
            Album album = new Album();
            album.albumId = source.readString();
            album.albumName = source.readString();
            album.lastModifyTime = source.readString();
            album.indexImagePath = source.readString();
            album.imagesCount = source.readInt();
            // The cover travels as a Serializable, which works because ImageInfo implements
            // Serializable.
            album.coverImage = (ImageInfo) source.readSerializable();
            return album;
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(albumId);
        dest.writeString(albumName);
        dest.writeString(lastModifyTime);
        dest.writeString(indexImagePath);
        // backupImagesCount, offset, pendingCount and imagesList are not written.
        dest.writeInt(imagesCount);
        dest.writeSerializable(coverImage);
    }
}
