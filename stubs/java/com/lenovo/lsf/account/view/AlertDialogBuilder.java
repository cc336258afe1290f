/* Stand-in for the account SDK's dialog builder (not served by any registry): a title, a message and
 * two buttons whose View.OnClickListener runs before the dialog closes (a null one only closes it). */
package com.lenovo.lsf.account.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialogBuilder {
    private final AlertDialog.Builder builder;

    public AlertDialogBuilder(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    public AlertDialogBuilder setTitle(int title) {
        builder.setTitle(title);
        return this;
    }

    public AlertDialogBuilder setMessage(CharSequence message) {
        builder.setMessage(message);
        return this;
    }

    public AlertDialogBuilder setPositiveButton(int text, View.OnClickListener listener) {
        builder.setPositiveButton(text, adapt(listener));
        return this;
    }

    public AlertDialogBuilder setNegativeButton(int text, View.OnClickListener listener) {
        builder.setNegativeButton(text, adapt(listener));
        return this;
    }

    public AlertDialog create() {
        return builder.create();
    }

    private static DialogInterface.OnClickListener adapt(final View.OnClickListener listener) {
        return (dialog, which) -> {
            if (listener != null) {
                listener.onClick(((AlertDialog) dialog).getButton(which));
            }
        };
    }
}
