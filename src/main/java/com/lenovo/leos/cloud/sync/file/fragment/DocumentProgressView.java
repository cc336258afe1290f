/*
 * Inflates a progress panel for document transfers and keeps its labels and bar in step with
 * counts that callers push in. The flag field picks the wording: true selects the non-restore
 * strings and false the restore strings, and initNumber reads it on every call, so setFlag should
 * come before counts are shown. initNumber stores the done and remaining counts, fills the labels
 * and, while items remain, resets the bar to zero against a new max; the setDocumentProgressing
 * overloads then move the bar. getProgressingInfo and initNumber(ProgressingInfo) let a caller
 * save and restore the two counts.
 */
package com.lenovo.leos.cloud.sync.file.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.view.AnimationProgressBar;

public class DocumentProgressView extends LinearLayout {

	private Context mContext;

	private AnimationProgressBar mProgressBar;
	private Button mBnCancel;

	private TextView mProgressAlreadyNumber = null;
	private TextView mProgressNeedNumber = null;
	private TextView mProgressingNumber = null;
	private TextView mProgressTitle = null;

	private TextView mProgressAlreadyOperate = null;
	private TextView mProgressNeedOperate = null;

	public TextView getmProgressAlreadyOperate() {
		return mProgressAlreadyOperate;
	}

	public TextView getmProgressNeedOperate() {
		return mProgressNeedOperate;
	}

	/**
	 * Chooses between the two string sets; its default false picks the restore strings.
	 */
	private boolean flag;

	/**
	 * Last counts passed to initNumber, kept only so getProgressingInfo can return them.
	 */
	private int mAlreadyNumber;
	private int mNeedNumber;

