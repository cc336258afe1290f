/*
 * Tracks which images of one album are selected for backup or upload, under one of four modes. In
 * single mode imageIds lists the chosen ids, and imagePositions holds each one's position at the
 * same index; in the other modes imageIds lists deselected ids instead, everything else in the
 * album counts as chosen, and ignoreImageIds excludes more ids. chooseImage and unChooseImage edit
 * imageIds in opposite directions depending on the mode, updateSuccess and clearUselessImages
 * adjust the lists as tasks finish, and getChoiceCount, isChoseImage and getChoiceIds read them.
 * Changing the mode clears imageIds and imagePositions, so set the mode before filling them.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImageChooser implements Parcelable, Serializable {

	private static final long serialVersionUID = -7492092861155274561L;
	public static final int CHOICE_MODE_SINGLE = 0;
	public static final int CHOICE_MODE_ALL = 1;
	public static final int CHOICE_MODE_BIZ = 2; // 按照业务逻辑选择
	public static final int CHOICE_MODE_CLOUD_NOTASK = 3; // 按照云备份成功/忽略选择

	private Album album = null;
	private int choiceMode = CHOICE_MODE_SINGLE;
	/**
	 * Meaning depends on choiceMode: chosen ids in single mode, deselected ids in every other
	 * mode.
	 */
	private List<Long> imageIds = new ArrayList<Long>();
	/**
	 * Kept parallel to imageIds in single mode only; index i here belongs to the id at index i
	 * there.
	 */
	private List<Integer> imagePositions = new ArrayList<Integer>();
	/**
	 * Unlike imageIds, setChooserMode and clearChoseImages do not clear this set.
	 */
	private Set<Long> ignoreImageIds = new HashSet<Long>();// 该部分最后不包含在选定的list中
	private boolean excludeManual ;
	/**
	 * 默认为云备份
	 */
	protected boolean isDiskUpload = false; // 图片保存到磁盘标识

	/**
	 * The album is required because the count and backup getters dereference it without a null
	 * check.
	 */
	public ImageChooser(Album albumKey) {
		super();

		if (albumKey == null) {
			throw new IllegalArgumentException("albumKey must not be null");
		}

		this.album = albumKey;
	}

	public Album getAlbum() {
		return album;
	}

	public String getAlbumKey() {
		return album.albumId;
	}

	public int getAlbumImageCount() {
		return album.getImagesCount();
	}
	
	public int getAlbumTotalImageCount(){
		return album.getTotalImageCount();
	}

	public boolean isExcludeManual() {
		return excludeManual;
	}

	public void setExcludeManual(boolean excludeManual) {
		this.excludeManual = excludeManual;
	}

	/**
	 * Returns the live list, not a copy, and only in single mode; other modes get null because
	 * imageIds there holds deselected ids.
	 */
	public List<Long> getChoiceImageIds() {
		if (choiceMode == CHOICE_MODE_SINGLE) {
			return imageIds;
		}

		return null;
	}

	/**
	 * Builds a new list of the ignored ids followed by the deselected ids; in single mode there is
	 * no unchosen list, so it returns null.
	 */
	public List<Long> getUnchoiceImageIds() {
		if (choiceMode == CHOICE_MODE_SINGLE) {
			return null;
		}
		List<Long> ignorelist = new ArrayList<Long>();
		 for(Long k : ignoreImageIds){  
			 ignorelist.add(k);	 
       }  
		 
		for (Long i : imageIds) {
			ignorelist.add(i);
		}
		return ignorelist;
	}
	/**
	 * Only has an effect in CLOUD_NOTASK mode; in other modes the call is ignored.
	 */
	public void setCLoudIngoreImageIds(ImageInfo imageinfo){
		if(choiceMode ==CHOICE_MODE_CLOUD_NOTASK){
			ignoreImageIds.add(imageinfo._id);
		}
	}
	
	public void removeCloudIngoreImageIds(ImageInfo imageinfo){
		if(choiceMode ==CHOICE_MODE_CLOUD_NOTASK &&
				ignoreImageIds.contains(imageinfo._id)){
			ignoreImageIds.remove(imageinfo._id);
		}
	}

	/**
	 * In BIZ mode an image not deselected counts as chosen when uploading to disk, or when it is
	 * not backed up and, if excludeManual is set, does not need a manual backup.
	 */
	public boolean isChoseImage(ImageInfo imageinfo) {
		if (choiceMode == CHOICE_MODE_SINGLE) {
			return imageIds.contains(imageinfo._id);
		} else if (choiceMode == CHOICE_MODE_ALL) {
			return (   (!imageIds.contains(imageinfo._id))         
					&& (!ignoreImageIds.contains(imageinfo._id))     );
		} else if (choiceMode == CHOICE_MODE_CLOUD_NOTASK) {
			return   (   (!imageIds.contains(imageinfo._id))         
								&& (!ignoreImageIds.contains(imageinfo._id))     );
		} else {  // biz
			/**
			 * 未被取消选择的图片：磁盘上传时均可选；
			 * 普通备份逻辑，图片已经备份则不能选，
			 * 排除手动备份时，需要手动备份的图片也不能选
			 */
			return (   (!imageIds.contains(imageinfo._id))         
					&& ( isDiskUpload ||
							(     !imageinfo.isBackuped() &&(!excludeManual ||!imageinfo.needManualBackup()))
							)     );
		}
	}

	/**
	 * BIZ mode always answers false here, because the backup state it needs comes only from an
	 * ImageInfo.
	 */
	public boolean isChoseImage(long imageID) {
		if (choiceMode == CHOICE_MODE_SINGLE) {
			return imageIds.contains(imageID);
		} else if (choiceMode == CHOICE_MODE_ALL) {
			return (!imageIds.contains(imageID) && !ignoreImageIds
					.contains(imageID));
		} else if (choiceMode == CHOICE_MODE_CLOUD_NOTASK) {
			return (!imageIds.contains(imageID) && !ignoreImageIds
					.contains(imageID));
		}else {
			return false;
		}
	}

	/**
	 * Clears the chosen and deselected ids because they mean opposite things in different modes;
	 * ignoreImageIds is kept.
	 */
	public void setChooserMode(int mode) {
		choiceMode = mode;
		imageIds.clear();
		imagePositions.clear();
	}

	public int getChoiceMode() {
		return choiceMode;
	}

	/**
	 * Every listed mode renders the same imageIds, so the result is chosen ids in single mode and
	 * deselected ids otherwise; an unknown mode yields an empty string.
	 */
	public String getChoiceIds() {
		String choseIds = "";
		switch (choiceMode) {
		case CHOICE_MODE_ALL:
			choseIds = convertToString(imageIds);
			break;
		case CHOICE_MODE_BIZ:
			choseIds = convertToString(imageIds);
			break;
		case CHOICE_MODE_CLOUD_NOTASK:
			choseIds = convertToString(imageIds);
			break;
		case CHOICE_MODE_SINGLE:
			choseIds = convertToString(imageIds);
			break;
		default:
			break;
		}
		return choseIds;
	}

	/**
	 * Appends each id followed by a comma, then drops the last comma, so [5, 7] gives "5,7"; with
	 * no ids there is nothing to trim.
	 */
	private String convertToString(List<Long> list) {
		StringBuilder s = new StringBuilder();
		for (Long id : list) {
			s.append(id).append(',');
		}

		String r = s.toString();
		if (!TextUtils.isEmpty(r)) {
			r = r.substring(0, r.length() - 1);
		}

		return r;
	}

	public void clearChoseImages() {
		choiceMode = CHOICE_MODE_SINGLE;
		imageIds.clear();
		imagePositions.clear();
	}

	/**
	 * 单选模式加入选中列表
	 * 
	 * 其他模式从取消选择列表中移除
	 * @param ii
	 */
	public void chooseImage(ImageInfo ii) {
		if (choiceMode == CHOICE_MODE_SINGLE) {
			imageIds.add(ii._id);
		} else if (choiceMode == CHOICE_MODE_ALL) {
			imageIds.remove(ii._id);
		} else if (choiceMode == CHOICE_MODE_CLOUD_NOTASK) {
			imageIds.remove(ii._id);
		} else {   //全部分批
			imageIds.remove(ii._id);
		}
	}

	public void chooseImage(Long imageId) {
		if (choiceMode == CHOICE_MODE_SINGLE) {
			imageIds.add(imageId);
		} else if (choiceMode == CHOICE_MODE_ALL) {
			imageIds.remove(imageId);
		} else if (choiceMode == CHOICE_MODE_CLOUD_NOTASK) {
			imageIds.remove(imageId);
		} else {   //全部分批
			imageIds.remove(imageId);
		}
	}

	/**
	 * Outside single mode this does nothing, unlike the ImageInfo overload, which removes the id
	 * from the deselected list.
	 */
	public void chooseImage(Long imageId,int position) {
		if (choiceMode == CHOICE_MODE_SINGLE) {
			imageIds.add(imageId);
			imagePositions.add(position);
		}
	}
	public void chooseImage(ImageInfo im ,int position) {
		if (choiceMode == CHOICE_MODE_SINGLE) {
			imageIds.add(im._id);
			imagePositions.add(position);
		} else if (choiceMode == CHOICE_MODE_ALL) {
			imageIds.remove(im._id);
		} else if (choiceMode == CHOICE_MODE_CLOUD_NOTASK) {
			imageIds.remove(im._id);
		} else {   //全部分批
			imageIds.remove(im._id);
		}
	}

	/**
	 * Relies on imagePositions being parallel to imageIds and reads the position at the id's
	 * index.
	 */
	public int getChoiceImagePosition(Long imageId){
		if (choiceMode == CHOICE_MODE_SINGLE) {
			return imagePositions.get(imageIds.indexOf(imageId));
		}
		return 0;
	}

	/**
	 * 单选模式从选中列表移除（同时移除对应位置）
	 * 
	 * 其他模式加入取消选择列表
	 * @param info
	 */
	public void unChooseImage(ImageInfo info) {
		if (choiceMode == CHOICE_MODE_SINGLE) {
			// indexOf gives -1 for an absent id, so this test passes and the inner check returns
			// early, leaving both lists unchanged.
			if(imagePositions.size() > imageIds.indexOf(info._id)){
				int index =imageIds.indexOf(info._id);
				if(index>=0&&index<imagePositions.size()){
					// Removes by index so the positions stay aligned with imageIds after the id
					// below is removed.
					imagePositions.remove(index);
				}else{
					return;
				}
			}
			imageIds.remove(info._id);
		} else if (choiceMode == CHOICE_MODE_ALL) {
			imageIds.add(info._id);
		} else if (choiceMode == CHOICE_MODE_CLOUD_NOTASK) {
			imageIds.add(info._id);
		} else {   //全部分批
			imageIds.add(info._id);  
		}
	}

	/**
	 * Same rules as the ImageInfo overload.
	 */
	public void unChooseImage(Long imageId) {
		if (choiceMode == CHOICE_MODE_SINGLE) {
			if(imagePositions.size() > imageIds.indexOf(imageId) ){
				int index =imageIds.indexOf(imageId);
				if(index>=0&&index<imagePositions.size()){
					imagePositions.remove(index);
				}else{
					return;
				}
			}
			imageIds.remove(imageId);
		} else if (choiceMode == CHOICE_MODE_ALL) {
			imageIds.add(imageId);
		} else if (choiceMode == CHOICE_MODE_CLOUD_NOTASK) {
			imageIds.add(imageId);
		} else {   //全部分批
			imageIds.add(imageId);  
		}
	}

	/**
	 * Outside single mode the count is derived from the album total. Example in ALL mode: total
	 * 100, 3 deselected, 2 ignored, 5 uploading gives 100 - 3 - 2 - 5 = 90.
	 */
	public int getChoiceCount() {
		int count = 0;
		if (choiceMode == CHOICE_MODE_SINGLE) {
			count = imageIds.size();
		} else if (choiceMode == CHOICE_MODE_ALL) {
			count = album.getTotalImageCount() - imageIds.size()
			- ignoreImageIds.size()-album.getWorkingBackupCount();
		} else if (choiceMode == CHOICE_MODE_CLOUD_NOTASK) {
			count = album.getTotalImageCount() - imageIds.size()
			- ignoreImageIds.size();
		} else {
			/**
			 * 去掉取消选择的、已经备份过的、需要手动备份的和正在上传的数量，已备份的就不能再选中
			 */
			int backupImagesSize = 0;
			int needBackupManual = 0;
			if(!isDiskUpload){
				backupImagesSize = album.getBackupImagesCount();
				if (excludeManual) {
					needBackupManual = album.getNeedManualBackupImagesCount();
				}
			}
			// Example in BIZ mode, not uploading to disk, with excludeManual set: total 50, 2
			// deselected, 10 backed up, 4 needing manual backup, 3 uploading gives 31.
			count = album.getTotalImageCount() - 
					imageIds.size()-   // the size of unselected images
					backupImagesSize -
					needBackupManual -
					album.getWorkingBackupCount() // 正在上传的图片数
					;
		}
		
		return count ;
	}

	public boolean isCheckedPart() {
		return getChoiceCount()>0?true:false; 
	}

	/**
	 * In single mode everything counts as selected when the chosen ids plus the backed up images
	 * (backups count only when not uploading to disk) match the total, e.g. 15 + 5 == 20. In other
	 * modes that means no id is deselected.
	 */
	public boolean isCheckedAll() {
		if (choiceMode == CHOICE_MODE_SINGLE) {
			if (imageIds.size() == 0) {
				return false;
			}
			int backupCount = 0;
			if (!isDiskUpload) {
				backupCount = album.getBackupImagesCount();
			}
			return album.getTotalImageCount() == imageIds.size()
				+ backupCount ;
		} else {
			return imageIds.size() == 0 ;
		}
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// createFromParcel reads these three values in this same order. ignoreImageIds,
		// imagePositions, excludeManual and isDiskUpload are not written and come back at their
		// defaults.
		dest.writeParcelable(album, flags);
		dest.writeInt(choiceMode);
		dest.writeList(imageIds);
	}

	public static final Parcelable.Creator<ImageChooser> CREATOR = new Parcelable.Creator<ImageChooser>() {

		@Override
		public ImageChooser createFromParcel(Parcel source) {
			ClassLoader loader = ImageChooser.class.getClassLoader();
			Album ab = source.readParcelable(loader);
			// Goes through the constructor, so a parcel holding a null album throws
			// IllegalArgumentException.
			ImageChooser mImageChooser = new ImageChooser(ab);
			mImageChooser.choiceMode = source.readInt();
			ArrayList<Long> ids = source.readArrayList(loader);
			mImageChooser.imageIds = ids;

			return mImageChooser;
		}

		@Override
		public ImageChooser[] newArray(int size) {
			return new ImageChooser[size];
		}

	};

	/**
	 * 更新当前选择列表中的各值（用于任务）
	 * 
	 * 模式0，从选中列表移除
	 * 
	 * 模式1、模式3，加入列表
	 * 
	 * 模式2，需要手动时已备份图片加入ignore列表（非磁盘上传），否则加入列表
	 * 
	 * @param ii
	 * @param isNeedManual
	 */
	public synchronized void updateSuccess(ImageInfo ii, boolean isNeedManual) {
		// Synchronized so that task completions arriving together do not interleave their list
		// edits. Each case takes the finished image out of the selection: it is removed from the
		// chosen ids in single mode and added to the deselected ids in the other modes.
		switch (choiceMode) {
		// 模式0
		case CHOICE_MODE_SINGLE:
			int idx = imageIds.indexOf(ii._id);
			if (idx >= 0 && idx < imagePositions.size()) {
				imagePositions.remove(idx);
			}
			imageIds.remove(ii._id);
			break;
			// 模式1
		case CHOICE_MODE_ALL:
			imageIds.add(ii._id);
			break;
			// 模式2
			case CHOICE_MODE_BIZ:
				// When isNeedManual is set the id is not added to imageIds; outside disk upload, a
				// backed up image goes to ignoreImageIds instead.
				if (isNeedManual) {
					// 非磁盘备份
					if (!isDiskUpload) {
						// 已备份图片
						if (ii.isBackuped()) {
							ignoreImageIds.add(ii._id);
						}
					}
				} else {
					imageIds.add(ii._id);
				}
				break;
				// 模式3
			case CHOICE_MODE_CLOUD_NOTASK:
				imageIds.add(ii._id);
				break;
			default:
				break;
		}
	}

	/**
	 * 模式1：列表中的条目全部加入ignore列表，列表清空
	 * 模式2：清空ignore列表
	 */
	public void clearUselessImages() {
		switch (choiceMode) {
		case CHOICE_MODE_ALL:
			for (Long l : imageIds) {
				ignoreImageIds.add(l); // 变换前的列表加入ignore列表
			}
			// A fresh list replaces the old one, so a list obtained earlier from getCheckList
			// keeps its old contents.
			imageIds = new ArrayList<Long>();
			break;
		case CHOICE_MODE_BIZ:
			ignoreImageIds = new HashSet<Long>(); // 清空ignore列表
			break;
		default:
			break;
		}
	}

	/**
	 * Returns the live list; changes made by the caller change the selection.
	 */
	public List<Long> getCheckList() {
		return imageIds;
	}

	/**
	 * Stores the caller's list itself, and later chooseImage and unChooseImage calls modify it.
	 */
	public void setCheckList(List<Long> selectlist) {
		imageIds = selectlist;
	}
	
	public void addCheckList(List<Long> lists){
		imageIds.addAll(lists);
	}

	/**
	 * Returns a new list, so changing it does not affect the ignore set.
	 */
	public List<Long> getIgnoreList() {
		List<Long> ignorelist = new ArrayList<Long>();
		for (Long l : ignoreImageIds) {
			ignorelist.add(l);
		}
		return ignorelist;
	}

	public void setIgnoreList(List<Long> ignorelist) {
		ignoreImageIds = new HashSet<Long>(ignorelist);
	}

	public void setPositionList(List<Integer> positionList) {
		imagePositions = positionList;

	}

	@Override
	public ImageChooser clone() {
		// The album is shared and the lists are copied. The mode is set first because
		// setChooserMode clears the lists that are installed after it.
		ImageChooser nImageChooser = new ImageChooser(this.album);
		nImageChooser.setChooserMode(this.getChoiceMode());
		nImageChooser.setCheckList(new ArrayList<Long>(this.getCheckList()));
		nImageChooser.setIgnoreList(new ArrayList<Long>(this.getIgnoreList()));
		nImageChooser
				.setPositionList(new ArrayList<Integer>(imagePositions));
		nImageChooser.setDiskUpload(isDiskUpload);
		nImageChooser.setExcludeManual(excludeManual);
		return nImageChooser;
	}

	public void setDiskUpload(boolean isDiskUpload) {
		this.isDiskUpload = isDiskUpload;
	}

}
