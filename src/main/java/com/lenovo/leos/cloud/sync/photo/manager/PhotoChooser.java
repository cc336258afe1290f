/*
 * Tracks which photos of one album the user has selected, under three modes, without listing every
 * selected id. In single mode imageIds holds the chosen ids; in all mode it holds the ids taken
 * out of a full selection; in the third mode, images not backed up start selected, imageIds holds
 * those taken out, and bizCheckedImageIds holds backed-up images added by hand. chooseImage,
 * unChooseImage, isChoseImage and getChoiceCount all branch on choiceMode to read these two lists.
 * setChooserMode and clearChoseImages empty both lists, so a mode switch drops earlier picks. The
 * object is Parcelable so the selection can be passed between Android components.
 */
package com.lenovo.leos.cloud.sync.photo.manager;

import android.os.Parcel;
import android.os.Parcelable;

import com.lenovo.leos.cloud.sync.photo.domain.Album;
import com.lenovo.leos.cloud.sync.photo.domain.ImageInfo;

import java.util.ArrayList;
import java.util.List;

public class PhotoChooser implements Parcelable {

    /**
     * Required; the constructor rejects null, so getAlbumKey and the counts can dereference it
     * without checks.
     */
    private Album album = null;
    private int choiceMode = CHOICE_MODE_SINGLE;
    /**
     * Meaning depends on choiceMode: ids chosen in single mode, ids excluded in all mode, and ids
     * of not-backed-up images excluded in the third mode.
     */
    private List<Long> imageIds = new ArrayList<Long>();
    /**
     * Only filled in the third mode, for backed-up images the user ticks on top of the default
     * selection.
     */
    private List<Long> bizCheckedImageIds = new ArrayList<Long>();

    public static final int CHOICE_MODE_SINGLE = 0;
    public static final int CHOICE_MODE_ALL = 1;
    public static final int CHOICE_MODE_BIZ = 2;

    public PhotoChooser(Album album) {
        if (album == null)
            throw new IllegalArgumentException("albumKey must not be null");
        this.album = album;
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

    /**
     * In the third mode an image counts as chosen if it was ticked while backed up, or if it is
     * not backed up and was not excluded.
     */
    public boolean isChoseImage(ImageInfo img) {
        boolean rtv = false;
        if (choiceMode == CHOICE_MODE_SINGLE) {
            rtv = imageIds.contains(img._id);
        } else if (choiceMode == CHOICE_MODE_ALL) {
            rtv = !imageIds.contains(img._id);
        } else {
            rtv = bizCheckedImageIds.contains(img._id) || (!imageIds.contains(img._id) && !img.isBackuped());
        }
        return rtv;
    }

    /**
     * 设置选择模式
     * <li>{@code CHOICE_MODE_SINGLE}: 设置当前选择模式是由选择操作构成。用于用户使用多选按钮进行多选
     * <li>{@code CHOICE_MODE_ALL}: 设置当前选择模式是由反选操作构成。用于用户使用全选按钮操作
     * <br>
     * 如：
     * <li>A: [1], B: [2], C: [3]
     * <li>当前choiceMode = {@code CHOICE_MODE_SINGLE}
     * <li>当choiceMode 切换为 {@code CHOICE_MODE_ALL} 后，全选，相当于 A: [], B: [], C: []
     * <li>再切换回 {@code CHOICE_MODE_SINGLE} 模式。相当于 A: [], B: [], C: []，即全不选
     * <br>
     * 切换模式时会清空已有的选择，这样就实现了最后操作的全选或全不选。而不是把上次的选择也放入进来
     * @param chooserMode
     */
    public void setChooserMode(int chooserMode) {
        // The value is not checked; any value other than the single and all constants takes the
        // third-mode branches everywhere.
        this.choiceMode = chooserMode;
        this.imageIds.clear();
        this.bizCheckedImageIds.clear();
    }

    public void clearChoseImages() {
        this.choiceMode = CHOICE_MODE_SINGLE;
        this.imageIds.clear();
        this.bizCheckedImageIds.clear();
    }

    /**
     * Each mode reverses what "chosen" means for the lists, so choosing in all mode removes an
     * exclusion rather than adding an id.
     */
    public void chooseImage(ImageInfo img) {
        if (choiceMode == CHOICE_MODE_SINGLE) {
            imageIds.add(img._id);
        } else if (choiceMode == CHOICE_MODE_ALL) {
            imageIds.remove(img._id);
        } else {
            if (img.isBackuped()) {
                bizCheckedImageIds.add(img._id);
            } else {
                imageIds.remove(img._id);
            }
        }
    }

    /**
     * Exact mirror of chooseImage; each branch undoes the list change chooseImage makes in the
     * same mode.
     */
    public void unChooseImage(ImageInfo img) {
        if (choiceMode == CHOICE_MODE_SINGLE) {
            imageIds.remove(img._id);
        } else if (choiceMode == CHOICE_MODE_ALL) {
            imageIds.add(img._id);
        } else {
            if (img.isBackuped()) {
                bizCheckedImageIds.remove(img._id);
            } else {
                imageIds.add(img._id);
            }
        }
    }

    /**
     * The result is derived from the album's counts in the last two modes. For example, with 10
     * images, 4 backed up, 1 excluded and 2 ticked, the third mode gives 10 - 4 - 1 + 2 = 7.
     */
    public int getChoiceCount() {
        int count = 0;
        if (choiceMode == CHOICE_MODE_SINGLE) {
            count = imageIds.size();
        } else if (choiceMode == CHOICE_MODE_ALL) {
            // For example, 10 images with 3 excluded after select-all gives 7.
            count = getAlbumImageCount() - imageIds.size();
        } else {
           count = album.getImagesCount() - album.getBackupImagesCount() - imageIds.size() + bizCheckedImageIds.size();
        }
        return count;
    }

    /**
     * True as soon as at least one image is selected under the current mode's count.
     */
    public boolean isCheckedPart() {
        boolean rtn = false;
        if (getChoiceCount() > 0)
            rtn = true;
        return rtn;
    }

    public static final Parcelable.Creator<PhotoChooser> CREATOR = new Parcelable.Creator<PhotoChooser>() {

        @Override
        public PhotoChooser createFromParcel(Parcel parcel) {
            // The fields must be read in the same order writeToParcel writes them: album, mode,
            // then the two id lists.
            ClassLoader classLoader = PhotoChooser.class.getClassLoader();
            Album album = (Album) parcel.readParcelable(classLoader);
            PhotoChooser chooser = new PhotoChooser(album);
            chooser.choiceMode = parcel.readInt();
            // Replaces the empty lists made by the constructor with the lists read from the
            // parcel.
            chooser.imageIds = parcel.readArrayList(classLoader);
            chooser.bizCheckedImageIds = parcel.readArrayList(classLoader);
            return chooser;
        }

        @Override
        public PhotoChooser[] newArray(int size) {
            return new PhotoChooser[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order here defines the order createFromParcel relies on.
        parcel.writeParcelable(album, flags);
        parcel.writeInt(choiceMode);
        parcel.writeList(imageIds);
        parcel.writeList(bizCheckedImageIds);
    }
}
