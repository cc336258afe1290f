/*
 * Fits ConfirmDialog to the ResultDialog interface by reaching its buttons through getButtonById.
 * One listener is placed on both buttons as their tag, and each button's text is set from a string
 * resource.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.content.DialogInterface;

import com.lenovo.leos.cloud.sync.common.view.Dialogs.ConfirmDialog;

//use button id to set the listener and text
public class ConfirmResultDialog extends ConfirmDialog implements ResultDialog {

    public ConfirmResultDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void setButtonClickListener(DialogInterface.OnClickListener buttonListener) {
        // Stored as the view tag, replacing any tag either button held before.
        getButtonById(BUTTON_NEGATIVE).setTag(buttonListener);
        getButtonById(BUTTON_POSITIVE).setTag(buttonListener);
    }

    public void setPositiveButtonText(int resId) {
        getButtonById(BUTTON_POSITIVE).setText(resId);
    }

    public void setNegativeButtonText(int resId) {
        getButtonById(BUTTON_NEGATIVE).setText(resId);
    }
}
