/* Stand-in for a missing part of the ROM root-shell helper (galdevio): root shells are reached through an Android su binary when the device has one; without one there is no root transport. */
package galdevio.nac.utils;

import android.content.Context;

import java.io.File;

public class AndroidApplicationPath {
    private final Context context;

    public AndroidApplicationPath(Context context) {
        this.context = context;
    }

    public File getPackageCacheDir() {
        return context.getCacheDir();
    }
}
