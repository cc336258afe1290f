/*
 * Tracks which cloud images the user has selected, in a way that depends on choiceMode. In
 * CHOICE_MODE_SINGLE, imageIds lists the chosen ids, and imagePositions runs in parallel with it
 * when positions are supplied. In CHOICE_MODE_ALL and CHOICE_MODE_CLOUD_NOTASK, everything counts
 * as chosen except the ids in imageIds and ignoreImageIds. So in those modes chooseImage removes
 * an id from imageIds, unChooseImage adds it back, and getChoiceCount subtracts both from
 * allCount. The selection can be copied, turned into a comma-separated id string, or sent through
 * a Parcel.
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

public class CloudImageChoose implements Parcelable, Serializable {

    private static final long serialVersionUID = 2381633582577641269L;

    /**
     * 单选模式
     */
    public static final int CHOICE_MODE_SINGLE = 0;
    
    /**
     * 全选模式
     */
    public static final int CHOICE_MODE_ALL = 1;
    
    /**
     * 选择模式
     */
    public static final int CHOICE_MODE_BIZ = 2;
    
    /**
     * 选择模式
     */
    public static final int CHOICE_MODE_CLOUD_NOTASK = 3;

    /**
     * 选择模式， 不同含义
     * 
     */
    private int choiceMode = CHOICE_MODE_SINGLE;
    
    /**
     * 选择的id
     */
    private List<Long> imageIds = new ArrayList<Long>();
    
    /**
     * Filled only in single mode by the chooseImage overloads that take a position. Index i
     * belongs to imageIds index i, and only as long as every single-mode choice goes through those
     * overloads.
     */
    private List<Integer> imagePositions = new ArrayList<Integer>();
    
    //excludeids
    private Set<Long> ignoreImageIds = new HashSet<Long>();
    
    /**
     * Total number of images available. The all-select modes subtract exclusions from it to count
     * the chosen images.
     */
    private int allCount;
    
    

    public int getAllCount() {
        return allCount;
    }

    public void setAllCount(int allCount) {
        this.allCount = allCount;
    }

    /**
     * Merges into the existing collections instead of replacing them, so ids already held are kept
     * and may repeat. A null argument leaves everything unchanged.
     */
    public void copyFrom(CloudImageChoose chooser) {
        if(chooser == null)
            return;
        this.choiceMode = chooser.choiceMode;
        this.imageIds.addAll(chooser.imageIds);
        this.imagePositions.addAll(chooser.imagePositions);
        this.ignoreImageIds.addAll(chooser.ignoreImageIds);
        this.allCount = chooser.allCount;
    }
    
    /**
     * 单选模式
     * @return
     */
    public List<Long> getChoiceImageIds() {
        if(choiceMode == CHOICE_MODE_SINGLE)
            return this.imageIds;
        else
            return null;
    }
    
    /**
     * 全选模式
     * @return
     */
    public List<Long> getUnchoiceImageIds() {
        // Returns a fresh list, ignored ids first and then the ids excluded from an all-select. It
        // returns null in single mode, where no exclusion list exists.
        if(choiceMode == CHOICE_MODE_SINGLE)
            return null;
        else {
            List<Long> ret = new ArrayList<Long>();
            for(Long ll:this.ignoreImageIds)
                ret.add(ll);
            for(Long ll:this.imageIds)
                ret.add(ll);
            return ret;
        }
            
    }
    
    public void setCLoudIngoreImageIds(ImageInfo imgInfo) {
        // Ignored ids are recorded only in cloud-no-task mode. In any other mode the call does
        // nothing.
        if(choiceMode == CHOICE_MODE_CLOUD_NOTASK) {
            ignoreImageIds.add(imgInfo._id);
        }
    }
    
    public void removeCloudIngoreImageIds(ImageInfo imgInfo) {
    	if(choiceMode == CHOICE_MODE_CLOUD_NOTASK && ignoreImageIds.contains(imgInfo._id)) {
            ignoreImageIds.remove(imgInfo._id);
        }
    }
    
    public boolean isChoseImage(ImageInfo imgInfo) {
    	
        // CHOICE_MODE_BIZ and unknown modes fall through to false.
        if(choiceMode == CHOICE_MODE_SINGLE) {
            return this.imageIds.contains(imgInfo._id);
        } else if(choiceMode == CHOICE_MODE_ALL) {
            return !imageIds.contains(imgInfo._id) && !ignoreImageIds.contains(imgInfo._id);
        } else if(choiceMode == CHOICE_MODE_CLOUD_NOTASK) {
            return !imageIds.contains(imgInfo._id) && !ignoreImageIds.contains(imgInfo._id);
        } 
        return false;
    }
    
    public boolean isChoseImage(Long id) {
        if(choiceMode == CHOICE_MODE_SINGLE) {
            return this.imageIds.contains(id);
        } else if(choiceMode == CHOICE_MODE_ALL) {
            return !imageIds.contains(id) && !ignoreImageIds.contains(id);
        } else if(choiceMode == CHOICE_MODE_CLOUD_NOTASK) {
            return !imageIds.contains(id) && !ignoreImageIds.contains(id);
        } 
        return false;
    }
    
    /**
     * Switching modes flips the meaning of imageIds, so ids and positions are cleared.
     * ignoreImageIds is kept.
     */
    public void setChooserMode(int mode) {
        this.choiceMode = mode;
        this.imageIds.clear();
        this.imagePositions.clear();
    }
    
    public int getChoiceMode() {
        return choiceMode;
    }

    /**
     * Every known mode joins the same imageIds list. In the all-select modes that string lists
     * exclusions, not chosen images. An unknown mode yields an empty string.
     */
    public String getChoiceIds() {
        switch (this.choiceMode) {
            case CHOICE_MODE_SINGLE:
                return convertToString(imageIds);
            case CHOICE_MODE_ALL:
                return convertToString(imageIds);
            case CHOICE_MODE_BIZ:
                return convertToString(imageIds);
            case CHOICE_MODE_CLOUD_NOTASK:
                return convertToString(imageIds);
            default:
                return "";
        }
    }

    /**
     * Joins ids with commas and trims the trailing one. For example [5, 9] becomes "5,9", and an
     * empty list gives "".
     */
    private String convertToString(List<Long> list) {
        StringBuilder sb = new StringBuilder();
        for (Long id : list) {
            sb.append(id);
            sb.append(',');
        }
        String ret = sb.toString();
        if (!TextUtils.isEmpty(ret))
            return ret.substring(0, ret.length() - 1);
        return ret;
    }
    
    public void clearChoseImages() {
        this.choiceMode = CHOICE_MODE_SINGLE;
        imageIds.clear();
        imagePositions.clear();
    }

    public void chooseImage(ImageInfo imgInfo) {
        if(choiceMode == CHOICE_MODE_SINGLE) {
            this.imageIds.add(imgInfo._id);
        } else if(choiceMode == CHOICE_MODE_ALL) {
        	this.imageIds.remove(imgInfo._id);
        } else if(choiceMode == CHOICE_MODE_CLOUD_NOTASK) {
            this.imageIds.remove(imgInfo._id);
        } else {
            // CHOICE_MODE_BIZ and unknown modes are treated like the all-select modes.
            this.imageIds.remove(imgInfo._id);
        }
    }
    
    public void chooseImage(Long imgId) {
        if(choiceMode == CHOICE_MODE_SINGLE) {
            this.imageIds.add(imgId);
        } else if(choiceMode == CHOICE_MODE_ALL) {
        	this.imageIds.remove(imgId);
        } else if(choiceMode == CHOICE_MODE_CLOUD_NOTASK) {
        	this.imageIds.remove(imgId);
        } else {
            this.imageIds.remove(imgId);
        }
    }
    

    /**
     * Acts only in single mode. In every other mode the call is ignored.
     */
    public void chooseImage(Long imgInfo ,int position) {
        if(choiceMode == CHOICE_MODE_SINGLE) {
            this.imageIds.add(imgInfo);
            this.imagePositions.add(position);
        }
    }
    
    public void chooseImage(ImageInfo imgInfo ,int position) {
        if(choiceMode == CHOICE_MODE_SINGLE) {
            this.imageIds.add(imgInfo._id);
            this.imagePositions.add(position);
        } else if(choiceMode == CHOICE_MODE_ALL) {
        	this.imageIds.remove(imgInfo._id);
        } else if(choiceMode == CHOICE_MODE_CLOUD_NOTASK) {
            this.imageIds.remove(imgInfo._id);
        } else {
            this.imageIds.remove(imgInfo._id);
        }
    }
    
    public int getChoiceImagePosition(Long id) {
        int position = 0;
        if(choiceMode == CHOICE_MODE_SINGLE) {
            // Requires id to have been chosen with a position. Otherwise indexOf returns -1, or an
            // index past imagePositions, and get throws IndexOutOfBoundsException.
            position = this.imagePositions.get(this.imageIds.indexOf(id));
        } 
        return position;
    }

    public void unChooseImage(ImageInfo imgInfo) {
        if(choiceMode == CHOICE_MODE_SINGLE) {
            // Drops the matching position before the id itself, because removing the id first
            // would shift the index used to find that position.
            if(imageIds.indexOf(imgInfo._id) >= 0 && this.imagePositions.size() > imageIds.indexOf(imgInfo._id))
                this.imagePositions.remove(imageIds.indexOf(imgInfo._id));
            this.imageIds.remove(imgInfo._id);
        } else if(choiceMode == CHOICE_MODE_ALL) {
        	this.imageIds.add(imgInfo._id);
        } else {
    		this.imageIds.add(imgInfo._id);
        }

    }

    public void unChooseImage(Long id) {
        if (choiceMode == CHOICE_MODE_SINGLE) {
            if (imageIds.indexOf(id) >= 0 && this.imagePositions.size() > imageIds.indexOf(id))
                this.imagePositions.remove(imageIds.indexOf(id));
            this.imageIds.remove(id);
        } else if (choiceMode == CHOICE_MODE_ALL) {
        	this.imageIds.add(id);
        } else {
        	this.imageIds.add(id);
        }

    }

    /**
     * 获取被选中的数目
     * @return
     */
    public int getChoiceCount() {
        if(choiceMode == CHOICE_MODE_SINGLE) {
            return this.imageIds.size(); 
        } else if(choiceMode == CHOICE_MODE_ALL) {
            // For example, allCount 100 with 3 excluded ids and 2 ignored ids gives 95.
            return allCount - this.imageIds.size() - ignoreImageIds.size() ; 
        } else if(choiceMode == CHOICE_MODE_CLOUD_NOTASK) {
            return allCount - this.imageIds.size() - ignoreImageIds.size() ; 
        }
        return 0;
    }

    /**
     * 判断全选状态
     * @return
     */
    public boolean isCheckedAll() {
        if(choiceMode == CHOICE_MODE_SINGLE) {
            if(this.imageIds.size() == 0) {
                return false;
            }
            // Single mode counts as all-checked only when the number of chosen ids equals allCount
            // exactly.
            if(allCount != 0 + imageIds.size())
                return false;
            else
                return true;
        } else {
        	// In the other modes, all-checked means nothing is excluded. Ignored ids do not affect
        	// this check.
        	if(this.imageIds.size() != 0) {
        		return false;
        	}
        	return true;
        }
    }
    
    /**
     * 
     * 全选或选择部分
     * 
     * @return
     */
    public boolean isCheckedPart() {
        if(getChoiceCount() > 0)
            return true;
        return false;
    }
    
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.choiceMode);
        dest.writeList(this.imageIds);
    }

    public static final Parcelable.Creator<CloudImageChoose> CREATOR = new Parcelable.Creator<CloudImageChoose>() {
        @Override
        public CloudImageChoose createFromParcel(Parcel source) {
            ClassLoader cl = ImageChooser.class.getClassLoader();
            CloudImageChoose chooser = new CloudImageChoose();
            chooser.choiceMode = source.readInt();
            chooser.imageIds = source.readArrayList(cl);
            return chooser;
        }

        @Override
        public CloudImageChoose[] newArray(int size) {
            return new CloudImageChoose[size];
        }
    };
}
