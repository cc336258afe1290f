package com.lenovo.leos.cloud.sync.common.view;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

/**
 * The fan-out of a button menu: the buttons of a wrapper slide out from (in) or back to (out) the
 * wrapper's bottom-left corner, one after another.
 */
public class PathAnimation {
    private static final int STAGGER_MILLIS = 30;

    public static void startAnimationsIn(ViewGroup wrapper, int durationMillis) {
        animate(wrapper, durationMillis, true, null);
    }

    /**
     * The listener hears the end of the last button's animation; the buttons stay hidden after.
     */
    public static void startAnimationsOut(ViewGroup wrapper, int durationMillis, Animation.AnimationListener listener) {
        animate(wrapper, durationMillis, false, listener);
    }

    private static void animate(ViewGroup wrapper, int durationMillis, boolean in, Animation.AnimationListener listener) {
        int count = wrapper.getChildCount();
        for (int i = 0; i < count; i++) {
            final View button = wrapper.getChildAt(i);
            float dx = -button.getLeft();
            float dy = wrapper.getHeight() - button.getBottom();
            AnimationSet set = new AnimationSet(true);
            set.addAnimation(in ? new TranslateAnimation(dx, 0, dy, 0) : new TranslateAnimation(0, dx, 0, dy));
            set.addAnimation(in ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f));
            set.setDuration(durationMillis);
            set.setStartOffset((long) (in ? i : count - 1 - i) * STAGGER_MILLIS);
            set.setFillAfter(!in);
            if (listener != null && i == (in ? count - 1 : 0)) {
                set.setAnimationListener(listener);
            }
            button.setVisibility(View.VISIBLE);
            button.startAnimation(set);
        }
        if (count == 0 && listener != null) {
            listener.onAnimationEnd(null);
        }
    }
}
