/*
 * Holds one photo or video record and carries it between Android components through a Parcel or
 * Java serialization. Records are built by fromJson, which chooses VideoImageInfo when the JSON
 * mediaType is 1, or rebuilt from a Parcel through CREATOR, whose constructor reads fields in
 * exactly the order writeToParcel writes them. Identity rests on the runtime class and _id alone:
 * equals and hashCode ignore every other field, so two records with the same _id collapse into one
 * entry in a set or map. ImageInfoComparator sorts records newest dateModified first, with nulls
 * last.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Title: 图片实体类<br/>
 */
public class ImageInfo implements Parcelable,Serializable {
    /**
     * Kept fixed so that serialized records written earlier still deserialize after compatible
     * changes to the fields.
     */
    private static final long serialVersionUID = -4496124526261012757L;
    /**
     * These are the values of isBackup. isBackuped tests for ISBACKUP_BACKUPED and
     * needManualBackup for ISBACKUP_RECYCLED or ISBACKUP_DELETED. A new instance starts at
     * ISBACKUP_NEW because int fields default to 0.
     */
    public final static int ISBACKUP_NEW = 0;// 未备份
    public final static int ISBACKUP_BACKUPED = 1;// 已备份
    public final static int ISBACKUP_RECYCLED = 2;//已回收
    public final static int ISBACKUP_DELETED = 3;//已删除
    public final static String STORAGETYPE_LENOVO = "LENOVO";
    public final static String STORAGETYPE_ALI_OSS = "ALI_OSS";
    /**
     * getMediaType returns MEDIA_TYPE_IMAGE here while VideoImageInfo returns MEDIA_TYPE_VIDEO;
     * fromJson compares the JSON mediaType with MEDIA_TYPE_VIDEO to choose the class.
     */
    private final static int MEDIA_TYPE_IMAGE = 0;
    protected final static int MEDIA_TYPE_VIDEO = 1;
    public int coverOrder;//相册封面的显示的位置
    public long _id;//长数字ID
    public String dataPath;//是系统media数据库中的路径
    public long size;//文件大小
    public String mimeType;//文件类型，例如image/jpeg
    public String title;//文件title，比如file.jpg的title为file
    public String description;
    public long dateAdd;
    public long dateTaken;//拍摄时间
    public long dateModified; //文件修改时间
    public long orientation; //代表picture的顺序号（90，180，270）
    public String bucketId;//系统的相册ID
    public String uiBucketId; // leos 相册ID
    public String bucketDisplayName; //相册名称
    public String thumbnail; //文件的缩略图
    public String thumbnail1080; //文件缩略图
    public boolean checked; //是否被选择
    public boolean isCover; //是否为相册封面
    public String originalAdlerKey;//原始adler
    public String cacheKey;//还原时计算出的adler，可能与下载的文件的adler不一致
    public String realAdlerKey;//压缩后的adler
    public int isBackup;/* 是否备份
     * 0表示未备份，
     * 1表示已备份，
     * 2表示回收站
     * 3表示已删除。
     */
    public String downUrl; //下载原始文件
    public String playUrl;
    public long updateTime = 0;
    public long originalTime = 0;
    public long deleteTime = 0;
    public int remainDay;// 回收天数
    public String thumail_200_url; // 回收站200*200的缩略图
    public String storageType; // 存储类型
    public long width;
    public long height;
    public long duration;
    //上传的时候或备份之前用于计算adlerkey的本地地址
    public String tmpUploadFilePath;
    //图片的排序时间
    public long orderTime = 0;
    /**
     * 同步盘文件的adler，恢复下载时使用
     */
    public String syncCacheKey;



    public ImageInfo() {
    }

    /**
     * Reads each field in the same slot order that writeToParcel writes it. A field added to one
     * method must go in the same position in the other, or every later value is read from the
     * wrong bytes. Booleans travel as one byte, and any nonzero value reads back as true.
     */
    protected ImageInfo(Parcel in) {
        _id = in.readLong();
        size = in.readLong();
        mimeType = in.readString();
        title = in.readString();
        dataPath = in.readString();
        downUrl = in.readString();
        playUrl = in.readString();
        dateAdd = in.readLong();
        dateModified = in.readLong();
        description = in.readString();
        dateTaken = in.readLong();
        orientation = in.readLong();
        bucketId = in.readString();
        uiBucketId = in.readString();
        bucketDisplayName = in.readString();
        thumbnail = in.readString();
        thumbnail1080 = in.readString();
        checked = in.readByte() != 0;
        isBackup = in.readInt();
        tmpUploadFilePath = in.readString();
        cacheKey = in.readString();
        syncCacheKey = in.readString();
        originalAdlerKey = in.readString();
        realAdlerKey = in.readString();
        updateTime = in.readLong();
        originalTime = in.readLong();
        orderTime = in.readLong();
        // supportRange is declared further down but still occupies this slot, matching the write
        // order.
        supportRange = in.readByte() != 0;
        deleteTime = in.readLong();
        remainDay = in.readInt();
        thumail_200_url = in.readString();
        storageType = in.readString();
        width = in.readLong();
        height = in.readLong();
        duration = in.readLong();
    }

    /**
     * Carried through the Parcel but not set by fromJson, so records built from JSON leave it
     * false.
     */
    public boolean supportRange;//是否支持断点下载

