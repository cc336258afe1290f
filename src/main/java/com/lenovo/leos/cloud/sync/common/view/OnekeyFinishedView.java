/*
 * Shows the end screen of a one-key run. A single inflated layout holds one table row per data
 * kind (contacts, call log, SMS, MMS, calendar, apps, app data), an OK button, two install links
 * and a storage-path area. A caller hides every row with invisibleAll, shows the rows for the
 * kinds that ran, and wires the OK button through setViewClickListener. Both install links open
 * the same install-app screen. FinishMessage carries one run's counts and times, and it stamps
 * today's date when it is created.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.OnekeyInstallAppActivity;

import java.io.Serializable;
import java.util.Calendar;

public class OnekeyFinishedView extends LinearLayout {
    private TableRow contactRow;
    private TableRow dialRow;
    private TableRow smsRow;
    private TableRow mmsRow;
    private TableRow calendarRow;
    private TableRow appRow;
    private TableRow appDataRow;
    private Button mBackMain;
    private TextView installApp;
    private View backupSdcardPath;
    private TextView installAppData;

    /**
     * Kept for inflating the layout and for starting the install screen from the click handlers.
     */
    private Context mContext;

    public OnekeyFinishedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initInflater();
    }

    public void initInflater() {
        // Inflated with no parent, so the layout's own root parameters are dropped and the
        // MATCH_PARENT/WRAP_CONTENT params passed to addView apply instead.
        View rootView = LayoutInflater.from(mContext).inflate(
                R.layout.v4_sdcard_multi_finish_view, null);
        // Must come before the lookups below, because findViewById on this view searches its
        // children; called earlier, every lookup would return null.
        addView(rootView,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        if (rootView != null) {
            mBackMain = (Button) findViewById(R.id.backupButton);
            // The layout's shared button is relabelled OK here; the progress screen gives the same
            // id a Cancel label.
            mBackMain.setText(R.string.text_ok);
            contactRow = (TableRow) findViewById(R.id.contact_finish_layout);
            dialRow = (TableRow) findViewById(R.id.dial_finish_layout);
            smsRow = (TableRow) findViewById(R.id.sms_finish_layout);
            mmsRow = (TableRow) findViewById(R.id.mms_finish_layout);
            calendarRow = (TableRow) findViewById(R.id.calendar_finish_layout);
            appRow = (TableRow) findViewById(R.id.app_finish_layout);
            appDataRow = (TableRow) findViewById(R.id.app_data_finish_layout);
            installApp = (TextView) findViewById(R.id.install_app);
            installAppData = (TextView) findViewById(R.id.install_app_data);
            backupSdcardPath = findViewById(R.id.backup_sdcard_path);

            installApp.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    mContext.startActivity(new Intent(mContext, OnekeyInstallAppActivity.class));
                }
            });
            installAppData.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    mContext.startActivity(new Intent(mContext, OnekeyInstallAppActivity.class));
                }
            });
        }
    }

    /**
     * The wrapper forwards the click with the button as the view; a second call replaces the first
     * listener.
     */
    public void setViewClickListener(final OnClickListener onClickListener) {
        if (mBackMain != null) {
            mBackMain.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    onClickListener.onClick(v);
                }
            });
        }
    }


    /**
     * Takes a View visibility constant (VISIBLE, INVISIBLE or GONE) and passes it straight
     * through.
     */
    public void setBackupSdcardPath(int visiable) {
        if (backupSdcardPath != null) {
            backupSdcardPath.setVisibility(visiable);
        }
    }

    /**
     * Each visible* method shows one row and hides nothing, so a caller runs invisibleAll first to
     * start from an empty table.
     */
    public void visibleContactRow() {
        contactRow.setVisibility(View.VISIBLE);
    }

    public void visibleSMSRow() {
        smsRow.setVisibility(View.VISIBLE);
    }

    public void visibleMmsRow() {
        mmsRow.setVisibility(View.VISIBLE);
    }

    public void visibleCalendarRow() {
        calendarRow.setVisibility(View.VISIBLE);
    }

    public void visibleDialRow() {
        dialRow.setVisibility(View.VISIBLE);
    }

    public void visibleAppRow() {
        appRow.setVisibility(View.VISIBLE);
    }

    public void visibleAppDataRow() {
        appDataRow.setVisibility(View.VISIBLE);
    }

    /**
     * GONE rather than INVISIBLE, so hidden rows take no space; the install links and path area
     * are left as they are.
     */
    public void invisibleAll() {
        contactRow.setVisibility(View.GONE);
        smsRow.setVisibility(View.GONE);
        mmsRow.setVisibility(View.GONE);
        dialRow.setVisibility(View.GONE);
        calendarRow.setVisibility(View.GONE);
        appRow.setVisibility(View.GONE);
        appDataRow.setVisibility(View.GONE);
    }

    /**
     * Both install links always change together.
     */
    public void showInstallButton(){
        installApp.setVisibility(View.VISIBLE);
        installAppData.setVisibility(View.VISIBLE);
    }
    public void hideInstallButton(){
        installApp.setVisibility(View.GONE);
        installAppData.setVisibility(View.GONE);
    }

    /**
     * Serializable, so an instance can be put into an Intent extra or Bundle as a whole.
     */
    public static class FinishMessage implements Serializable {
        public int year;
        public int month;
        public int day;
        public int number;
        public int size;
        public long time;
        public long date;
        public int failNumber;
        public int totalNumber;
        public String errorMessage;
        public FinishMessage() {
            // Uses the default time zone and locale, so the stored date is the device's local date
            // at creation.
            Calendar ca = Calendar.getInstance();
            year = ca.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, so March comes back as 2 and is stored as 3.
            month = ca.get(Calendar.MONTH) + 1;
            // Calendar.DATE is the day of the month, from 1 to 31.
            day = ca.get(Calendar.DATE);
        }
    }
}
