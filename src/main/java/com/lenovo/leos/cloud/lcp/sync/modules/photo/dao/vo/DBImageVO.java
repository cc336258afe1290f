/*
 * Plain holder for one image record's attributes, such as id, title, location, dates, size and
 * bucket, kept as public fields with no logic.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.vo;

public class DBImageVO {
	public long _id;
	public String title;
	public String description;
	public String picasaId;
	public long dateTaken;
	public int isPrivate;
	public double latitude;
	public double longitude;
	public String mimeType;
	public String displayName;
	public String data;
	public long dateModified;
	public int size;
	public String bucketDisplayName;
	public String bucketId;
	public long orientation;
	public long dateAdded;
	public long miniThumbMagic;
}
