/*
 * Registers content observers for contacts, SMS and conversations, MMS, the call log and external
 * images when init runs. init also sets the JVM DNS cache lifetime and triggers a media rescan.
 * One instance is shared through getInstance, which keeps the Context given on its first call.
 * Each register method unregisters its observer before registering it, and each unregister method
 * removes it from every URI it watches. The two running flags are plain holders with no logic
 * here.
 */
package com.lenovo.leos.cloud.sync.common.auto;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;

import com.lenovo.leos.cloud.sync.common.autoUploadPhoto.PhotoObserver;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;

import java.security.Security;

public class AppInitWork
{
    /**
     * Set once by the constructor, since later getInstance calls ignore their argument.
     */
    Context context = null;
    private boolean uiRuning = false;
    private boolean notifyRuning = false;
    
    private AppInitWork(Context ctx){
        this.context = ctx;
        
    }
    
    public boolean isUiRuning()
    {
        return uiRuning;
    }

    public void setUiRuning(boolean uiRuning)
    {
        this.uiRuning = uiRuning;
    }

    public boolean isNotifyRuning()
    {
        return notifyRuning;
    }

    public void setNotifyRuning(boolean notifyRuning)
    {
        this.notifyRuning = notifyRuning;
    }

    private static AppInitWork single = null;
    
    /**
     * Synchronized so that two threads cannot create two instances. The first caller's Context is
     * used for every later registration.
     */
    public synchronized static AppInitWork getInstance(Context ctx){
        if(null == single){
            single = new AppInitWork(ctx);
        }
        return single;
    }
    
    public void init()
    {
        // 注册内容监听
        registerContactObserver();
        registerSmsObserver();
        registerCalllogObserver();
        registerMmsObserver();
        registeImageObserver();
        // Java security property that caches successful DNS lookups for 60 seconds, so an address
        // change is picked up within a minute.
        Security.setProperty("networkaddress.cache.ttl", "60");
        //对媒体库做刷新
        refreshMediaStorage();
        
    }
    
    /**
     * Asks for the external storage root to be rescanned by the media library. Before 4.4 this
     * broadcasts MEDIA_MOUNTED; from 4.4 on it asks the media scanner to scan the root path.
     */
    private void refreshMediaStorage() {
    	Uri mediaUri = Uri.parse("file://"+Environment.getExternalStorageDirectory());
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
    		MediaScannerConnection.scanFile(context, new String[] { mediaUri.getPath() }, null, null);
    		return;
    	}
    	context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, mediaUri));
	}

    public void registeImageObserver(){
        Log.d("AutoSyncService", "registeObserver PhotoObserver...");
        // new Handler() binds to the calling thread's Looper, so these register and unregister
        // methods must run on a thread that has one.
        PhotoObserver looker = PhotoObserver.getInstance(new Handler(), this.context);
        ContentResolver resolver = context.getContentResolver();
        // Unregistering first keeps a repeated call from adding a second registration, as long as
        // getInstance returns the same observer each time.
        resolver.unregisterContentObserver(looker);
        // Passing true also delivers changes to URIs below the images URI.
        resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, looker);
    }
    
    public void unregisteImageObserver(){
        Log.d("AutoSyncService", "unregisteObserver PhotoObserver...");
        PhotoObserver looker = PhotoObserver.getInstance(new Handler(), this.context);
        ContentResolver resolver = context.getContentResolver();
        resolver.unregisterContentObserver(looker);
    }
    
    public void registerContactObserver()
    {
        Log.d("AutoSyncService", "register contact content observer...");
        ContactObserver looker = ContactObserver.getInstance(new Handler(), this.context);
        ContentResolver resolver = context.getContentResolver();
        resolver.unregisterContentObserver(looker);
        resolver.registerContentObserver(ContactsContract.Data.CONTENT_URI, true, looker);
        
    }

    public void unregisterContactObserver()
    {
        Log.d("AutoSyncService", "unregister contact content observer...");
        ContactObserver looker = ContactObserver.getInstance(new Handler(), this.context);
        ContentResolver resolver = context.getContentResolver();
        resolver.unregisterContentObserver(looker);

    }

    public void registerSmsObserver()
    {
        Log.d("AutoSyncService", "register contact content observer...");
        SmsObserver looker = SmsObserver.getInstance(new Handler(), this.context);
        ContentResolver resolver = context.getContentResolver();
        resolver.unregisterContentObserver(looker);
        // The same observer watches both URIs, and the single unregisterContentObserver call in
        // unregisterSmsObserver drops both registrations.
        resolver.registerContentObserver(Uri.parse("content://sms"), true, looker);
        resolver.registerContentObserver(Uri.parse("content://mms-sms/conversations"), true, looker);
    }

    public void unregisterSmsObserver()
    {
        Log.d("AutoSyncService", "unregister sms observer");
        SmsObserver looker = SmsObserver.getInstance(new Handler(), this.context);
        ContentResolver resolver = context.getContentResolver();
        resolver.unregisterContentObserver(looker);
    }
    
    public void registerMmsObserver()
    {
        Log.d("AutoSyncService", "register mms observer");
        MmsObserver looker = MmsObserver.getInstance(new Handler(), this.context);
        ContentResolver resolver = context.getContentResolver();
        resolver.unregisterContentObserver(looker);
        resolver.registerContentObserver(Uri.parse("content://mms"), true, looker);
    }

    public void unregisterMmsObserver()
    {
        Log.d("AutoSyncService", "unregister mms observer");
        MmsObserver looker = MmsObserver.getInstance(new Handler(), this.context);
        ContentResolver resolver = context.getContentResolver();
        resolver.unregisterContentObserver(looker);
    }

    public void registerCalllogObserver()
    {
        Log.d("AutoSyncService", "register calllog observer");
        CalllogObserver looker = CalllogObserver.getInstance(new Handler(), this.context);
        ContentResolver resolver = context.getContentResolver();
        resolver.unregisterContentObserver(looker);
        resolver.registerContentObserver(CallLog.CONTENT_URI, true, looker);
    }

    public void unregisterCalllogObserver()
    {
        Log.d("AutoSyncService", "unregister calllog observer");
        ThreadUtil.logThreadSignature();
        CalllogObserver looker = CalllogObserver.getInstance(new Handler(), this.context);
        ContentResolver resolver = context.getContentResolver();
        resolver.unregisterContentObserver(looker);
    }

}
