/*
 * Progress bar whose look comes from a layer drawable resource, with an animated layer that plays
 * while the bar is visible and stops when it is gone. Each constructor loads the layer drawable
 * and keeps its third layer as the AnimationDrawable. setProgress keeps primary and secondary
 * progress equal.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.lenovo.leos.cloud.sync.R;

public class AnimationProgressBar extends ProgressBar {

    private static final int PROGRESS_LAYER = R.drawable.lenovo_dialog_progress_style_layer;
    private AnimationDrawable animDrawable;

    public AnimationProgressBar(Context context) {
        super(context);
        initAnimation();
    }

    public AnimationProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAnimation();
    }

    public AnimationProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAnimation();
    }

    private void initAnimation() {
        // The resource must be a LayerDrawable whose layer at index 2 is an AnimationDrawable;
        // otherwise these casts throw ClassCastException during construction.
        LayerDrawable d = (LayerDrawable) getDrawable(PROGRESS_LAYER);
        setProgressDrawable(d);
        animDrawable = (AnimationDrawable) d.getDrawable(2);
    }

    private Drawable getDrawable(int id) {
        return getResources().getDrawable(id);
    }

    /**
     * Mirrors every value into secondary progress, so both layers show the same amount, e.g.
     * setProgress(40) sets both to 40.
     */
    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        super.setSecondaryProgress(progress);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // INVISIBLE matches neither branch, so the animation keeps its current state.
        if (visibility == View.GONE) {
            stopProgressAnimation();
        } else if (visibility == View.VISIBLE) {
            startProgressAnimation();
        }
    }

    public void startProgressAnimation() {
        // animDrawable is null until initAnimation assigns it, so this guards any call made before
        // then.
        if (animDrawable != null) {
            // AnimationDrawable.start does nothing while the animation is running, so stopping it
            // first makes it begin again from its first frame.
            if (animDrawable.isRunning()) {
                animDrawable.stop();
            }
            animDrawable.start();
        }
    }

    public void stopProgressAnimation() {
        if (animDrawable != null) {
            animDrawable.stop();
        }
    }

    public void restore() {
        // Calls super directly, so both values go to 0 without passing through the override.
        super.setProgress(0);
        super.setSecondaryProgress(0);
    }
}
