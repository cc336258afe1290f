/*
 * Lazily created singleton that performs app start-up work. init shortens the JVM DNS cache
 * lifetime to 60 seconds and asks the media scanner to rescan the external storage root. The two
 * running flags are plain state that callers read and set.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.File;
import java.security.Security;

public class AppInitWork {
	
	private static AppInitWork single = null;
	Context context = null;
	private boolean uiRuning = false;
	private boolean notifyRuning = false;
	private AppInitWork(){
		context = ContextUtil.getContext();
	}
	
	
	public boolean isUiRuning() {
		return uiRuning;
	}

	public void setUiRuning(boolean flag) {
		uiRuning = flag;
	}

	public boolean isNotifyRuning() {
		return notifyRuning;
	}

	public void setNotifyRuning(boolean flag) {
		notifyRuning = flag;
	}

	/**
	 * Synchronized so concurrent first calls share one instance; the Context is taken from
	 * ContextUtil when that instance is created.
	 */
	public static synchronized AppInitWork getInstance(){
		if(single == null){
			single = new AppInitWork();
		}
		return single;
	}
	
	public void init(){
		//修改DNS缓存刷新时间为1分钟
		Security.setProperty("networkaddress.cache.ttl" , "60");
		//发送广播，通知媒体库扫描存储卡文件
		File file = Environment.getExternalStorageDirectory();
		if(file!=null&&file.exists()){
			refreshMediaStorage(file.getPath());
		}
	}
	public void refreshMediaStorage(String path){
		if (Build.VERSION.SDK_INT < 19 ) { 
				// 4.4以下版本
		       Uri mUri =  Uri.parse("file://" + path); 
		       context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, mUri)); 
		} else { 
				// 4.4及以上版本
			Uri mUri =  Uri.parse("file://" + path); 
			context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_DIR", mUri)); 
		} 
	}
}
