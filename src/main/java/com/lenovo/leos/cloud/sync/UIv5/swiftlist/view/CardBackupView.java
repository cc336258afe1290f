/*
 * Inflates one backup row with a title, local and cloud counts, an icon and an action button, and
 * passes its clicks on to one outside listener. The attribute constructors read the title, button
 * text and icon before inflating, so initUi can apply them. Callers then fill the row through
 * setCardInfo, whose status chooses the button's look and text and whether it can be pressed.
 * Clicks on the row body and on the button both go through onClick with the clicked view.
 */
package com.lenovo.leos.cloud.sync.UIv5.swiftlist.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;

public class CardBackupView extends LinearLayout implements  View.OnClickListener{

	
	private TextView mBtnTextView;
	private TextView mTitleTextView;
	private TextView mNumLocalTextView;
	private TextView mNumCloudTextView;
	private ImageView mIconImg;
	
	private CharSequence mBtnText;
	private CharSequence mTitleText;
	private Drawable mDrawableIcon;
	
	/**
	 * Selects the contact wording in setCardStatus; set it before the first status update, because
	 * text already shown is not redone.
	 */
	private boolean isContact = false;
	
	private OnClickListener clickListener;
	
	public CardBackupView(Context context){
		super(context);
		initUi(context);
	}
	
	public CardBackupView(Context context, AttributeSet attrs){
		super(context, attrs);
		initFromAttributes(context, attrs);
		initUi(context);
	}
	
	public CardBackupView(Context context, AttributeSet attrs, int deaultStyle){
		super(context, attrs, deaultStyle);
		initFromAttributes(context, attrs);
		initUi(context);
	}
	
	
	private void initUi(Context context){
LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		inflater.inflate(R.layout.v5_main_card_backup, this, true);
		
		mTitleTextView = (TextView) findViewById(R.id.title);
		mNumLocalTextView = (TextView) findViewById(R.id.numlocal);
		mNumCloudTextView = (TextView) findViewById(R.id.numcloud);
		mBtnTextView = (TextView) findViewById(R.id.btn);
		mIconImg = (ImageView) findViewById(R.id.icon);
		
		mBtnTextView.setOnClickListener(this);
		
		setContentText();
		
		// The inner root view, not this outer layout, is the clickable body, so its id is what the
		// listener sees.
		findViewById(R.id.root).setOnClickListener(this);
		
		
		// Without an icon attribute, the layout's own image is kept.
		if(mDrawableIcon != null){
			mIconImg.setImageDrawable(mDrawableIcon);
		}
	}
	
	private void initFromAttributes(Context context, AttributeSet attrs) {
		// Reads strings at indexes 11 and 17 and a drawable at index 3 of the SettingItem
		// styleable.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingItem);
		mTitleText = a.getString(11);
		mBtnText = a.getString(17);
		mDrawableIcon = a.getDrawable(3);

		a.recycle();
	}
	
	public void setCardInfo(CharSequence title, CharSequence localNum, CharSequence cloudNum, int status) {
		mTitleTextView.setText(title);
		mNumLocalTextView.setText(localNum);
		mNumCloudTextView.setText(cloudNum);
		setCardStatus(status);
	}
	
	// 1: backing up, 2: backup done, anything else: backup available
	public void setCardStatus(int status) {
		// default is listed first but still matches only values other than 1 and 2. Both working
		// states disable the button, so it takes no taps until it is set back to another status.
		switch (status) {
			default:
				mBtnTextView.setBackgroundResource(R.drawable.v5_main_blue_btn_selector);
				if (isContact) {
					mBtnTextView.setText(R.string.v5_backupinfocard_contact_btn_backupnow);
				} else {
					mBtnTextView.setText(R.string.v5_backupinfocard_btn_backupnow);
				}
				mBtnTextView.setTextColor(getResources().getColor(R.color.v5_backup_card_btn_text_normal));
				mBtnTextView.setEnabled(true);
			break;
			case 1:
				mBtnTextView.setBackgroundResource(R.drawable.v5_main_backup_card_working_btn_bg);
				if (isContact) {
					mBtnTextView.setText(R.string.v5_backupinfocard_contact_btn_backuping);
				} else {
					mBtnTextView.setText(R.string.v5_backupinfocard_btn_backuping);
				}
				mBtnTextView.setTextColor(getResources().getColor(R.color.v5_backup_card_btn_text_working));
				mBtnTextView.setEnabled(false);
			break;
			case 2:
				mBtnTextView.setBackgroundResource(R.drawable.v5_main_backup_card_done_btn_bg);
				if (isContact) {
					mBtnTextView.setText(R.string.v5_backupinfocard_contact_btn_backupdone);
				} else {
					mBtnTextView.setText(R.string.v5_backupinfocard_btn_backupdone);
				}
				mBtnTextView.setTextColor(getResources().getColor(R.color.v5_backup_card_btn_text_working));
				mBtnTextView.setEnabled(false);
			break;
		}
	}
	
	
	private void setContentText() {
		// An empty title attribute keeps the layout's own title, while the button text is set even
		// when it is null.
		if(!TextUtils.isEmpty(mTitleText)){
			mTitleTextView.setText(mTitleText);
		}
		mBtnTextView.setText(mBtnText);
	}
	
	public void setIsContact(boolean isContact) {
		this.isContact = isContact;
	}
	
	public void setClickListener(OnClickListener clickListener) {
		this.clickListener = clickListener;
	}
	
	@Override
	public void onClick(View v) {
		// Clicks that arrive before a listener is set are dropped.
		if (clickListener != null) {
			clickListener.onClick(v);
		}
	}
}
