/*
 * Progress dialog with a status line, a 0–100 progress bar and a percentage label. init looks up
 * the views and ties an animated layer of the bar's drawable to the dialog's show and dismiss
 * events. It then resets everything to 0%. changeProgress only moves the bar forward unless
 * forced. The button helpers map "yes" and "cancel" to the positive button and "no" to the
 * negative button.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;

public class LeProgressDialog extends AbstractProgressDialog {

	public static final String TAG = "LeProgressDialog";

	/**
	 * May be null if the layout lacks the status id, which is why every reader of this field
	 * checks it first.
	 */
	private TextView messageView;
	private ProgressBar progressBar;
	private TextView progressNumberView;
	private LinearLayout confirmButtons;

	private AnimationDrawable animDrawable;

	public LeProgressDialog(Context context) {
		super(context);
	}

	public void initProgress() {
		if (null != messageView) {
			messageView.setText(R.string.dialog_loading_desc);
		}
		// context comes from AbstractProgressDialog.
		progressNumberView.setText(context.getString(R.string.zero_percentage));
		progressBar.setProgress(0);
		progressBar.setSecondaryProgress(0);
		// The maximum of 100 matches the percentage text written by changeProgress.
		progressBar.setMax(100);
	}
	@Override
	protected void init() {
		messageView = (TextView) findViewById(R.id.lenovo_dialog_status_text);
		progressBar = (ProgressBar) findViewById(R.id.lenovo_dialog_progress);
		progressNumberView = (TextView) findViewById(R.id.lenovo_dialog_progress_text);
		// Layer index 2 of the bar's LayerDrawable must be an AnimationDrawable, or this cast
		// throws ClassCastException.
		animDrawable = (AnimationDrawable) ((LayerDrawable) progressBar
				.getProgressDrawable()).getDrawable(2);
		setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Log.i(TAG, animDrawable.isRunning() + "");
				// AnimationDrawable.start does nothing while the animation is running, so stopping
				// it first restarts the animation from its first frame on each show.
				if (animDrawable.isRunning()) {
					animDrawable.stop();
				}
				animDrawable.start();
				
			}
		});
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Stops the frame animation so it does not keep running after the dialog is gone.
				animDrawable.stop();
			}
		});
		initProgress();
	}

	@Override
	public void setMessage(String message) {
		if (null != messageView) {
			messageView.setText(message);
		}
	}
	
	@Override
	public String getMessage() {
		return null != messageView ? messageView.getText().toString() : null;
	}

	/**
	 * For example, with the bar at 40, changeProgress(30, false) is ignored, while
	 * changeProgress(30, true) sets both progress values to 30 and the label to "30%".
	 */
	public void changeProgress(int progress, boolean force, String... arg) {
		int old = progressBar.getProgress();
		if (old <= progress || force) {
			progressBar.setProgress(progress);
			// Primary and secondary progress are kept equal so the two layers cover the same span.
			progressBar.setSecondaryProgress(progress);

			setProgressNumber(String.format("%d%%", progress));
		}
	}

	@Override
	public void changeProgress(int progress, String... arg) {
		changeProgress(progress, false, arg);
	}

	@Override
	public void setOnCancelYesClickListener(View.OnClickListener clickListener) {
		// Targets the same positive button as setOnCancelClickListener, because getCancelButton
		// returns getYesButton.
		Button button = getCancelButton();
		if (button != null)
			button.setOnClickListener(clickListener);
	}

	@Override
	public void setOnCancelNoClickListener(View.OnClickListener clickListener) {
		Button button = getNoButton();
		if (button != null)
			button.setOnClickListener(clickListener);
	}

	@Override
	public void setOnCancelClickListener(View.OnClickListener clickListener) {
		Button button = getCancelButton();
		if (button != null) {
			button.setOnClickListener(clickListener);
		}
	}

	public void setProgressNumber(String number) {
		progressNumberView.setText(number);
	}

	public TextView getMessageView() {
		return messageView;
	}

	public void setMessageView(TextView messageView) {
		this.messageView = messageView;
	}

	/**
	 * The cancel button is the positive button, not the negative one.
	 */
	public Button getCancelButton() {
		return getYesButton();
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	public TextView getProgressNumberView() {
		return progressNumberView;
	}

	public void setProgressNumberView(TextView progressNumberView) {
		this.progressNumberView = progressNumberView;
	}

	public Button getYesButton() {
		return getButtonById(DialogInterface.BUTTON_POSITIVE);
	}

	public Button getNoButton() {
		return getButtonById(DialogInterface.BUTTON_NEGATIVE);
	}


	public LinearLayout getConfirmButtons() {
		return confirmButtons;
	}

	public void setConfirmButtons(LinearLayout confirmButtons) {
		this.confirmButtons = confirmButtons;
	}

}
