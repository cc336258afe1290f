/*
 * A lazily loaded view with one button that uploads app backup data and shows when the last backup
 * finished. A click checks the network, opens a progress dialog, then sends an InterBackUpData
 * request through AmsAgent on a new thread. The response callback closes that dialog, shows a
 * success or error dialog and, on success, stores the finish time in SettingTools under
 * LAST_APP_AUTO_BACKUP_TIME, which resume reads back to fill the label. The start and end of each
 * attempt are reported as V5TraceEx performance events.
 */
package com.lenovo.leos.cloud.sync.appv2.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.inter.AmsAgent;
import com.lenovo.leos.cloud.sync.UIv5.inter.AmsInteraction;
import com.lenovo.leos.cloud.sync.UIv5.inter.InterBackUpData;
import com.lenovo.leos.cloud.sync.UIv5.util.IconMsgDialog;
import com.lenovo.leos.cloud.sync.UIv5.util.V5ProgressDialogAssist;
import com.lenovo.leos.cloud.sync.common.auto.AppAutoSyncTask;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.view.LazyLoadView;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AppBackupView extends LazyLoadView implements View.OnClickListener, AmsAgent.ResponseEvent{
	
	private static final String THIS_FILE = "AppBackupView";
	private Context       mContext  = null;
	private V5ProgressDialogAssist taskAssist;
	private Button        backUpButton ;
	private TextView      backUpTime;
	/**
	 * Set by initForLoad and volatile, so a write from one thread is seen by others; only
	 * initForLoad reads or writes it here.
	 */
	private volatile boolean isInited = false;
	private String        currentTime;

	/**
	 * Each constructor stores the context, creates the progress assist and inflates the layout, so
	 * backUpButton and backUpTime are set before any other method runs.
	 */
	public AppBackupView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);	
		mContext = context;
		taskAssist = new V5ProgressDialogAssist() ;
		initUi(context);
	}

	
	public AppBackupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		taskAssist = new V5ProgressDialogAssist() ;
		initUi(context);
	}

	public AppBackupView(Context context) {
		super(context);
		mContext = context;
		taskAssist = new V5ProgressDialogAssist() ;
		initUi(context);
	}

	@Override
	public void destroy() {
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
		// A stored value of 0, which is also the default when nothing has been saved, means no
		// backup has finished yet and selects the not-backed-up text instead of the formatted
		// time.
		long  lastBackUpTime = SettingTools.readLong("LAST_APP_AUTO_BACKUP_TIME",0);
		Date  date = new Date(lastBackUpTime);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String datetime = format.format(date);		
		if(lastBackUpTime == 0){
			backUpTime.setText(R.string.app_not_backup);
		}else{
			String time = String.format(getResources().getString(R.string.moudle_last_backup_time), datetime);
			backUpTime.setText(time);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	private void initUi(Context context){
		 LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 // Inflating with this view as root and attachToRoot true returns this view itself, so the
		 // ids below are found among the newly added children.
		 View view = inflater.inflate(R.layout.v5_app_backup, this,true);
		 backUpButton = (Button)view.findViewById(R.id.v5_backupbutton);
		 backUpTime = (TextView)view.findViewById(R.id.v5_backuptime);
		 backUpButton.setOnClickListener(this);
	}
	
	@Override
	public void initForLoad() {
		if (!isInited) {
			isInited = true;
		}
	}
	
	@Override
	public void closeDeal(AmsInteraction.AmsResponse res) {
		// Runs only when this view itself is passed as the ResponseEvent; the button's backup
		// passes its own anonymous callback instead. Only a non-null response whose envelope
		// reports success shows the toast.
		LogUtil.e(THIS_FILE, "request has been done");		
		if(res != null && res.envelop.succ){
			ToastUtil.showMessage(mContext, "backup success");
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.v5_backupbutton:
			startRestore();
			break;
		default:
			break;
		}
	}
	
	/**
	 * The progress dialog is shown on the calling thread before the worker starts, so the response
	 * callback has a dialog to close. Without a network nothing is sent and only a toast appears.
	 * The error dialog's retry button calls back here and repeats the whole check.
	 */
	private void startRestore(){
		V5TraceEx.INSTANCE.clickEvent("__Page__", "App","Backup", null, null, null);
		boolean connected = AppAutoSyncTask.isNetworkAvalible(mContext);
		if(connected){
			doRestore();
			new Thread() {
				@Override
				public void run() {
					try {
						doPostAppBackup(mContext);
					} catch (Exception e) {
						LogUtil.e(THIS_FILE, "自动备份应用出错", e);
					}
				}
			}.start();
		}else{
			ToastUtil.showMessage(mContext, R.string.network_slow_message);
		}
	}
	
	/**
	 * Dismisses whatever dialog it is given. Besides being the progress dialog's cancel listener,
	 * it is called directly by the response callback with DialogUtil.getCustomDialog() to close
	 * the progress dialog.
	 */
	private DialogInterface.OnCancelListener onCancelListener=new DialogInterface.OnCancelListener(){
		@Override
		public void onCancel(DialogInterface dialog) {
			dialog.dismiss();
		}
		
	};
	
	private void doPostAppBackup(final Context context) {
		long beginTime = System.currentTimeMillis();
		V5TraceEx.INSTANCE.performanceEvent("App", "Start_Back", null, "App", "1", null, null, null, null, null, String.valueOf(beginTime));
		// The request is serialized with toData only to measure its size for the end trace event.
		// dealWith gets a callback that sets result to "1" only for a successful envelope and to
		// "0" for a failed or missing response.
		AmsInteraction.AmsRequest backupRequest = new InterBackUpData.Request(context);
		String backupData = backupRequest.toData();
		// A null payload counts as 0. The length is in bytes of the platform default charset, so a
		// multi-byte character adds more than 1.
		final long size = (backupData == null ? 0 : backupData.getBytes().length);
		AmsAgent.dealWith(backupRequest, new AmsAgent.ResponseEvent(){
			@Override
			public void closeDeal(AmsInteraction.AmsResponse res) {
				// Closes the progress dialog before any result dialog is shown.
				onCancelListener.onCancel(DialogUtil.getCustomDialog());
				String result = "0";
				if(res != null){
					if(res.envelop.succ){
						showSuccessDialog();
						LogUtil.d(THIS_FILE,"app auto back up success");	
						long finishTime = System.currentTimeMillis();
						setBackUpTime(finishTime);
						// Saved under the key that resume reads, so the label shows this time
						// again after the view is resumed.
						SettingTools.saveLong("LAST_APP_AUTO_BACKUP_TIME", finishTime);
						result = "1";
					}else{
						showErrorDiaLog();
						LogUtil.d(THIS_FILE,"app auto back up failed");
						result = "0";
					}
				}else{
					showErrorDiaLog();
					LogUtil.e(THIS_FILE, "app auto back up no response");
					result = "0";
				}
				long endTime = System.currentTimeMillis();
				// The duration is endTime - beginTime in milliseconds. A callback 2500 ms after
				// the start reports "2500", together with the payload size and the start
				// timestamp.
				V5TraceEx.INSTANCE.performanceEvent("App", "End_Back", null, "App", "1", result, null, null, String.valueOf((endTime - beginTime)), String.valueOf(size), String.valueOf(beginTime));
			}
			
		});
	}
	
	
	private void doRestore(){
		Context context= mContext;;
		String message = mContext.getString(R.string.backup_dialog_content);
		// Opens the progress dialog with an empty title and onCancelListener; the callback in
		// doPostAppBackup closes it.
		DialogUtil.setAppBackUpDialog(context,"", message,null,null,null, onCancelListener, false, 0);
	}
	
	private void setBackUpTime(long lastBackUpTime){
		Date  date = new Date(lastBackUpTime);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String datetime = format.format(date);		
		// Formatting a Date with this pattern gives a non-empty string, so the label here takes
		// the last-backup-time form.
		if(TextUtils.isEmpty(datetime)){
			backUpTime.setText(R.string.app_not_backup);
		}else{
			String time = String.format(getResources().getString(R.string.moudle_last_backup_time), datetime);
			backUpTime.setText(time);		
		}
	}
	
	
	private void showSuccessDialog(){
		final IconMsgDialog finishDialog = new IconMsgDialog(mContext,mContext.getString(R.string.v5_backupinfocard_btn_backupdone));
		finishDialog.setPositiveButton(mContext.getString(R.string.dialog_confirm), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finishDialog.dismiss();
			}
		});
		DialogUtil.showDialog(finishDialog);
		// The button text color is applied after the dialog has been shown.
		finishDialog.setBtnTextColor(mContext.getResources().getColor(R.color.new_style_color));
	}
	
	private void showErrorDiaLog(){
		final IconMsgDialog errorDialog = new IconMsgDialog(mContext,mContext.getString(R.string.app_backup_failed),R.drawable.task_finish_error_dialog_icon);
		errorDialog.setPositiveButton(mContext.getString(R.string.dialog_retry), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				errorDialog.dismiss();
				// Retry dismisses this dialog first, then starts the whole backup again, with a
				// new network check and a new progress dialog.
				startRestore();
			}
		});
		errorDialog.setNegativeButton(mContext.getString(R.string.exit_dialog_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				errorDialog.dismiss();
				
			}
		});
		DialogUtil.showDialog(errorDialog);
		errorDialog.setBtnTextColor(Color.parseColor("#333333"),mContext.getResources().getColor(R.color.new_style_color));
	}

}
