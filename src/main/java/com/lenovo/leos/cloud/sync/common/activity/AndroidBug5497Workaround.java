package com.lenovo.leos.cloud.sync.common.activity;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * In a full-screen (translucent status bar) activity the window does not shrink for the soft
 * keyboard (Android issue 5497). This resizes the content view to the visible height instead, so
 * the focused field stays above the keyboard.
 */
public class AndroidBug5497Workaround {

    public static void assistActivity(Activity activity, int statusBarHeight) {
        new AndroidBug5497Workaround(activity, statusBarHeight);
    }

    private final View childOfContent;
    private final FrameLayout.LayoutParams layoutParams;
    private final int statusBarHeight;
    private int usableHeightPrevious;

    private AndroidBug5497Workaround(Activity activity, int statusBarHeight) {
        this.statusBarHeight = statusBarHeight;
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        childOfContent = content.getChildAt(0);
        layoutParams = (FrameLayout.LayoutParams) childOfContent.getLayoutParams();
        childOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        if (usableHeightNow == usableHeightPrevious) {
            return;
        }
        int fullHeight = childOfContent.getRootView().getHeight();
        int keyboardHeight = fullHeight - usableHeightNow;
        if (keyboardHeight > fullHeight / 4) {
            // keyboard shown
            layoutParams.height = fullHeight - keyboardHeight + statusBarHeight;
        } else {
            layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
        }
        childOfContent.requestLayout();
        usableHeightPrevious = usableHeightNow;
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        childOfContent.getWindowVisibleDisplayFrame(r);
        return r.bottom - r.top;
    }
}
