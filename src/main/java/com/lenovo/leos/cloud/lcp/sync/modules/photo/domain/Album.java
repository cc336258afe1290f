/*
 * Holds one photo album's metadata, a page of its images, and its backup and restore counters. The
 * paging state is offset plus imagesList, or offset plus shortImageInfos when that list is
 * non-empty; isInCurPage and the page helpers read it, and cleanAlbum and cleanImage reset it.
 * Albums can be built from a JSON listing by getAlbum, copied by clone or cloneRecycle, and sent
 * through an Android Parcel. For the Parcel, CREATOR must read fields in exactly the order
 * writeToParcel writes them. Equality and hashing depend on albumId alone.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.text.CollationKey;
import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Album implements Serializable, Parcelable {

    private static final long serialVersionUID = -1677812011278407387L;

    /**
     * 相册id
     */
    public String albumId;

    /**
     * 相册名
     */
    public String albumName;

    /**
     * 相册最后修改时间
     */
    public String lastModifyTime;

    public String indexImagePath;

    /**
     * 相册封面图片
     */
    public ImageInfo coverImage;

    /**
     * 相册总的图片数
     */
    private int imagesCount;

    private int totalImageCount;

    /**
     * 相册下已备份图片数
     */
    private int backupImagesCount;

    /**
     * 相册下已恢复图片数
     */
    private int restoreImagesCount;

    /**
     * Only writeToParcel and CREATOR use this list. Both clone and cloneRecycle leave the copy
     * with its own fresh empty list.
     */
    public LinkedList<ImageInfo> coverImageList = new LinkedList<ImageInfo>();

    /**
     * 相册的图片列表
     */
    public LinkedList<ImageInfo> imagesList = new LinkedList<ImageInfo>();

    /**
     * 图片列表的起始索引
     */
    public int offset;

    /**
     * This is reset to zero by both cleanAlbum and cleanImage, along with offset.
     */
    public int pendingCount = 0;

    private int needManualBackupImagesCount;

    public int workingBackupCount;

    public int type;

    private LinkedList<ShortImageInfo> shortImageInfos = new LinkedList<ShortImageInfo>();

    public int getImagesCount() {
        return imagesCount;
    }

    public void setImagesCount(int imagesCount) {
        this.imagesCount = imagesCount;
    }

    public int getBackupImagesCount() {
        return backupImagesCount;
    }

    public void setBackupImagesCount(int backupImagesCount) {
        this.backupImagesCount = backupImagesCount;
    }

    public int getNeedManualBackupImagesCount() {
        return needManualBackupImagesCount;
    }

    public void setNeedManualBackupImagesCount(int needManualBackupImagesCount) {
        this.needManualBackupImagesCount = needManualBackupImagesCount;
    }

    /**
     * Bumps the counter by one per call. Nothing here caps it at imagesCount, so callers must
     * avoid counting the same image twice.
     */
    public void increaseBackupImagesCount() {
        backupImagesCount++;
    }

    public void increaseRestoreImagesCount() {
        restoreImagesCount++;
    }

    public int getRestoreImagesCount() {
        return restoreImagesCount;
    }

    public void setRestoreImagesCount(int restoreImagesCount) {
        this.restoreImagesCount = restoreImagesCount;
    }

    public List<ImageInfo> getImagesList() {
        return this.imagesList;
    }

    public LinkedList<ShortImageInfo> getShortImageInfos() {
        return shortImageInfos;
    }

    public void setShortImageInfos(LinkedList<ShortImageInfo> shortImageInfos) {
        this.shortImageInfos = shortImageInfos;
    }

    public boolean hasImages() {
        return imagesList.size() > 0;
    }

    public boolean isFinalPage() {
        // Compares the declared total with the number of images loaded so far. For example,
        // imagesCount 50, offset 40 and 10 loaded images give 50 == 50, so this returns false.
        return getImagesCount() != offset + imagesList.size();
    }

    /**
     * 给定索引是否在当前页范围内
     * @param count
     * @return
     */
    public boolean isInCurPage(int count) {
        // The window is inclusive at both ends. With offset 20 and 10 loaded images it covers
        // 20..30, so 25 and 30 pass and 31 fails. A non-empty shortImageInfos of 15 entries widens
        // it to 20..35.
        int count_ = offset + imagesList.size();
        if (shortImageInfos != null && shortImageInfos.size() > 0) {
            count_ = offset + shortImageInfos.size();
        }
        return count_ >= count && offset <= count;
    }

    public boolean isPageBottom() {
        return hasImages() && isFinalPage();
    }

    @Override
    public String toString() {
        return "[albumId:" + albumId + ",albumName:" + albumName
                + ",lastModifyTime:" + lastModifyTime + ",imageIndexPath:" + indexImagePath + ",imagesCount:"
                + getImagesCount() + "]";
    }

    public void setImagesList(LinkedList<ImageInfo> imagesList) {
        this.imagesList = imagesList;
    }

    public void setImagesList(List<ImageInfo> list) {
        // Appends to the album's current list rather than replacing it, so earlier images stay in
        // front of the new ones.
        for (ImageInfo info : list) {
            imagesList.add(info);
        }
        setImagesList(imagesList);
    }

    /**
     * Expects an object with "name" and a "photolist" array whose entries carry "id", "name",
     * "url" and "size". Any missing key makes the JSON getters throw JSONException. albumId and
     * the counters are left at their defaults.
     */
    public static Album getAlbum(String json) throws JSONException {
        Album album = new Album();
        JSONObject jsonObject = new JSONObject(json);
        album.albumName = jsonObject.getString("name");
        LinkedList<ImageInfo> imageList = new LinkedList<ImageInfo>();
        JSONArray jsonArray = jsonObject.getJSONArray("photolist");
        for (int i = 0; i < jsonArray.length(); i++) {
            ImageInfo imgInfo = new ImageInfo();
            JSONObject jobj = jsonArray.getJSONObject(i);
            imgInfo._id = jobj.getInt("id");
            imgInfo.title = jobj.getString("name");
            imgInfo.downUrl = jobj.getString("url");
            imgInfo.size = jobj.getInt("size");
            imageList.add(imgInfo);
        }
        album.setImagesList(imageList);
        return album;
    }

    /**
     * Makes a shallow copy of metadata and counters. coverImage is the same object in both albums.
     * The image lists, shortImageInfos, offset and restoreImagesCount are not copied, so the
     * result starts with empty lists. A TimelineAlbum stays a TimelineAlbum and keeps its
     * baseAlbumId and timeline.
     */
    public static Album clone(Album album) {
        Album result;
        if (album instanceof TimelineAlbum) {
            result = new TimelineAlbum();
            ((TimelineAlbum) result).baseAlbumId = ((TimelineAlbum)album).baseAlbumId;
            ((TimelineAlbum) result).timeline = ((TimelineAlbum) album).timeline;
        } else {
            result = new Album();
        }
        result.albumId = album.albumId;
        result.albumName = album.albumName;
        result.lastModifyTime = album.lastModifyTime;
        result.indexImagePath = album.indexImagePath;

        result.coverImage = album.coverImage;

        result.imagesCount = album.imagesCount;
        result.totalImageCount = album.totalImageCount;
        result.backupImagesCount = album.backupImagesCount;
        result.needManualBackupImagesCount = album.needManualBackupImagesCount;
        return result;
    }

    /**
     * Unlike clone, this shares the very same imagesList and shortImageInfos objects, so adding to
     * one album's list shows up in the other. It does not carry over the backup counters or a
     * TimelineAlbum's timeline.
     */
    public static Album cloneRecycle(Album album) {
        Album result;
        if (album instanceof TimelineAlbum) {
            result = new TimelineAlbum();
            ((TimelineAlbum) result).baseAlbumId = ((TimelineAlbum)album).baseAlbumId;
        } else {
            result = new Album();
        }
        result.albumId = album.albumId;
        result.albumName = album.albumName;
        result.lastModifyTime = album.lastModifyTime;
        result.indexImagePath = album.indexImagePath;

        result.coverImage = album.coverImage;

        result.imagesCount = album.imagesCount;
        result.imagesList = album.imagesList;
        result.totalImageCount = album.totalImageCount;
        result.shortImageInfos = album.shortImageInfos;

        return result;
    }

    /**
     * Assigns new lists instead of clearing the old ones. A copy made by cloneRecycle therefore
     * keeps the images it shared. restoreImagesCount is left untouched.
     */
    public void cleanAlbum() {
        this.offset = 0;
        this.pendingCount = 0;
        this.backupImagesCount = 0;
        this.needManualBackupImagesCount = 0;
        this.imagesList = new LinkedList<ImageInfo>();
        this.shortImageInfos = new LinkedList<ShortImageInfo>();
    }

    /**
     * Resets only the paging state and the image lists. The backup and manual-backup counters
     * survive, unlike in cleanAlbum.
     */
    public void cleanImage() {
        this.offset = 0;
        this.pendingCount = 0;
        this.imagesList = new LinkedList<ImageInfo>();
        this.shortImageInfos = new LinkedList<ShortImageInfo>();
    }

    public static class AlbumNameComparator implements Comparator<Album> {
        /**
         * Orders albums by albumName using Chinese-locale collation rules instead of plain
         * character codes.
         */
        private Collator collator = Collator.getInstance(Locale.CHINA);

        @Override
        public int compare(Album lhs, Album rhs) {
            CollationKey key1 = collator.getCollationKey(lhs.albumName);
            CollationKey key2 = collator.getCollationKey(rhs.albumName);
            return collator.compare(key1.getSourceString(), key2.getSourceString());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.albumId);
        dest.writeString(this.albumName);
        dest.writeString(this.lastModifyTime);
        dest.writeString(this.indexImagePath);
        dest.writeInt(this.imagesCount);
        dest.writeInt(this.totalImageCount);
        dest.writeParcelable(this.coverImage, flags);

        if (coverImageList != null) {
            dest.writeParcelableArray(coverImageList.toArray(new ImageInfo[coverImageList.size()]), flags);
        }

    }

    public static final Parcelable.Creator<Album> CREATOR = new Parcelable.Creator<Album>() {

        @Override
        public Album[] newArray(int size) {
            return new Album[size];
        }

        @Override
        public Album createFromParcel(Parcel source) {
            Album album = new Album();

            album.albumId = source.readString();
            album.albumName = source.readString();
            album.lastModifyTime = source.readString();
            album.indexImagePath = source.readString();
            album.imagesCount = source.readInt();
            album.totalImageCount = source.readInt();
            album.coverImage = (ImageInfo) source.readParcelable(ImageInfo.class.getClassLoader());
            // Arrays.asList followed by toArray copies the generic Parcelable[] into an
            // ImageInfo[]. This throws ArrayStoreException if any element is not an ImageInfo.
            Parcelable[] parcelableArray = source.readParcelableArray(ImageInfo.class.getClassLoader());
            if (parcelableArray != null) {
                List<ImageInfo> imageInfoList = Arrays.asList(Arrays.asList(parcelableArray)
                        .toArray(new ImageInfo[parcelableArray.length]));
                album.coverImageList = new LinkedList<ImageInfo>(imageInfoList);

            }

            return album;
        }
    };

    @Override
    public boolean equals(Object o) {
        // Any album whose albumId is null never equals another album, and this covers either side
        // of the comparison.
        if (!(o instanceof Album)) {
            return false;
        }
        Album r = (Album) o;
        if (r.albumId == null) {
            return false;
        }
        return r.albumId.equals(this.albumId);

    }

    @Override
    public int hashCode() {
        if (albumId == null) {
            // Falls back to identity hashing when albumId is null, which matches equals never
            // treating such albums as equal.
            return super.hashCode();
        }
        return albumId.hashCode() + 9080;
    }

    public void setTotalImageCount(int totalImageCount) {
        this.totalImageCount = totalImageCount;
    }

    public int getTotalImageCount() {
        return totalImageCount;
    }

    public int getWorkingBackupCount() {
        return workingBackupCount;
    }
}
