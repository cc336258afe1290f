/*
 * Describes one photo or video operation (move, recover, upload or download) on an ImageInfo, with
 * its album target and flags, and converts it to and from a JSON string. getJsonInfo writes the
 * operate type, a nested "imageinfo" object built from ImageInfo fields, and the remaining fields.
 * getPhotoTaskInfo parses that string back through the no-argument constructor and the setters.
 * equals and hashCode treat two tasks as the same when album name and image _id match, ignoring
 * target album id, operate type and flags. toString expects imageInfo to be set, and getJsonInfo
 * returns null when it is not.
 */
package com.lenovo.leos.cloud.lcp.task.PhotoTask;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;

import org.json.JSONObject;

public class PhotoTaskInfo {

    /**
     * Values stored in operateType. The field stays -1 until a constructor or setter sets it, and
     * a parsed task missing the key gets 0.
     */
    public static final int BACKUP_OPERATE_MOVE = 1;
    public static final int BACKUP_OPERATE_RECOVER = 2;
    public static final int BACKUP_OPERATE_UPLOAD = 3;
    public static final int BACKUP_OPERATE_DOWNLOAD = 4;

    private ImageInfo imageInfo = null;
    private String targetAlbumId = "";
    private String AlbumName = "";
    private int operateType = -1;
    /**
     * Package-private, unlike the other fields, so code in the same package can read it directly.
     */
    boolean isAuto = false;
    private long cloudId;
    private String rootPath;
    private boolean isSdk;

    public PhotoTaskInfo() {
    }
    
    /**
     * Used for tasks addressed by target album id; AlbumName stays empty and rootPath stays null.
     */
    public PhotoTaskInfo(ImageInfo imageInfo, String targetAlbumId,
            int operateType, boolean isAuto) {
        this.imageInfo = imageInfo;
        this.targetAlbumId = targetAlbumId;
        this.operateType = operateType;
        this.isAuto = isAuto;
    }