	public DocumentProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initInflater();
	}

	/**
	 * The layout is inflated with no parent and attached at full width and wrapped height; the
	 * later lookups call this view's findViewById, which finds the child's widgets only because
	 * addView has already run.
	 */
	private void initInflater() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View view = inflater.inflate(R.layout.photo_progress_layout, null);
		this.addView(view, new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		if (view != null) {
			mProgressBar = (AnimationProgressBar) view
					.findViewById(R.id.photo_progressbar_View_id);
			mBnCancel = (Button) view.findViewById(R.id.photo_bn_cancel_id);
			mProgressTitle = (TextView) findViewById(R.id.photo_progress_title_id);
			mProgressAlreadyNumber = (TextView) findViewById(R.id.photo_progress_already_number_id);
			mProgressNeedNumber = (TextView) findViewById(R.id.photo_progress_need_number_id);
			mProgressingNumber = (TextView) findViewById(R.id.photo_progressing_number_id);
			mProgressAlreadyOperate = (TextView) findViewById(R.id.already_operate);
			mProgressNeedOperate = (TextView) findViewById(R.id.need_operate);

			// This runs from the constructor, before setFlag can be called, so flag still holds
			// its default false here and the restore title is set first; a later setFlag updates
			// the title.
			if (flag) {
				mProgressTitle.setText(R.string.photo_progress_title);
			} else {
				mProgressTitle.setText(R.string.photo_restore_progress_title);
			}
		}
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
		if (flag) {
			mProgressTitle.setText(R.string.photo_progress_title);
		} else {
			mProgressTitle.setText(R.string.photo_restore_progress_title);
		}
	}

	/**
	 * A cancel tap first zeros the bar with max 0 and the counts, which shows the finished text
	 * because the remaining count is 0, and only then passes the click on to the caller's
	 * listener.
	 */
	public void setOnCancelListener(final View.OnClickListener onClickListener) {
		if (mBnCancel != null) {
			mBnCancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					setDocumentProgressing(0, 0, true);
					initNumber(0, 0, 0);
					onClickListener.onClick(v);
				}
			});
		}

	}

	/**
	 * Uses a bar max of 100.
	 */
	public void initNumber(int alreadyNumber, int needNumber) {
		initNumber(alreadyNumber, needNumber, 100);
	}

    public void initNumber(ProgressingInfo progressingInfo){
        initNumber(progressingInfo.alreadyNumber, progressingInfo.needNumber);
    }

	/**
	 * Example with flag true, alreadyNumber 2 and needNumber 5: both count labels are formatted
	 * from 2 and 5, the current-item label gets 3 (the next item, counted from one), and the bar
	 * is reset to 0 of max. A needNumber of 0 shows the finished text instead and leaves the bar
	 * as it was.
	 */
	public void initNumber(int alreadyNumber, int needNumber, int max) {
		mAlreadyNumber = alreadyNumber;
		mNeedNumber = needNumber;

		String strFinishFormat = mContext.getResources().getString(
				R.string.document_finish_number, alreadyNumber);
		mProgressAlreadyNumber.setText(strFinishFormat);
		strFinishFormat = mContext.getResources().getString(
				R.string.document_finish_number, needNumber);
		mProgressNeedNumber.setText(strFinishFormat);
		if (needNumber == 0 && flag) {
			mProgressingNumber.setText(mContext
					.getResources()
					.getString(R.string.photo_already_finish));
		} else if (needNumber == 0) {
			mProgressingNumber
					.setText(mContext.getResources().getString(
							R.string.photo_restore_already_finish));
		} else {
            if(flag){
                strFinishFormat = mContext.getResources().getString(
                        R.string.document_progress_number, alreadyNumber + 1);
            }else{
                strFinishFormat = mContext.getResources().getString(
                        R.string.document_restore_progress_number, alreadyNumber + 1);
            }

			mProgressingNumber.setText(strFinishFormat);
			setDocumentProgressing(0, max, true);
		}
	}

	public void setDocumentProgressing(int number) {
		mProgressBar.setProgress(number);
	}

	/**
	 * With isMax true both max and progress are forced, so the bar can move backwards; with false
	 * the two-argument form is used, which only moves forward.
	 */
	public void setDocumentProgressing(int number, int max, boolean isMax) {
		Log.d("####", "number:" + number + "," + "max:" + max + "," + "force:"
				+ isMax);
		if (isMax) {
			mProgressBar.setMax(max);
			mProgressBar.setProgress(number);
		} else {
			setDocumentProgressing(number, max);
		}
	}

	/**
	 * The current progress is read before the max changes, and the bar is updated only when the
	 * new number is larger, so late or repeated reports never move it back; for example, at 40 a
	 * report of 30 changes only the max.
	 */
	public void setDocumentProgressing(int number, int max) {
		Log.d("####", "number:" + number + "," + "max:" + max);
		int progress = mProgressBar.getProgress();
		mProgressBar.setMax(max);
		if(number > progress){
			mProgressBar.setProgress(number);
		}
	}

	/**
	 * Fixed percentage scale of 0 to 100.
	 */
	public void setProgressing(int progress) {
		mProgressBar.setMax(100);
		mProgressBar.setProgress(progress);
	}

	public void setProgressTitle(String strBuff) {
		mProgressTitle.setText(strBuff);
	}

	public void setProgressButtonText(String strBuff) {
		mBnCancel.setText(strBuff);
	}

	/**
	 * Zeros the bar and blanks the button and title; the count labels keep their text.
	 */
	public void clearAllData() {
		setDocumentProgressing(0,0,true);
		mBnCancel.setText("");
		mProgressTitle.setText("");
	}

	public void clearProgressData() {
		setDocumentProgressing(0,0,true);
	}

	/**
	 * Snapshot of the stored counts; its max is the default 100.
	 */
	public ProgressingInfo getProgressingInfo(){
		return new ProgressingInfo(mAlreadyNumber, mNeedNumber);
	}

    /**
     * Holds the done and remaining counts; initNumber(ProgressingInfo) reads only those two, not
     * max.
     */
    private static class ProgressingInfo{
        public ProgressingInfo(int alreadyNumber, int needNumber) {
            this(alreadyNumber, needNumber, 100);
        }

        public ProgressingInfo(int alreadyNumber, int needNumber, int max) {
            this.alreadyNumber = alreadyNumber;
            this.needNumber = needNumber;
            this.max = max;
        }

        int alreadyNumber;
        int needNumber;
        int max;

    }

}
