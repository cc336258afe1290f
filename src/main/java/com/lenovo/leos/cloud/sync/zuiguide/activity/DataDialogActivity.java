/*
 * Shows a non-cancelable dialog asking whether the restore may use data traffic each time the
 * activity resumes, then records the choice and starts app installation. The dialog's message
 * depends on the total restore size reported by RestoreStatusHelper. The button pressed sets the
 * download type on that shared helper before installApps runs and the activity finishes.
 */
package com.lenovo.leos.cloud.sync.zuiguide.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;

import androidx.fragment.app.DialogFragment;

import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.FileUtils;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.util.DialogEvent;
import com.lenovo.leos.cloud.sync.common.DialogHelper;
import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.zuiguide.activity.util.RestoreStatusHelper;

public class DataDialogActivity extends SyncReaperActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.zuiguide_datadialog);
    }

    @DialogEvent(anchor = "DataTraffic")
    private void onDataTrafficDialogClick(DialogFragment fragment, int which) {
        fragment.dismiss();
        //是否消耗流量
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Positive sets type 1 and negative sets 0. Any other button leaves the helper's
            // earlier type in place, and installation still starts below.
            RestoreStatusHelper.instance().setDownloadType(1);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            RestoreStatusHelper.instance().setDownloadType(0);
        }
        RestoreStatusHelper.instance().installApps(this);
        this.finish();
    }

    private void showDataTrafficDialog() {
        // Example: a total of 2048 is above 1024, so the content string gets the size as formatted
        // by FileUtils.getDisplaySize; a total of 1024 or less, such as 500, uses the content0
        // text with no size. The anchor "DataTraffic" is the same one named by the @DialogEvent on
        // onDataTrafficDialogClick.
        showTipDialog(new DialogHelper.ArgsBuilder()
                .title(getString(R.string.zuiguide_showcode_data_dialog_title))
                .message(RestoreStatusHelper.instance().getRestoreAppsTotalSize() > 1024
                        ? Html.fromHtml(getString(R.string.zuiguide_showcode_data_dialog_content,
                        FileUtils.getDisplaySize(RestoreStatusHelper.instance().getRestoreAppsTotalSize(), this)))
                        : Html.fromHtml(getString(R.string.zuiguide_showcode_data_dialog_content0)))
                .positiveBtn(getString(R.string.zuiguide_showcode_data_dialog_ok))
                .negativeBtn(getString(R.string.zuiguide_showcode_data_dialog_cancel))
                .cancelable(false)
                .anchor("DataTraffic")
                .build());
    }

    @Override
    protected void onResume() {
        super.onResume();
        showDataTrafficDialog();
    }

}