    /**
     * Used for tasks addressed by album name and root path; targetAlbumId stays empty and isAuto
     * stays false.
     */
    public PhotoTaskInfo(ImageInfo imageInfo, String AlbumName,
            int operateType, String rootPath) {
        this.imageInfo = imageInfo;
        this.AlbumName = AlbumName;
        this.operateType = operateType;
        this.rootPath = rootPath;
    }

    
    /**
     * Identity returns true at once. Otherwise both AlbumName values must be equal, with this one
     * non-null, and both imageInfo values must be non-null with the same _id, so a task without
     * imageInfo or AlbumName equals only itself.
     */
    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            if (obj instanceof PhotoTaskInfo) {
                if (AlbumName != null) {
                    PhotoTaskInfo other = (PhotoTaskInfo) obj;
                    if (AlbumName.equals(other.AlbumName)) {
                        if (imageInfo != null && other.imageInfo != null) {
                            if (imageInfo._id == other.imageInfo._id) {
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        }
        return true;
    }
    
    /**
     * Mirrors equals by combining the album name with the _id text: AlbumName "A" (hash 65) and
     * _id 7 ("7" hashes to 55) give 65*31+55 = 2070. When either is null it falls back to the
     * identity hash, matching equals, which then accepts only identity.
     */
    @Override
    public int hashCode() {
        if (AlbumName != null && imageInfo != null) {
            return AlbumName.hashCode() * 31 + String.valueOf(imageInfo._id).hashCode();
        }
        return super.hashCode();
    }

    public boolean isSdk() {
		return isSdk;
	}

	public void setSdk(boolean isSdk) {
		this.isSdk = isSdk;
	}

	public ImageInfo getImageInfo() {
        return imageInfo;
    }

    public void setImageInfo(ImageInfo imageInfo) {
        this.imageInfo = imageInfo;
    }

    public String getTargetAlbumId() {
        return targetAlbumId;
    }

    public void setTargetAlbumId(String targetAlbumId) {
        this.targetAlbumId = targetAlbumId;
    }

    public int getOperateType() {
        return operateType;
    }

    public void setOperateType(int operateType) {
        this.operateType = operateType;
    }

    public boolean isAuto() {
        return isAuto;
    }

    public void setAuto(boolean isAuto) {
        this.isAuto = isAuto;
    }

    public String getAlbumName() {
        return AlbumName;
    }

    public void setAlbumName(String albumName) {
        this.AlbumName = albumName;
    }

    public long getCloudId() {
        return cloudId;
    }

    public void setCloudId(long cloudId) {
        this.cloudId = cloudId;
    }

    public String getRootPath() {
        return rootPath;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    /**
     * Appends the first non-empty of targetAlbumId and AlbumName to the image _id, so _id 12 with
     * targetAlbumId "abc" gives "12abc". When both are empty, the result is the _id alone.
     */
    @Override
    public String toString() {
        if (!TextUtils.isEmpty(targetAlbumId)) {
            return imageInfo._id + targetAlbumId;
        } else if (!TextUtils.isEmpty(AlbumName)) {
            return imageInfo._id + AlbumName;
        }
        return "" + imageInfo._id;
    }
    
    /**
     * Top-level key names must match the ones getPhotoTaskInfo reads, and the nested object is
     * handed to ImageInfo.fromJson on the way back. Any exception, including one from a null
     * imageInfo, is logged and yields null.
     */
    public String getJsonInfo(){
        try {
            JSONObject json = new JSONObject();
            json.put("operateType", this.operateType);
            JSONObject img = new JSONObject();
            img.put("id", imageInfo._id);
            img.put("name", imageInfo.title);
            img.put("url", imageInfo.downUrl);
            img.put("size", imageInfo.size);
            img.put("cacheKey", imageInfo.cacheKey);
            img.put("origin", imageInfo.originalAdlerKey);
            img.put("compressed", imageInfo.realAdlerKey);
            img.put("updateTime", imageInfo.updateTime);
            // orderTime is written twice, under both "originalTime" and "orderTime".
            img.put("originalTime", imageInfo.orderTime);
            img.put("thumbnail", imageInfo.thumbnail);
            img.put("dataPath", imageInfo.dataPath);
            img.put("bucketId", imageInfo.bucketId);
            img.put("uiBucketId", imageInfo.uiBucketId);
            img.put("mediaType", imageInfo.getMediaType());
            img.put("orderTime", imageInfo.orderTime);
            img.put("syncCacheKey", imageInfo.syncCacheKey);
            img.put("localPath", imageInfo.tmpUploadFilePath);
            json.put("imageinfo", img);
            json.put("targetAlbumId", targetAlbumId);
            json.put("AlbumName", AlbumName);
            json.put("isAuto", isAuto);
            json.put("cloudId", cloudId);
            json.put("rootPath", rootPath);
            json.put("isSdk", isSdk);
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        
    }
    
    /**
     * Missing top-level keys fall back to the org.json defaults of 0, an empty string or false. A
     * missing "imageinfo" object makes the toString call throw, and that exception, like malformed
     * JSON, is logged and gives null.
     */
    public static PhotoTaskInfo getPhotoTaskInfo(String jsonStr){
        try {
            JSONObject json = new JSONObject(jsonStr);
            int operateType = json.optInt("operateType");
            ImageInfo imgInfo = ImageInfo.fromJson(((JSONObject) json.opt("imageinfo")).toString());
            String targetAlbumId = json.optString("targetAlbumId");
            String AlbumName = json.optString("AlbumName");
            boolean isAuto = json.optBoolean("isAuto");
            long cloudId = json.optLong("cloudId");
            String rootPath = json.optString("rootPath");
            boolean isSdk = json.optBoolean("isSdk");
            PhotoTaskInfo obj = new  PhotoTaskInfo();
            obj.setSdk(isSdk);
            obj.setCloudId(cloudId);
            obj.setOperateType(operateType);
            obj.setAuto(isAuto);
            obj.setAlbumName(AlbumName);
            obj.setTargetAlbumId(targetAlbumId);
            obj.setImageInfo(imgInfo);
            obj.setRootPath(rootPath);
            return obj;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
        
    }

}
