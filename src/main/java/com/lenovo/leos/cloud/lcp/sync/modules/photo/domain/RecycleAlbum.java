/*
 * Groups recycle-bin images under one albumId, together with two counts that are set directly and
 * are not derived from imagesList. AlbumNameComparator orders albums by albumId through a Collator
 * for the Chinese locale, and hashCode is built from albumId when one is present.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.domain;

import java.io.Serializable;
import java.text.CollationKey;
import java.text.Collator;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Title: 回收站相册图片信息类
 */
public class RecycleAlbum implements Serializable {

    private static final long serialVersionUID = -8187017810289535471L;

    /**
     * 相册ID
     */
    public String albumId;
    /**
     * 相册中图片总数量
     */
    private int totalImageCount;
    /**
     * 在回收站已删除的图片数量
     */
    private int imagesCount;
    /** 图片信息集合 **/
    public LinkedList<RecycleImageInfo> imagesList = new LinkedList<RecycleImageInfo>();

    /**
     * Compares albumId, not a display name. The Collator gives a locale-aware order for Chinese
     * text rather than raw char-code order, and the collation keys serve only to recover the
     * source strings.
     */
    public static class AlbumNameComparator implements Comparator<RecycleAlbum> {
        private Collator collator = Collator.getInstance(Locale.CHINA);


        public int compare(RecycleAlbum o1, RecycleAlbum o2) {
            CollationKey key1 = collator.getCollationKey(o1.albumId);
            CollationKey key2 = collator.getCollationKey(o2.albumId);
            return collator.compare(key1.getSourceString(), key2.getSourceString());
        }

    }

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public int getTotalImageCount() {
        return totalImageCount;
    }

    public void setTotalImageCount(int totalImageCount) {
        this.totalImageCount = totalImageCount;
    }

    public int getImagesCount() {
        return imagesCount;
    }

    public void setImagesCount(int imagesCount) {
        this.imagesCount = imagesCount;
    }

    /**
     * Returns the live list, so changes made through it affect this album.
     */
    public LinkedList<RecycleImageInfo> getImagesList() {
        return imagesList;
    }

    public void setImagesList(LinkedList<RecycleImageInfo> imagesList) {
        this.imagesList = imagesList;
    }
    @Override
    public int hashCode() {
        // Without an albumId the identity hash from Object is used; otherwise the hash is 9080
        // plus the albumId hash, so albums with the same albumId hash alike.
        if(albumId==null){
            return super.hashCode();
        }
        return 9080 + albumId.hashCode();
    }
}
