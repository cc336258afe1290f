/*
 * Builds the completion panel of a one-key operation. It inflates its layout and keeps references
 * to one table row per data type, two install links and a path view. invisibleAll hides all seven
 * rows and each visible* method shows one, so a caller can hide everything and then reveal only
 * the types it handled. FinishMessage carries a result and is stamped with the date it was
 * created.
 */
package com.lenovo.leos.cloud.sync.sdcard.view;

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
import com.lenovo.leos.cloud.sync.sdcard.activity.OnekeyInstallAppActivity;

import java.io.Serializable;
import java.util.Calendar;

public class OnekeyFinishedView extends LinearLayout {
    private Context mContext;

    private Button mBackMain;

    private TableRow contactRow, mmsRow, calendarRow, dialRow, smsRow,
            appRow, appDataRow;
    private TextView installApp, installAppData;
    private View backupSdcardPath;

    public OnekeyFinishedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initInflater();
    }

    public void initInflater() {
        // Inflates with a null parent, so the root gets its size from the params passed to addView
        // below: full width, content height.
        View rootView = LayoutInflater.from(mContext).inflate(R.layout.v4_sdcard_multi_finish_view, null);
        // The root must be added before the lookups below, because findViewById on this view
        // searches only children that are already attached.
        addView(rootView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if (rootView != null) {
            mBackMain = (Button) findViewById(R.id.backupButton);
            // The shared button id is labelled OK here, while the progress view labels the same id
            // Cancel.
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

            // Both links start the same OnekeyInstallAppActivity using the view's context.
            installApp.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mContext.startActivity(new Intent(mContext, OnekeyInstallAppActivity.class));
                }
            });
            installAppData.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mContext.startActivity(new Intent(mContext, OnekeyInstallAppActivity.class));
                }
            });

        }
    }

    /**
     * Wraps the caller's listener and forwards each click on the OK button. If inflation found no
     * button, the call does nothing.
     */
    public void setViewClickListener(final OnClickListener listener) {
        if (mBackMain != null) {
            mBackMain.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(v);
                }
            });
        }
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE, and ignores the call if
     * the layout has no path view.
     */
    public void setBackupSdcardPath(int visibility){
        if(backupSdcardPath != null){
            backupSdcardPath.setVisibility(visibility);
        }
    }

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
     * Uses GONE rather than INVISIBLE, so hidden rows take no space in the table.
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

    public void showInstallButton() {
        installApp.setVisibility(View.VISIBLE);
        installAppData.setVisibility(View.VISIBLE);
    }
    
    public void hideInstallButton() {
        installApp.setVisibility(View.GONE);
        installAppData.setVisibility(View.GONE);
    }

    public static class FinishMessage implements Serializable {
        public int year,month,day;
        public long time;
        public int size;
        public int number,totalNumber,failNumber;
        public long date;
        public String errorMessage;

        /**
         * Stamps today's date from the default calendar. Calendar.MONTH is zero-based, so March
         * gives 2 and is stored as 3. The counts, sizes, times and message keep their defaults of
         * 0 or null until the caller sets them.
         */
        public FinishMessage() {
            Calendar calendar = Calendar.getInstance();
            this.year = calendar.get(Calendar.YEAR);
            this.month = calendar.get(Calendar.MONTH) + 1;
            this.day = calendar.get(Calendar.DAY_OF_MONTH);
        }
    }
}
