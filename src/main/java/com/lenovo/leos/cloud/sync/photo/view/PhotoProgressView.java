/*
 * A LinearLayout that inflates a photo progress panel and fills in done and pending counts, a
 * current-item label, an animated progress bar and a cancel button. The flag picks the text set:
 * the photo_progress_* strings when true, the photo_restore_* strings when false. A caller sets
 * the flag, calls startLoading to show the loading area and seed the counts, then reports progress
 * through the setphotoProgressing overloads. The first single-argument setphotoProgressing call
 * swaps the loading area for the progress area. The counts last passed to initNumber are read back
 * through getProgressingInfo.
 */
package com.lenovo.leos.cloud.sync.photo.view;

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

public class PhotoProgressView extends LinearLayout {


	private TextView mProgressAlreadyNumber =null;
	private TextView mProgressNeedNumber  =null;
	private TextView mProgressingNumber=null;
	private TextView mProgressTitle=null;
	public TextView mProgressAlreadyOperate=null;
	public TextView mProgressNeedOperate=null;
	private AnimationProgressBar mProgressBar;
	private Button mBnCancel;
	private Button testButton; 
	private Context mContext;
	/**
	 * Last counts given to initNumber, kept only so getProgressingInfo can return them.
	 */
	private int mAlreadyNumber;
	private int mNeedNumber;
	/**
	 * Read in initInflater and initNumber, so a change here only affects text set by later calls.
	 */
	public boolean flag;
	private LinearLayout progress_area;
	private LinearLayout progress_loading_area;
	/**
	 * Starts true, so the first setphotoProgressing(int) call hides the loading area even if
	 * startLoading was never called.
	 */
	private boolean isShowLoading = true;
	private final static int MIN_VIRTUAL_PROGRESS = 40*1024;
	/**
	 * Inflation runs here, so every view field is set before any other method can be called.
	 */
	public PhotoProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initInflater();
	}
	
	 public void initInflater() {
	        LayoutInflater inflater = LayoutInflater.from(mContext);
	        View view = inflater.inflate(R.layout.photo_progress_layout, null);
	        // The child is inflated with no parent and then added with fill-width, wrap-height
	        // params, which replace any params from the layout's root.
	        this.addView(view, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	        if(view != null) {
	        	mProgressBar = (AnimationProgressBar) view.findViewById(R.id.photo_progressbar_View_id);
	        	mBnCancel = (Button) view.findViewById(R.id.photo_bn_cancel_id);
	        	// These lookups search this view's own tree, so they only find the views because
	        	// addView has already run.
	        	mProgressTitle=(TextView)findViewById(R.id.photo_progress_title_id);
            	mProgressAlreadyNumber = (TextView)findViewById(R.id.photo_progress_already_number_id);
            	mProgressNeedNumber = (TextView)findViewById(R.id.photo_progress_need_number_id);
            	mProgressingNumber= (TextView)findViewById(R.id.photo_progressing_number_id);
            	mProgressAlreadyOperate=(TextView)findViewById(R.id.already_operate);
            	mProgressNeedOperate=(TextView)findViewById(R.id.need_operate);
            	progress_area = (LinearLayout) findViewById(R.id.photo_progressing_area2);
            	progress_loading_area = (LinearLayout) findViewById(R.id.photo_loading_area);
            	if(flag) mProgressTitle.setText(R.string.photo_progress_title);
            	else mProgressTitle.setText(R.string.photo_restore_progress_title);
        }
	 }
	 
	 public void setFlag(boolean flag){
		 this.flag=flag;
	 }
	 
	 /**
	  * Does nothing if the layout has no cancel button.
	  */
	 public void setOnCancelListener(final OnClickListener onClickListener){
		 if(mBnCancel != null) {
			 
			mBnCancel.setOnClickListener( new Button.OnClickListener()
	           {
	           	 	@Override
	         		public void onClick(View v)
	         		{
					// Resets the bar and both counts to zero before passing the click on; with
					// need 0, initNumber shows the finished text.
					setphotoProgressing(0, 0 ,true);
					initNumber(0, 0, 0);
				onClickListener.onClick(v);

				}
	         });
		 }
	 }
	 
	 public void startLoading(int already, int need) {
		 showProgressLoading();
		 // Uses the default maximum of 100.
		 initNumber(already, need);
	 }
	 
	 public void initNumber(int already, int need) {
		 initNumber(already, need, 100);
	 }
	 
	 /**
	  * With need 0 only the finished text is set and the bar is left as it is. Otherwise the label
	  * names item already+1 (already 3 shows item 4), and the bar is reset to 0 with the given
	  * max.
	  */
	 public void initNumber(int already, int need, int max){
		 mAlreadyNumber = already;
		 mNeedNumber = need;
		 mProgressAlreadyNumber.setText(mContext.getResources().getString(R.string.photo_finish_number, already));
		 mProgressNeedNumber.setText(mContext.getResources().getString(R.string.photo_finish_number, need));
		 if(need == 0){
			 if(flag)
			 mProgressingNumber.setText(mContext.getResources().getString(R.string.photo_already_finish));
			 else mProgressingNumber.setText(mContext.getResources().getString(R.string.photo_restore_already_finish));
		 }else{
			 if(flag)
			 mProgressingNumber.setText(mContext.getResources().getString(R.string.photo_progress_number, already+1));
			 else mProgressingNumber.setText(mContext.getResources().getString(R.string.photo_restore_progress_number, already+1));
			 setphotoProgressing(0, max, true);
		 }
	 }
	 
	 /**
	  * Keeps the bar's current max and always sets the progress, even when it moves backward.
	  */
	 public void setphotoProgressing(int number){
		 hiddenProgressLoading();
		mProgressBar.setProgress(number);
	 }
	 
	 
	 /**
	  * force sets max and progress as given, even backward; without force the forward-only
	  * overload runs.
	  */
	 public void setphotoProgressing(int number, int max, boolean force){
		 Log.d("####", "number:"+number +",max:"+max +",force:"+force);
		 if(force){
			mProgressBar.setMax(max);
			mProgressBar.setProgress(number);
		 } else {
				setphotoProgressing(number, max);
		 }
	 }
	 
	 /**
	  * The max is always updated, but the progress only moves forward: with progress at 50, step
	  * 30 and max 100, the max becomes 100 and the bar stays at 50.
	  */
	 public void setphotoProgressing(int step, int max){
		 Log.d("####", "number:"+step +",max:"+max);
		 int progress = mProgressBar.getProgress();
		 mProgressBar.setMax(max);
		 if(step > progress) {
			 mProgressBar.setProgress(step);
		 }
	 }
	 
	 
	 /**
	  * Fixed scale of 100, so number is read as a percentage.
	  */
	 public void setProgressing(int number){
		 mProgressBar.setMax(100);
		 mProgressBar.setProgress(number);
	 }
	 
	 public void setProgressTitle(String string){
		 mProgressTitle.setText(string);
	 }
	 
	 public void setProgressButtonText(String string){
		 mBnCancel.setText(string);
	 }
	 
	 /**
	  * Resets the bar and empties the button and title text; clearProgressData only resets the
	  * bar.
	  */
	 public void clearAllData(){
		 setphotoProgressing(0, 0 ,true);
		 mBnCancel.setText("");
		 mProgressTitle.setText("");
	 }
	 public void clearProgressData(){
		 setphotoProgressing(0, 0 ,true);
	 }
	 
	 
	 public void test(){
		 if(testButton != null) testButton.setVisibility(View.VISIBLE);
		 
	 }
	 
	 /**
	  * Inner (non-static) snapshot of the counts; _Max defaults to 100.
	  */
	 public class ProgressingInfo {
		 public int _AlreadyNumber;
		 public int _NeedNumber;
		 public int _Max;
		 public ProgressingInfo(int already,int need){
			this(already, need, 100);
		 }
		 public ProgressingInfo(int already,int need, int max){
			_AlreadyNumber = already;
			_NeedNumber = need;
			_Max = max;
		 }
		 
	 }
	 
	 /**
	  * Uses the two-argument constructor, so _Max is always 100 whatever max was given to
	  * initNumber.
	  */
	 public  ProgressingInfo getProgressingInfo(){
		 return new ProgressingInfo(mAlreadyNumber, mNeedNumber);
	 }
	 private void showProgressLoading() {
		 isShowLoading = true;
		 progress_area.setVisibility(View.GONE);
		 progress_loading_area.setVisibility(View.VISIBLE);
	 }
	 
	 /**
	  * Swaps visibility only once per loading phase; showProgressLoading re-arms it.
	  */
	 private void hiddenProgressLoading() {
		 if(isShowLoading) {
			 isShowLoading = false;
			 progress_loading_area.setVisibility(View.GONE);
			 progress_area.setVisibility(View.VISIBLE);
		 }
	 }
}
