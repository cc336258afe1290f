/*
 * Hides or toggles the soft keyboard for a view through the input method service from TheApp.
 */
package com.lenovo.base.lib.ex;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.lenovo.base.lib.TheApp;

public class KeyboardEx {

    public static void hideIme(View view) {
        InputMethodManager m = (InputMethodManager) TheApp.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (m != null) {
            // Uses the view's window token; flags 0 means no extra hide conditions.
            m.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showIme(View view) {
        InputMethodManager m = (InputMethodManager) TheApp.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles the keyboard with SHOW_FORCED against the application window token of the view.
        m.toggleSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
    }
}
