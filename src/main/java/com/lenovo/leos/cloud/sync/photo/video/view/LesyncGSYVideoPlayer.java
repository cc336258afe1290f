package com.lenovo.leos.cloud.sync.photo.video.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

/**
 * The video page's player: the standard player whose title bar can be moved below the status bar.
 */
public class LesyncGSYVideoPlayer extends StandardGSYVideoPlayer {

    public LesyncGSYVideoPlayer(Context context) {
        super(context);
    }

    public LesyncGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Pushes the title bar down by topMargin pixels; 0 puts it at the top edge (fullscreen). */
    public void setTopMargin(int topMargin) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) topContainer.getLayoutParams();
        params.topMargin = topMargin;
        topContainer.setLayoutParams(params);
    }
}
