/*
 * View helpers that find the nearest ancestor of a given type, and that change margins in place on
 * the view's own layout params. Views whose params do not support margins are skipped.
 */
package com.lenovo.base.lib.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.lenovo.base.lib.ex.ScreenEx;

public class TubeUtil {
    public static <T> T findAncestor(View view, Class<T> clazz) {
        if (view != null) {
            // Walks up the parent chain starting at the parent, so the view itself is never
            // matched. Returns the first instance of clazz, or null if there is none or the view
            // is null.
            for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
                if (clazz.isInstance(p)) {
                    return clazz.cast(p);
                }
            }
            return null;
        }
        return null;
    }

    public static void setMargins(View view, int left, int top, int right, int bottom) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }

    public static void setBottomMargin(View view, int bottomPixel) {
        ViewGroup.MarginLayoutParams margins = getMargins(view);
        if (margins != null) {
            // The argument goes through ScreenEx.dip2px before it is stored, so it is treated as
            // dip. setLayoutParams applies the same changed object again.
            margins.bottomMargin = ScreenEx.dip2px(bottomPixel);
            view.setLayoutParams(margins);
            view.requestLayout();
        }
    }

    public static void setTopMargin(View view, int topPixel) {
        ViewGroup.MarginLayoutParams margins = getMargins(view);
        if (margins != null) {
            margins.topMargin = ScreenEx.dip2px(topPixel);
            view.setLayoutParams(margins);
            view.requestLayout();
        }
    }

    public static ViewGroup.MarginLayoutParams getMargins(View view){
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            // Returns the view's own params object, so edits to it change the view.
            return  ((ViewGroup.MarginLayoutParams) layoutParams);
        }
        return null;
    }


    public static ViewGroup.LayoutParams getLayout(View view){
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // The instanceof check is false only for null, so this returns the params or null.
        if (layoutParams instanceof ViewGroup.LayoutParams) {
            return  layoutParams;
        }
        return null;
    }
}
