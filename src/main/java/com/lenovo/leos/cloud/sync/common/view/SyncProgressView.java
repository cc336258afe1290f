/*
 * Shows a progress bar scaled 0 to 100 together with a percentage drawn from three digit images
 * for hundreds, tens and ones. The constructor inflates the layout, then resets the bar and digits
 * so that only the ones digit is visible and shows 0. setProgress moves the bar and recomputes the
 * digits. Values outside 0 to 100 are not clamped here; any digit outside 0 to 9 is drawn as 0.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;

public class SyncProgressView extends LinearLayout {
	private Context mContext;

	private AnimationProgressBar mProgressBar;
	private ImageView progressLableOne;
	private ImageView progressLableTwo;
	private ImageView progressLableThree;
	private TextView progressDes;

	public SyncProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initInflater();
		// This must follow initInflater, because initProgress uses the bar and the digit views
		// that inflation looks up.
		initProgress();
	}

	private void initInflater() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View view = inflater.inflate(R.layout.sync_progress_view, null);
		addView(view, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		if(view != null){
			progressLableOne = (ImageView) view.findViewById(R.id.progress_one);
			progressLableTwo = (ImageView) view.findViewById(R.id.progress_two);
			progressLableThree = (ImageView) view.findViewById(R.id.progress_three);
			mProgressBar = (AnimationProgressBar) view.findViewById(R.id.sync_progressbar_View_id);
			progressDes = (TextView) view.findViewById(R.id.sync_progressing_des);
		}
	}

	public void setProgress(int progress) {
		mProgressBar.setProgress(progress);
		changeProgressLable(progress);
	}

	public void initProgress() {
		// Fixes the scale so that a progress value is read directly as a percentage.
		mProgressBar.setMax(100);
		progressLableOne.setBackgroundResource(getLableByWord(0));
		progressLableTwo.setBackgroundResource(getLableByWord(0));
		progressLableThree.setBackgroundResource(getLableByWord(0));
		progressLableOne.setVisibility(View.GONE);
		progressLableTwo.setVisibility(View.GONE);
		progressLableThree.setVisibility(View.VISIBLE);
	}

	/**
	 * Splits progress into digits and reveals the leading ones as needed. For example, 57 gives
	 * tens 5 and ones 7 with the hundreds digit untouched; 7 gives only ones 7; 100 shows all
	 * three digits.
	 */
	private void changeProgressLable(int progress) {
		int lableOne = 0, lableTwo = 0, lableThree = 0;
		if(progress == 100){
			progressLableOne.setVisibility(View.VISIBLE);
			// Only reached at exactly 100, so this is always 1.
			lableOne = progress / 100;
		}
		if(progress >= 10){
			progressLableTwo.setVisibility(View.VISIBLE);
		}
		
		if(progress >= 10){
			lableTwo = progress / 10;
			// At 100, progress / 10 is 10, which getLableByWord does not match and so draws as 0,
			// giving the digits 1, 0, 0.
			lableThree = progress % 10;
		}else{
			lableThree = progress;
		}
		
		progressLableOne.setBackgroundResource(getLableByWord(lableOne));
		progressLableTwo.setBackgroundResource(getLableByWord(lableTwo));
		progressLableThree.setBackgroundResource(getLableByWord(lableThree));
	}
	
	 public void setProgressDes(String des){
	        this.progressDes.setText(des);
	}

	/**
	 * Maps a single digit 0 to 9 to its drawable. Any other value, including 10 or a negative
	 * number, falls through to the font_0 default.
	 */
	private int getLableByWord(int word) {
		int progress_lable = R.drawable.font_0;
		switch (word) {
		case 0:
			progress_lable = R.drawable.font_0;
			break;
		case 1:
			progress_lable = R.drawable.font_1;
			break;
		case 2:
			progress_lable = R.drawable.font_2;
			break;
		case 3:
			progress_lable = R.drawable.font_3;
			break;
		case 4:
			progress_lable = R.drawable.font_4;
			break;
		case 5:
			progress_lable = R.drawable.font_5;
			break;
		case 6:
			progress_lable = R.drawable.font_6;
			break;
		case 7:
			progress_lable = R.drawable.font_7;
			break;
		case 8:
			progress_lable = R.drawable.font_8;
			break;
		case 9:
			progress_lable = R.drawable.font_9;
			break;
		}
		return progress_lable;
	}

}
