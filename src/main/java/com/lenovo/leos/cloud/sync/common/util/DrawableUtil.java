package com.lenovo.leos.cloud.sync.common.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import androidx.core.content.ContextCompat;

/**
 * Turns an icon into a drawable that dims while pressed or disabled, sized to its own bounds so it
 * can go into setCompoundDrawables.
 */
public class DrawableUtil {
    private static final int DIMMED_ALPHA = 128;

    public static Drawable getStateDrawable(Context context, int resId) {
        Drawable normal = ContextCompat.getDrawable(context, resId);
        if (normal == null) {
            return null;
        }
        Drawable dimmed = normal.getConstantState() != null
                ? normal.getConstantState().newDrawable(context.getResources()).mutate()
                : ContextCompat.getDrawable(context, resId).mutate();
        dimmed.setAlpha(DIMMED_ALPHA);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, dimmed);
        states.addState(new int[]{-android.R.attr.state_enabled}, dimmed);
        states.addState(new int[]{}, normal);
        int w = Math.max(0, normal.getIntrinsicWidth());
        int h = Math.max(0, normal.getIntrinsicHeight());
        states.setBounds(0, 0, w, h);
        return states;
    }
}
