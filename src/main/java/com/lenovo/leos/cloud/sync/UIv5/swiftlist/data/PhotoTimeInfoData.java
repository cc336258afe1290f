/*
 * Holds a TimePhotoInfo for the photo timeline card. updateData adopts another instance's info, by
 * reference, only when equals finds a difference, and returns true so the caller can refresh.
 * needShow requires at least one time album plus the base class check.
 */
package com.lenovo.leos.cloud.sync.UIv5.swiftlist.data;

import android.app.Activity;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.TimePhotoInfo;
import com.lenovo.leos.cloud.sync.UIv5.inter.InterOptConfig;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;

public class PhotoTimeInfoData extends MainListData{
	
	private final static String TAG=PhotoTimeInfoData.class
			.getSimpleName();
	public TimePhotoInfo photoInfo;
	/**
	 * Creates an instance without an activity or authenticator, used only to carry a photoInfo.
	 */
	public static PhotoTimeInfoData newData(){
		return new PhotoTimeInfoData(null, null);
	}
	
	public PhotoTimeInfoData(Activity activity, LoginAuthenticator loginAuthenticator)
    {
        super(activity,loginAuthenticator);
    }

	public boolean updateData(PhotoTimeInfoData photoBackupData){
        // A null argument leaves the current info as it is and reports no change.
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
	public boolean needShow()
    {
		// For example, info with two time albums shows when super.needShow() is true, while a null
		// info always hides the card.
		boolean itemNeedShow=(photoInfo!=null && photoInfo.getTimeAlbums().size()>0)  && super.needShow();
		LogHelper.d(TAG, "PhotoTimeInfoData---needShow--itemNeedShow=");
        return itemNeedShow;
    }
    public void copyData(PhotoTimeInfoData other){
        this.photoInfo=other.photoInfo;
    }
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null) return false;
		if (getClass() != o.getClass()) return false;
		PhotoTimeInfoData other=(PhotoTimeInfoData) o;
		// Two null infos are equal; otherwise the comparison is delegated to TimePhotoInfo.equals.
		if (photoInfo==null) {
			if (other.photoInfo!=null) {
				return false;
			}
		}else{
			if (!photoInfo.equals(other.photoInfo)) {
				return false;
			}
		}
		return true;
	}

    @Override
    public InterOptConfig.CardType itemType() {
        return InterOptConfig.CardType.photoTime;
    }
}
