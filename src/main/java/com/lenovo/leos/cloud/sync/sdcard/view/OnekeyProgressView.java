/*
 * Shows per-type progress of a one-key operation through seven bars, each with a percent label
 * inside its own row layout, plus a subtitle and a cancel button. setProgressing routes a protocol
 * type and a value to the matching bar and label, and initTitle picks the subtitle from the
 * operation type. The visible* and invisibleAll methods choose which rows show. All lookups happen
 * once in initInflater, which ends by zeroing every bar, so the setters rely on every id being
 * present in the layout.
 */
package com.lenovo.leos.cloud.sync.sdcard.view;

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

    private Context mContext;

    private ProgressBar contactProgressBar;
    private ProgressBar calendarProgressBar;
    private ProgressBar mmsProgressBar;
    private ProgressBar dialProgressBar;
    private ProgressBar smsProgressBar;
    private ProgressBar appProgressBar;
    private ProgressBar appDataProgressBar;

    private Button mBnCancel;

    private TextView subTitle;
    private TextView contactPercent, mmsPercent, calendarPercent, dialPercent, smsPercent, appPercent, appDataPercent;

    private View contactLayout, mmsLayout, calendarLayout, dialLayout, smsLayout, appLayout, appDataLayout;

    public OnekeyProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initInflater();
    }

    public void initInflater() {
        // Inflates with a null parent, so sizing comes from the params given to addView.
        View rootView = LayoutInflater.from(mContext).inflate(R.layout.v4_sdcard_muliti_progress_view, null);
        addView(rootView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if (rootView != null) {
            // Bars are found through rootView and the labels below through this view. Both work
            // because addView has already attached rootView.
            contactProgressBar = (ProgressBar) rootView.findViewById(R.id.contanct_progress_bar);
            smsProgressBar = (ProgressBar) rootView.findViewById(R.id.sms_progress_bar);
            dialProgressBar = (ProgressBar) rootView.findViewById(R.id.dial_progress_bar);

            calendarProgressBar = (ProgressBar) rootView.findViewById(R.id.calendar_progress_bar);
            appProgressBar = (ProgressBar) rootView.findViewById(R.id.app_progress_bar);
            appDataProgressBar = (ProgressBar) rootView.findViewById(R.id.app_data_progress_bar);
            mmsProgressBar = (ProgressBar) rootView.findViewById(R.id.mms_progress_bar);

            mBnCancel = (Button) rootView.findViewById(R.id.backupButton);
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

            // Must run after every bar and label is assigned, since it writes to all fourteen of
            // them.
            clearProgress();
        }
    }

    /**
     * Sets the listener directly on the cancel button, and does nothing if the layout lacked one.
     */
    public void setOnCancelListener(OnClickListener listener) {
        if (mBnCancel != null) {
            mBnCancel.setOnClickListener(listener);
        }
    }

    /**
     * Passes the value to the bar unchanged and shows it with a percent sign, so 37 moves the bar
     * to 37 and the label reads "37%". ProgressBar clamps values to its range, but the label does
     * not, so the two match only for in-range values.
     */
    public void setContactProgressing(int progress) {
        contactProgressBar.setProgress(progress);
        contactPercent.setText(progress + "%");
    }

    public void setMmsProgressing(int progress) {
        mmsProgressBar.setProgress(progress);
        mmsPercent.setText(progress + "%");
    }

    public void setDialProgressing(int progress) {
        dialProgressBar.setProgress(progress);
        dialPercent.setText(progress + "%");
    }

    public void setSMSProgressing(int progress) {
        smsProgressBar.setProgress(progress);
        smsPercent.setText(progress + "%");
    }

    public void setCalendarProgressing(int progress) {
        calendarProgressBar.setProgress(progress);
        calendarPercent.setText(progress + "%");
    }

    public void setAppProgressing(int progress) {
        appProgressBar.setProgress(progress);
        appPercent.setText(progress + "%");
    }

    public void setAppDataProgressing(int progress) {
        appDataProgressBar.setProgress(progress);
        appDataPercent.setText(progress + "%");
    }

    /**
     * Only OPERATION_TYPE_BACKUP (1) and OPERATION_TYPE_REGAIN (2) change the subtitle. Any other
     * type leaves the current text in place.
     */
    public void initTitle(int type) {
        if(OnekeySelectorDialog.OPERATION_TYPE_BACKUP == type){
            subTitle.setText(R.string.during_back_up);
        }else if(OnekeySelectorDialog.OPERATION_TYPE_REGAIN == type){
            subTitle.setText(R.string.during_restore);
        }
    }

    /**
     * Zeroes every bar and sets every label to "0%", whether or not its row is showing.
     */
    public void clearProgress() {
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


    public void visibleMmsProgress() {
        mmsLayout.setVisibility(View.VISIBLE);
    }

    public void visibleSMSProgress() {
        smsLayout.setVisibility(View.VISIBLE);
    }

    public void visibleContactProgress() {
        contactLayout.setVisibility(View.VISIBLE);
    }

    public void visibleDialProgress() {
        dialLayout.setVisibility(View.VISIBLE);
    }

    public void visibleCalendarProgress() {
        calendarLayout.setVisibility(View.VISIBLE);
    }

    public void visibleAppProgress() {
        appLayout.setVisibility(View.VISIBLE);
    }

    public void visibleAppDataProgress() {
        appDataLayout.setVisibility(View.VISIBLE);
    }

    /**
     * GONE removes each row from the layout, so only rows shown again by a visible* method take
     * space.
     */
    public void invisibleAll() {
        mmsLayout.setVisibility(View.GONE);
        smsLayout.setVisibility(View.GONE);
        contactLayout.setVisibility(View.GONE);
        dialLayout.setVisibility(View.GONE);
        calendarLayout.setVisibility(View.GONE);
        appLayout.setVisibility(View.GONE);
        appDataLayout.setVisibility(View.GONE);
    }

    // type is the protocol id of the data being handled
    public void setProgressing(int type,int progress) {
        // Types 0, 1, 2, 3, 6, 8 and 12 map to contact, SMS, dial, app, MMS, calendar and app
        // data. Any other type matches no case and changes nothing. For example, type 6 with 40
        // sets the MMS bar to 40 and its label to "40%".
        switch (type) {
            case 0:
                setContactProgressing(progress);
                break;
            case 6:
                setMmsProgressing(progress);
                break;
            case 1:
                setSMSProgressing(progress);
                break;
            case 2:
                setDialProgressing(progress);
                break;
            case 8:
                setCalendarProgressing(progress);
                break;
            case 3:
                setAppProgressing(progress);
                break;
            case 12:
                setAppDataProgressing(progress);
                break;
        }
    }

}
