/* Stand-in for a missing part of the ROM root-shell helper (galdevio): root shells are reached through an Android su binary when the device has one; without one there is no root transport. */
package galdevio.nac.utils;

import android.util.Log;

public final class DebugConfig {
    private DebugConfig() {
    }

    /** Verbose shell logging when the "galdevio-nac" log tag is enabled for debug. */
    public static boolean isDebugable() {
        return Log.isLoggable("galdevio-nac", Log.DEBUG);
    }
}
