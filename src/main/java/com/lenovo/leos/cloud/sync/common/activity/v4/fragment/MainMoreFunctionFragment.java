/*
 * Shows a grid of function icons with labels and sends each tap to a backup, restore, settings,
 * update or companion-app flow. `showAllItemIcon(true, …)` reveals the items in three batches
 * chained through `mHandler`, 200 ms apart, and blocks clicks and view-pager scrolling until a
 * fourth message fires. Hiding happens at once. `mIconShow` and `mIsAnimate` carry the latest
 * request to the delayed handler messages. `onClick` picks a flow by view id: the cloud items
 * first pass a login check, and the SD-card items first check that no task is running. `initView`
 * must run after `createBodyView`, because it reads `mRootView`.
 */
package com.lenovo.leos.cloud.sync.common.activity.v4.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.recommend.RecommendAppTask;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.CloudOnekeyBackupActivity;
import com.lenovo.leos.cloud.sync.common.activity.CloudOnekeyRestoreActivity;
import com.lenovo.leos.cloud.sync.common.activity.OnekeyBackupActivity;
import com.lenovo.leos.cloud.sync.common.activity.sdcard.SDHistoryActivity;
import com.lenovo.leos.cloud.sync.common.activity.sdcardHolder.SdcardTaskHolderManager;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.activity.v4.LeNoteDownloadActivity;
import com.lenovo.leos.cloud.sync.common.activity.v4.MainActivityV4;
import com.lenovo.leos.cloud.sync.common.activity.v4.SyncToPcActivity;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.DrawableUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.common.util.VersionUpdateUtil;
import com.lenovo.leos.cloud.sync.photo.util.checksum.AutoImageChecksumFactory;
import com.lenovo.leos.cloud.sync.settings.activity.SafeLockSetting;

