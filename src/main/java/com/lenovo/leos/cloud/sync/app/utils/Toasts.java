/*
 * Shows toast messages from any thread. On the main thread it hands the message to a Toastable
 * context or makes a plain Toast. From other threads it posts a plain Toast to the main Looper, so
 * a Toastable context is bypassed there. The two-argument forms use Toast.LENGTH_SHORT.
 */
package com.lenovo.leos.cloud.sync.app.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class Toasts {

    public static void toast(Context context, int msgId) {
        toast(context, msgId, Toast.LENGTH_SHORT);
    }

    public static void toast(final Context context, final int msgId, final int duration) {
        if (UI.inMainThread()) {
            if (context instanceof Toastable) {
                Toastable toastable = (Toastable) context;
                toastable.toast(msgId, duration);
            } else
                Toast.makeText(context, msgId, duration).show();
        } else {
            Looper mainLooper = Looper.getMainLooper();
            Handler handler = new Handler(mainLooper);
            // A toast must be shown on the main thread, so the work is posted to a Handler bound
            // to the main Looper.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msgId, duration).show();
                }
            });
        }
    }

    public static void toast(final Context context, final String msg) {
        toast(context, msg, Toast.LENGTH_SHORT);
    }

    public static void toast(final Context context, final String msg, final int duration) {
        if (UI.inMainThread()) {
            if (context instanceof Toastable) {
                Toastable toastable = (Toastable) context;
                toastable.toast(msg, duration);
            } else
                Toast.makeText(context, msg, duration).show();
        } else {
            Looper mainLooper = Looper.getMainLooper();
            Handler handler = new Handler(mainLooper);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg, duration).show();
                }
            });
        }
    }

    /**
     * Implemented by a context, such as an Activity, that wants to show main-thread toasts its own
     * way.
     */
    public interface Toastable {
        void toast(int msgId, int duration);

        void toast(String msg, int duration);
    }
}
