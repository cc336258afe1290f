/*
 * Exposes a bound AIDL interface that lets other processes start and cancel a contact backup, ask
 * whether the user is logged in, and get counts of contact changes between the device and the
 * cloud. startBackupTask hands the binder's shared progressListener to the backup manager. That
 * listener turns progress and finish events into broadcasts, through doCallbacks, to every
 * callback added with registerCallback. The isTaskRunning flag is shared state: it is set when a
 * backup starts, restored when a start fails and cleared in onFinish. syncAPI holds the handle of
 * the latest started backup, which stopRunningTask uses to cancel it.
 */
package com.lenovo.leos.cloud.sync.remote.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.lcp.sync.exception.DuplicateTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.util.Networks;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.TrackResolverUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact.ContactBubbleChecksumPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact.ContactChecksumPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactDButil;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.common.task.builder.TaskInfoBuilder;
import com.lenovo.leos.cloud.sync.common.task.builder.TaskMessageBuilder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.contact.manager.impl.NetContactManagerImpl;
import com.lenovo.leos.cloud.sync.onekey.manager.TaskManager;
import com.lenovo.leos.cloud.sync.remote.aidl.ContactChangeData;
import com.lenovo.leos.cloud.sync.remote.aidl.IRemoteTaskCallback;
import com.lenovo.leos.cloud.sync.remote.aidl.IRemoteTaskService;

import java.util.Map;

public class RemoteTaskService extends Service {
	private static final String TAG= "RemoteTaskService";
	
    /**
     * The service itself, used as the Context for every library call made inside the binder.
     */
    private Service mContext = this;
    /**
     * Null until the first startBackupTask call that returns without throwing; while it is null,
     * stopRunningTask does nothing.
     */
    private LCPSyncAPI syncAPI;
    /**
     * Written by startBackupTask and by the listener's onFinish, and read by the isTaskRunning
     * binder call.
     */
    private boolean isTaskRunning;


	/**
	 * RemoteCallbackList holds the client callbacks and drops any whose process has died.
	 */
	private final RemoteCallbackList<IRemoteTaskCallback> mCallbacks = new RemoteCallbackList<IRemoteTaskCallback>();
	