    /**
     * createFromParcel always builds a plain ImageInfo, whatever subclass was written.
     */
    public static final Creator<ImageInfo> CREATOR = new Creator<ImageInfo>() {
        @Override
        public ImageInfo createFromParcel(Parcel source) {
            return new ImageInfo(source);
        }

        @Override
        public ImageInfo[] newArray(int size) {
            return new ImageInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_id);
        dest.writeLong(size);
        dest.writeString(mimeType);
        dest.writeString(title);
        dest.writeString(dataPath);
        dest.writeString(downUrl);
        dest.writeString(playUrl);
        dest.writeLong(dateAdd);
        dest.writeLong(dateModified);
        dest.writeString(description);
        dest.writeLong(dateTaken);
        dest.writeLong(orientation);
        dest.writeString(bucketId);
        dest.writeString(uiBucketId);
        dest.writeString(bucketDisplayName);
        dest.writeString(thumbnail);
        dest.writeString(thumbnail1080);
        dest.writeByte((byte) (checked ? 1 : 0));
        dest.writeInt(isBackup);
        dest.writeString(tmpUploadFilePath);
        dest.writeString(cacheKey);
        dest.writeString(syncCacheKey);
        dest.writeString(originalAdlerKey);
        dest.writeString(realAdlerKey);
        dest.writeLong(updateTime);
        dest.writeLong(originalTime);
        dest.writeLong(orderTime);
        dest.writeByte((byte) (supportRange ? 1 : 0));
        dest.writeLong(deleteTime);
        dest.writeInt(remainDay);
        dest.writeString(thumail_200_url);
        dest.writeString(storageType);
        dest.writeLong(width);
        dest.writeLong(height);
        dest.writeLong(duration);

    }

    /**
     * Two records are equal only when their runtime classes match and their _id values match, so
     * an ImageInfo and a VideoImageInfo with the same _id are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o == null) {
            return false;
        }

        if (getClass() != o.getClass()) {
            return false;
        }

        ImageInfo other = (ImageInfo) o;
        if (_id != other._id) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits of _id onto the low 32 so that equal ids give equal hashes; for
        // _id 0x100000002 the result is 1 XOR 2, which is 3.
        return (int) (_id ^ (_id >>> 32));
    }

    public boolean isBackuped() {
        return (isBackup == ISBACKUP_BACKUPED);
    }

    public boolean needManualBackup() {
        return (isBackup == ISBACKUP_RECYCLED || isBackup == ISBACKUP_DELETED);
    }


    public int getMediaType() {
        return MEDIA_TYPE_IMAGE;
    }

    /**
     * Returns the record itself, but callers must still handle null because PendingImageInfo
     * overrides this to return null.
     */
    public ImageInfo getInfo() {
        return this;
    }


    /**
     * "id", "name" and "size" are required, and a missing one makes getLong or getString throw
     * JSONException. Every other key is optional: a missing string becomes "" and a missing long
     * becomes 0. Note that "url1080" fills thumbnail1080, "albumName" fills bucketDisplayName and
     * "localPath" fills tmpUploadFilePath.
     */
    public static ImageInfo fromJson(String string) throws JSONException {
        JSONObject obj = new JSONObject(string);
        ImageInfo info = null;
        // A missing mediaType reads as 0 through optInt, so it yields a plain ImageInfo.
        if (obj.optInt("mediaType") == MEDIA_TYPE_VIDEO) {
            info = new VideoImageInfo();
        } else {
            info = new ImageInfo();
        }
        // Fields that have no key here, such as width, height, duration, isBackup and checked,
        // keep their defaults, so a parsed record starts as ISBACKUP_NEW.
        info._id = obj.getLong("id");
        info.title = obj.getString("name");
        info.downUrl = obj.optString("url");
        info.size = obj.getLong("size");
        info.cacheKey = obj.optString("cacheKey");
        info.originalAdlerKey = obj.optString("origin");
        info.realAdlerKey = obj.optString("compressed");
        info.updateTime = obj.optLong("updateTime");
        info.originalTime = obj.optLong("originalTime");
        info.thumbnail = obj.optString("thumbnail");
        info.dataPath = obj.optString("dataPath");
        info.bucketId = obj.optString("bucketId");
        info.uiBucketId = obj.optString("uiBucketId");
        info.orderTime = obj.optLong("orderTime");
        info.syncCacheKey = obj.optString("syncCacheKey");
        info.thumbnail1080 = obj.optString("url1080");
        info.bucketDisplayName=obj.optString("albumName");
        info.tmpUploadFilePath=obj.optString("localPath");
        return info;

    }

    /**
     * Orders records newest dateModified first and puts null entries after all non-null ones.
     */
    public static class ImageInfoComparator implements Comparator<ImageInfo>, Serializable {
        private static final long serialVersionUID = 914757562471547777L;

        @Override
        public int compare(ImageInfo lhs, ImageInfo rhs) {
            if (rhs == null && lhs == null)
                return 0;
            if (rhs == null) {
                return -1;
            }

            if (lhs == null) {
                return 1;
            }

            // Records of the same class with the same _id count as equal and return 0 even when
            // dateModified differs.
            if (lhs.equals(rhs)) {
                return 0;
            }

            // For lhs dateModified 200 and rhs 100, ret is 100 and the result is -1, so lhs sorts
            // first.
            long ret = lhs.dateModified - rhs.dateModified;

            return ret > 0 ? -1 : (ret < 0 ? 1 : 0);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("_id:").append(_id).append(";");
        sb.append("datapath:").append(dataPath).append(";");
        // TextUtils.isEmpty treats null and empty alike, so a key in either state is left out of
        // the text.
        if (!TextUtils.isEmpty(originalAdlerKey)) {
            sb.append("originalAdler:").append(originalAdlerKey).append(";");
        }
        if (!TextUtils.isEmpty(realAdlerKey)) {
            sb.append("realAdler:").append(realAdlerKey).append(";");
        }

        // The label has no colon, so isBackup 1 prints as "backup1;".
        sb.append("backup").append(isBackup).append(";");


        return sb.toString();
    }
}
