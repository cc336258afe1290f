package com.lenovo.leos.cloud.sync.common.view;

import android.app.Dialog;
import android.content.DialogInterface;

/**
 * A dialog that reports a finished task: the screens fill in the result title and message, show
 * it, and hear its buttons through one listener.
 */
public interface ResultDialog {

    void setButtonClickListener(DialogInterface.OnClickListener buttonListener);

    void setTitle(CharSequence title);

    /** Returns the dialog itself. */
    Dialog setMessage(CharSequence message);

    void show();

    void dismiss();
}
