/*
 * Misc holds helpers for wifi config sync. WifiConfPreference stores the last sync time and
 * version in a private SharedPreferences file; both the file name and each key inside it are
 * prefixed with the app's package name. packageName() caches that name lazily. timeCompare
 * compares millisecond times per whole second with a 3-second tolerance, and changeLastModifyTime
 * uses it to check whether a file's modification time really changed before it falls back to root
 * touch commands. WifiConfSysSettings shares one static LCPSettings connection: open() comes first
 * and close() last, and without a connection its getters return false and its setters do nothing.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.wifi;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.RootUtils;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Misc {
	
	
	public static class WifiConfPreference{
	    /**
	     * Returns 0 when nothing is stored or when the read fails, because read() swallows every
	     * exception and returns the default.
	     */
	    public static long lastSyncTime(){
	        return read(WifiConfConst.PREF_PERSISTED_TIME, 0);
	    }
	    
	    public static void newLastSyncTime(long newSyncVersion){
	        save(WifiConfConst.PREF_PERSISTED_TIME, newSyncVersion);
	    }
	    
	    public static int lastSyncVersion(){
	        return readInt(WifiConfConst.PREF_VERSION, 0);
	    }
	    
	    public static void newLastSyncVersion(int newVersion){
	        save(WifiConfConst.PREF_VERSION, newVersion);
	    }
	    
	    /**
	     * Each key is removed with its own commit, and an error on one is only logged, so the
	     * other removal still runs.
	     */
	    public static void cleanAllPref(){
	        remove(WifiConfConst.PREF_PERSISTED_TIME);
	        remove(WifiConfConst.PREF_VERSION);
	    }
	    
		
		/**
		 * If packageName() is null, string concatenation makes the file name
		 * "null.wifi_preference" rather than failing.
		 */
		static SharedPreferences getPreference() throws PackageManager.NameNotFoundException{
			return ContextUtil.getContext().getSharedPreferences( 
			        packageName() + "." + WifiConfConst.PREFERENCE_NAME, Context.MODE_PRIVATE);
		}
		
		/**
		 * The key inside the file is prefixed as well, so PREF_VERSION is stored as
		 * "<package>.confVersion". commit() writes synchronously, but any exception is only logged
		 * at debug level, so callers never learn that a save failed.
		 */
		static void save(String key,int value){
			try {
				String prefKey = packageName() + "." + key;
				SharedPreferences pre = getPreference();
				SharedPreferences.Editor edit = pre.edit();
				edit.putInt(prefKey, value);
				edit.commit();
			}
			catch (Exception e) {
				LogUtil.d(WifiConfConst.LOGTAG, "Unexcepted Exception in method save int:" + key);
			}
		}
		
		
		/**
		 * Returns defValue when the key is missing or on any exception. That includes the
		 * ClassCastException getInt throws if a long was stored under the same key.
		 */
		static int readInt(String key,int defValue){
			try{
				String prefKey = packageName() + "." + key;
				SharedPreferences pre = getPreference();
				defValue = pre.getInt(prefKey, defValue);
			}catch(Exception e){
				LogUtil.d(WifiConfConst.LOGTAG, "Unexcepted Exception in method readint:" + key);
			}
			
			return defValue;
		}
		
		/**
		 * Java picks this overload by argument type: newLastSyncTime passes a long and lands here,
		 * while newLastSyncVersion passes an int and lands in the int version.
		 */
		static void save(String key,long value){
			try {
				String prefKey = packageName() + "." + key;
				SharedPreferences pre = getPreference();
				SharedPreferences.Editor edit = pre.edit();
				edit.putLong(prefKey, value);
				edit.commit();
			}
			catch (Exception e) {
				LogUtil.d(WifiConfConst.LOGTAG, "Unexcepted Exception in method save int:" + key);
			}
		}
		
		
		/**
		 * Falls back to defValue in the same way readInt does, including when the stored value is
		 * not a long.
		 */
		static long read(String key,long defValue){
			try{
				String prefKey = packageName() + "." + key;
				SharedPreferences pre = getPreference();
				defValue = pre.getLong(prefKey, defValue);
			}catch(Exception e){
				LogUtil.d(WifiConfConst.LOGTAG, "Unexcepted Exception in method readint:" + key);
			}
			
			return defValue;
		}
		
		static void remove(String key){
		    try{
		        String prefKey = packageName() + "." + key;
		        SharedPreferences pre = getPreference();
		        final SharedPreferences.Editor edit = pre.edit();
		        edit.remove(prefKey);
		        edit.commit();
		    }catch(Exception e){
				LogUtil.d(WifiConfConst.LOGTAG, "Unexcepted Exception in method save int:" + key);
		    }
		}
	}
	
	/**
	 * Stays null or empty, and is looked up again on every call, until ContextUtil returns a
	 * context.
	 */
	static String packageName;
	public static String packageName(){
		if(TextUtils.isEmpty(packageName)){
		    Context ctx;
			if((ctx = ContextUtil.getContext()) != null){
			    packageName = ctx.getPackageName();
			}
		}
		return packageName;
	}
	
	/**
	 * Both values are cut to whole seconds before subtracting. For example, 15000 and 11500 become
	 * 15 and 11, so diff is 4 and the result is 1; 14000 and 11000 give diff 3, so the result is
	 * 0. The result is -1 when aTime is more than 3 s earlier.
	 */
	public static int timeCompare(long aTime,long bTime){
		aTime /= 1000;
		bTime /= 1000;
		
		long diff  = aTime - bTime;
		
		// 相差3秒以内视为相同
		return (-3<= diff && diff <= 3)?0:(diff < -3)?-1:1;
	}
	
	static public void changeLastModifyTime(String filePath,long targetTime){
		File file = new File(filePath);
		if (!file.exists())
			return;

		// setLastModified can return true without the time really changing, so the time is read
		// back and compared. The && skips that read-back when the call already reported failure.
		boolean change = file.setLastModified(targetTime)
				&& Misc.timeCompare(targetTime, file.lastModified()) == 0;

		if (!change) {
			// The root touch runs only when the Java call did not verify. Its success is judged
			// again by reading the time back, not by the command's result.
			String time = DateFormat.format("yyyyMMdd.kkmmss", new Date(targetTime)).toString();
			try {
				RootUtils.getInstance().runRootCommand(
						"touch  -t " + time + "  " + filePath);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (Misc.timeCompare(targetTime, file.lastModified()) == 0)
				change = true;
		}

		// The last attempt passes whole seconds since the epoch as the -t argument. Its outcome is
		// not checked, and IOExceptions are only printed.
		if (!change) {
			long tmp = targetTime / 1000;
			try {
				RootUtils.getInstance().runRootCommand("touch  -t " + tmp + "  " + filePath);
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
	}
	
	public static class WifiConfSysSettings{
       
        /**
         * Non-null only between a successful open() and close(). Every static method below reads
         * this one shared field.
         */
        static WifiConfDeputy.LCPSettings lcpSettings = null; 

        /**
         * connect() returns null when bindService fails, so this returns false. Binding finishes
         * later, so a true result does not mean the service is reachable yet; each call waits up
         * to 5 s for it.
         */
        public static boolean open(){
            try {
                lcpSettings = WifiConfDeputy.LCPSettings.connect();
            } catch (Exception e) {
                LogUtil.w(e);
            }
            return lcpSettings != null;
        }
        
        /**
         * Clearing the field after unbinding makes later getters return false instead of calling
         * an unbound connection.
         */
        public static void close(){
            if(lcpSettings != null){
                lcpSettings.close();
                lcpSettings = null;
            }
        }
        
        /**
         * False when not opened, when the call throws, or when the deputy service does not connect
         * within the wait.
         */
        public static boolean wifiScanAlwaysEnabled() {
            if(lcpSettings != null){
                try{
                    return lcpSettings.getWifiScanAlwaysEnabled();
                }
                catch(Exception e){
                    LogUtil.w(e);
                }
            }
            return false;
        }
        
        public static void wifiScanAlwaysEnabled(boolean val) {
            if(lcpSettings != null){
                try{
                    lcpSettings.setWifiScanAlwaysEnabled(val);
                }
                catch(Exception e){
                    LogUtil.w(e);
                }
            }
        }
        
        /**
         * open() binds to a service inside the deputy package, so binding fails while that package
         * is not installed.
         */
        public static void prepareDeputy(){
            WifiConfDeputy.prepareDeputy();
        }
        
        public static boolean wifiOn(){
            if(lcpSettings != null){
                try{
                    return lcpSettings.getWifiOn();
                }
                catch(Exception e){
                    LogUtil.w(e);
                }
            }
            return false;
        }
        
        /**
         * Does nothing when no connection is open, and swallows any error after logging it.
         */
        public static void wifiOn(boolean val){
            if(lcpSettings != null){
                try{
                    lcpSettings.setWifiOn(val);
                }
                catch(Exception e){
                    LogUtil.w(e);
                }
            }
        }
    }
	
}
