/*
 * Restyles a seek bar with ZUI background, thumb and track drawables and adds haptic feedback at
 * the start of a drag and at the ends of the range. The constructor registers the widget as its
 * own platform listener. A listener set by the caller is only stored in mListener, so each
 * callback runs the vibration logic first and then forwards to that listener.
 */
package zui.appcompat.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

import zui.platform.R;
import zui.util.CommonUtils;
import zui.util.VibrationHelper;

/**
 * Customize seek bar widget in order to implement all
 * UX patterns of ZUI.
 *
 */
public class ZuiAppCompatSeekBar extends AppCompatSeekBar implements SeekBar.OnSeekBarChangeListener {

    /**
     * Caller's listener, which receives every forwarded callback; null means the callbacks only
     * drive vibration.
     */
    private OnSeekBarChangeListener mListener;
    private VibrationHelper mVibHelper;

    public ZuiAppCompatSeekBar(Context context) {
        this(context, null);
    }

    public ZuiAppCompatSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.seekBarStyle);
    }

    public ZuiAppCompatSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final Resources res = context.getResources();

        this.setBackground(res.getDrawable(R.drawable.item_background_borderless_zui));
        // The drawables are picked by CommonUtils.isNewerThanVersion("12"): one thumb and track
        // pair when it returns true, the "_12" pair otherwise.
        if (CommonUtils.isNewerThanVersion("12")) {
            setThumb(res.getDrawable(R.drawable.scrubber_control_zui_anim));
            setProgressDrawable(res.getDrawable(R.drawable.seekbar_track_zui));
        } else {
            setThumb(res.getDrawable(R.drawable.scrubber_control_zui_anim_12));
            setProgressDrawable(res.getDrawable(R.drawable.seekbar_track_zui_12));
        }
        setSplitTrack(false);

        mVibHelper = new VibrationHelper(context);
        // Must call super: the override below only stores the listener, so this instance would
        // never be registered with the platform and no callbacks would arrive.
        super.setOnSeekBarChangeListener(this);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        // Replaces only the forwarding target and leaves the platform registration on this
        // instance; passing null stops forwarding but keeps the vibration.
        mListener = listener;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Vibration when touch slides to min/max progress.
        if (fromUser && (progress == getMin() || progress == getMax())) {
            // With min 0 and max 100, dragging to 100 vibrates, while setProgress(100) from code
            // arrives with fromUser false and does not.
            vibrateCommon();
        }

        if (mListener != null) {
            mListener.onProgressChanged(seekBar, progress, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Vibration when touch slide to seek bar.
        vibrateCommon();

        if (mListener != null) {
            mListener.onStartTrackingTouch(seekBar);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mListener != null) {
            mListener.onStopTrackingTouch(seekBar);
        }
    }

    /**
     * Passes one fixed pattern to VibrationHelper.startVibrationOrFail and skips the call when no
     * helper exists.
     */
    private void vibrateCommon() {
        if(mVibHelper != null){
            mVibHelper.startVibrationOrFail(
                    2,
                    31, 31, 11, 11, 70, 70, -1, true);
        }
    }
}
