/*
 * A PhotoListAdapter with two modes. In normal mode, tapping an image passes its album and
 * position to mClickListener. In delete mode, a tap toggles the image in its album's PhotoChooser,
 * and each image cell shows an overlay ImageView that holds the check drawable when chosen. Every
 * state change clears the selection in all choosers and redraws the list, and new group data
 * always puts the adapter back in normal mode.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.photo.domain.Album;
import com.lenovo.leos.cloud.sync.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.sync.photo.manager.PhotoChooser;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.photo.task.ImageQueryTask;

import java.util.List;

public class StatablePhotoListAdapter extends PhotoListAdapter {
    /**
     * Any other state value acts as normal in binding and clicks, and toggleState leaves it
     * unchanged.
     */
    public static final int STATE_NORNAL = 0;
    public static final int STATE_DELETE = 1;

    private int mState;

    public StatablePhotoListAdapter(Context context, ImageQueryTask queryTask,
            ImageLoadTask imageTask) {
        super(context, queryTask, imageTask, false);
    }

    /**
     * Clears all selections even when the state stays the same.
     */
    public void setState(int state) {
       mState = state;
       updateImageInfo();
       notifyDataSetChanged();
    }

    public int getState() {
        return mState;
    }

    public void setGroupData(List<Album> list) {
        super.setGroupData(list);
        setState(STATE_NORNAL);
    }

    @Override
    protected void initState(PhotoChooser chooser, View parentView, ImageInfo info) {
        ImageView transparentView = (ImageView)parentView.findViewById(R.id.item_transparent);

        if(info != null && mState == STATE_DELETE) {
            transparentView.setVisibility(View.VISIBLE);
        } else {
            transparentView.setVisibility(View.GONE);
        }

        if(info == null || mState == STATE_DELETE) {
            updateCheckState(chooser, info, parentView, transparentView);
        }
    }

    @Override
    protected void setListener(final int groupPosition, final int childPosition, final int position, final View parentView,
            final ImageInfo info) {
        // mState is read when the click happens, not when the row is bound.
        parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Album group = getGroup(groupPosition);
                if(group != null) {
                    if (mState == STATE_DELETE) {
                        if (getChooser(group).isChoseImage(info)) {
                            getChooser(group).unChooseImage(info);
                        } else {
                            getChooser(group).chooseImage(info);
                        }
                        // Redraws the list so the overlay shows the new choice.
                        notifyDataSetChanged();
                    } else if (mClickListener != null ){
                        mClickListener.onImageClick(group, getImagePosition(childPosition, position));
                    }
                }
            }
        });
    }

    /**
     * The same ImageView serves as overlay and check mark; clearing the drawable leaves the
     * visibility set in initState unchanged.
     */
    private void updateCheckState(PhotoChooser chooser, ImageInfo info, View parentView, ImageView mChecked) {

        if (info != null && chooser.isChoseImage(info)) {
            mChecked.setImageResource(R.drawable.photo_cloud_select);
        } else {
            mChecked.setImageDrawable(null);
        }
    }

    private void updateImageInfo() {
        List<PhotoChooser> choosers = getChoosers();
        for(PhotoChooser chooser : choosers) {
            chooser.clearChoseImages();
        }
    }

    /**
     * Returns the state after the switch.
     */
    public int toggleState() {
        switch(mState) {
        case STATE_NORNAL:
            setState(STATE_DELETE);
            break;
        case STATE_DELETE:
            setState(STATE_NORNAL);
            break;
        }
        return mState;
    }
}
