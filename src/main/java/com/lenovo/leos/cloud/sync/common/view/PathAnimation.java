package com.lenovo.leos.cloud.sync.common.view;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * The fan-out menu's animation: the buttons of a wrapper fly out of its bottom-right corner (where
 * the menu's toggle sits) one after another, and fly back into it. The listener of the way back
 * hears the end of the last button's flight.
 */
public final class PathAnimation {

    private static final int STAGGER_MILLIS = 100;

    private PathAnimation() {
    }

    public static void startAnimationsIn(ViewGroup viewgroup, int durationMillis) {
        int count = viewgroup.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = viewgroup.getChildAt(i);
            child.setVisibility(View.VISIBLE);
            child.setClickable(true);
            child.setFocusable(true);
            Animation animation = new TranslateAnimation(offsetX(viewgroup, child), 0F,
                    offsetY(viewgroup, child), 0F);
            animation.setFillAfter(true);
            animation.setDuration(durationMillis);
            animation.setStartOffset((long) i * STAGGER_MILLIS / Math.max(1, count));
            animation.setInterpolator(new OvershootInterpolator(2F));
            child.startAnimation(animation);
        }
    }

    public static void startAnimationsOut(ViewGroup viewgroup, int durationMillis,
            Animation.AnimationListener listener) {
        int count = viewgroup.getChildCount();
        if (count == 0) {
            // Nothing flies back, so the way back ends at once.
            if (listener != null) {
                AnimationSet none = new AnimationSet(true);
                listener.onAnimationStart(none);
                listener.onAnimationEnd(none);
            }
            return;
        }
        for (int i = 0; i < count; i++) {
            final View child = viewgroup.getChildAt(i);
            Animation animation = new TranslateAnimation(0F, offsetX(viewgroup, child), 0F,
                    offsetY(viewgroup, child));
            animation.setFillAfter(true);
            animation.setDuration(durationMillis);
            // The last button goes first; the first button ends the flight.
            animation.setStartOffset((long) (count - 1 - i) * STAGGER_MILLIS / count);
            animation.setInterpolator(new AnticipateInterpolator(2F));
            child.setClickable(false);
            child.setFocusable(false);
            if (i == 0 && listener != null) {
                animation.setAnimationListener(listener);
            }
            child.startAnimation(animation);
        }
    }

    private static float offsetX(ViewGroup group, View child) {
        return group.getWidth() - child.getRight();
    }

    private static float offsetY(ViewGroup group, View child) {
        return group.getHeight() - child.getBottom();
    }
}
