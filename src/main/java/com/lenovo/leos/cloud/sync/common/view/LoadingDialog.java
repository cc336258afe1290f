/*
 * A spinner dialog that cannot be cancelled when it first appears. On each show it starts a Timer
 * that ticks every 10 seconds. The first tick lets the user cancel if closeable is set, and the
 * tenth tick dismisses the dialog and stops the timer. onStop cancels the timer. The views are
 * built lazily by init, either from setMessage or from onCreate, whichever runs first.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;

import java.util.Timer;
import java.util.TimerTask;

public class LoadingDialog extends Dialog {
	private TextView messageView;
	private ProgressBar progressView;
	/**
	 * Only decides whether the first timer tick enables cancelling; init always starts the dialog
	 * as non-cancelable.
	 */
	private boolean closeable = true;
	/**
	 * Zero means no message resource; init applies the id only when it is positive.
	 */
	private int mMessageResId;
	/**
	 * A new Timer is created on each show, and it runs its task on its own background thread.
	 */
	private Timer timer;

	public LoadingDialog(Context context, int messageResId, boolean closeable) {
		super(context,R.style.loading_dialog);
		mMessageResId = messageResId;
		this.closeable = closeable;
	}

	public LoadingDialog(Context context, boolean closeable) {
		super(context,R.style.loading_dialog);
		this.closeable = closeable;
	}
	
	public LoadingDialog(Context context) {
		this(context, true);
	}
	
	public LoadingDialog(Context context, int messageResId) {
		this(context, messageResId, true);
	}

	@Override
	protected void onStop(){
		// Null if the dialog was never shown. Cancelling stops any pending ticks, so a stopped
		// dialog is not dismissed later.
		if(timer != null){
			timer.cancel();
		}
		super.onStop();
	}
	
	protected void init() {
		View root = LayoutInflater.from(getContext()).inflate(R.layout.loading_dialog, null);
		messageView = (TextView) root.findViewById(android.R.id.text1);
		if (mMessageResId > 0) {
			messageView.setText(mMessageResId);
		}
		
		progressView = (ProgressBar) root.findViewById(android.R.id.progress);
		progressView.setIndeterminate(true);
		setContentView(root);
		setCancelable(false);
		
		setOnShowListener(new DialogInterface.OnShowListener(){
			@Override
			public void onShow(DialogInterface dialog) {
				timer = new Timer();
				timer.schedule(new TimerTask(){
					// The counter lives in the task, so it restarts from 0 on every show.
					int timercount = 0;
					@Override
					public void run() {
						timercount++;
						// With a 10000 ms delay and period, the first tick comes 10 seconds after
						// the dialog is shown.
						if(timercount == 1) {
							setDlgCancelable();							
						}
						
						// The tenth tick comes at 10 × 10000 ms = 100 seconds, when the dialog is
						// dismissed and the timer is cancelled so no more ticks run.
						if(timercount == 10){
							dismissLoadingDlg();
							timer.cancel();
						}
					}
					
					private void dismissLoadingDlg() {
						// Skips the dismiss when the dialog is already gone; any exception from
						// dismiss is only printed.
						if(LoadingDialog.this != null && LoadingDialog.this.isShowing()){
							try {
								LoadingDialog.this.dismiss();
							} catch(Exception e){
								e.printStackTrace();
							}
						}						
					}
					
					private void setDlgCancelable() {
						if(closeable && LoadingDialog.this != null 
								&& LoadingDialog.this.isShowing()){
							try {
								LoadingDialog.this.setCancelable(true);							
							} catch(Exception e){
								e.printStackTrace();
							}
						}						
					}					
				}, 10000L, 10000L);	
			}		
		});
	}		

	public void setMessage(CharSequence msg) {
		// Builds the views early when called before onCreate. onCreate then keeps these views.
		if(messageView == null){
			init();
		}
		messageView.setText(msg);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(messageView == null){
			init();
		}
	}
}
