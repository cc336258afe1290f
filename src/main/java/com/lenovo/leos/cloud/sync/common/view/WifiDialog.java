/*
 * Sets up a confirm dialog about the network connection in which both buttons share one listener.
 * The positive button runs an optional OnGoingListener, the negative button opens the network
 * settings, and either click then dismisses the dialog.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.content.DialogInterface;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.utils.Networks;

public class WifiDialog extends Dialogs.ConfirmDialog {

    public static interface OnGoingListener {
        void onGoing();
    }

    public WifiDialog(Context context) {
        super(context, 0);
        // The context is kept so that the shared listener can start the settings screen after
        // construction.
        this.context = context;

        setTitle(context.getString(R.string.setting_network));
        setMessage(context.getString(R.string.photo_dialog_wifi_model));
        // onWifiListener is already set here, because field initialisers run right after super()
        // and before the rest of the constructor body, even though the field is declared later.
        setPositiveButton(context.getString(R.string.exit_dialog_continue), onWifiListener);
        setNegativeButton(context.getString(R.string.photo_dialog_setting_net), onWifiListener);
    }

    private Context context;

    private DialogInterface.OnClickListener onWifiListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // The continue action is optional; without a listener, a positive click only
                // closes the dialog.
                if (onGoingListener != null) {
                    onGoingListener.onGoing();
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                Networks.opentNetworkSettingActivity(WifiDialog.this.context);
                break;
            }
            // Runs for every button, so the dialog closes whichever choice is made.
            dismiss();
        }
    };

    public void setOnGoingListener(OnGoingListener onGoingListener) {
        this.onGoingListener = onGoingListener;
    }

    private OnGoingListener onGoingListener;

}
