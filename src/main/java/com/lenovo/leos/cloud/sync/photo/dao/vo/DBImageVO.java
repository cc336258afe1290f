/*
 * A plain holder for one image record, with public fields for path, bucket, MIME type, timestamps,
 * location, orientation, privacy flag and size; it has no behaviour.
 */
package com.lenovo.leos.cloud.sync.photo.dao.vo;

public class DBImageVO {
    public long _id;
    public String title;
    public String description;
    public String data;
    public String bucketId;
    public String bucketDisplayName;
    public String mimeType;
    public String displayName;
    public long dateTaken;
    public long dateModified;
    public String picasaId;
    public double longitude;
    public double latitude;
    public long miniThumbMagic;
    public int isPrivate;
    public long orientation;
    public int size;
    public long dateAdded;
}
