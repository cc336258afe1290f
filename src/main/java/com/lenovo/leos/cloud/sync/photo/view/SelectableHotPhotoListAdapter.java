/*
 * Adapts the selectable photo list to album groups, labelling each group with a decorated album
 * name and closing the hosting HotPhotoAlbumActivity once all backups finish. Its main change is
 * the grid bounds check. That check rejects a cell whose one-based position exceeds either the
 * album's reported image count or, when the album holds a loaded image list, that list's size.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.util.CommonUtils;
import com.lenovo.leos.cloud.sync.photo.activity.HotPhotoAlbumActivity;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.photo.task.MediaQueryTask;

public class SelectableHotPhotoListAdapter extends SelectablePhotoListAdapter {


    public SelectableHotPhotoListAdapter(Context context, MediaQueryTask mediaQueryTask,
                                         ImageLoadTask imageLoadTask,
                                         boolean isViewPhoto,boolean isHot) {
        // The album type on the inherited helper is set only when isHot is true, otherwise the
        // base class's setting stays.
        super(context, mediaQueryTask, imageLoadTask,isViewPhoto);
        if(isHot){
            // hot album type
            helper.setmAlbumType(8);

        }
    }

    @Override
    protected void reportImageView(ImageInfo albumimageinfo) {

    }
    @Override
    public void updateGroupText(View groupView, Album album){
        TextView groupText = (TextView) groupView
                .findViewById(R.id.photo_group_item_day);

        groupText.setText(CommonUtils.decorateAlbumName(mContext,album.albumName));
    }
    @Override
    protected boolean isOutOfImageBounds(int groupPosition, int row, int col) {
        Album album = getGroup(groupPosition);
        if (album == null)
            return true;
        int GroupImageCount = album.getImagesCount();
        // One-based cell position, for example row 2, col 1 gives 2 × DEFAULT_ROW_IMAGE + 2, which
        // is why the comparisons below use > rather than >=.
        int pointer = (DEFAULT_ROW_IMAGE * row) + col + 1;

        boolean isOutOfPageBounds = false;
        // An empty image list skips this check, leaving the reported image count as the only
        // limit.
        if (album.getImagesList().size()>0&&pointer > album.getImagesList().size()){
            isOutOfPageBounds = true;
        }
        LogHelper.d("SelectableHotPhotoListAdapter"," isOutOfImageBounds : "+groupPosition+"-"+row+"-"+col+"--->"+GroupImageCount
                +" curPos : "+pointer+" imageList: "+album.getImagesList().size()+" isOutOfPageBounds: "+isOutOfPageBounds);

        //测试clodimagelist 注意： cloudimage与图库repeat 无法简单用count来判断bounds
        return pointer > GroupImageCount || isOutOfPageBounds ? true : false;
    }
    @Override
    public void onAllBackupFinish() {
        // Any other context type is left open.
        if(mContext instanceof HotPhotoAlbumActivity) ((HotPhotoAlbumActivity)mContext).finish();
    }






}
