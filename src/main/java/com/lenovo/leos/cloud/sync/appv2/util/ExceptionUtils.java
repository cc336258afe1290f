/*
 * Classifies exceptions by inspection alone. One check looks for out-of-space wording in the
 * exception's text, including the localized disc_full string. The other checks whether the
 * exception is one of five reflection or security types.
 */
package com.lenovo.leos.cloud.sync.appv2.util;

import android.content.Context;

import com.lenovo.leos.cloud.sync.R;

import java.lang.reflect.InvocationTargetException;

public class ExceptionUtils {

    public static boolean onNoneSpaceIOException(Context context, Exception e) {
        String msg = e.toString();
        String discFull = context.getString(R.string.disc_full);
        // Matches against e.toString(), which holds the class name and message, so a null message
        // still yields usable text.
        boolean none = msg.contains("enough space") ||msg.contains(discFull) ||msg.contains("No space left on device");
        return none;
    }

    public static boolean onSilentInstallException(Exception e) {
        // instanceof also matches subclasses of these five types.
        boolean throwable = e instanceof SecurityException ||
                 e instanceof NoSuchMethodException ||
                 e instanceof IllegalArgumentException ||
                 e instanceof IllegalAccessException ||
                 e instanceof InvocationTargetException;
        return throwable;
    }
}
