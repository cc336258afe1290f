/*
 * Builds a six-row panel from an inflated layout and switches it between a selection mode and a
 * progress mode. There is one row each for contacts, SMS, colour SMS, call log, apps and photos.
 * The shared state is the boolean array selection, indexed by the *_ROW constants: setChecked
 * copies the checkbox states into it, setProgressVisibility(true) reads it to decide which rows
 * stay, and the reset and visible/invisible helpers rewrite it. Callers then push percentages or
 * item counts through the set*Progressing methods and wire clicks through setCheckBoxListener and
 * setOnCancelListener.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;

public class OnekeyToCloudProgressView extends LinearLayout {
	/**
	 * Row indexes into selection; the six values 0 to 5 match the array's length of 6.
	 */
	public static final int CONTACT_ROW = 0;
	public static final int SMS_ROW = 1;
	public static final int MMS_ROW = 2;
	public static final int CALLLOG_ROW = 3;
	public static final int APP_ROW = 4;
	public static final int PHOTO_ROW = 5;
	public static final int LOCAL_PHOTO_COUNT_MAX = 10;
	
	private LinearLayout contactLayout;
	private LinearLayout smsLayout;
	private LinearLayout colorSmsLayout;
	private LinearLayout dialLayout;
	private LinearLayout appLayout;
	private LinearLayout photoLayout;
	private View contactLine;
	private View smsLine;
	private View colorSmsLine;
	private View dialLine;
	private View appLine;
	private View photoLine;
	public CheckBox contactCheckBox;
	public CheckBox smsCheckBox;
	public CheckBox colorSmsCheckBox;
	public CheckBox dialCheckBox;
	public CheckBox appCheckBox;
	public CheckBox photoCheckBox;
	private FrameLayout contactProgress;
	private FrameLayout smsProgress;
	private FrameLayout colorSmsProgress;
	private FrameLayout dialProgress;
	private FrameLayout appProgress;
	private FrameLayout photoProgress;

	private AnimationProgressBar contactProgressBar ;
	private AnimationProgressBar smsProgressBar ;
	private AnimationProgressBar colorSmsProgressBar ;
	private AnimationProgressBar dialProgressBar ;
	private AnimationProgressBar appProgressBar;
	private AnimationProgressBar photoProgressBar;
	private TextView contact_percent;
	private TextView dial_percent;
	private TextView sms_percent;
	private TextView app_percent;
	private TextView photo_percent;
	private TextView color_sms_percent;
	
	private Button mBnCancel;

	private Context mContext;
	
	public boolean isProgress = false;
	/**
	 * One flag per row, indexed by the *_ROW constants; true means the row takes part in the
	 * current run.
	 */
	public boolean[] selection = new boolean[6];
	private OnClickListener onClickListener;
	
	public OnekeyToCloudProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// Children are inflated here, so every view field is looked up before any other method of
		// this class can run.
		initInflater();

	}

	/**
	 * 作为include加载布局，需在父类中手动生成子View
	 */
	public void initInflater() {
		// Inflating with a null parent drops the layout root's own size attributes, so explicit
		// full-width, wrap-height params are given when adding it.
		View rootView = LayoutInflater.from(mContext).inflate(R.layout.onekey_to_cloud_progress_layout, null);
		this.addView(rootView, new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		if (rootView != null) {			
			contactProgressBar = (AnimationProgressBar) rootView.findViewById(R.id.contanct_progress_bar);
			smsProgressBar = (AnimationProgressBar) rootView.findViewById(R.id.sms_progress_bar);			
			dialProgressBar = (AnimationProgressBar) rootView.findViewById(R.id.dial_progress_bar);
			appProgressBar = (AnimationProgressBar) rootView.findViewById(R.id.app_progress_bar);
			photoProgressBar = (AnimationProgressBar) rootView.findViewById(R.id.photo_progress_bar);
			colorSmsProgressBar = (AnimationProgressBar) rootView.findViewById(R.id.color_sms_progress_bar);
			mBnCancel = (Button)rootView.findViewById(R.id.one_key_cancel_button);
			// Looked up through this view rather than rootView; the search still reaches them
			// because rootView was added as a child above.
			contact_percent = (TextView) findViewById(R.id.contact_percent);
			dial_percent = (TextView) findViewById(R.id.dial_percent);
			sms_percent = (TextView) findViewById(R.id.sms_percent);
			app_percent = (TextView) findViewById(R.id.app_percent);
			photo_percent = (TextView) findViewById(R.id.photo_percent);
			color_sms_percent = (TextView) findViewById(R.id.color_sms_percent);
			
			contactLayout = (LinearLayout)findViewById(R.id.contact_progress_layout);
			dialLayout = (LinearLayout)findViewById(R.id.dial_progress_layout);
			smsLayout = (LinearLayout)findViewById(R.id.sms_progress_layout);	
			appLayout = (LinearLayout)findViewById(R.id.app_progress_layout);
			photoLayout = (LinearLayout)findViewById(R.id.photo_progress_layout);
			colorSmsLayout = (LinearLayout)findViewById(R.id.color_sms_progress_layout);
			
			contactCheckBox = (CheckBox)findViewById(R.id.contact_check);
			smsCheckBox = (CheckBox)findViewById(R.id.sms_check);	
			dialCheckBox = (CheckBox)findViewById(R.id.dial_check);
			appCheckBox = (CheckBox)findViewById(R.id.app_check);
			photoCheckBox = (CheckBox)findViewById(R.id.photo_check);
			colorSmsCheckBox = (CheckBox)findViewById(R.id.color_sms_check);
			initProgress();
			initLines();
			
		}
	}
	/**
	 * Each row has a divider line that the set*RowVisibility helpers hide and show together with
	 * the row.
	 */
	private void initLines(){
		contactLine = findViewById(R.id.contact_line);
		smsLine = findViewById(R.id.sms_line);
		dialLine = findViewById(R.id.dial_line);
		photoLine = findViewById(R.id.photo_line);
		appLine = findViewById(R.id.app_line);
		colorSmsLine = findViewById(R.id.color_sms_line);
	}	
	/**
	 * These frames are toggled apart from the rows: visible for selected rows during a run, gone
	 * while the checkboxes are shown.
	 */
	private void initProgress(){
		contactProgress = (FrameLayout)findViewById(R.id.contact_progress) ;
		dialProgress = (FrameLayout)findViewById(R.id.dial_progress);
		smsProgress = (FrameLayout)findViewById(R.id.sms_progress) ;
		appProgress = (FrameLayout)findViewById(R.id.app_progress) ;
		photoProgress =  (FrameLayout)findViewById(R.id.photo_progress) ;
		colorSmsProgress =  (FrameLayout)findViewById(R.id.color_sms_progress);
	}
	
	/**
	 * isShown is true only when the bar and every ancestor are VISIBLE, so a hidden row or frame
	 * makes this false even if the bar itself is VISIBLE.
	 */
	public boolean getAppProgressBarVisibility(){
		return appProgressBar.isShown();
	}
	
	public boolean getPhotoProgressBarVisibility(){
		return photoProgressBar.isShown();
	}
	
	/**
	 * With isProgressing true, the current selection is applied and the checkboxes are hidden;
	 * with false, the panel returns to checkbox mode with default ticks and a matching selection.
	 */
	public void setProgressVisibility(boolean isProgressing,boolean isBackup){
		if(isProgressing){//是否在执行备份操作
			// A selected row shows its progress frame, while an unselected row is hidden with its
			// divider; nothing here shows hidden rows again, which is left to visibleAllRow or the
			// visible*Progress methods.
			if(selection[CONTACT_ROW]) contactProgress.setVisibility(VISIBLE);
			else setContactRowVisibility(GONE);
			
			if(selection[SMS_ROW]) smsProgress.setVisibility(VISIBLE);
			else setSmstactRowVisibility(GONE);
			
			// Index 2 is MMS_ROW, the colour SMS row.
			if(selection[2]) colorSmsProgress.setVisibility(VISIBLE);
			else setColorRowVisibility(GONE);
			
			if(selection[CALLLOG_ROW]) dialProgress.setVisibility(VISIBLE);
			else setDialRowVisibility(GONE);
			
			if(selection[APP_ROW]) appProgress.setVisibility(VISIBLE);
			else setAppRowVisibility(GONE);
			
			if(selection[PHOTO_ROW]) photoProgress.setVisibility(VISIBLE);
			else setPhotoRowVisibility(GONE);

			// All six checkboxes are hidden during a run whatever the selection, so setChecked
			// should be called before this if the ticks are to count.
			contactCheckBox.setVisibility(GONE);
			smsCheckBox.setVisibility(GONE);
			dialCheckBox.setVisibility(GONE);
			appCheckBox.setVisibility(GONE);	
			photoCheckBox.setVisibility(GONE);
			colorSmsCheckBox.setVisibility(GONE);
		}
		else {//未在执行备份操作
			// Idle mode: every progress frame is hidden and every checkbox is shown again.
			contactProgress.setVisibility(GONE);
			dialProgress.setVisibility(GONE);
			smsProgress.setVisibility(GONE);
			appProgress.setVisibility(GONE);
			photoProgress.setVisibility(GONE);
			colorSmsProgress.setVisibility(GONE);
			
			contactCheckBox.setVisibility(VISIBLE);
			contactCheckBox.setChecked(true);
			
			smsCheckBox.setVisibility(VISIBLE);
			smsCheckBox.setChecked(true);
			
			dialCheckBox.setVisibility(VISIBLE);
			dialCheckBox.setChecked(true);
			
			appCheckBox.setVisibility(VISIBLE);
			// The app box is pre-ticked only for a backup, and the photo box always starts
			// unticked.
			appCheckBox.setChecked(isBackup);				
			
			colorSmsCheckBox.setChecked(true);
			colorSmsCheckBox.setVisibility(VISIBLE);

			photoCheckBox.setVisibility(VISIBLE);
			photoCheckBox.setChecked(false);
			// top is the last row to flag. For a backup, top = 4, so selection becomes
			// [T,T,T,T,T,F]; otherwise top = 3, giving [T,T,T,T,F,F]. Both agree with the checkbox
			// defaults set above.
			int top = -1;
			if(isBackup) top = APP_ROW;
			else top = CALLLOG_ROW;
			for(int i = 0; i < selection.length; i++){
				if(i <= top) selection[i] = true;
				else selection[i] = false;
			}
		}
	}
	/**
	 * Each helper below sets one row's layout and its divider line to the same visibility.
	 */
	private void setContactRowVisibility(int visibility){
		contactLayout.setVisibility(visibility);
		contactLine.setVisibility(visibility);
	}
	private void setSmstactRowVisibility(int visibility){
		smsLayout.setVisibility(visibility);
		smsLine.setVisibility(visibility);
	}
	private void setDialRowVisibility(int visibility){
		dialLayout.setVisibility(visibility);
		dialLine.setVisibility(visibility);
	}
	private void setPhotoRowVisibility(int visibility){
		photoLayout.setVisibility(visibility);
		photoLine.setVisibility(visibility);
	}
	private void setAppRowVisibility(int visibility){
		appLayout.setVisibility(visibility);
		appLine.setVisibility(visibility);
	}
	private void setColorRowVisibility(int visibility){
		colorSmsLayout.setVisibility(visibility);
		colorSmsLine.setVisibility(visibility);
	}
	
	
	/**
	 * Clears every selection flag and shows all six rows with their dividers; the progress frames
	 * and checkboxes keep whatever visibility they had.
	 */
	public void visibleAllRow(){
		for(int i = 0; i < selection.length; i++){
			selection[i] = false;
		}
		contactLayout.setVisibility(VISIBLE);
		contactLine.setVisibility(VISIBLE);
		
		smsLayout.setVisibility(VISIBLE);
		smsLine.setVisibility(VISIBLE);
		
		dialLayout.setVisibility(VISIBLE);
		dialLine.setVisibility(VISIBLE);
		
		photoLayout.setVisibility(VISIBLE);
		photoLine.setVisibility(VISIBLE);
		
		appLayout.setVisibility(VISIBLE);
		appLine.setVisibility(VISIBLE);
		
		colorSmsLayout.setVisibility(VISIBLE);
		colorSmsLine.setVisibility(VISIBLE);
		
	}
	/**
	 * The same listener goes on every row layout and every checkbox, so a tap on a row or on its
	 * box reaches one handler.
	 */
	private void setListener(){
		contactLayout.setOnClickListener(onClickListener);
		dialLayout.setOnClickListener(onClickListener);
		smsLayout.setOnClickListener(onClickListener);
		appLayout.setOnClickListener(onClickListener);
		photoLayout.setOnClickListener(onClickListener);
		colorSmsLayout.setOnClickListener(onClickListener);

		contactCheckBox.setOnClickListener(onClickListener);
		smsCheckBox.setOnClickListener(onClickListener);
		dialCheckBox.setOnClickListener(onClickListener);
		appCheckBox.setOnClickListener(onClickListener);
		photoCheckBox.setOnClickListener(onClickListener);
		colorSmsCheckBox.setOnClickListener(onClickListener);
	}
	/**
	 * Does nothing if the cancel button was not found in the layout.
	 */
	public void setOnCancelListener(OnClickListener listener) {
		if(mBnCancel != null){
			mBnCancel.setOnClickListener(listener);
		}
	}
	
	/**
	 * Returns false only when all six boxes are unticked.
	 */
	public boolean checkSelect(){
		return contactCheckBox.isChecked() 
				|| smsCheckBox.isChecked()
				|| photoCheckBox.isChecked()
				|| dialCheckBox.isChecked()
				|| appCheckBox.isChecked()
				|| colorSmsCheckBox.isChecked();
	}
	
	/**
	 * id is a string resource id, since TextView.setText(int) resolves resources.
	 */
	public void setButtonText(int id){
		mBnCancel.setText(id);
	}
	
	public void initNumber(){
	}
	/**
	 * The number drives the bar and is shown as a percent, e.g. 45 gives "45%"; the same pattern
	 * holds for the other single-argument setters.
	 */
	public void setContactProgressing(int number) {
		contactProgressBar.setProgress(number);
		contact_percent.setText(number+"%");
	}
	
	public void setDialProgressing(int number) {
		dialProgressBar.setProgress(number);
		dial_percent.setText(number+"%");
	}
	
	public void setSMSProgressing(int number) {
		smsProgressBar.setProgress(number);
		sms_percent.setText(number+"%");
	}

	public void setAppProgressing(int number) {
		appProgressBar.setProgress(number);
		app_percent.setText(number+"%");
	}
	
	/**
	 * The bar takes the percent, while the label shows a count, e.g. current 3 and totalCount 12
	 * give "3/12"; a totalCount below 1 blanks the label.
	 */
	public void setAppProgressing(int percent, int current/*第几个*/, int totalCount) {
		appProgressBar.setProgress(percent);
		if (totalCount >= 1) {
			app_percent.setText(current + "/" + totalCount);
		} else {
			app_percent.setText("");
		}
	}
	
	public void setPhotoProgressing(int number) {
		photoProgressBar.setProgress(number);
		photo_percent.setText(number+"%");
	}
	/**
	 * Same as the app variant: percent to the bar and "current/count" to the label, blank when
	 * count is below 1.
	 */
	public void setPhotoProgressing(int percent,int current,int count) {
		photoProgressBar.setProgress(percent);
		if (count >= 1) {
			photo_percent.setText(current+"/"+count);
		} else  {
			photo_percent.setText("");
		}
	}
	public void setColorSmsProgressing(int number){
		colorSmsProgressBar.setProgress(number);
		color_sms_percent.setText(number+"%");
	}
	
	/**
	 * Resets every bar to 0 and every label to "0%", including the app and photo labels that may
	 * have shown a count.
	 */
	public void clearProgress() {
		contactProgressBar.setProgress(0);
		dialProgressBar.setProgress(0);
		smsProgressBar.setProgress(0);
		appProgressBar.setProgress(0);
		photoProgressBar.setProgress(0);
		colorSmsProgressBar.setProgress(0);
		
		contact_percent.setText("0%");
		dial_percent.setText("0%");
		sms_percent.setText("0%");
		app_percent.setText("0%");
		photo_percent.setText("0%");
		color_sms_percent.setText("0%");
	}
	/**
	 * Each visible*Progress method flags its row and shows the row layout but not its divider;
	 * only the app and photo variants also show their progress frame.
	 */
	public void visibleSMSProgress(){
		this.selection[SMS_ROW] = true;
		smsLayout.setVisibility(VISIBLE);
	}
	public void visibleContactProgress(){
		this.selection[CONTACT_ROW] = true;
		contactLayout.setVisibility(VISIBLE);
	}
	public void visibleDialProgress(){
		this.selection[CALLLOG_ROW] = true;
		dialLayout.setVisibility(VISIBLE);
	}
	public void visibleAppProgress(){
		this.selection[APP_ROW] = true;
		appLayout.setVisibility(VISIBLE);
		appProgress.setVisibility(VISIBLE);
	}
	public void visiblePhotoProgress(){
		this.selection[PHOTO_ROW] = true;
		photoLayout.setVisibility(VISIBLE);
		photoProgress.setVisibility(VISIBLE);		
	}	
	public void visibleColorSmsProgress(){
		this.selection[MMS_ROW] = true;
		colorSmsLayout.setVisibility(VISIBLE);
	}	
	
	/**
	 * Clears every flag and hides all six row layouts, while the dividers and progress frames keep
	 * their state.
	 */
	public void invisibleAll(){
		for(int i = 0; i < this.selection.length;i++){
			selection[i] = false;
		}
		smsLayout.setVisibility(GONE);
		contactLayout.setVisibility(GONE);
		dialLayout.setVisibility(GONE);
		appLayout.setVisibility(GONE);
		photoLayout.setVisibility(GONE);
		colorSmsLayout.setVisibility(GONE);
	}
	
	public void setSpacing(boolean isSpacing){
		// One LayoutParams object is shared by all six rows and replaces their layout params.
		// setMargins takes pixels, so spacing adds 6 px above and below each row.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		if(isSpacing) lp.setMargins(0, 6, 0, 6);
		else lp.setMargins(0, 0, 0, 0);
		
		smsLayout.setLayoutParams(lp);
		contactLayout.setLayoutParams(lp);
		dialLayout.setLayoutParams(lp);
		appLayout.setLayoutParams(lp);
		photoLayout.setLayoutParams(lp);
		colorSmsLayout.setLayoutParams(lp);
	}
	/**
	 * Copies the six checkbox states into selection, which setProgressVisibility(true) then reads.
	 */
	public void setChecked(){
		selection[CONTACT_ROW] = contactCheckBox.isChecked();
		selection[SMS_ROW] = smsCheckBox.isChecked();
		selection[MMS_ROW] = colorSmsCheckBox.isChecked();
		selection[CALLLOG_ROW] = dialCheckBox.isChecked();
		selection[APP_ROW] = appCheckBox.isChecked();
		selection[PHOTO_ROW] = photoCheckBox.isChecked();
	}
	/**
	 * Stores the listener and attaches it at once to all row layouts and checkboxes.
	 */
	public void setCheckBoxListener(boolean isChecked,OnClickListener listener){
		onClickListener = listener;
		this.setListener();
	}
}
