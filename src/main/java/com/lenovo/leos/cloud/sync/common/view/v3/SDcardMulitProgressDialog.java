/*
 * Shows a dialog whose body holds a progress view and a finished view. showProgressView and
 * showFinisedView switch between them so that one is visible and the other gone. isProgress and
 * isFinished read that visibility back. Callers reach the two views directly through the getters
 * to fill in their content.
 */
package com.lenovo.leos.cloud.sync.common.view.v3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.view.CustomDialog;
import com.lenovo.leos.cloud.sync.common.view.OnekeyFinishedView;
import com.lenovo.leos.cloud.sync.common.view.OnekeyProgressView;

public class SDcardMulitProgressDialog extends CustomDialog {

	private OnekeyProgressView progressView;
	private OnekeyFinishedView finishedView;
	
	public SDcardMulitProgressDialog(Context context) {
		super(context, false, null);
		// mContext is set by the CustomDialog super call, so inflation must come after it.
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View v = inflater.inflate(R.layout.v4_sdcard_multi_progress_dialog, null);
		progressView = (OnekeyProgressView) v.findViewById(R.id.contentProgress);
		finishedView = (OnekeyFinishedView) v.findViewById(R.id.one_key_finished_view);
		setView(v);
	}
	
	public boolean isProgress() {
		return progressView.getVisibility() == View.VISIBLE;
	}
	
	public boolean isFinished() {
		return finishedView.getVisibility() == View.VISIBLE;
	}
	
	public void showProgressView(){
		progressView.setVisibility(View.VISIBLE);
		finishedView.setVisibility(View.GONE);
	}
	
	public void showFinisedView(){
		progressView.setVisibility(View.GONE);
		finishedView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Only the progress view is hidden and the finished view keeps its state, so afterwards
	 * isProgress and isFinished can both be false.
	 */
	public void cancelled() {
		progressView.setVisibility(View.GONE);
	}
	
	public void setDialogTitle(String titleStr) {
		getTitleView().setText(titleStr);
	}
	
	public View getContentProgressView() {
		return progressView;
	}

	public View getContentAfterView() {
		return finishedView;
	}

}
