/*
 * Keeps a single app-wide object that watches the device's contacts, SMS/MMS, call log and
 * external image/video stores, and also tracks some UI-state flags. `init()` registers all four
 * content observers; each register method first unregisters the same observer so repeated calls do
 * not stack registrations. `setUiRuning(true)` registers this object as a screen on/off receiver,
 * but only when password protection is on; `setUiRuning(false)` unregisters it. While it is
 * registered, a screen-off broadcast marks the password as no longer passed.
 */
package com.lenovo.leos.cloud.sync.common.auto;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.UIv5.util.PermissionHelper;
import com.lenovo.leos.cloud.sync.common.autoUploadPhoto.PhotoObserver;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.settings.activity.PasswordProtectActivity;

public final class LeSyncAppInitWork extends BroadcastReceiver {
		
	/**
	 * Set once in the constructor to the application context, so the long-lived singleton does not
	 * hold on to an activity.
	 */
	Context context = null;
	// 是否前台运行
	private boolean uiRuning = false;
	//// 是否启动主页面
	private boolean startMainActivity = false;
	// 是否启动磁盘主页
	private boolean startDiskMainActivity = false;

	/**
	 * Only read and written through its accessors in this class; nothing here acts on it.
	 */
	private boolean notifyRuning = false;

	/**
	 * Created lazily by `getInstance`; the context passed on the first call is the one kept, and
	 * later contexts are ignored.
	 */
	private static LeSyncAppInitWork single = null;

    /**
     * Tracks whether this object is currently registered as a broadcast receiver, so registration
     * and unregistration each happen at most once in a row; `unregisterReceiver` throws for a
     * receiver that is not registered.
     */
    private boolean regedited = false;

	private LeSyncAppInitWork(Context context)
	{
		// Any Context works here, because only its application context is kept.
		this.context = context.getApplicationContext();
	}
	
	public boolean isUiRuning() {
		return uiRuning;
	}
	
	/**
	 * 收集前台状态
	 */
	
	public void setUiRuning(boolean uiRuning) {
		this.uiRuning = uiRuning;
        // Entering the foreground adds the screen receiver only when password protection is on;
        // leaving it clears `startMainActivity` and always tries to remove the receiver.
        if(uiRuning){
            if(PasswordProtectActivity.isPasswordProtected(context)){
                checkRegActionScreenOff();
            }
        }else{
            setStartMainActivity(false);
            unRegActionScreenOff();
        }
	}
	
	public void UIRunning() {
		setUiRuning(true);
	}

	public void NoUIRunning() {
		setUiRuning(false);
	}

	public boolean isStartMainActivity() {
		return startMainActivity;
	}

	public void setStartMainActivity(boolean startMainActivity) {
		this.startMainActivity = startMainActivity;
	}

	public boolean isStartDiskMainActivity() {
		return startDiskMainActivity;
	}

	public void setStartDiskMainActivity(boolean startDiskMainActivity) {
		this.startDiskMainActivity = startDiskMainActivity;
	}

    public boolean isNotifyRuning() {
		return notifyRuning;
	}

	public void setNotifyRuning(boolean notifyRuning) {
		this.notifyRuning = notifyRuning;
	}

	/**
	 * 单例模式
	 */
	synchronized public static LeSyncAppInitWork getInstance(Context ctx)
	{
		// Runs under the class lock, so two threads cannot both create an instance.
		if(single == null)
		{
			single = new LeSyncAppInitWork(ctx);
		}
		
		return single;
	}
	
	synchronized public static LeSyncAppInitWork I()
	{
		// Uses the same class lock as `getInstance`; the nested call is fine because Java monitors
		// are re-entrant.
		return getInstance(TheApp.getApp());
	}
	
	/**
	 * 
	 *  初始化
	 */
	public LeSyncAppInitWork init()
	{
		//注册联系人的observer
		this.registerContactObserver();
		//注册短信的observer
		this.registerSmsObserver();
		//注册通话记录的observer
		this.registerCalllogObserver();
        this.registeImageObserver();

        // Returning this lets callers write `getInstance(ctx).init()` in one expression.
        return this;
	}

    public void registeImageObserver() {
		LogUtil.d("AutoSyncService", "registeObserver PhotoObserver...");
		// 注册monitor
		PhotoObserver photoObserver = PhotoObserver.getInstance(new Handler(), context);
		ContentResolver contentResolver = context.getContentResolver();
		// Removing the observer first keeps repeated calls from registering it twice; the one
		// observer then receives changes for both images and videos, including descendant URIs.
		contentResolver.unregisterContentObserver(photoObserver);
		contentResolver.registerContentObserver(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true,
				photoObserver);
		contentResolver.registerContentObserver(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true,
				photoObserver);
	}

