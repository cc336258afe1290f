/* Stand-in for a missing part of the ROM widget library (zui): plain Android dialogs doing the same work. */
package zui.app;

import android.app.ProgressDialog;
import android.content.Context;

/** A dialog with a message and a horizontal progress bar. */
public class ProgressDialogX extends ProgressDialog {

    public ProgressDialogX(Context context) {
        super(context);
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        setCancelable(false);
    }
}
