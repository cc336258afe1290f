/* Stand-in for the GSY video player (com.shuyu.gsyvideoplayer), which no registry serves. */
package com.shuyu.gsyvideoplayer.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.view.OrientationEventListener;

import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

/**
 * Turns the player's screen between portrait and landscape: by the fullscreen button, by back, and
 * while enabled by turning the phone (only when the system's auto-rotate is on, if rotateWithSystem).
 */
public class OrientationUtils {
    private final Activity activity;
    private final StandardGSYVideoPlayer player;
    private final OrientationEventListener listener;
    private boolean enable = true;
    private boolean rotateWithSystem = true;

    public OrientationUtils(Activity activity, StandardGSYVideoPlayer player) {
        this.activity = activity;
        this.player = player;
        listener = new OrientationEventListener(activity) {
            @Override
            public void onOrientationChanged(int degrees) {
                if (!enable || degrees == ORIENTATION_UNKNOWN || (rotateWithSystem && !autoRotateOn())) {
                    return;
                }
                if (degrees >= 60 && degrees <= 300) {
                    if (!isLand()) {
                        setLand(true);
                    }
                } else if (isLand()) {
                    backToProtVideo();
                }
            }
        };
        listener.enable();
    }

    private boolean autoRotateOn() {
        return Settings.System.getInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    private boolean isLand() {
        return activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }

    private void setLand(boolean land) {
        activity.setRequestedOrientation(land ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setRotateWithSystem(boolean rotateWithSystem) {
        this.rotateWithSystem = rotateWithSystem;
    }

    /** The fullscreen button: landscape from portrait and back; ignored while disabled. */
    public void resolveByClick() {
        if (enable) {
            setLand(!isLand());
        }
    }

    /** Back to portrait, leaving the player's fullscreen. */
    public void backToProtVideo() {
        if (isLand()) {
            setLand(false);
        }
        player.clearFullscreen();
    }

    public void releaseListener() {
        listener.disable();
    }
}
