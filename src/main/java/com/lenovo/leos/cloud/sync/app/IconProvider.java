/*
 * Keeps app icons in a memory LRU cache and as PNG files in an icons directory under the app's
 * data directory. The cache is created lazily by the first get or put, sized from the device
 * memory class. asyncLoad looks in memory first; on a hit it sets the icon and notifies through
 * the handler, and on a miss it passes the request to IconDownloadManager. writeFile and readFile
 * store and load one file per package name.
 */
package com.lenovo.leos.cloud.sync.app;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.widget.ListView;

import com.lenovo.leos.cloud.sync.app.content.CloudAppInfo;
import com.lenovo.leos.cloud.sync.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.common.util.ScalingUtilities;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class IconProvider {
	
	public static final int ID_ICON_UPDATE = 256;
	
	/**
	 * Null until prepare runs on the first get or put.
	 */
	private static LruCache<String, Bitmap> lruCache;
	private static File ICON_PATH = new File(Environment.getDataDirectory().getPath() + "/data/com.lenovo.leos.cloud.sync/apps/icons");
	
	private static void prepare(Context context){
		if(context == null){
			throw new NullPointerException("context must not be null!");
		}
		int memClass = getMenClass(context);
		int cacheSize = getDefaultCacheSize(memClass);
		lruCache = new LruCache<String, Bitmap>(cacheSize){
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Entries are measured in bytes, so the cache limit is a byte count.
				return value.getRowBytes() * value.getHeight();
			}			
		};
	}

	private static int getDefaultCacheSize(int memClass) {
		// A memory class of 64 MB gives 1024*1024*64/8 = 8,388,608 bytes, one eighth of the app's
		// heap limit.
		return 1024 * 1024 * memClass / 8;
	}

	private static int getMenClass(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		return am.getMemoryClass();
	}
	
	public static Bitmap get(Context context, String packageName){
		if(lruCache == null){
			prepare(context);
		}
		Bitmap bitmap = lruCache.get(packageName);
		return bitmap;
	}
	
	public static void put(Context context, String packageName, Drawable drawable){
		if(lruCache == null){
			prepare(context);
		}
		BitmapDrawable bd = (BitmapDrawable)drawable;
		put(context, packageName, bd.getBitmap());
	}
	
	public static void put(Context context, String packageName, Bitmap bitmap){
		if(lruCache == null){
			prepare(context);
		}
		lruCache.put(packageName, bitmap);
	}
	
	public static void asyncLoad(final CloudAppInfo app, final ListView listView, final Handler handler){
		Context ctx = listView.getContext();
		Bitmap bitmap = get(ctx, app.getPackageName());
		if(bitmap != null){
			BitmapDrawable drawable = new BitmapDrawable(bitmap);
			app.setIcon(drawable);
			notifyDataChanged(app, listView, handler);
		}else{
			IconDownloadManager.addExecutor(ctx, app, listView, handler);
		}
	}
	
	public static void asyncLoad(final ListItem app, final Context ctx, final Handler handler) {
		Bitmap bitmap = get(ctx, app.getPackageName());
		if(bitmap != null){
			BitmapDrawable drawable = new BitmapDrawable(bitmap);
			if(app instanceof CloudAppInfo){
				CloudAppInfo as = (CloudAppInfo)app;
				as.setIcon(drawable);
				if(handler != null){
					// The message's what is the item's id and its obj is the item.
					Message message = handler.obtainMessage(app.id, app);
					message.sendToTarget();
				}
			}
		}else{
			IconDownloadManager.addExecutor(ctx, app, handler);
		}
	}
	
	private static void notifyDataChanged(CloudAppInfo app, final ListView listView, final Handler handler) {
		if(handler != null){
			try {
				Message msg = handler.obtainMessage(app.getIndex(), listView);
				handler.sendMessage(msg);
			} catch (Exception e) {
			}
		}
	}
	
	public static void writeFile(Context ctx, String packageName, Bitmap icon){
		// A null icon writes nothing, and a missing-file error while opening is ignored.
		if(icon == null) return;
		
		if(!ICON_PATH.exists()){
			ICON_PATH.mkdirs();
		}
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(getIconPath(packageName));
			// PNG is lossless, so the quality argument of 100 has no effect.
			icon.compress(Bitmap.CompressFormat.PNG, 100, os);
		} catch (FileNotFoundException e) {
		}finally{
			clean(os);
		}
	}
	
	public static File getIconPath(String packageName){
		if(!ICON_PATH.exists()){
			ICON_PATH.mkdirs();
		}
		// Each package maps to "<packageName>.png", and the directory is created first if needed.
		return new File(ICON_PATH, packageName + ".png");
	}
	
	static void clean(Closeable os){
		if(os != null){
			try {
				os.close();
			} catch (IOException e) {
			}
		}
	}
	
	public static Bitmap readFile(Context ctx, String packageName){
		File file = getIconPath(packageName);
		Bitmap bitmap = null;
		// A missing, non-regular or empty file yields null.
		if(file.exists() && file.isFile() && file.length() > 0){
			FileInputStream is = null;
			try {
				is = new FileInputStream(file);
				bitmap =  ScalingUtilities.createIconScaledBitmap(is, ScalingUtilities.ScalingLogic.FIT);
			}catch(FileNotFoundException e){
				e.printStackTrace();
			}
			finally {
				clean(is);
			}
		}
		return bitmap;
	}
	
	public static void cleanAppIcon() {
		// Deletes each file directly inside the icon directory, then the directory, and empties
		// the memory cache; any exception is ignored.
		try {
			if(ICON_PATH.exists()){
				File[] files = ICON_PATH.listFiles();
				if(files != null){
					for(File f : files){
						f.delete();
					}
				}
				ICON_PATH.delete();
			}
			lruCache.evictAll();
		} catch (Exception e) {
		}
	}
}
