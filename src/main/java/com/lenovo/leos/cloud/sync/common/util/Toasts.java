/*
 * Provides a Toast subclass that reuses the platform's default text-toast view, plus a static
 * helper that shows a plain toast with a chosen gravity.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class Toasts extends Toast {

    LinearLayout rootView = null;
    TextView message = null;
    
    public Toasts(Context context) {
        super(context);
        // Borrows the view of a standard text toast and relies on its root being a LinearLayout
        // whose first child is the TextView; any other layout makes these casts throw
        // ClassCastException.
        setView(makeText(context, "", LENGTH_SHORT).getView());
        rootView = (LinearLayout) getView();
        message = (TextView) rootView.getChildAt(0);
    }

    public static void showToast(Context context, CharSequence content, int duration) {
        // Defaults gravity to 17, with zero x and y offsets.
        showToast(context, content, duration, 17);
    }

    public static void showToast(Context context, CharSequence content, int duration, int gravity) {
        // Builds a plain Toast on each call, not a Toasts instance.
        Toast toast = Toast.makeText(context, content, duration);
        toast.setGravity(gravity, 0, 0);
        toast.setDuration(duration);
        toast.setText(content);
        toast.show();
    }

}
