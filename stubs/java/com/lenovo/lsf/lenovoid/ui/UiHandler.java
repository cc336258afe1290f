/* Stand-in for the account SDK's sign-in service (not served by any registry): posts the one-key sign-in page's updates to the main thread. */
package com.lenovo.lsf.lenovoid.ui;

import android.os.Handler;
import android.os.Looper;

class UiHandler extends Handler {
    final OnekeyLoginActivity activity;

    UiHandler(OnekeyLoginActivity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }
}
