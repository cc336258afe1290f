/*
 * Sets up a system-error dialog with a title, a vertically centred message and a single confirm
 * button. The button's clicks come back to this class's own onClick, which closes the dialog.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.Button;

import com.lenovo.leos.cloud.sync.R;

public class SystemExceptionDialog extends MessageResultDialog implements DialogInterface.OnClickListener{

	public SystemExceptionDialog(Context context) {
		super(context,R.style.Theme_Sync_Dialog);
		// mText is the message view inherited from the superclass.
		setMessageGravity(Gravity.CENTER_VERTICAL);
        setTitle(context.getString(R.string.tip_system_error));
        setMessage(context.getString(R.string.system_exception_dialog_message));
        setPositiveButton(context.getString(R.string.dialog_confirm),this);
	}

    public void setMessageGravity(int gravity) {
        mText.setGravity(gravity);
    }

	public Button getConfirmButton() {
        return this.getButtonById(DialogInterface.BUTTON_POSITIVE);
    }
	
	@Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // A negative click cancels the dialog, which also fires any cancel listener; every other
        // button dismisses it. Only the positive button is set here, so confirm takes the dismiss
        // path.
        if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
            dialog.cancel();
        } else {
            dialog.dismiss();
        }
    }
	
}
