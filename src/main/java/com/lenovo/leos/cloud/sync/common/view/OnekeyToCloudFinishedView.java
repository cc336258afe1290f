/*
 * A summary panel shown when a backup to the cloud finishes. initInflater inflates
 * onekey_to_cloud_finished_layout into this LinearLayout and caches its text fields, table rows,
 * divider lines and buttons. Callers fill in per-type counts with the set...FinishMessage methods.
 * They reveal rows with the visible...Row methods or setVisibilityOFRow, typically after
 * invisibleAll, because those methods only ever make things visible. flowTextSet writes the
 * data-size notice, and the install panel is hidden until setInstallButtonVisibility shows it.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.Devices;

public class OnekeyToCloudFinishedView extends LinearLayout {
	private Context mContext ;
	private Button mBackMain;
	
	private RelativeLayout installLayout;
	private Button installButton;
	
	private TextView newContact;
	private TextView newDial;
	private TextView newMessage;
	private TextView newApp;
	private TextView newPhoto;
	private TextView newAppCount;
	private TextView newColorSmsCount;
    private TextView used_kb_text;
	
	private TableRow contactRow;
	private TableRow dialRow;
	private TableRow smsRow;
	private TableRow appRow;
	private TableRow photoRow;
	private TableRow colorSmsRow;
	private View contactLine;
	private View smsLine;
	private View dialLine;
	private View appLine;
	private View photoLine;
	private View colorSmsLine;
	
	
	/**
	 * Only this XML-inflation constructor exists. initInflater must find install_layout before it
	 * is hidden here.
	 */
	public OnekeyToCloudFinishedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		initInflater();
		installLayout.setVisibility(View.GONE);
	}

	public void initInflater(){
		// The layout is inflated with no parent and then added with WRAP_CONTENT params; after
		// that, findViewById on this view searches the added content.
		View view = LayoutInflater.from(mContext).inflate(R.layout.onekey_to_cloud_finished_layout, null);
		this.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		if(view!=null){
			newContact = (TextView) findViewById(R.id.new_contact);
			newDial = (TextView) findViewById(R.id.new_dial);
			newMessage =(TextView) findViewById(R.id.new_message);
			newApp = (TextView) findViewById(R.id.new_app);
			newPhoto = (TextView) findViewById(R.id.new_photo);
			newAppCount = (TextView) findViewById(R.id.new_app_count_text);
			newColorSmsCount = (TextView) findViewById(R.id.color_new_message);
			
			contactRow = (TableRow) findViewById(R.id.contact_finish_layout);
			dialRow = (TableRow) findViewById(R.id.dial_finish_layout);
			smsRow = (TableRow) findViewById(R.id.sms_finish_layout);
			appRow = (TableRow) findViewById(R.id.app_finish_layout);
			photoRow = (TableRow) findViewById(R.id.photo_finish_layout);
			colorSmsRow = (TableRow) findViewById(R.id.color_sms_finish_layout);
			initLines();
			// The button lookup does not depend on installLayout, so the order of these lookups
			// does not matter.
			initInstallButton();
			mBackMain = (Button) findViewById(R.id.finished_comfirm_button);
			installLayout =(RelativeLayout) findViewById(R.id.install_layout);
			used_kb_text = (TextView) findViewById(R.id.uesd_kb_text);
		}
	}
	
	public void setFinishButtonListener(OnClickListener listener){
		mBackMain.setOnClickListener(listener);
	}
	
	private void initInstallButton(){
		installButton = (Button) findViewById(R.id.click_to_install);
	}
	
	public void setInstallButtonListener(OnClickListener listener){
		installButton.setOnClickListener(listener);
	}
	
	/**
	 * The panel is shown when isInstall is false and hidden when it is true.
	 */
	public void setInstallButtonVisibility(boolean isInstall){
		if(isInstall==false)
			this.installLayout.setVisibility(View.VISIBLE);
		else
			this.installLayout.setVisibility(View.GONE);
	}
	
	/**
	 * This writes the same TextView as setAppCountFinishMessage, so whichever runs last sets the
	 * text.
	 */
	public void setNewAppCount(int count){
		newAppCount.setText(String.valueOf(count));
	}
	
	private void initLines(){
		this.contactLine = findViewById(R.id.contact_line);
		this.smsLine = findViewById(R.id.sms_line);
		this.dialLine = findViewById(R.id.dial_line);
		this.photoLine = findViewById(R.id.pic_line);
		this.appLine = findViewById(R.id.app_line);
		this.colorSmsLine = findViewById(R.id.color_sms_line);
	}
	
	public void setContactFinishMessage(String message){
		this.newContact.setText(message);
	}
	
	public void setDialFinishMessage(String message){
		this.newDial.setText(message);
	}
	
	public void setSmsFinishMessage(String message){
		this.newMessage.setText(message);
	}
	
	public void setAppFinishMessage(String message){
		this.newApp.setText(message);
	}
	
	public void setAppCountFinishMessage(String message){
		this.newAppCount.setText(message);
	}
	
	public void setPhotoFinishMessage(String message){
		this.newPhoto.setText(message);
	}
	
	public void setColorSmsFinishMessage(String message){
		this.newColorSmsCount.setText(message);
	}
	
	public void setButtonText(String message){
		this.mBackMain.setText(message);
	}

	public void visibleContactRow(){
		this.contactRow.setVisibility(View.VISIBLE);
		this.contactLine.setVisibility(View.VISIBLE);
	}
	
	public void visibleSMSRow(){
		this.smsRow.setVisibility(View.VISIBLE);
		this.smsLine.setVisibility(View.VISIBLE);
	}

	public void visibleDialRow(){
		this.dialRow.setVisibility(View.VISIBLE);
		this.dialLine.setVisibility(View.VISIBLE);
	}
	
	public void visibleAppRow(){
		this.appRow.setVisibility(View.VISIBLE);
		this.appLine.setVisibility(View.VISIBLE);
	}
	
	
	public void visiblePhotoRow(){
		this.photoRow.setVisibility(View.VISIBLE);
		this.photoLine.setVisibility(View.VISIBLE);
	}
	
	
	public void visibleColorSmsRow(){
		this.colorSmsRow.setVisibility(View.VISIBLE);
		this.colorSmsLine.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hides all six rows and their divider lines. Call this first, since none of the visible
	 * methods ever hide a row.
	 */
	public void invisibleAll(){
		this.contactRow.setVisibility(View.GONE);
		this.smsRow.setVisibility(View.GONE);
		this.dialRow.setVisibility(View.GONE);
		this.appRow.setVisibility(View.GONE);
		this.photoRow.setVisibility(View.GONE);
		this.colorSmsRow.setVisibility(View.GONE);
		this.contactLine.setVisibility(View.GONE);
		this.smsLine.setVisibility(View.GONE);
		this.dialLine.setVisibility(View.GONE);
		this.appLine.setVisibility(View.GONE);
		this.photoLine.setVisibility(View.GONE);
		this.colorSmsLine.setVisibility(View.GONE);
	}
	
	/**
	 * The index order is 0 contact, 1 SMS, 2 colour SMS, 3 dial, 4 app, 5 photo. The array needs
	 * at least six entries or it throws ArrayIndexOutOfBoundsException, and a false entry leaves
	 * that row as it was.
	 */
	public void setVisibilityOFRow(boolean[] selectedIndexes) {
		if (selectedIndexes[0]) {
			Log.d("MainActivity", "true selection ---contact");
			contactRow.setVisibility(View.VISIBLE);
			contactLine.setVisibility(View.VISIBLE);
		}
		if (selectedIndexes[1]) {
			Log.d("MainActivity", "true selection---contact");
			smsRow.setVisibility(View.VISIBLE);
			smsLine.setVisibility(View.VISIBLE);
		}
		
		if (selectedIndexes[2]) {
            Log.d("MainActivity", "true selection ---contact");
            colorSmsRow.setVisibility(View.VISIBLE);
            colorSmsLine.setVisibility(View.VISIBLE);
        }
		
		if (selectedIndexes[3]) {
            Log.d("MainActivity", "true selection ---contact");
            dialRow.setVisibility(View.VISIBLE);
            dialLine.setVisibility(View.VISIBLE);
        }
		
		if (selectedIndexes[4]) {
			Log.d("MainActivity", "true selection ---contact");
			appRow.setVisibility(View.VISIBLE);
			appLine.setVisibility(View.VISIBLE);
		}
		if (selectedIndexes[5]) {
			Log.d("MainActivity", "true selection ---contact");
			photoRow.setVisibility(View.VISIBLE);
			photoLine.setVisibility(View.VISIBLE);
		}
	}

    /**
     * After a first backup, both sizes go into backup_over_notice1. Otherwise only oldDataSize
     * goes into backup_over_notice2 and justBackupDataSize is ignored. Each size is formatted by
     * Devices.toLargeUnit.
     */
    public void flowTextSet(long oldDataSize,long justBackupDataSize,boolean hasFirstBackupDone){
        String data = null;
        if(hasFirstBackupDone){
            // A negative size, such as -5, is clamped to 0 before it is formatted.
            if(justBackupDataSize < 0){
                justBackupDataSize=0;
            }
            data = mContext.getString(R.string.backup_over_notice1,Devices.toLargeUnit(oldDataSize),Devices.toLargeUnit(justBackupDataSize));
        }
        else{
            data = mContext.getString(R.string.backup_over_notice2,Devices.toLargeUnit(oldDataSize));

        }
        used_kb_text.setText(data);
    }
}