    public void unregisteImageObserver() {
        LogUtil.d("AutoSyncService", "unregisteObserver PhotoObserver...");
        PhotoObserver photoObserver = PhotoObserver.getInstance(new Handler(), context);
        ContentResolver contentResolver = context.getContentResolver();
        // A single unregister call removes both the image and the video registrations, because
        // they share one observer object.
        contentResolver.unregisterContentObserver(photoObserver);
    }
	
	/**
	 * 注册联系人监听
	 */
	public void registerContactObserver(){
        // Without contacts read/write permission this returns silently, and any earlier
        // registration is left as it was.
        if(!PermissionHelper.isContactCanReadAndWrite(context)) return;
		LogUtil.d("AutoSyncService", "register contact content observer...");
		ContactObserver contactObserver = ContactObserver.getInstance(new Handler(),context);
		ContentResolver contentResolver = context.getContentResolver();
		contentResolver.unregisterContentObserver(contactObserver);
		contentResolver.registerContentObserver(
                ContactsContract.Data.CONTENT_URI, true, contactObserver);
	}
	
	/**
	 * 反注册联系人监听
	 */
	public void unregisterContactObserver(){
		LogUtil.d("AutoSyncService", "unregister contact content observer...");
		ContactObserver contactObserver = ContactObserver.getInstance(new Handler(),context);
		context.getContentResolver().unregisterContentObserver(contactObserver);
	}
		
	/**
	 * 注册短信监听
	 */
	public void registerSmsObserver(){
		LogUtil.d("AutoSyncService", "register sms content observer...");
        SmsObserver smsObserver = SmsObserver.getInstance(new Handler(),context);
		ContentResolver cr = context.getContentResolver();
        // The same observer is registered below on two URIs: plain SMS and the combined SMS/MMS
        // conversations.
        cr.unregisterContentObserver(smsObserver);
		cr.registerContentObserver(Uri.parse("content://sms"),true, smsObserver);
        cr.registerContentObserver(Uri.parse("content://mms-sms/conversations"),true, smsObserver);
	}
	
	/**
	 * 反注册短信监听
	 */
	public void unregisterSmsObserver(){
		LogUtil.d("AutoSyncService", "unregister sms observer");
		SmsObserver smsObserver = SmsObserver.getInstance(new Handler(),context);
		context.getContentResolver().unregisterContentObserver(smsObserver);
	}
	
	/**
	 * 注册通话记录监听
	 */
	public void registerCalllogObserver() {
        // Without call-log permission this returns silently, the same way the contact method does.
        if(!PermissionHelper.isCalllogCanReadAndWrite(context)) return;
		LogUtil.d("AutoSyncService", "register calllog observer");
        CalllogObserver calllogObserver=CalllogObserver.getInstance(new Handler(),context);
		ContentResolver cr = context.getContentResolver();
        cr.unregisterContentObserver(calllogObserver);
		cr.registerContentObserver(CallLog.CONTENT_URI,true,calllogObserver);
	}
	
	/**
	 * 反注册通话记录监听
	 */
	public void unregisterCalllogObserver() {
		LogUtil.d("AutoSyncService", "unregister calllog observer");
		ThreadUtil.logThreadSignature();
        CalllogObserver calllogObserver = CalllogObserver.getInstance(new Handler(),context);
		context.getContentResolver().unregisterContentObserver(calllogObserver);
	}

    /**
     * Synchronized on the instance together with `unRegActionScreenOff`, so the `regedited` flag
     * and the real registration state change together.
     */
    synchronized public void checkRegActionScreenOff(){
        if(!regedited) {
            try {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
                intentFilter.addAction(Intent.ACTION_SCREEN_ON);
                // Registers this singleton itself as the receiver. If registration throws, the
                // error is logged and `regedited` stays false, so a later call will try again.
                context.registerReceiver(this, intentFilter);
                regedited = true;
            }catch (Exception e){
                LogUtil.d("AppInitWork","checkRegActionScreenOff exception",e);
            }
        }
    }

    synchronized public void unRegActionScreenOff(){
        if(regedited) {
            context.unregisterReceiver(this);
            regedited = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Screen-on is in the filter but is ignored; only screen-off resets the password-passed
        // flag.
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            ApplicationUtil.setPasswordPassed(false);
        }
    }
}
