package com.lenovo.leos.cloud.sync.photo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * A Gallery that turns one photo per fling and tells its listener of each fling, so that the
 * photo views can say "first photo" / "last photo" when the fling went nowhere.
 */
@SuppressWarnings("deprecation")
public class OverrideGallery extends Gallery {

    public interface FlingDownListener {
        void setFlingDownListener(MotionEvent e1, MotionEvent e2);
    }

    private FlingDownListener downListener;

    public OverrideGallery(Context context) {
        super(context);
    }

    public OverrideGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverrideGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDownListener(FlingDownListener listener) {
        this.downListener = listener;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 != null && e2 != null) {
            // one photo a fling, as the arrow keys move
            onKeyDown(e2.getX() > e1.getX() ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, null);
            if (downListener != null) {
                downListener.setFlingDownListener(e1, e2);
            }
        }
        return true;
    }
}
