package com.lenovo.base.lib.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.WindowManager;

/**
 * Window helpers.
 */
public final class WindowEx {
    private WindowEx() {
    }

    /**
     * Hides the status bar of the activity behind the context; does nothing for a context that
     * is not an activity.
     */
    public static boolean tryFullscreen(Context context) {
        Context c = context;
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        if (c instanceof Activity && ((Activity) c).getWindow() != null) {
            ((Activity) c).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            return true;
        }
        return false;
    }
}
