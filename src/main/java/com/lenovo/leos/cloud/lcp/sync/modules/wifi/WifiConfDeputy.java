/*
 * Manages a helper package that exposes the ILcpSettings bound service for reading and setting the
 * wifi-on and always-scan flags. prepareDeputy copies the apk bundled in assets into the files
 * directory and installs it silently when it is missing. LCPSettings.connect only requests the
 * binding; onServiceConnected later opens a ConditionVariable. Each settings call first waits on
 * it for up to 5 s, then calls through the binder. Remote errors are logged and give false or no
 * effect.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.wifi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.RemoteException;

import com.lenovo.leos.cloud.deputy.setting.ILcpSettings;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer.AppInstallerProxy;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class WifiConfDeputy{

	/**
	 * The install runs even if the asset copy failed, because copyAssetTo only prints its errors.
	 */
	public static void prepareDeputy(){

		if(!isDeputyInstalled()){
			
		    final String targetFile = ContextUtil.getContext().getFilesDir().getAbsolutePath() + "/" + WifiConfConst.DEPUTY_APK;
		    copyAssetTo(WifiConfConst.DEPUTY_APK,targetFile);
		    
		    AppInstallerProxy installerMgr = new AppInstallerProxy();
		    File apkFile = new File(targetFile);
		    installerMgr.slientInstallApk(ContextUtil.getContext(),apkFile);
		}
	}
	
	/**
	 * NameNotFoundException means the package is absent, so the result stays false.
	 */
	public static boolean isDeputyInstalled(){
		boolean ret = false;
		try {
			final ApplicationInfo info = ContextUtil.getContext().getPackageManager().getApplicationInfo(WifiConfConst.DEPUTY_PKG, 0);
			ret = info != null;
		} 
	    catch (PackageManager.NameNotFoundException e) {
		}
		return ret;
	}
	
	/**
	 * setLength(0) empties an existing target first, so a longer old file leaves no trailing
	 * bytes. Data is copied in 1024-byte chunks. Errors are printed and swallowed, so a partial
	 * copy is not reported.
	 */
	public static void copyAssetTo(String from,String to) {
		AssetManager mag = ContextUtil.getContext().getAssets();

		File file = new File(to);

		RandomAccessFile rdFile = null;
		InputStream input = null;
		try {
			rdFile = new RandomAccessFile(file, "rw");
			rdFile.setLength(0);

			input = mag.open(from);

			byte[] buffer = new byte[1024];
			int readSize = 0;
			// read returns -1 at the end of the stream, and the > 0 test also stops the loop on a
			// 0-byte read.
			while ((readSize = input.read(buffer)) > 0) {
				rdFile.write(buffer, 0, readSize);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (input != null)
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (rdFile != null)
				try {
					rdFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}
	
	static class LCPSettings implements ServiceConnection{
        ILcpSettings settingsService = null;
        boolean bindSucc = false;
        /**
         * Opened on connect and closed on disconnect, so waiters block until the service is
         * connected again.
         */
        ConditionVariable bindWaiter = new ConditionVariable();
       public static LCPSettings connect(){
            LCPSettings listenr = new LCPSettings();
            
            Intent service = new Intent();
            service.setClassName(WifiConfConst.DEPUTY_PKG, "com.lenovo.leos.cloud.deputy.setting.SettingService");
            service.setAction("com.lenovo.leos.cloud.deputy.setting.ILcpSettings");
            // BIND_AUTO_CREATE starts the service if needed. A true result only means the binding
            // was requested; onServiceConnected arrives later.
            if(ContextUtil.getContext().bindService(service, listenr, Context.BIND_AUTO_CREATE)){
                LogUtil.i(WifiConfConst.LOGTAG," LCPSettings service bind success, waiting for connect");
                listenr.bindSucc = true;
                return listenr;
            }
            else{
                LogUtil.i(WifiConfConst.LOGTAG," LCPSettings service bind failed");
            }
            return null;
        }
       
       /**
        * Unbinding does not clear settingsService; the caller drops this object afterwards.
        */
       public void close(){
           ContextUtil.getContext().unbindService(this);
       }
       
        @Override
        public void onServiceConnected(ComponentName name,
                IBinder service) {
            settingsService = ILcpSettings.Stub.asInterface(service);
            
            LogUtil.i(WifiConfConst.LOGTAG,"Connect to ILcpSettings service");
            
            synchronized(bindWaiter){
                bindWaiter.open();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing bindSucc makes later calls fail at once instead of waiting 5 s.
            settingsService = null;
            
            bindSucc = false;
            
            synchronized(bindWaiter){
                bindWaiter.close();
            }
        }
        
        /**
         * Returns false at once when binding never succeeded or was lost. Otherwise it waits up to
         * 5000 ms, and on timeout clears bindSucc so later calls stop waiting.
         */
        boolean bindFinishedWithWaiting(){
            if(!bindSucc)
                return false;
            
            synchronized(bindWaiter){
                if(bindWaiter.block(5*1000)){
                    // block() returns true once the condition is open, but the service can
                    // disconnect in between, so settingsService is checked again.
                    return settingsService != null;
                }
                else
                    bindSucc = false;
                
                LogUtil.i(WifiConfConst.LOGTAG,"5 sec later, binded ILcpSettings service still NOT be connected.  ");
                
                return false;
            }
        }
        
        public boolean getWifiScanAlwaysEnabled() {
            if(bindFinishedWithWaiting()){
                try{
                    return settingsService.getWifiScanAlwaysEnabled();
                }catch(RemoteException e){
                    LogUtil.w(e);
                }
            }
            return false;
        }
        
        void setWifiScanAlwaysEnabled(boolean val) {
            if(bindFinishedWithWaiting()){
                try {
                    settingsService.setWifiScanAlwaysEnabled(val);
                } 
                catch (RemoteException e) {
                    LogUtil.w(e);
                }
            }
        }
        
        /**
         * RemoteException is declared but caught inside, so callers get false instead; setWifiOn
         * does the same.
         */
        public boolean getWifiOn() throws RemoteException {
            if(bindFinishedWithWaiting()){
                try{
                    return settingsService.getWifiOn();
                }catch(RemoteException e){
                    LogUtil.w(e);
                }
            }
            return false;
        }
        public void setWifiOn(boolean val) throws RemoteException{
            if(bindFinishedWithWaiting()){
                try {
                    settingsService.setWifiOn(val);
                } 
                catch (RemoteException e) {
                    LogUtil.w(e);
                }
            }
        }
	}
}
