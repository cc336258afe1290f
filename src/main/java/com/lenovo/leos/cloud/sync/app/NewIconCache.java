/*
 * Keeps app icons keyed by package name in a process-wide in-memory LRU cache and stores them as
 * PNG files in a private "icons" directory. Both static fields are shared by all callers, and the
 * cache is built lazily from the Context given to whichever of get or put runs first. asyncLoad
 * serves a cached icon and tells the handler, or hands the item to IconDownloadManager when the
 * cache has no entry for it. writeFile and readFile move a bitmap through the file
 * packageName.png, and cleanAppIcon deletes those files and empties the cache.
 */
package com.lenovo.leos.cloud.sync.app;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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

public class NewIconCache {

    

    /**
     * Message what code sent by the ListItem variant of asyncLoad, with the item as the message
     * obj.
     */
    public static final int ID_ICON_UPDATE = 0x0100;
    /**
     * Null until prepare runs; its size budget is counted in bytes, not entries.
     */
    private static LruCache<String, Bitmap> lruCache; // 以包名为key，bitmap为value
    /**
     * Resolved once by getIconPath(Context) and reused by every later call.
     */
    private static File ICON_PATH;

    /**
     * Replaces lruCache outright, so the public methods call it only while the cache is still
     * null; calling it again would drop every cached icon.
     */
    private static void prepare(Context context) {
        if (context == null) {
            throw new NullPointerException("context must not be null!");
        }
        int memClass = getMenClass(context);
        // The memory class is in megabytes, so for 64 the budget is 0x100000 * 64 / 8 = 8,388,608
        // bytes, an eighth of the app's heap.
        int cacheSize = getDefaultCacheSize(memClass);
        lruCache = new LruCache<String, Bitmap>(cacheSize) {

            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Counts each entry by its pixel bytes so eviction follows the byte budget; a
                // 96x96 ARGB_8888 icon costs 384 * 96 = 36,864 bytes.
                return value.getRowBytes() * value.getHeight();
            }
        };
    }

    /**
     * Context.getDir creates the app-private directory when it does not exist yet.
     */
    public static File getIconPath(Context context) {
        if ( ICON_PATH == null ) {
        	ICON_PATH = context.getDir("icons", Context.MODE_PRIVATE);
        }
        return ICON_PATH;
    }

    private static int getDefaultCacheSize(int memClass) {
        // Multiplies before dividing so small memory classes are not truncated; 24 gives 3,145,728
        // bytes.
        return 0x100000 * memClass / 8;
    }

    private static int getMenClass(Context context) {
        return ((ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
    }

    /**
     * Returns null when the package has no cached icon or it was evicted.
     */
    public static Bitmap get(Context context, String packageName) {
        if (lruCache == null) {
            prepare(context);
        }
        return lruCache.get(packageName);
    }

    public static void put(Context context, String packageName, Drawable drawable) {
        if (lruCache == null) {
            prepare(context);
        }
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            // Adaptive and vector icons are drawn into a bitmap of their own size.
            bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                    Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
            // The Math.max calls keep the bitmap at least 1x1, because drawables without an
            // intrinsic size report -1. The old bounds are saved and put back so drawing here does
            // not change how the drawable lays out elsewhere.
            Canvas canvas = new Canvas(bitmap);
            Rect bounds = drawable.copyBounds();
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            drawable.setBounds(bounds);
        }
        put(context, packageName, bitmap);
    }

    public static void put(Context context, String packageName, Bitmap bitmap) {
        if (lruCache == null) {
            prepare(context);
        }
        // A second put for the same package replaces the old bitmap, and entries used least
        // recently are evicted to stay within the byte budget.
        lruCache.put(packageName, bitmap);
    }

    /**
     * On a hit, the bitmap is wrapped as the item's icon and the handler gets a message whose what
     * is the item index and whose obj is the list view; on a miss the download manager loads it.
     */
    public static void asyncLoad(CloudAppInfo CloudAppInfo, ListView listView,
            Handler updateHandler) {
        Context context = listView.getContext();
        Bitmap b = get(context, CloudAppInfo.getPackageName());
        if (b != null) {
            BitmapDrawable d = new BitmapDrawable(b);
            CloudAppInfo.setIcon(d);
            notifyDataChanged(CloudAppInfo, listView, updateHandler);
        } else {
            IconDownloadManager.addExecutor(context, CloudAppInfo, listView,
                    updateHandler);
        }
    }

    /**
     * On a hit, only a CloudAppInfo gets its icon set and an ID_ICON_UPDATE message; other
     * ListItem types get nothing until a miss routes them to the download manager.
     */
    public static void asyncLoad(ListItem item, Context context,
            Handler updateHandler) {
        Bitmap b = get(context, item.getPackageName());
        
        if (b != null) {
            BitmapDrawable d = new BitmapDrawable(b);
            if ( item instanceof CloudAppInfo ) {
                ((CloudAppInfo) item).setIcon(d);
                if ( updateHandler != null ) {
                	Message msg = updateHandler.obtainMessage(ID_ICON_UPDATE, item);
                    if ( msg != null)
                        msg.sendToTarget();
                }
            }
        } else {
        	IconDownloadManager.addExecutor(context, item, updateHandler);
        }
    }

    private static void notifyDataChanged(CloudAppInfo CloudAppInfo, ListView listView,
            Handler updateHander) {
        if (updateHander != null) {
            // Any exception while building or sending the message is swallowed, so a failed
            // notification never reaches the caller.
            try {
                Message msg = updateHander.obtainMessage(CloudAppInfo
                        .getIndex(), listView);
                updateHander.sendMessage(msg);
            } catch(Exception e) {
            }
        }
    }

    public static void writeFile(Context ctx,String packageName, Bitmap icon) {
    	// Resolves ICON_PATH first, since the lines below read the field directly.
    	getIconPath(ctx);
    	
        if (icon == null) {
            return;
        }
        
        if (!NewIconCache.ICON_PATH.exists())
        	NewIconCache.ICON_PATH.mkdirs();
        
        FileOutputStream fos = null;
        try {
        	// An existing file for the package is overwritten; PNG is lossless, so the quality
        	// value of 100 has no effect.
        	final File file = NewIconCache.getIconPath(ctx,packageName);
            fos = new FileOutputStream(file);
            icon.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (FileNotFoundException e) {
            return;
        } finally {
            // Closes the stream whether compression finished or the method returned early.
            clean(fos);
        }
        
    }

    /**
     * Maps a package to <icons dir>/<packageName>.png and recreates the directory if cleanAppIcon
     * removed it.
     */
    public static File getIconPath(Context ctx,String packageName){
    	getIconPath(ctx);
    	if ( !NewIconCache.ICON_PATH.exists() ) 
    		NewIconCache.ICON_PATH.mkdirs();
    	final File file = new File(NewIconCache.ICON_PATH,packageName+".png");
    	return file;
    }
    
    /**
     * Accepts null and ignores close failures, so it can run in any finally block.
     */
    static void clean(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    public static Bitmap readFile(Context ctx,String packageName) {
    	final File file = getIconPath(ctx,packageName);
        FileInputStream fis = null;

        // Decodes only an existing, non-empty regular file, scaled with FIT; every other case
        // returns null.
        if (file.exists() && file.isFile() && file.length() > 0) {
            try {
                try {
                    fis = new FileInputStream(file);
                    return ScalingUtilities.createIconScaledBitmap(fis, ScalingUtilities.ScalingLogic.FIT);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } finally {
                clean(fis);
            }
        }
        return null;
    }

    /**
     * Deletes the files first, because File.delete removes only an empty directory. ICON_PATH
     * still points at the removed directory, and the next getIconPath(ctx, name) or writeFile
     * recreates it with mkdirs. Any exception is ignored.
     */
    public static void cleanAppIcon(Context ctx) {
        try {
    	getIconPath(ctx);
        if (NewIconCache.ICON_PATH.exists()) {
        	File[] files = NewIconCache.ICON_PATH.listFiles();
        	if (files != null)
        		for (File f : files) f.delete();
        	NewIconCache.ICON_PATH.delete();
        }
        lruCache.evictAll();
        } catch (Exception e) {
        	//ignore
        }
    }

}