    private final IRemoteTaskService.Stub binder = new IRemoteTaskService.Stub() {
		
    	// Last progress value reported, with -1 meaning none yet; it is reset on start and again
    	// after finish.
    	int oldProgress=-1;
		ProgressListener progressListener = new ProgressListener() {
			
			@Override
			public void onSubProgress(long current, long total, Bundle args) {
				//do nothing
			}
			
			@Override
			public void onStart(Bundle args) {
				oldProgress=-1;
			}
			
			@Override
			public void onProgress(long current, long total, Bundle args) {
				// current is cast to int and sent as a decimal string, which doCallbacks parses
				// back, so current 42 reaches clients as onProgress(42); total is never sent.
				oldProgress=(int) current;
				doCallbacks(true, oldProgress+"");
			}
			
			@Override
			public void onFinish(Bundle args) {
				// A contact backup: the task type and operation go to TaskInfoBuilder along with args.
				int taskType = TaskManager.TASK_MOD_INT_CONTACT_SYNC;
				int operationType = 1;
				TaskInfo taskInfo = TaskInfoBuilder.build(args, taskType, operationType);

				// Cleared before the callbacks run, so a client that reacts to onFinish by
				// querying isTaskRunning already sees false.
				isTaskRunning=false;
				TaskMessageBuilder tmb = new TaskMessageBuilder(taskInfo.operationType);
				String msg=tmb.buildResultMessage(taskInfo);
				
				doCallbacks(false, msg);

				oldProgress=-1;
			}
		};

		@Override
		public boolean  isUserLogin() throws RemoteException {
        	try {
    			String token=LsfWrapper.getST_Contact(mContext);
    			// Only a non-null token longer than 10 characters counts as logged in; an empty or
    			// shorter token, or any exception during the lookup, gives false.
    			if(token!=null && token.length()>10){
    				return true;
    			}else{
    				return false;
    			}
    		} catch (Exception e) {
    			LogUtil.e(e);
    			return false;
    		}
        }
		
		@Override
		public boolean isTaskRunning() throws RemoteException {
			return isTaskRunning;
		}

		@Override
		public void stopRunningTask() throws RemoteException {
			try {
				if(syncAPI!=null){
					// Cancels by the contact backup task id; any exception is logged and
					// swallowed, so the remote caller never sees an error.
					syncAPI.cancel(TaskID.BackupTaskID.CONTACT);
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}

		@Override
		public void startBackupTask(String taskId) throws RemoteException {
			// Saved so that a failed start puts the flag back instead of leaving it true.
			boolean wasRunning = isTaskRunning;
			try {
				LogUtil.i("RemoteTaskService startBackupTask"+taskId);
				// This is set before startBackup, since a quick backup may call onFinish before it
				// returns. Every failure is tracked with code 15 and restores the previous isTaskRunning.
				isTaskRunning = true;
				// taskId is only logged, and the task started is always the contact backup; the
				// resolver carries the tracking key for the finish event.
				syncAPI = NetContactManagerImpl.getInstance().startBackup(mContext, progressListener, TrackResolverUtil.buildResolver("V1_CONTACT_BACKUP_REMOTE_FINISH"));
				// The click is tracked with code 0 only after startBackup has returned without
				// throwing.
				LcpConfigHub.init().getTrackService().trackClickEvent("V1_CONTACT_BACKUP_REMOTE_CLICK",0);
			} catch (UnSupportedTaskTypeException e) {
				isTaskRunning = wasRunning;
				LcpConfigHub.init().getTrackService().trackClickEvent("V1_CONTACT_BACKUP_REMOTE_CLICK",15);
				LogUtil.d(TAG, e.getMessage());
				
			} catch (DuplicateTaskException e) {
				isTaskRunning = wasRunning;
				LcpConfigHub.init().getTrackService().trackClickEvent("V1_CONTACT_BACKUP_REMOTE_CLICK",15);
				LogUtil.d(TAG, e.getMessage());
				
			} catch (Exception e) {
				isTaskRunning = wasRunning;
				LcpConfigHub.init().getTrackService().trackClickEvent("V1_CONTACT_BACKUP_REMOTE_CLICK",15);
				LogUtil.d(TAG, e.getMessage());
			}
		}
		
		// Runs the bubble checksum performer on the calling binder thread and returns its
		// response; getContactDiff treats a null response as no result.
		private SyncChecksumResponse getChecksumResponse(Context context) {
    		ContactChecksumPerformer performer = new ContactBubbleChecksumPerformer(null);
    		performer.setProblemResolver(new ProblemResolver() {
				@Override
                public Object resolve(String path, Map<String, Object> extra) {
					// Only this path is answered, with the larger of the version saved in settings
					// (default -1) and the one read from the contact database; stored 120 and
					// database 95 give 120. Any other path gets null.
					if(path.equals("CONTACT_BUBBLE_LAST_SERVER_VERSION")){
						long storedVersion=SettingTools.readLong("CONTACT_BUBBLE_LAST_SERVER_VERSION", -1L);
						long dbVersion=ContactDButil.readLastServerVersion();
						
						if(storedVersion>dbVersion){
							return storedVersion;
						}else{
							return dbVersion;
						}
					}
					return null;
				}
			});
    		performer.start();
    		return performer.getChecksumResponse();
    	}

		@Override
		public ContactChangeData getContactDiff() throws RemoteException {
			// Result codes set here: -1 when not on Wi-Fi, -2 when not logged in, 0 on success.
			// After a null checksum response or an exception, the object is returned with no
			// setter called.
			ContactChangeData cd=new ContactChangeData();
			try {
				if(Networks.isWIFI(mContext)){
					if(isUserLogin()){
						// With no local contacts, no checksum is run, and success is reported with
						// all six counts at zero.
						if(BizFactory.newRawContactDao().queryLocalContactNumber()<=0){
							cd.setResult(0);
							
							cd.setLocalAddCount(0);
							cd.setLocalDiffCount(0);
							cd.setLocalDelCount(0);
							
							cd.setCloudAddCount(0);
							cd.setCloudDiffCount(0);
							cd.setCloudDelCount(0);
						}else{
							SyncChecksumResponse result = getChecksumResponse(mContext);
							if (result != null) {
								cd.setResult(0);
								// The C lists fill the local counts and the S lists fill the cloud
								// counts, each by its size.
								cd.setLocalAddCount(result.getContactCAdd().size());
								cd.setLocalDiffCount(result.getContactCDiff().size());
								cd.setLocalDelCount(result.getContactCDel().size());
								cd.setCloudAddCount(result.getContactSAdd().size());
								cd.setCloudDiffCount(result.getContactSDiff().size());
								cd.setCloudDelCount(result.getContactSDel().size());
							}
						}
					}else{
						cd.setResult(-2);
					}
				}else{
					cd.setResult(-1);
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}
			return cd;
		}

		@Override
		public void registerCallback(IRemoteTaskCallback cb)
				throws RemoteException {
			 // Null callbacks are ignored here and in unregisterCallback.
			 if (cb != null) mCallbacks.register(cb);
			
		}

		@Override
		public void unregisterCallback(IRemoteTaskCallback cb)
				throws RemoteException {
			 if (cb != null) mCallbacks.unregister(cb);
		}

	};

    
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same binder, so all clients share one listener, one running flag
        // and one callback list.
        return binder;
    }

    /**
     * With isProgress true, msg must be an integer string for onProgress; otherwise it is passed
     * as is to onFinish. A RemoteException from one client does not stop delivery to the others.
     */
    private void doCallbacks(boolean isProgress,String msg) {
        final int N = mCallbacks.beginBroadcast();
        for (int i=0; i<N; i++) {
            try {
                if(isProgress){
                	mCallbacks.getBroadcastItem(i).onProgress(Integer.parseInt(msg));
                }else{
                	mCallbacks.getBroadcastItem(i).onFinish(msg);
                }
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
            }
        }
        // Must pair with beginBroadcast before another broadcast can begin on this list.
        mCallbacks.finishBroadcast();
    }
    
}
