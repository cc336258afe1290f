/*
 * Image record combining local media fields with server fields such as downUrl. The isBackup flag
 * drives both isBackuped and the sort order. fromJson builds a record from server JSON. The
 * subclasses ErrorImageInfo and PendingImageInfo mark placeholders by returning null from getInfo.
 */
package com.lenovo.leos.cloud.sync.photo.domain;

import com.lenovo.leos.cloud.sync.photo.dao.protocol.Protocol;

import java.io.Serializable;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageInfo implements Serializable {
    private static final int IMAGE_NO_BACKUPED = 0;
    private static final int IMAGE_BACKUPED = 1;
    /**
     * default version
     */
    private static final long serialVersionUID = -4496124526261012757L;
    public long _id;
    public String title;
    public String description;
    public String dataPath;
    public String bucketId;
    public String bucketDisplayName;
    public String mimeType;
    public long dateTaken;
    public long dateModified;
    public long dateAdd;
    public String thumbnail;
    public String downUrl;
    public long orientation;
    public int size;
    public boolean checked;
    /**
     * A value of 1 means backed up. isBackuped tests only for 1, so 0 or any other value counts as
     * not backed up.
     */
    public int isBackup;
    public String tmpUploadFilePath;

    public boolean isBackuped() {
        return isBackup == IMAGE_BACKUPED;
    }

    /**
     * Returns the image itself; the placeholder subclasses return null here, which marks them.
     */
    public ImageInfo getInfo() {
        return this;
    }

    public static class ImageInfoComparator implements Comparator<ImageInfo> {
        @Override
        public int compare(ImageInfo o1, ImageInfo o2) {
            int ret = 0;
            if (o1 == o2) {
                ret = 0;
            } else if (o2 == null) {
                ret = -1;
            } else if (o1 == null) {
                ret = 1;
            } else if (o1.isBackup != o2.isBackup) {
                ret = o1.isBackup == 1 ? 1 : -1;
            } else {
                long addDiff = o1.dateAdd - o2.dateAdd;
                // Maps the long difference to -1, 0 or 1 instead of casting it to int, so large
                // time gaps cannot flip the sign.
                ret = (addDiff > 0) ? -1 : ((addDiff < 0) ? 1 : 0);
            }
            return ret;
        }
    }

    /**
     * Requires "id", "name", "url" and "size", or it throws JSONException; every other field keeps
     * its default.
     */
    public static ImageInfo fromJson(String info) throws JSONException {
        ImageInfo image = new ImageInfo();
        JSONObject imageJson = new JSONObject(info);
        image._id = imageJson.getLong(Protocol.KEY_ID);
        image.title = imageJson.getString(Protocol.KEY_NAME);
        image.downUrl = imageJson.getString(Protocol.KEY_URL);
        image.size = imageJson.getInt(Protocol.KEY_SIZE);
        return image;
    }
}