public class MainMoreFunctionFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Created in `createBodyView` with the fragment's context; the three login-gated click
	 * branches use it.
	 */
	private LoginAuthenticator loginAuthenticator;
	private View mRootView;
	private ImageView mAllBackupImg;
	private ImageView mAllRestoreImg;
	private ImageView mSafeLockImg;
    private ImageView mBackupSDImg;
    private ImageView mRestoreSDImg;
	private ImageView mUpdateImg;
	private ImageView mBackPcImg;
	private ImageView mRestorePcImg;
	private ImageView mLeNoteImg;
	private View mAllBackupTV;
	private View mAllRestoreTV;
	private View mSafeLockTV;
	private View mBackupSDTV;
    private View mRestoreSDTV;
	private View mUpdateTV;
	private View mBackPcTV;
	private View mRestorePcTV;
	private View mLeNoteTv;
	/**
	 * Badge on the update item; `initView` starts it GONE, and `checkUpdatePoit` or the update
	 * callback in `onClick` can show it.
	 */
	private View mUpdatePoit;
	/**
	 * Set in `initView` from the SDK level; when false, the note item is neither revealed by the
	 * staggered sequence nor reacts to clicks.
	 */
	private boolean mNeedLeNote;
	/**
	 * Shared singleton; its `isRunning` state keeps a second tap from starting another download
	 * while one is in progress.
	 */
	private RecommendAppTask mAppTask = RecommendAppTask.getInstance();
	
	private static final int ANIM_DURATION = 200;
	private static final int DELAY_ANIM = 200;
	/**
	 * `mIconShow` and `mIsAnimate` hold the last arguments of `showAllItemIcon`, so handler
	 * messages firing later still apply that request.
	 */
	private boolean mIconShow = true;
	private boolean mIsAnimate = false;
	/**
	 * False from the start of a reveal sequence until message 4 arrives; `canClick` reports it.
	 */
	private boolean mCanClick = true;
	
	@Override
    protected View createBodyView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// `attachToRoot` is false because the returned view is handed back to the caller to
		// attach.
		mRootView = inflater.inflate(R.layout.v4_fragment_main_more_function, container, false);
		loginAuthenticator = new LoginAuthenticator(context);
		return mRootView;
	}
	
	// Shows the item rows one after another; message 4 re-enables clicks and paging
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				setIconVisible(mAllBackupImg, mIconShow, mIsAnimate);
				setTextVisible(mAllBackupTV, mIconShow, mIsAnimate);
				setIconVisible(mAllRestoreImg, mIconShow, mIsAnimate);
				setTextVisible(mAllRestoreTV, mIconShow, mIsAnimate);
				setIconVisible(mSafeLockImg, mIconShow, mIsAnimate);
				setTextVisible(mSafeLockTV, mIconShow, mIsAnimate);
				// Each batch queues the next, so the rows appear in order without the caller
				// scheduling them.
				sendEmptyMessageDelayed(2, DELAY_ANIM);
				break;
			case 2:
			    setIconVisible(mBackupSDImg, mIconShow, mIsAnimate);
                setTextVisible(mBackupSDTV, mIconShow, mIsAnimate);
                setIconVisible(mRestoreSDImg, mIconShow, mIsAnimate);
                setTextVisible(mRestoreSDTV, mIconShow, mIsAnimate);
				setIconVisible(mUpdateImg, mIconShow, mIsAnimate);
				setTextVisible(mUpdateTV, mIconShow, mIsAnimate);
				// Runs in the same batch as the update icon, so the badge appears together with
				// its item.
				checkUpdatePoit();
				sendEmptyMessageDelayed(3, DELAY_ANIM);
				break;
			case 3:
				setIconVisible(mBackPcImg, mIconShow, mIsAnimate);
				setTextVisible(mBackPcTV, mIconShow, mIsAnimate);
				setIconVisible(mRestorePcImg, mIconShow, mIsAnimate);
				setTextVisible(mRestorePcTV, mIconShow, mIsAnimate);
				if(mNeedLeNote){
				    setIconVisible(mLeNoteImg, mIconShow, mIsAnimate);
    				setTextVisible(mLeNoteTv, mIconShow, mIsAnimate);
				}
				// Timeline of one reveal: message 1 at 0 ms, 2 at 200 ms, 3 at 400 ms, 4 at 700
				// ms. The last batch's 200 ms animation ends at 600 ms, before clicks resume.
				sendEmptyMessageDelayed(4, DELAY_ANIM + 100);
				break;
			case 4:
				mCanClick = true;
				if (context instanceof MainActivityV4) {
					((MainActivityV4) context).setViewPagerCanScroll(true);
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Showing starts the staggered chain, while hiding sets every item invisible immediately;
	 * `mCanClick` is left as it was when hiding.
	 */
	public void showAllItemIcon(boolean show, boolean isAnimate){
		mIconShow = show;
		mIsAnimate = isAnimate;
		if(show){
			mCanClick = false;
			// Drops any batch still pending from an earlier call, so two chains cannot interleave
			// or re-enable clicks early.
			mHandler.removeCallbacksAndMessages(null);
			mHandler.sendEmptyMessage(1);
		}else{
			setIconVisible(mAllBackupImg, show, isAnimate);
			setIconVisible(mAllRestoreImg, show, isAnimate);
			setIconVisible(mBackupSDImg, show, isAnimate);
			setIconVisible(mRestoreSDImg, show, isAnimate);
			setIconVisible(mSafeLockImg, show, isAnimate);
			setIconVisible(mUpdateImg, show, isAnimate);
			setIconVisible(mBackPcImg, show, isAnimate);
			setIconVisible(mRestorePcImg, show, isAnimate);
			setTextVisible(mAllBackupTV, show, isAnimate);
			setTextVisible(mAllRestoreTV, show, isAnimate);
			setTextVisible(mBackupSDTV, show, isAnimate);
            setTextVisible(mRestoreSDTV, show, isAnimate);
			setTextVisible(mSafeLockTV, show, isAnimate);
			setTextVisible(mUpdateTV, show, isAnimate);
			setIconVisible(mUpdatePoit, show, isAnimate);
			// The PC labels, the badge and the note label are hidden with the icon scale effect
			// rather than the text fade.
			setIconVisible(mBackPcTV, show, isAnimate);
			setIconVisible(mRestorePcTV, show, isAnimate);
			if(mNeedLeNote){
    			setIconVisible(mLeNoteImg, show, isAnimate);
    			setIconVisible(mLeNoteTv, show, isAnimate);
			}
		}
	}
	
	public boolean canClick(){
		return mCanClick;
	}
	
	/**
	 * Scales the view from or to nothing around its centre. For example, a 96 by 64 px icon pivots
	 * at (48, 32). Sizes are read at call time, so a view not yet laid out has width 0 and pivots
	 * at its top-left corner.
	 */
	private void setIconVisible(View icon, boolean show, boolean anim) {
		if (icon!=null) {
			Animation visibleAnim = null;
			if (anim)  {
				visibleAnim = new ScaleAnimation(0, 1,
                        0, 1, icon.getWidth()>>1, icon.getHeight()>>1);
				visibleAnim.setDuration(ANIM_DURATION);
			}
			Animation invisibleAnim = null;
			if (anim) {
				invisibleAnim = new ScaleAnimation(1, 0,
                        1, 0, icon.getWidth()>>1, icon.getHeight()>>1);
				invisibleAnim.setDuration(ANIM_DURATION);
			}
			setViewVisible(icon, show, anim, visibleAnim, invisibleAnim);
		}
	}
	
	/**
	 * Fades instead of scaling; it is otherwise the same as `setIconVisible`.
	 */
	private void setTextVisible(View text, boolean show, boolean anim) {
		if (text!=null) {
			Animation visibleAnim = null;
			if (anim) {
				visibleAnim = new AlphaAnimation(0f, 1f);
				visibleAnim.setDuration(ANIM_DURATION);
			}
			Animation invisibleAnim = null;
			if (anim) {
				invisibleAnim = new AlphaAnimation(1f, 0f);
				invisibleAnim.setDuration(ANIM_DURATION);
			}
			setViewVisible(text, show, anim, visibleAnim, invisibleAnim);
		}
	}
	
	/**
	 * Acts only when the visibility actually changes, so repeated calls do not restart an
	 * animation. A GONE view counts as not visible and is shown too. Hiding uses INVISIBLE, so
	 * each item keeps its place in the layout.
	 */
	private void setViewVisible(View view, boolean show, boolean anim, Animation visibleAnim, Animation invisibleAnim) {
		if (show) {
			if (view.getVisibility() != View.VISIBLE) {
				if (anim && visibleAnim != null) {
					view.startAnimation(visibleAnim);
				}
				view.setVisibility(View.VISIBLE);
			}
		} else {
			if (view.getVisibility() != View.INVISIBLE) { 
				if (anim && invisibleAnim != null) {
					view.startAnimation(invisibleAnim);
				}
				view.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// Only the icons have this listener set in `initView`, so label taps never reach here.
		switch (v.getId()) {
		case R.id.function_all_backup_img:
			// Login is checked with an empty string argument. Success opens the screen, failure
			// goes to `processAuthFail`, and an unreachable server gives no feedback.
			loginAuthenticator.hasLogin("", new LoginAuthenticator.Callback() {
				@Override
				public void onSuccess(String userToken, String userName) {
					// Stops the image checksum comparison held by the factory singleton before the
					// backup screen opens.
					AutoImageChecksumFactory.getInstance().stopCompare();
					openActivity(CloudOnekeyBackupActivity.class);
				}

				@Override
				public void onFail(int errorCode, String errorMessage) {
					processAuthFail(errorCode, errorMessage);
				}

				@Override
				public void onServerUnReachable() {
				}
			});
			break;
		case R.id.function_all_restore_img:
			loginAuthenticator.hasLogin("", new LoginAuthenticator.Callback() {
				@Override
				public void onSuccess(String userToken, String userName) {
					openActivity(CloudOnekeyRestoreActivity.class);
				}

				@Override
				public void onFail(int errorCode, String errorMessage) {
					processAuthFail(errorCode, errorMessage);
				}

				@Override
				public void onServerUnReachable() {
				}
			});
			break;
		case R.id.function_safe_lock_img:
		    loginAuthenticator.hasLogin("", new LoginAuthenticator.Callback() {
                @Override
                public void onSuccess(String userToken, String userName) {
                    openActivity(SafeLockSetting.class);
                }
                @Override
                public void onFail(int errorCode, String errorMessage) {
                    processAuthFail(errorCode, errorMessage);
                }
                @Override
                public void onServerUnReachable() {
                }
            });
			break;
		case R.id.function_backup_sd_img:
			doSdcardBackup();
			break;
		case R.id.function_restore_sd_img:
			doSdcardRestore();
			break;
		case R.id.function_update_img:
		    // The callback is registered before the check starts so its result reaches it. It
		    // posts to the UI thread because it changes a view's visibility.
		    VersionUpdateUtil.setUpdateCallBack(new VersionUpdateUtil.UpdateCallBack() {
                @Override
                public void findNewVersion(final boolean isUpdate) {
                    ThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mUpdatePoit.setVisibility(isUpdate ? View.VISIBLE : View.GONE);
                        }
                    });
                }
            });
			VersionUpdateUtil.autoVersionByMenu(getActivity());
			break;
		case R.id.function_backup_pc_img:
			// Both PC items open the same activity; only the boolean extra differs, true here and
			// false for restore.
			Intent backupPcIntent = new Intent();
			backupPcIntent.setClass(context, SyncToPcActivity.class);
			backupPcIntent.putExtra("intent_backup_to_pc", true);
			startActivity(backupPcIntent);
			break;
		case R.id.function_restore_pc_img:
			Intent restorePcIntent = new Intent();
			restorePcIntent.setClass(context, SyncToPcActivity.class);
			restorePcIntent.putExtra("intent_backup_to_pc", false);
			startActivity(restorePcIntent);
			break;
		case R.id.function_lenote_img:
		    // When the SDK check in `initView` failed, the tap does nothing.
		    if(mNeedLeNote){
    		    try {
    		        // `getLaunchIntentForPackage` returns null when no launchable app exists for
    		        // the package. Any exception from the lookup or the launch goes to the catch
    		        // branch.
    		        Intent LaunchIntent = context.getPackageManager().getLaunchIntentForPackage("com.lenovo.supernote");
                    startActivity(LaunchIntent);
    		    } catch (Exception e) {
    		        // App not installed: download and install it in the background
    		        if(mAppTask.isRunning()){
    		            ToastUtil.showMessage(context, R.string.setting_le_note_running_tips);
    		        }else{
        		        ToastUtil.showMessage(context, R.string.setting_le_note_none_tips);
        		        openActivity(LeNoteDownloadActivity.class);
                        // The download and install call blocks until it returns a code, so it runs
                        // off the UI thread.
                        ThreadUtil.runOnNewThread(new Runnable() {
                            
                            @Override
                            public void run() {
                                int result = mAppTask.startDownAndInstallByUrl("com.lenovo.supernote",
                                        "https://updates.example/adpserver/GetVIByAKSimpFPC?AppKey=YOUR_APP_KEY&ChannelKey=app_lenovopim");
                                // -1 marks "no message". Codes 0, 1 and 2 each map to a string
                                // resource, and any other code shows nothing.
                                int tipText = -1;
                                if (result == 2) {
                                    tipText = R.string.setting_le_note_dn_failed_tips;
                                } else if (result == 1) {
                                    tipText = R.string.setting_le_note_install_failed_tips;
                                } else if (result == 0) {
                                    tipText = R.string.setting_le_note_install_success_tips;
                                }
                                if (tipText != -1) {
                                    ToastUtil.showMessage(context, tipText);
                                }
                            }
                        });
    		        }
    		    }
		    }
            break;
		}
	}
	
	private void doSdcardBackup() {
		// Both task managers are consulted; if either reports a running task, the user only gets a
		// toast and no screen opens.
		if (SdcardTaskHolderManager.isTaskRunning() || TaskHoldersManager.isTaskRunning(true)) {
			ToastUtil.showMessage(context, getString(R.string.onekey_running_msg));
		} else {
			startActivity(new Intent(context, OnekeyBackupActivity.class));
		}
	}
	
	private void doSdcardRestore() {
		if (SdcardTaskHolderManager.isTaskRunning() || TaskHoldersManager.isTaskRunning(true)) {
			ToastUtil.showMessage(context, getString(R.string.onekey_running_msg));
		} else {
			startActivity(new Intent(context, SDHistoryActivity.class));
		}
	}

	/**
	 * Posts to the UI thread because it shows toasts and dialogs. Code 2 shows a fixed message and
	 * then falls through, so a non-empty `errorMessage` adds a second toast. Code 1 shows the
	 * network dialog and returns, so `errorMessage` is skipped.
	 */
	protected void processAuthFail(final int errorCode, final String errorMessage) {
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (errorCode == 2) {
	                String message = context.getString(R.string.lenovouser_psauthen_error9);
	                ToastUtil.showMessage(context, message);
				}

				if (errorCode == 1) {
					Utility.showNetDialog(context);
					return;
				}

				if (!TextUtils.isEmpty(errorMessage)) {
					ToastUtil.showMessage(context, errorMessage);
				}
			}
		});
	}

	/**
	 * Plain explicit intent with no extras; the login-gated branches use it on success.
	 */
	private void openActivity(Class<?> cls) {
		Intent openAbout = new Intent(context, cls);
		startActivity(openAbout);
	}

	/**
	 * Each icon gets a state drawable and this fragment as click listener. The labels are only
	 * looked up, for the show and hide animations.
	 */
	@Override
	protected void initView() {
		mAllBackupImg = (ImageView) mRootView.findViewById(R.id.function_all_backup_img);
		mAllBackupImg.setImageDrawable(DrawableUtil.getStateDrawable(context, R.drawable.more_all_backup));
		mAllBackupImg.setOnClickListener(this);
		
		mAllRestoreImg = (ImageView) mRootView.findViewById(R.id.function_all_restore_img);
		mAllRestoreImg.setImageDrawable(DrawableUtil.getStateDrawable(context, R.drawable.more_all_restore));
		mAllRestoreImg.setOnClickListener(this);
		
		mBackupSDImg = (ImageView) mRootView.findViewById(R.id.function_backup_sd_img);
		mBackupSDImg.setImageDrawable(DrawableUtil.getStateDrawable(context, R.drawable.more_backup_sd));
		mBackupSDImg.setOnClickListener(this);
		
		mRestoreSDImg = (ImageView) mRootView.findViewById(R.id.function_restore_sd_img);
		mRestoreSDImg.setImageDrawable(DrawableUtil.getStateDrawable(context, R.drawable.more_restore_sd));
		mRestoreSDImg.setOnClickListener(this);
		
		mSafeLockImg = (ImageView) mRootView.findViewById(R.id.function_safe_lock_img);
		mSafeLockImg.setImageDrawable(DrawableUtil.getStateDrawable(context, R.drawable.more_safe_lock));
		mSafeLockImg.setOnClickListener(this);
		
		mUpdateImg = (ImageView) mRootView.findViewById(R.id.function_update_img);
		mUpdateImg.setImageDrawable(DrawableUtil.getStateDrawable(context, R.drawable.more_update));
		mUpdateImg.setOnClickListener(this);
		
		mLeNoteImg = (ImageView) mRootView.findViewById(R.id.function_lenote_img);
		mLeNoteImg.setImageDrawable(DrawableUtil.getStateDrawable(context, R.drawable.more_le_note));
		mLeNoteImg.setOnClickListener(this);
		
		mBackPcImg = (ImageView) mRootView.findViewById(R.id.function_backup_pc_img);
		mBackPcImg.setImageDrawable(DrawableUtil.getStateDrawable(context, R.drawable.backup_to_pc));
		mBackPcImg.setOnClickListener(this);
		
		mRestorePcImg = (ImageView) mRootView.findViewById(R.id.function_restore_pc_img);
		mRestorePcImg.setImageDrawable(DrawableUtil.getStateDrawable(context, R.drawable.restore_from_pc));
		mRestorePcImg.setOnClickListener(this);
		
		mAllBackupTV = mRootView.findViewById(R.id.function_all_backup_tv);
		mAllRestoreTV = mRootView.findViewById(R.id.function_all_restore_tv);
		mBackupSDTV = mRootView.findViewById(R.id.function_backup_sd_tv);
        mRestoreSDTV = mRootView.findViewById(R.id.function_restore_sd_tv);
		mSafeLockTV = mRootView.findViewById(R.id.function_safe_lock_tv);
		mUpdateTV = mRootView.findViewById(R.id.function_update_tv);
		mLeNoteTv = mRootView.findViewById(R.id.function_lenote_tv);
		mBackPcTV = mRootView.findViewById(R.id.function_backup_pc_tv);
		mRestorePcTV = mRootView.findViewById(R.id.function_restore_pc_tv);
		
		mUpdatePoit = mRootView.findViewById(R.id.function_update_point);
		// Kept hidden until `checkUpdatePoit` finds a newer stored version code.
		mUpdatePoit.setVisibility(View.GONE);
		
		// API level 14 or higher enables the note item.
		if(ApplicationUtil.getSDKVersion() >= 14)
		    mNeedLeNote = true;
		else
		    mNeedLeNote = false;
	}
	
	/**
	 * Compares the stored "updateVersionCode" (default 0) with the installed versionCode. For
	 * example, stored 120 against installed 118 shows the badge, while stored 0 against installed
	 * 118 sets it GONE.
	 */
	public void checkUpdatePoit() {
       // `getActivity` is null once the fragment is detached, and then the badge is left
       // untouched.
       if (mUpdatePoit != null && getActivity() != null) {
           int newVersionCode = SettingTools.readInt("updateVersionCode", 0);  
           Context context = getActivity().getApplicationContext();  
           String pkName = context.getPackageName(); 
           int versionCode = 0; 
           try {
               versionCode = context.getPackageManager().getPackageInfo(pkName, 0).versionCode;
               if (newVersionCode > versionCode) {
                   setIconVisible(mUpdatePoit, true, mIsAnimate);
               } else {
                   mUpdatePoit.setVisibility(View.GONE);
               }
           } catch (PackageManager.NameNotFoundException e) {
               LogUtil.w(e);
           }
       }
   }
	
}
