/*
 * Wraps a CustomDialog around one layout that holds both an OnekeyProgressView and an
 * OnekeyFinishedView, and switches between them by visibility. isProgress and isFinished read the
 * current visibility, so they report whichever view the last show call left visible.
 */
package com.lenovo.leos.cloud.sync.sdcard.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.view.CustomDialog;

public class SDcardMulitProgressDialog extends CustomDialog {

    private OnekeyProgressView progressView;
    private OnekeyFinishedView finishedView;

    public SDcardMulitProgressDialog(Context context) {
        super(context, false, null);
        View rootView = LayoutInflater.from(mContext).inflate(R.layout.v5_sdcard_multi_progress_dialog, null);
        progressView = (OnekeyProgressView) rootView.findViewById(R.id.contentProgress);
        finishedView = (OnekeyFinishedView) rootView.findViewById(R.id.one_key_finished_view);
        setView(rootView);
    }

    public boolean isProgress() {
        return progressView.getVisibility() == View.VISIBLE;
    }

    public boolean isFinished() {
        return finishedView.getVisibility() == View.VISIBLE;
    }

    public void showProgressView() {
        progressView.setVisibility(View.VISIBLE);
        finishedView.setVisibility(View.GONE);
    }

    public void showFinisedView() {
        progressView.setVisibility(View.GONE);
        finishedView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides only the progress view and leaves the finished view as it was. If the finished view
     * was hidden, both checks now return false.
     */
    public void cancelled() {
        progressView.setVisibility(View.GONE);
    }

    public void setDialogTitle(String title) {
        getTitleView().setText(title);
    }

    /**
     * Hands out the view found in the constructor, typed as a plain View.
     */
    public View getContentProgressView() {
        return progressView;
    }

    public View getContentAfterView() {
        return finishedView;
    }
}
