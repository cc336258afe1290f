/*
 * Wraps a HotPhotosQueryHelper entry for the photo card. updateData takes another instance,
 * compares it through equals and adopts its entry only when they differ, returning true on a
 * change. needShow requires a non-null entry with at least one image, plus the base class check.
 * hasImage and hasHistory give null-tolerant reads of the same entry.
 */
package com.lenovo.leos.cloud.sync.UIv5.swiftlist.data;

import android.app.Activity;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.leos.cloud.sync.UIv5.inter.InterOptConfig;
import com.lenovo.leos.cloud.sync.photo.util.HotPhotosQueryHelper;

public class PhotoBackupData extends MainListData{
    private final static String TAG=PhotoBackupData.class.getSimpleName();
    public HotPhotosQueryHelper.Entry entry;
    /**
     * Builds an instance with no activity and no authenticator, so it only carries an entry.
     */
    public static PhotoBackupData newData(){
        return new PhotoBackupData(null);
    }

    public boolean updateData(PhotoBackupData photoBackupData){
        // A null argument is treated as no change and leaves the current entry untouched.
        if(photoBackupData==null){
            return false;
        }
        if(!this.equals(photoBackupData)){
            copyData(photoBackupData);
            return true;
        }else{
            return false;
        }
    }
    public void copyData(PhotoBackupData other){
        // Assigns the reference, so both instances then share one entry object.
        this.entry=other.entry;
    }

    public boolean hasImage(){
        return entry!=null && entry.getImages()!=null && entry.getImages().size()>0;
    }
    public boolean hasHistory(){
        return entry!=null && entry.isHasHistory();
    }

    public boolean needShow()
    {
        boolean itemNeedShow=(entry!=null &&entry.getImages().size()>0) && super.needShow();
        LogHelper.d(TAG, "photo_backup---needShow--itemNeedShow=");
        return itemNeedShow;
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        PhotoBackupData other=(PhotoBackupData) o;
        if (entry==null) {
            if (other.entry!=null) {
                return false;
            }
        }else{
            // A null other entry counts as having no history. An entry with history against a null
            // entry is therefore unequal, while one without history falls through to
            // entry.equals(null).
            if(entry.isHasHistory()!= (other.entry!=null && other.entry.isHasHistory()) ){
                return false;
            } else if (!entry.equals(other.entry))
                return false;
        }
        return true;
    }

    public PhotoBackupData(Activity activity){
        super(activity, null);
    }

    @Override
    public InterOptConfig.CardType itemType() {
        return InterOptConfig.CardType.photo;
    }
}
