/*
 * Extends the platform SeekBar to add haptic feedback while keeping the usual change-listener API.
 * It registers itself as the platform listener and stores the caller's listener in mListener, so
 * every progress change passes through the vibration check first and is then forwarded. It
 * vibrates on each touch down, and also while the bar is pressed whenever progress reaches the
 * minimum, the maximum or any point set with setCustomizedVibPoint. Where
 * CommonUtils.isLegionStyleProduct() is true, it also picks a thumb drawable according to the
 * version check.
 */
package zui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import zui.platform.R;
import zui.util.CommonUtils;
import zui.util.VibrationHelper;

public class SeekBar extends android.widget.SeekBar implements android.widget.SeekBar.OnSeekBarChangeListener {
    private VibrationHelper mVibHelper;
    private OnSeekBarChangeListener mListener;
    private int [] mVibProgressPoint;

    public SeekBar(Context context) {
        super(context);
        init(context);
    }

    public SeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public SeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    public void setCustomizedVibPoint(int [] point) {
        mVibProgressPoint = point;
    }

    @Override
    public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
        // With a range of 0 to 100 and points {25, 50}, dragging to 0, 25, 50 or 100 vibrates
        // while 30 does not. The vibration check runs before the caller's listener is notified.
        if (progress == getMin() || progress == getMax()) {
            vibrateCommon();
        } else if (mVibProgressPoint != null && mVibProgressPoint.length > 0) {
            for (int i = 0; i < mVibProgressPoint.length; i++) {
                if (mVibProgressPoint[i] == progress) {
                    vibrateCommon();
                    break;
                }
            }
        }
        if (mListener != null) {
            mListener.onProgressChanged(seekBar, progress, fromUser);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (MotionEvent.ACTION_DOWN == event.getAction()) {
            // Vibrates on every touch down, whether or not progress changes, and only then lets
            // the platform handle the event.
            vibrate();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
        if (mListener != null) {
            mListener.onStartTrackingTouch(seekBar);
        }
    }

    @Override
    public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
        if (mListener != null) {
            mListener.onStopTrackingTouch(seekBar);
        }
    }
    /**
     * Only stores the listener. Registering it with super here would replace this class as the
     * platform listener and stop the vibration checks.
     */
    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        mListener = listener;
    }

    private void init(Context context) {
        // A version newer than "12" selects one thumb and any other version selects the _12
        // variant; when the product check is false, the default thumb stays.
        if (CommonUtils.isLegionStyleProduct() && CommonUtils.isNewerThanVersion("12")) {
            setThumb(context.getDrawable(R.drawable.scrubber_control_zui_anim_legion));
        }else if (CommonUtils.isLegionStyleProduct() && !CommonUtils.isNewerThanVersion("12")){
            setThumb(context.getDrawable(R.drawable.scrubber_control_zui_anim_legion_12));
        }
        mVibHelper = new VibrationHelper(context);
        // Goes through super because the override above only stores the listener.
        super.setOnSeekBarChangeListener(this);
    }

    private void vibrateCommon() {
        // Boundary and point vibrations fire only while the bar is pressed, so progress set while
        // it is not pressed stays silent.
        if (isPressed()) {
            vibrate();
        }
    }

    private void vibrate() {
        if (mVibHelper != null) {
            // force level, press/stop/release frequency and gain pairs
            mVibHelper.startVibrationOrFail(
                    2,
                    31,
                    31,
                    11,
                    11,
                    70,
                    70,
                    -1,
                    true);
        }
    }
}
