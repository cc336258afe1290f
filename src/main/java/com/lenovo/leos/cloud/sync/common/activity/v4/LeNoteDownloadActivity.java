/*
 * Helps the user get a note app installed. On create it hides the download button and calls
 * doDownload, which picks one of three paths. If the shared RecommendAppTask is already running,
 * only a toast is shown. On Wi-Fi it starts a download and install at once on a new thread.
 * Otherwise it shows the button, and a click starts a download through an intent, also on a new
 * thread.
 */
package com.lenovo.leos.cloud.sync.common.activity.v4;

import android.os.Bundle;
import android.view.View;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.recommend.RecommendAppTask;
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.util.Networks;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;

public class LeNoteDownloadActivity extends BaseActivity {

	private View downBtn;
	
	@Override
	protected void onCreateBody(Bundle savedInstanceState) {
		setContentView(R.layout.v4_lenote_download);
		setTitle(R.string.setting_le_note);
		downBtn = findViewById(R.id.downBtn);
		// The button stays hidden unless the device is off Wi-Fi; only that branch of doDownload
		// makes it visible.
		downBtn.setVisibility(View.GONE);
		doDownload();
	}
	
	private void doDownload(){
		// This check comes first, so a task that is already running gets a toast and no second
		// download is started.
		if(RecommendAppTask.getInstance().isRunning()){
			ToastUtil.showMessage(getApplicationContext(), R.string.setting_le_note_running_tips);
		}else if(Networks.isWIFI(getApplicationContext())){
			ToastUtil.showMessage(getApplicationContext(), R.string.setting_le_note_none_tips);
			ThreadUtil.runOnNewThread(new Runnable(){

				@Override
				public void run() {
					int code = RecommendAppTask.getInstance().startDownAndInstallByUrl("com.lenovo.supernote", "https://appstore.example/adpserver/GetVIByAKSimpFPC?AppKey=YOUR_APP_KEY&ChannelKey=YOUR_CHANNEL_KEY");
					// -1 means no toast: any code other than 0, 1 or 2 shows nothing. For example,
					// code 1 picks the install-failed text.
					int msg=-1;
					if(code==2)
						msg = R.string.setting_le_note_dn_failed_tips;
					else if(code==1)
						msg = R.string.setting_le_note_install_failed_tips;
					else if(code==0)
						msg = R.string.setting_le_note_install_success_tips;
					if(msg!=-1){
						ToastUtil.showMessage(getApplicationContext(), msg);
					}
				}
			});
		}else{
			downBtn.setVisibility(View.VISIBLE);
			downBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					ThreadUtil.runOnNewThread(new Runnable(){

						@Override
						public void run() {
							ToastUtil.showMessage(getApplicationContext(), R.string.setting_le_note_none_tips);
							int code = RecommendAppTask.getInstance().startDownForIntent(LeNoteDownloadActivity.this, "com.lenovo.supernote", "https://appstore.example/adpserver/GetVIByAKSimpFPC?AppKey=YOUR_APP_KEY&ChannelKey=YOUR_CHANNEL_KEY");
							// Only code 2, a download failure, is reported here; any other result
							// of the intent-based download shows nothing.
							if(code==2)
							ToastUtil.showMessage(getApplicationContext(), R.string.setting_le_note_dn_failed_tips);
						}
						
					});
				}
			});
		}
	}
}
