/*
 * Base activity that can log page resume and pause under a page name through ReaperUtil, and that
 * closes itself when this app sends a local "finish" broadcast. onCreate initializes ReaperUtil
 * with the application context and registers the receiver; onDestroy unregisters it. Tracking runs
 * only while autoReaper is true. The page name is cached on first use and defaults to the simple
 * class name. The two static helpers make a bitmap background tile in both directions.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lenovo.leos.cloud.sync.common.compnent.MainTopBar;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;

public class SyncReaperActivity extends Activity {
	
	private String activityName;
	
	private boolean autoReaper = true;
	
	/**
	 * Each live instance registers its own copy of this receiver in onCreate, so one "finish"
	 * broadcast closes every such instance still registered.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			SyncReaperActivity.this.finish();
		}
	};
	
	/**
	 * Read again on every onResume and onPause, so a change takes effect at the next lifecycle
	 * callback.
	 */
	public void setAutoReaper(boolean autoReaper) {
		this.autoReaper = autoReaper;
	}
	
	/**
	 * A null or empty value makes getActivityName fall back to the class-derived name.
	 */
	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}
	
	/**
	 * Derives the name lazily from the runtime class, so subclasses get their own names:
	 * "a.b.MainActivity" gives "MainActivity", and a name without a dot gives "".
	 */
	private String getActivityName() {
		if (TextUtils.isEmpty(activityName)) {
			String calssName = getClass().getName();
			if (!TextUtils.isEmpty(calssName)) {
				int idx = calssName.lastIndexOf('.');
				if (idx != -1) {
					activityName = calssName.substring(idx + 1);
				} else {
					activityName = "";
				}
			} else {
				activityName = "";
			}
		}
		return activityName;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before onResume, so ReaperUtil is initialized before the first trackPageResume
		// call.
		ReaperUtil.checkOrInit(getApplicationContext());
		IntentFilter filter = new IntentFilter();
		filter.addAction("finish");
		// Registered locally, so only this app's own "finish" broadcast reaches it.
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (autoReaper) {
			ReaperUtil.trackPageResume(getActivityName());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (autoReaper) {
			ReaperUtil.trackPagePause(getActivityName());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registration in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
	}
	
	
	
	/**
	 * mutate() gives this drawable its own state, so the tile-mode change does not spread to other
	 * drawables loaded from the same resource. Backgrounds that are not bitmaps are left
	 * unchanged.
	 */
	public static void fixMainTopBarBackgroundRepeat(MainTopBar mainTopBar) {
		if (null != mainTopBar) {
			View view = mainTopBar.getBgSmotth();
			Drawable bg = view.getBackground();
			if(null != bg && bg instanceof BitmapDrawable){
				BitmapDrawable bmp = (BitmapDrawable) bg;
				bmp.mutate(); 
				bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			}
		}
	}
	
	/**
	 * Same as the MainTopBar overload, but for any view; a null view is ignored.
	 */
	public static void fixMainTopBarBackgroundRepeat(View view) {
		if (null != view) {
			Drawable bg = view.getBackground();
			if(null != bg && bg instanceof BitmapDrawable){
				BitmapDrawable bmp = (BitmapDrawable) bg;
				bmp.mutate(); 
				bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			}
		}
	}

}
