/*
 * Shows a two-column summary of a sync run. The left column holds a title, a subtitle and an
 * integer count, and the right column holds a label and a number, as three text views each.
 * setOnGoing fills both columns with caller text while a sync runs. setResult puts a byte size on
 * the right side, scaled to KB, MB or GB by getDisplayStringBySpace.
 */
package com.lenovo.leos.cloud.sync.common.view.v3;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;

public class MainSyncStateTipsView extends LinearLayout{
    private TextView mSyncViewTipsLeft1;
    private TextView mSyncViewTipsLeft2;
    private TextView mSyncViewTipsLeft3;
    private TextView mSyncViewTipsRight1;
    private TextView mSyncViewTipsRight2;
    private TextView mSyncViewTipsRight3;
	/**
	 * Inflates the layout into this view, sets full-width, wrap-height params, and looks up all
	 * six text views. After this the setters can be called.
	 */
	public MainSyncStateTipsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.v4_main_sync_state_tips_view, this);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		initView();
	}

	private void initView(){
        mSyncViewTipsLeft1 = (TextView)findViewById(R.id.sync_view_tips_left_1);
        mSyncViewTipsLeft2 = (TextView)findViewById(R.id.sync_view_tips_left_2);
        mSyncViewTipsLeft3 = (TextView)findViewById(R.id.sync_view_tips_left_3);
        
        mSyncViewTipsRight1 = (TextView)findViewById(R.id.sync_view_tips_right_1);
        mSyncViewTipsRight2 = (TextView)findViewById(R.id.sync_view_tips_right_2);
        mSyncViewTipsRight3 = (TextView)findViewById(R.id.sync_view_tips_right_3);
	}
	
	/**
	 * The right side's number is the raw int passed in, and both second-row views show
	 * rightBottomTips.
	 */
	public void setOnGoing(CharSequence leftTopTips, CharSequence rightTopTips, CharSequence rightBottomTips, int leftNum, int rightNum){
	    mSyncViewTipsLeft1.setText(leftTopTips);
	    mSyncViewTipsLeft2.setText(rightBottomTips);
	    mSyncViewTipsLeft3.setText(leftNum+"");
	    
        mSyncViewTipsRight1.setText(rightTopTips);
        mSyncViewTipsRight2.setText(rightBottomTips);
        mSyncViewTipsRight3.setText(rightNum+"");
	}
	
	public void setResult(CharSequence leftTopTips, CharSequence leftBottomTips, int leftNum, long rightNum, boolean isCloud){
        mSyncViewTipsLeft1.setText(leftTopTips);
        mSyncViewTipsLeft2.setText(leftBottomTips);
        mSyncViewTipsLeft3.setText(leftNum+"");
        
        // The right title comes from one of two string resources chosen by isCloud. temp[0] holds
        // the formatted number and temp[1] holds the unit.
        mSyncViewTipsRight1.setText(isCloud?R.string.cloud_used_size : R.string.photo_finish_size);
        String[] temp = getDisplayStringBySpace(rightNum);
        mSyncViewTipsRight2.setText(temp[1]);
        mSyncViewTipsRight3.setText(temp[0]);
        // A size under about 51 bytes formats as "0.0" KB and is shown as a plain "0".
        if("0.0".equals(temp[0])){
        	mSyncViewTipsRight3.setText("0");
        }
	}
	/**
	 * Divides by 1024 until the value is below 1024 and returns {number, unit}. For example, 1536
	 * gives {"1.5","(KB)"}. 5242880 is 5120 KB, so it gives {"5.0","(MB)"}. GB values get two
	 * decimals. Zero and negative sizes stay in the KB branch.
	 */
	private String[] getDisplayStringBySpace(long size) {
        String[] spaceDes = new String[2];
        double kb = (double) size / 1024;
        if (kb < 1024) {
            spaceDes[0] = String.format("%.1f", kb);
            spaceDes[1] = "(KB)";
            return spaceDes;
        }
        double mb = kb / 1024;
        if (mb < 1024) {
            spaceDes[0] = String.format("%.1f", mb);
            spaceDes[1] = "(MB)";
            return spaceDes;
        }
        spaceDes[0] = String.format("%.2f", mb / 1024);
        spaceDes[1] = "(GB)";
        return spaceDes;
    }
}
