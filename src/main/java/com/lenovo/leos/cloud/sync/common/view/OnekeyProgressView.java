/*
 * Shows per-kind progress during a one-key backup or restore. Each data kind has a row layout, a
 * progress bar and a percent label, and the screen also has a sub-title and a cancel button.
 * Construction inflates the layout, looks up every widget and zeroes all bars and labels. A caller
 * hides all rows with invisibleAll, shows the rows that will run, and sets the title with
 * initTitle. Updates then arrive through the per-kind setters, or through setProgressing, which
 * routes a task id to the matching setter.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;

public class OnekeyProgressView extends LinearLayout {

    private ProgressBar contactProgressBar;
    private ProgressBar mmsProgressBar;
    private ProgressBar dialProgressBar;
    private ProgressBar smsProgressBar;
    private ProgressBar calendarProgressBar;
    private ProgressBar appProgressBar;
    private ProgressBar appDataProgressBar;
    private Button mBnCancel;
    /**
     * Used only to get the inflater for the layout.
     */
    private Context mContext;
    private TextView subTitle;
    private View contactLayout;
    private View dialLayout;
    private View smsLayout;
    private View mmsLayout;
    private TextView contactPercent;
    private TextView dialPercent;
    private TextView smsPercent;
    private TextView calendarPercent;
    private TextView appPercent;
    private TextView appDataPercent;
    private TextView mmsPercent;
    private View calendarLayout;
    private View appLayout;
    private View appDataLayout;

    public OnekeyProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initInflater();
    }

    public void initInflater() {

        // Inflated with no parent; the layout params given to addView below decide its size inside
        // this LinearLayout.
        View rootView = LayoutInflater.from(mContext).inflate(
                R.layout.v4_sdcard_muliti_progress_view, null);
        // Must come before the lookups, since the plain findViewById calls from the sub-title on
        // search this view's children; the rootView.findViewById calls above would work either
        // way.
        addView(rootView,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        if (rootView != null) {

            contactProgressBar = (ProgressBar) rootView.findViewById(R.id.contanct_progress_bar);
            smsProgressBar = (ProgressBar) rootView.findViewById(R.id.sms_progress_bar);
            dialProgressBar = (ProgressBar) rootView.findViewById(R.id.dial_progress_bar);
            calendarProgressBar = (ProgressBar) rootView.findViewById(R.id.calendar_progress_bar);
            appProgressBar = (ProgressBar) rootView.findViewById(R.id.app_progress_bar);
            appDataProgressBar = (ProgressBar) rootView.findViewById(R.id.app_data_progress_bar);
            mmsProgressBar = (ProgressBar) rootView.findViewById(R.id.mms_progress_bar);
            mBnCancel = (Button) rootView.findViewById(R.id.backupButton);
            // The shared button id is relabelled Cancel here; the finish screen uses the same id
            // for OK.
            mBnCancel.setText(R.string.text_cancel);
            subTitle = (TextView) findViewById(R.id.handle_title);

            contactPercent = (TextView) findViewById(R.id.contact_percent);
            dialPercent = (TextView) findViewById(R.id.dial_percent);
            smsPercent = (TextView) findViewById(R.id.sms_percent);
            calendarPercent = (TextView) findViewById(R.id.calendar_percent);
            appPercent = (TextView) findViewById(R.id.app_percent);
            appDataPercent = (TextView) findViewById(R.id.app_data_percent);
            mmsPercent = (TextView) findViewById(R.id.mms_percent);
            contactLayout = findViewById(R.id.contact_progress_layout);
            dialLayout = findViewById(R.id.dial_progress_layout);
            smsLayout = findViewById(R.id.sms_progress_layout);
            appLayout = findViewById(R.id.app_progress_layout);
            appDataLayout = findViewById(R.id.app_data_progress_layout);
            calendarLayout = findViewById(R.id.calendar_progress_layout);
            mmsLayout = findViewById(R.id.mms_progress_layout);
            // Runs only after every bar and label has been found, since it writes all of them; a
            // new view therefore shows 0% in every row.
            clearProgress();
        }
    }

    /**
     * Passed straight to the button, replacing any earlier listener.
     */
    public void setOnCancelListener(OnClickListener onClickListener) {
        if (mBnCancel != null) {
            mBnCancel.setOnClickListener(onClickListener);
        }
    }

    /**
     * Each setter writes the bar and its label together so they stay in step; the label uses the
     * number as given, e.g. 45 shows "45%".
     */
    public void setContactProgressing(int number) {
    	contactProgressBar.setProgress(number);
    	contactPercent.setText(number+"%");
    }
    public void setMmsProgressing(int number) {
    	mmsProgressBar.setProgress(number);
    	mmsPercent.setText(number+"%");
    }
    public void setDialProgressing(int number) {
    	dialProgressBar.setProgress(number);
    	dialPercent.setText(number+"%");
    }
    public void setSMSProgressing(int number) {
   	    smsProgressBar.setProgress(number);
   	    smsPercent.setText(number+"%");
    }
    public void setCalendarProgressing(int number) {
   	    calendarProgressBar.setProgress(number);
   	    calendarPercent.setText(number+"%");
    }
    public void setAppProgressing(int number) {
   	    appProgressBar.setProgress(number);
   	    appPercent.setText(number+"%");
    }
    public void setAppDataProgressing(int number) {
   	    appDataProgressBar.setProgress(number);
   	    appDataPercent.setText(number+"%");
    }

    /**
     * Types other than the two selector constants leave the sub-title unchanged.
     */
    public void initTitle(int type){
        if(OnekeySelectorDialog.OPERATION_TYPE_BACKUP == type){
            subTitle.setText(R.string.during_back_up);
        }else if(OnekeySelectorDialog.OPERATION_TYPE_REGAIN == type){
            subTitle.setText(R.string.during_restore);
        }
    }

    /**
     * Resets values only; row visibility is left to invisibleAll and the visible* methods.
     */
    public void clearProgress(){
 	   contactProgressBar.setProgress(0);
 	   dialProgressBar.setProgress(0);
 	   smsProgressBar.setProgress(0);
 	   calendarProgressBar.setProgress(0);
 	   appProgressBar.setProgress(0);
 	   appDataProgressBar.setProgress(0);
 	   mmsProgressBar.setProgress(0);
 	   mmsPercent.setText("0%");
  	   contactPercent.setText("0%");
 	   dialPercent.setText("0%");
 	   smsPercent.setText("0%");
 	   calendarPercent.setText("0%");
 	   appPercent.setText("0%");
 	   appDataPercent.setText("0%");
    }
    /**
     * Each visible* method shows one row and hides none, so invisibleAll normally runs first.
     */
    public void visibleMmsProgress(){
    	 mmsLayout.setVisibility(View.VISIBLE);
    }
    public void visibleSMSProgress(){
    	smsLayout.setVisibility(View.VISIBLE);
    }
    public void visibleContactProgress(){
    	contactLayout.setVisibility(View.VISIBLE);
    }
    public void visibleDialProgress(){
        dialLayout.setVisibility(View.VISIBLE);
    }
    public void visibleCalendarProgress(){
        calendarLayout.setVisibility(View.VISIBLE);
    }
    public void visibleAppProgress(){
        appLayout.setVisibility(View.VISIBLE);
    }
    public void visibleAppDataProgress(){
        appDataLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Hidden rows keep their bar values, so clearProgress is needed separately to start a new run
     * at 0%.
     */
    public void invisibleAll(){
 	   mmsLayout.setVisibility(View.GONE);
 	   smsLayout.setVisibility(View.GONE);
 	   contactLayout.setVisibility(View.GONE);
 	   dialLayout.setVisibility(View.GONE);
 	   calendarLayout.setVisibility(View.GONE);
 	   appLayout.setVisibility(View.GONE);
 	   appDataLayout.setVisibility(View.GONE);
    }
    // taskId values: 0 contact, 1 sms, 2 calllog, 3 app, 12 app data, 6 mms, 8 calendar
    public void setProgressing(int taskId,int progress){
        // For example, setProgressing(6, 70) goes to the MMS row, and its bar and label read 70%.
        switch (taskId) {
		case 0:
			setContactProgressing(progress);
			break;
		case 1:
			setSMSProgressing(progress);
			break;
		case 2:
			setDialProgressing(progress);
			break;
		case 3:
			setAppProgressing(progress);
			break;
		case 12:
			setAppDataProgressing(progress);
			break;
		case 6:
			setMmsProgressing(progress);
			break;
		case 8:
			setCalendarProgressing(progress);
			break;
		// Ids with no case, such as 4 or 5, are ignored and no row changes.
		default:
			break;
		}
    }
}
