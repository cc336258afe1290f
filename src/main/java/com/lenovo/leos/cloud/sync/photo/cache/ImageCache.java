/*
 * Defines a bitmap cache keyed by URL, whose second put variant also takes the album's previous
 * URL.
 */
package com.lenovo.leos.cloud.sync.photo.cache;

import android.graphics.Bitmap;

public interface ImageCache {
	public final static String TAG = "ImageCache";
	
	public Bitmap getBitmap(String url);
	
	public boolean putBitmap(String url,Bitmap bitmap);
	
	public boolean putBitmap(String url,Bitmap bitmap,String oldUrl);

}
