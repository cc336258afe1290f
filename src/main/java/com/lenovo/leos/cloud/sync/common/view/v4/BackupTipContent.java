/*
 * A tip panel that inflates a layout holding a title, a close icon and a group of detail views.
 * Clicks on the icon and touches on the detail area go to one registered listener. Detail views
 * are added only while their summed natural widths fit the group's measured width, so callers fill
 * it after layout and stop at the first false. With no listener set, clicks are ignored and
 * touches are reported as unhandled.
 */
package com.lenovo.leos.cloud.sync.common.view.v4;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;

public class BackupTipContent extends LinearLayout implements View.OnClickListener, View.OnTouchListener {
    private TextView mTitle;
    private ImageView mIcon;
    private LinearLayout mContentGroup;
    private View mContentLayout;
    private BackupTipContentListener mBackupTipContentListener;
    private int mCurWidth = 0;
    
    public BackupTipContent(Context context) {
        super(context);
        // Both constructors inflate at once, so the child fields are set before any setter can be
        // called.
        inflateLayou();
    }
    
    public BackupTipContent(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayou();
    }

    public void setContentListener(BackupTipContentListener backupTipContentListener) {
        this.mBackupTipContentListener = backupTipContentListener;
    }

    private void inflateLayou() {
        inflate(getContext(), R.layout.v4_backup_tip_content, this);
        mTitle = (TextView) findViewById(R.id.content_tips);
        mIcon = (ImageView) findViewById(R.id.content_close);
        // The close icon and the detail area send their events back through this view's own
        // onClick and onTouch.
        mIcon.setOnClickListener(this);
        
        mContentGroup = (LinearLayout) findViewById(R.id.content_detail_group);
        mContentLayout = findViewById(R.id.content_detail);
        mContentLayout.setOnTouchListener(this);
    }
    
    public void setTitle(String title) {
        mTitle.setText(title);
    }
    
    public boolean addContentDetail(View detail) {
        // Measuring with UNSPECIFIED specs gives the view's natural width, unconstrained by any
        // parent.
        detail.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0,  MeasureSpec.UNSPECIFIED));
        mCurWidth += detail.getMeasuredWidth();
        // Example: with a 300px group, details of 120, 120 and 90px give running totals of 120,
        // 240 and 330, so the third call returns false and that view is not added.
        if (mCurWidth <= getContentGroupWidth()) {
            mContentGroup.addView(detail);
            return true;
        } else {
            return false;
        }
    }
    
    private int getContentGroupWidth() {
        // The measured width is 0 until the group has been measured, so before layout any detail
        // with a positive width is rejected.
        return mContentGroup.getMeasuredWidth();
    }
    
    @Override
    public void onClick(View v) {
        if(mBackupTipContentListener==null) return;
        if (v.getId() == R.id.content_close) {
            mBackupTipContentListener.onIconClicked(BackupTipContent.this);
        }
    }
    
    public static interface BackupTipContentListener {
        public void onIconClicked(View v);
        public boolean onDetailTouch(int id, MotionEvent event);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(mBackupTipContentListener==null) return false;
        // Passes this panel's own id, and the listener's return value decides whether the touch is
        // consumed.
        return mBackupTipContentListener.onDetailTouch(getId(), event);
    }
}
