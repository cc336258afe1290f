/* Stand-in for a missing part of the ROM root-shell helper (galdevio): root shells are reached through an Android su binary when the device has one; without one there is no root transport. */
package galdevio.nac.client;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public final class TransportFactory {
    private static final String[] SU_PATHS = {"/system/xbin/su", "/system/bin/su", "/sbin/su", "/su/bin/su"};

    private TransportFactory() {
    }

    /** The path of the device's su binary, or null when it has none. */
    public static String findSu() {
        for (String path : SU_PATHS) {
            if (new File(path).canExecute()) {
                return path;
            }
        }
        return null;
    }

    /** A new root shell, or null when the device has no su or it refuses. */
    public static ICommandTransport getRootTransport(Context context) {
        String su = findSu();
        if (su == null) {
            return null;
        }
        try {
            return new SuProcessTransport(context, su);
        } catch (IOException e) {
            Log.w("galdevio-nac", "su failed: " + e.getMessage());
            return null;
        }
    }
}
