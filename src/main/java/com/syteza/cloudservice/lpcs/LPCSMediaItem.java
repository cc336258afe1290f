/*
 * Plain mutable holder for one cloud media entry: ids, names, image, download and play addresses,
 * sort time, size, checksum, media type, range support, local file path and a deleted flag. Each
 * of the fourteen fields has a matching string-key constant, but the class itself never reads or
 * writes those keys.
 */
package com.syteza.cloudservice.lpcs;

public class LPCSMediaItem {
    /**
     * Most keys equal their field names; MEDIA_FILE_SIZE is the key of the size field.
     */
    public static final String MEDIA_PHOTO_ID = "photoId";
    public static final String MEDIA_PHOTO_NAME = "photoName";
    public static final String MEDIA_ALBUM_NAME = "albumName";
    public static final String MEDIA_SMALL_URL = "smallUrl";
    public static final String MEDIA_LARGE_URL = "largeUrl";
    public static final String MEDIA_DOWNLOAD_URL = "downloadUrl";
    public static final String MEDIA_SORT_TIME = "sortTime";
    public static final String MEDIA_FILE_SIZE = "size";
    public static final String MEDIA_CHECK_SUM = "checksum";
    public static final String MEDIA_MEDIA_TYPE = "mediaType";
    public static final String MEDIA_SUPPORT_RANGE = "supportRange";
    public static final String MEDIA_LOCAL_FILE = "localFile";
    public static final String MEDIA_PLAY_URL = "playUrl";
    public static final String MEDIA_DELETE_FLAG = "deleteFlag";

    /**
     * The id is a long here, unlike the int photoId in LPCSAlbumCovers, so ids above the int range
     * fit in this class.
     */
    private long photoId;
    private String photoName;
    private String albumName;
    private String smallUrl;
    private String largeUrl;
    private String downloadUrl;
    private long sortTime;
    private String playUrl;
    /**
     * Size is an int, so it holds at most 2147483647; larger values must be narrowed before
     * setSize.
     */
    private int size;
    private String checksum;
    private int mediaType;
    private boolean supportRange;
    private String localFile;
    private boolean deleteFlag; //标识文件是否被删除

    /**
     * The accessors neither check nor copy: setters accept null strings and any number.
     */
    public long getPhotoId() {
        return photoId;
    }

    public void setPhotoId(long photoId) {
        this.photoId = photoId;
    }

    public String getPhotoName() {
        return photoName;
    }

    public void setPhotoName(String photoName) {
        this.photoName = photoName;
    }

    public String getAlbumName() {
        return albumName;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public String getSmallUrl() {
        return smallUrl;
    }

    public void setSmallUrl(String smallUrl) {
        this.smallUrl = smallUrl;
    }

    public String getLargeUrl() {
        return largeUrl;
    }

    public void setLargeUrl(String largeUrl) {
        this.largeUrl = largeUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public long getSortTime() {
        return sortTime;
    }

    public void setSortTime(long sortTime) {
        this.sortTime = sortTime;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public boolean getSupportRange() {
        return supportRange;
    }

    public void setSupportRange(boolean supportRange) {
        this.supportRange = supportRange;
    }

    public String getLocalFile() {
        return localFile;
    }

    public void setLocalFile(String localFile) {
        this.localFile = localFile;
    }

    /**
     * False for a new item, since every field keeps its zero value until a setter runs.
     */
    public boolean isDeleteFlag() {
        return deleteFlag;
    }

    public void setDeleteFlag(boolean deleteFlag) {
        this.deleteFlag = deleteFlag;
    }
}
