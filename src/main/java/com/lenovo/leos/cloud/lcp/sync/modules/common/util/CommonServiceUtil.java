/*
 * Discovers, on a background thread, services in installed packages that answer the action named
 * in this app's manifest meta-data. It keeps only those whose intent-filter categories supply an
 * app key, a category and a ui type, binds them for an activity, and reports progress through a
 * callback. scanSerivces starts the scan once per process, and loadAndBindCommonSerivces hands the
 * scanned services to the caller, waiting on scanServiceObservable if the scan is still running.
 * Every bind shares the single connectionObservable, which finds the connected component in the
 * static services map by its package/class key, updates that CommonService and notifies the
 * observers the binds registered.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.service.ISyncService;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.locks.ReentrantLock;

public class CommonServiceUtil {

	/**
	 * Held for the whole of scanActionServices; no other method takes it.
	 */
	private static ReentrantLock lock = new ReentrantLock();
	/**
	 * Set before the scan thread starts, so a second scanSerivces call returns at once even while
	 * the first scan is still running.
	 */
	private static volatile boolean inited = false;
	/**
	 * Written only inside synchronized(scanServiceObservable), the same monitor
	 * loadAndBindCommonSerivces holds when it rechecks the flag before registering an observer.
	 */
	private static volatile boolean scanFinished = false;
	/**
	 * Starts empty and is replaced as a whole by each completed scan, keyed by package/class as
	 * built in CommonService; bindAllServices, unbindServices and the connection callbacks all
	 * read this shared reference.
	 */
	private static Map<String, CommonService> services = Collections.emptyMap();
	/**
	 * Filled from meta-data by the scan thread and reused by bindOneService as the action of every
	 * bind intent.
	 */
	private static String COMMON_SERVICE_ACTION = null;
	/**
	 * Observers waiting for the scan register here; hasChanged reports true, and this class calls
	 * notifyObservers without ever calling setChanged.
	 */
	private static Observable scanServiceObservable = new Observable() {

		@Override
		public boolean hasChanged() {
			return true;
		};
	};
	
    
	/**
	 * One ServiceConnection shared by every bind; each observer added in bindOneService therefore
	 * receives the connection changes of every bound service, not only its own.
	 */
	public static ServiceConnectionObservable connectionObservable = new ServiceConnectionObservable();
	
	/**
	 * Connection observers added by each activity's successful binds; unbindServices removes them.
	 */
	private static final Map<Activity, List<Observer>> activityObservers = new HashMap<Activity, List<Observer>>();
	
	/**
	 * Reads the action and an optional permission from meta-data on a new thread and scans with
	 * them; when the action is missing or empty, no scan runs and scanFinished stays false.
	 */
	public  static void scanSerivces() {
		if(inited){
			return;
		}
		inited = true;
		new Thread(){
			@Override
			public void run() {
				COMMON_SERVICE_ACTION = getMetaData("common_service_action");
				String permission = getMetaData("common_service_permission");
				if(TextUtils.isEmpty(COMMON_SERVICE_ACTION)){
					LogUtil.d("butnet", "common service action is empty");
					return;
				}
				scanActionServices(COMMON_SERVICE_ACTION,permission);
			};
		}.start();
	}


	/**
	 * Builds a fresh map and publishes it with a single assignment, so readers never see it half
	 * filled; scanFinished is set in finally, so it also becomes true after an exception or an
	 * empty query result.
	 */
	private static void scanActionServices(final String action,final String permission) {
		lock.lock();
		try{
			PackageManager pm = ContextUtil.getContext().getPackageManager();
			// GET_RESOLVED_FILTER fills resolve.filter, whose categories carry the configuration
			// parsed below.
			List<ResolveInfo> resolves = pm.queryIntentServices(new Intent(action), 
					 PackageManager.GET_INTENT_FILTERS|PackageManager.GET_RESOLVED_FILTER);
			
			if(resolves == null || resolves.size() == 0){
				LogUtil.d("butnet", "common service resolves : " + resolves);
				return ;
			}
			
			Map<String,CommonService> newServices = new HashMap<String,CommonService>();
			for(final ResolveInfo resolve:resolves){
												
				// With a permission configured, a service is kept only if it declares exactly that
				// permission; a null permission keeps every service.
				if(permission != null && !permission.equals(resolve.serviceInfo.permission))
				{
					LogUtil.d("butnet", "common service permission " + permission + "<>" + resolve.serviceInfo.permission);
					continue;
				}
				
				Drawable icon = loadIcon(pm, resolve);
				CharSequence lable = loadLable(pm, resolve);
				String packageName = resolve.serviceInfo.packageName;
				String className = resolve.serviceInfo.name;
				String appKey = null;
				String uiTypeStr = null;
				String category = null;
				Iterator<String> categoryItorator = resolve.filter.categoriesIterator();
				if(categoryItorator != null){
											
					while(categoryItorator.hasNext()){
						// Categories are lowercased before matching, so the extracted values are
						// lowercase too: LCP.Profile.AppKey.Contact gives appKey contact. If a
						// prefix occurs more than once, the last occurrence wins.
						String category0 = categoryItorator.next().toLowerCase(Locale.ENGLISH);
						
						if(category0.startsWith("lcp.profile.appkey."))
						{
							appKey = category0.substring("lcp.profile.appkey.".length());
						}else if(category0.startsWith("lcp.service.uitype."))
						{
							uiTypeStr = category0.substring("lcp.service.uitype.".length());
						}else if(category0.startsWith("lcp.profile.category."))
						{
							category = category0.substring("lcp.profile.category.".length());
						}
					}
				}
				
				// A service missing any of the three values is skipped and never stored.
				if(TextUtils.isEmpty(appKey)){
					LogUtil.d("butnet", "not config 'appKey:' in category " + packageName + "/" + className);
					continue;
				}
				
				if(TextUtils.isEmpty(category)){
					LogUtil.d("butnet", "not config 'category:' in category " + packageName + "/" + className);
					continue;
				}
				
				if(TextUtils.isEmpty(uiTypeStr)){
					LogUtil.d("butnet", "not config 'uiType:' in category " + packageName + "/" + className);
					continue;
				}
				
				int uiType;
				// Only switch and activity, in any letter case, are accepted; any other ui type
				// skips the service.
				if("switch".equalsIgnoreCase(uiTypeStr)){
					uiType = CommonService.SWITCH_TYPE;
					
				}else if("activity".equalsIgnoreCase(uiTypeStr)){
					uiType = CommonService.ACTIVITY_TYPE;
				}
				else {
					LogUtil.d("butnet", "error 'uiType:"+uiTypeStr+"' in category " + packageName + "/" + className);
					continue;
				}
				
				CommonService service = new CommonService(appKey,category,packageName, className, icon, lable);
				service.setUiItemType(uiType);					
				LogUtil.d("butnet", "find common service " + service.getAppKey() + " " + service.getUiItemType());
				newServices.put(service.getKey(), service);
			}
			services = newServices;
			
			LogUtil.d("butnet", "scanActionServices size: "+ services.size());
			
		}catch(Exception e){
			LogUtil.d("butnet", "scanActionServices " + action + " exception",e);
		}finally{
			// Setting the flag under this monitor pairs with the recheck in
			// loadAndBindCommonSerivces: an observer is either registered before the flag changes,
			// or the caller sees the flag already set.
			synchronized(scanServiceObservable){
				scanFinished = true;
			}
			lock.unlock();
		}
		// Runs after the lock is released; each observer removes itself in update, so it runs only
		// once.
		scanServiceObservable.notifyObservers();
	}
	
	/**
	 * If the scan is done, the callback gets the services immediately on the caller's thread and
	 * binding runs on a new thread; otherwise an observer does both later. With a null activity,
	 * only the service list is delivered.
	 */
	public static void loadAndBindCommonSerivces(final Activity activity,final Handler handler,final CommonServiceCallback callback){

		LogUtil.d("butnet", " loadAndBindCommonSerivces scanFinished : " + scanFinished+ " activity : " + activity);
		if(scanFinished){
			callback.loadCommonServiceCallback(services.values());
			
			if(activity != null){
			   new Thread(){
				public void run() {
					bindAllServices(activity, handler, callback);
				}
			  }.start();
			}
		}else{
			Observer observer = new Observer() {

				@Override
				public void update(Observable observable, Object data) {
					observable.deleteObserver(this);
					// update runs on the scan thread, so the list callback is posted to the
					// handler while binding continues on the scan thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.loadCommonServiceCallback(services.values());
						}
						
					});
					LogUtil.d("butnet", " loadAndBindCommonSerivces observer bindAllServices start");
					if(activity != null){
					    bindAllServices(activity,handler,callback);
					}
				}
			};
			// The flag is rechecked under the scan's monitor; if the scan finished between the
			// first check and here, the observer is dropped and the recursive call takes the
			// finished branch.
			synchronized(scanServiceObservable){
				if(!scanFinished){
					scanServiceObservable.addObserver(observer);
					return;
				}
			}
			loadAndBindCommonSerivces(activity, handler, callback);
		}
			
	}

	/**
	 * Binds every scanned service in map order; a failed bind is reported by bindOneService and
	 * does not stop the loop.
	 */
	private static void bindAllServices(Activity activity,Handler handler,CommonServiceCallback callback) {
		for(Map.Entry<String,CommonService> entry:services.entrySet()){
			bindOneService(activity,entry.getValue(),handler,callback);
		}
		
	}

	/**
	 * Marks the service BINDDING and binds through an explicit intent that carries the action plus
	 * the service's appKey and category categories, matching the filter the service was found by.
	 * The observer is added before bindService, removed again if the bind is refused, and recorded
	 * per activity otherwise.
	 */
	private static void bindOneService(final Activity activity,final CommonService service,final Handler handler,final CommonServiceCallback callback) {
		try{
			LogUtil.d("butnet", " bindOneService appkey : " + service.getAppKey() + " category: " + service.getCategory());
			service.setStatus(CommonService.BINDDING);
			final Intent intent = new Intent(COMMON_SERVICE_ACTION);
			intent.setClassName(service.getPackageName(), service.getClassName());
			intent.addCategory("lcp.profile.appkey." + service.getAppKey());
			intent.addCategory("lcp.profile.category." + service.getCategory());
			Observer observer = new Observer() {
				@Override
				public void update(Observable observable, final Object data) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// data is whatever CommonService the connection callback passed to
							// notifyObservers, which may be a different service than the one this
							// bind started.
							CommonService service = (CommonService)data;

							LogUtil.d("butnet", " bindOneService Observer appkey : " + service.getAppKey() + " category: " + service.getCategory());
							callback.serviceStatusChanged(service);
						}
					});
				}
			};
			connectionObservable.addObserver(observer);
			if(!activity.bindService(intent, connectionObservable, Context.BIND_AUTO_CREATE)){
				service.setStatus(CommonService.BINDED_FAILD);
				connectionObservable.deleteObserver(observer);
				LogUtil.d("butnet", "bindOneService " + intent + " faild");
			}else{
				// Recorded per activity so unbindServices removes exactly the observers this
				// activity added.
				synchronized(activityObservers){
					List<Observer> observers = activityObservers.get(activity);
					if(observers == null){
						observers = new ArrayList<Observer>();
						activityObservers.put(activity, observers);
					}
					observers.add(observer);
				}
				LogUtil.d("butnet", "bindOneService " + intent + " success");
			}
		}catch(Throwable e){
			service.setStatus(CommonService.BINDED_FAILD);
			LogUtil.d("butnet", "bindOneService " + service.getKey() + " exception",e);
		}
		finally{
			// Covers both a refused bind and a thrown exception; a successful bind is reported
			// later by the connection callbacks.
			if(service.getStatus() == CommonService.BINDED_FAILD){
				handler.post(new Runnable(){
					@Override
					public void run() {
						callback.serviceStatusChanged(service);
					}
				});
			}
		}
	}
	
	/**
	 * The shared connection is unbound once for an activity that bound through it, and
	 * BINDED_SUCCESS services go back to INIT. An exception is logged and the loop continues.
	 */
	public static void unbindServices(Activity activity) {
		List<Observer> observers;
		synchronized(activityObservers){
			// remove returns null for an activity with no successful bind, which skips the unbind
			// call entirely.
			observers = activityObservers.remove(activity);
		}
		if(observers != null){
			for(Observer observer: observers){
				connectionObservable.deleteObserver(observer);
			}
			try{
				activity.unbindService(connectionObservable);
			}catch(Exception e){
				LogUtil.w(e);
			}
		}
		// Statuses are reset for every scanned service, including those bound by other activities.
		for(Map.Entry<String,CommonService> entry: services.entrySet()){
			try{
			   CommonService service = entry.getValue();
			   if(service != null &&  service.getStatus() == CommonService.BINDED_SUCCESS){
				   service.setStatus(CommonService.INIT);
			   }
			}catch(Exception e){
				LogUtil.w(e);
			}
		}
	}

	/**
	 * Prefers the service's own label and falls back to the resolve info's label; returns null if
	 * both lookups fail.
	 */
	private static CharSequence loadLable(PackageManager pm, ResolveInfo resolve) {
		CharSequence lable = null;
		try{
			lable = resolve.serviceInfo.loadLabel(pm);
		}catch(Exception e){
			LogUtil.d("butnet", "serviceInfo loadLabel exception",e);
		}
		
		if(lable == null){
			try{
				lable = resolve.loadLabel(pm);
			}catch(Exception e){
				LogUtil.d("butnet", "resolveInfo loadLabel exception",e);
			}
		}
		return lable;
	}


	/**
	 * Same fallback as loadLable: service icon first, then the resolve info's icon, otherwise
	 * null.
	 */
	private static Drawable loadIcon(PackageManager pm,
			ResolveInfo resolve) {
		Drawable icon = null;
		try{
			icon = resolve.serviceInfo.loadIcon(pm);
		}catch(Exception e){
			LogUtil.d("butnet", "serviceInfo loadIcon exception",e);
		}

		if(icon == null){
			try{
			   icon = resolve.loadIcon(pm);
			}catch(Exception e){
				LogUtil.d("butnet", "resolveInfo loadIcon exception",e);
			}
		}
		return icon;
	}

	
    /**
     * Reads a string from this application's own manifest meta-data; returns null when there is no
     * meta-data, no such key, or the lookup throws.
     */
    private static String getMetaData(String key){
    	try{
    		Context context = ContextUtil.getContext();
    	    ApplicationInfo packageInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
    	    if(packageInfo.metaData != null) {
    	    	return packageInfo.metaData.getString(key);
    	    }
    	  }catch(Exception e){
    		 LogUtil.d("butnet", "Couldn't getCommonServiceAction " + key);
    	}
    	return null;
    }
    
	/**
	 * One discovered service: fixed identity and display data from the scan, plus the remote
	 * ISyncService interface, the bind status, and the switch flag or activity intent loaded after
	 * a connection.
	 */
	public static class CommonService {			

		private final String appKey;
		private final String category;
		private final String packageName;
		private final String className;
		private final Drawable icon;
		private final CharSequence label;
		/**
		 * Uses the package/class form that ServiceConnectionObservable builds from a ComponentName
		 * to find this object in services.
		 */
		private final String key;
		private ISyncService service = null;
		
		private long useSize = -1;
		
		/**
		 * Becomes true only after loadServiceInfo's remote call returns; startTask refuses to run
		 * before then.
		 */
		private boolean loadedServiceInfoSuccess = false;
		
		public static final int UNKNOW_TYPE = 0;
		public static final int ACTIVITY_TYPE = 2;
		public static final int SWITCH_TYPE = 1;
		
		private int uiItemType = UNKNOW_TYPE;
		private Intent activityIntent;
		private boolean switchFlag;
		
		/**
		 * volatile because binding threads and connection callbacks write it while other threads
		 * read it. Moves from INIT to BINDDING to BINDED_SUCCESS or BINDED_FAILD, and back to INIT
		 * on disconnect or unbind.
		 */
		private volatile int status = INIT;
		public static final int INIT = 0;
		public static final int BINDDING = 2;
		public static final int BINDED_SUCCESS = 3;
		public static final int BINDED_FAILD = 4;
		
		public CommonService(String appKey,String category,String packageName,String className,Drawable icon,CharSequence label){
			this.key = packageName + "/" + className;
			this.appKey = appKey;
			this.category = category;
			this.packageName = packageName;
			this.className = className;
			this.icon = icon;
			this.label = label;
		}
		
		public void setUseSize(long useSize) {
			this.useSize = useSize;
		}
		
		public long getUseSize() {
			return useSize;
		}

		/**
		 * A null binder, or one asInterface cannot wrap, sets BINDED_FAILD; otherwise the status
		 * becomes BINDED_SUCCESS and the interface is kept for later calls.
		 */
		public void setInterface(IBinder binder) {
			if(binder == null){
				setStatus(BINDED_FAILD);
				LogUtil.d("butnet", "setInterface IBinder is null");
				return;
			}
			
			service = ISyncService.Stub.asInterface(binder);
			if(service == null){
				setStatus(BINDED_FAILD);
				LogUtil.d("butnet", "ISyncService.Stub.asInterface fail null " + binder);
			}else{
				setStatus(BINDED_SUCCESS);
			}
		}
		
		/**
		 * Fetches over the interface the one value the ui type needs: the switch flag for switch,
		 * the activity intent for activity, and the flag again for an unknown type. Fields are
		 * assigned only after the remote call returns, so on an exception they keep their earlier
		 * values and the loaded flag is false.
		 */
		private void loadServiceInfo()
		{
		   try{
			   boolean switchFlag = false;
			   Intent activityIntent = null;
			  
			   switch(uiItemType){
			   case SWITCH_TYPE:
				   switchFlag = service.getSwitchFlag(); 
				   break;
			   case ACTIVITY_TYPE:
				   activityIntent = service.getActivityIntent();
				   break;
			   default:
				   switchFlag = service.getSwitchFlag();
				   LogUtil.d("butnet", "unknow UI item type: "+ uiItemType);
				   break;
			   }
			   
		       this.activityIntent = activityIntent;
			   this.switchFlag = switchFlag;
			   loadedServiceInfoSuccess = true;
			   
		   }catch(Exception e){
			   loadedServiceInfoSuccess = false;
			   LogUtil.d("butnet", "loadServiceInfo exception", e);
		   }
		}
		
		/**
		 * Returns false without calling out when info was never loaded or the interface is gone,
		 * and also when the remote call throws RemoteException.
		 */
		public boolean startTask(int curType) {
			if(loadedServiceInfoSuccess && service != null){
				try{
				   service.startTask(curType);
				   return true;
				}
				catch(RemoteException e){
					 LogUtil.d("butnet", "startTask " + key + " exception",e);
				}
			}
			return false;
		}

		public boolean isLoadedServiceInfoSuccess() {
			return loadedServiceInfoSuccess;
		}
		
		public int getUiItemType() {
			return uiItemType;
		}
		
		public void setUiItemType(int uiItemType) {
			this.uiItemType = uiItemType;
		}
		
		public Intent getActivityIntent() {
			return activityIntent;
		}

		public boolean isSwitchFlag() {
			return switchFlag;
		}
		
		/**
		 * Does nothing while disconnected; the local flag changes only after the remote call
		 * succeeds, so a value the service rejected is not kept.
		 */
		public void setSwitchFlag(boolean flag) {
			if(service != null){
				try{
				  service.setSwitchFlag(flag);
				  switchFlag = flag;
				}catch(RemoteException e){
				     LogUtil.d("butnet", "setSwitchFlag " + flag + " exception",e);
				}
			}
		}
	
		/**
		 * Drops the interface so startTask and setSwitchFlag stop using it;
		 * loadedServiceInfoSuccess keeps its value.
		 */
		protected void onDisconnected() {
			service = null;
		}

		public String getPackageName() {
			return packageName;
		}


		public String getClassName() {
			return className;
		}

		public Drawable getIcon() {
			return icon;
		}

		public CharSequence getLabel() {
			return label;
		}

		public int getStatus() {
			return status;
		}
		protected void setStatus(int status) {
			this.status = status;
		}

		public String getCategory() {
			return category;
		}

		public String getAppKey() {
			return appKey;
		}

		public String getKey() {
			return key;
		}
	}
	
	/**
	 * Receives connection events for every bound service and passes the matching CommonService as
	 * the argument to every observer.
	 */
	public static class ServiceConnectionObservable extends Observable implements ServiceConnection{

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			String key = className.getPackageName() + "/" + className.getClassName();
			// A component not in the current scan map is ignored and no observer is told.
			CommonService c = services.get(key);
			LogUtil.d("butnet", "onServiceConnected " + key + " " + c);
			if(c == null){
				return;
			}
			
			c.setInterface(service);
			// Service info is loaded only after a successful wrap, but observers are notified
			// either way, so a failed wrap is reported too.
			if(c.getStatus() == CommonService.BINDED_SUCCESS){
				c.loadServiceInfo();
			}
			
			notifyObservers(c);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			String key = className.getPackageName() + "/" + className.getClassName();
			CommonService c = services.get(key);
			LogUtil.d("butnet", "onServiceDisconnected " + key + " " + c);
			if(c == null){
				return;
			}
		
			c.onDisconnected();	
			// Returns the status to INIT rather than marking it failed, then tells the observers.
			c.setStatus(CommonService.INIT);
			notifyObservers(c);
		}

		@Override
		public boolean hasChanged() {
			return true;
		}
	}
	
	/**
	 * loadCommonServiceCallback runs on the caller's thread if the scan had already finished and
	 * through the handler otherwise; serviceStatusChanged is always posted to the handler.
	 */
	public interface CommonServiceCallback{
		
		/**
		 *  Called with the scanned common services.
		 * @param services
		 */
		public void loadCommonServiceCallback(Collection<CommonService> services);
		
		/**
		 *  Called when the binding status of a service changes.
		 * @param service
		 */
		public void serviceStatusChanged(CommonService service);
	}

}
