/*
 * Adapts a grouped photo list where each group is an album. Selection is held in choosers keyed by
 * album id; setChoosers fills that map with clones, and getSelectedCount adds up the choices in
 * every group. Group headers show the album name with its image count. A long tap reports the
 * group's album, and the paged count is read through the chooser that ChooserUtils returns for an
 * album.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.ChooserUtils;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.photo.task.MediaQueryTask;
import com.lenovo.leos.cloud.sync.photo.util.PagedPhotoHelper;

import java.util.List;

public class UnBackedPhotoAdapter extends PhotoListAdapter{

    private boolean isBackup;

    public UnBackedPhotoAdapter(Context context,MediaQueryTask queryTask,ImageLoadTask task,boolean usePhotoAlbum,boolean isTimeLine,boolean isBackup) {
        super(context, queryTask,task,usePhotoAlbum,isTimeLine);
        this.isBackup = isBackup;
    }

    @Override
    protected PagedPhotoHelper getPhotoHelper(MediaQueryTask queryTask) {
        // The helper gets 5 in timeline mode and 1 otherwise, and posts results to the inherited
        // refreshHandler.
        return new PagedPhotoHelper(queryTask,refreshHandler,isTimeLine ? 5 : 1);
    }

    @Override
    protected void setListener(final int groupPosition, final int position,
                             int imagePosition, View view, final ImageInfo image) {
        // The parent's listeners are applied first; a long-click listener set afterwards is the
        // one the view keeps.
        super.setListener(groupPosition, position, imagePosition, view, image);

        if (mLongClickListener != null) {
            view.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View arg0) {
                    mLongClickListener.onImageLongClick(getGroup(groupPosition), image,
                            getImagePosition(position, imagePosition));
                    return true;
                }
            });
        }
    }

    @Override
    public View getGroupView(int groupPosition, boolean arg1, View view) {
        if (view == null) {
            view = mInflater.inflate(R.layout.v4_check_photo_group_item, null);
        }
        // Recycled header views skip inflation, but their text is always reset for the current
        // group.
        initGroupVeiw(view, groupPosition);

        return view;
    }

    /**
     * 初始化组item
     * 
     * @param groupPosition
     */
    private void initGroupVeiw(View view, int groupPosition) {
        TextView groupTextView = (TextView) view.findViewById(R.id.group_name);
        TextView groupNumberView = (TextView) view.findViewById(R.id.group_number);

        Album pictureGroup = groupData.get(groupPosition);

        groupTextView.setText(pictureGroup.albumName);
        // The count is shown in brackets, e.g. "(12)".
        groupNumberView.setText("(" + pictureGroup.getImagesCount() + ")");
    }

    @Override
    public int getSelectedCount() {
        // Groups with no chooser add nothing, so the total is zero when no chooser has been set.
        int count = 0;
        for (Album group : groupData) {
            ImageChooser chooser = getChooser(group);
            if(chooser != null){
                count += chooser.getChoiceCount();
            }
        }
        return count;
    }

    @Override
    protected ImageChooser getChooser(Album pictureGroup) {
        return choosers.get(pictureGroup.albumId);
    }

    /**
     * Each chooser is cloned and stored under getAlbumKey, so a later chooser with the same key
     * replaces an earlier one. getChooser looks up by albumId, so a chooser is found only when
     * those two keys match.
     */
    public void setChoosers(List<ImageChooser> choosers) {
        if (choosers != null) {
            for (ImageChooser chooser : choosers) {
                this.choosers.put(chooser.getAlbumKey(), chooser.clone());
            }
        }
    }

    @Override
    protected int getPagedImageCount(Album pictureGroup) {
        return helper.getPagedCount(ChooserUtils.getChooser(pictureGroup));
    }
}
