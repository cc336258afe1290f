/* Stand-in for a missing part of the ROM widget library (zui). */
package zui.util;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Plays the short haptic ticks of the ROM's seek bars. The ROM haptic engine takes a force level
 * and frequency/gain pairs for press, stop and release; here they become one short vibration whose
 * length follows the force level and whose strength follows the press gain.
 */
public class VibrationHelper {
    private final Vibrator vibrator;

    public VibrationHelper(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * @return false when the device cannot vibrate or the gain is out of 1..100
     */
    public boolean startVibrationOrFail(int level, int pressFrequency, int stopFrequency, int releaseFrequency,
                                        int releaseFrequency2, int pressGain, int releaseGain, int repeat,
                                        boolean ignoreSettings) {
        if (vibrator == null || !vibrator.hasVibrator() || pressGain < 1 || pressGain > 100) {
            return false;
        }
        long millis = Math.max(1, level) * 5L;
        int amplitude = Math.max(1, Math.min(255, pressGain * 255 / 100));
        vibrator.vibrate(VibrationEffect.createOneShot(millis, amplitude));
        return true;
    }
}
