/*
 * Runs single profile uploads, updates and downloads against the file service, with one task per
 * calling thread. Each public entry point registers a CancelEntity under the thread id and wraps
 * the listener, adding a timeout guard that cancels that same id when a timeout is set. It then
 * reports start, does the work through a ProfilesPilotSupport or the pilot download, and reports
 * finish, which also removes the task and turns its HTTP requests back on. cancel flags the entry,
 * cancels any attached PilotFuture and turns off requests for that id, while batch operations
 * throw UnsupportedOperationException.
 */
package com.lenovo.leos.cloud.lcp.file.impl.profiles;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.TimeoutGuard;
import com.lenovo.leos.cloud.lcp.common.util.TimeoutSupportListener;
import com.lenovo.leos.cloud.lcp.common.util.TrackUtil;
import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCodeUtil;
import com.lenovo.leos.cloud.lcp.file.entity.Entity;
import com.lenovo.leos.cloud.lcp.file.entity.MetaInfo;
import com.lenovo.leos.cloud.lcp.file.impl.AbsFileAPIImpl;
import com.lenovo.leos.cloud.lcp.file.impl.CancelEntity;
import com.lenovo.leos.cloud.lcp.file.impl.FileResultCodeUtil;
import com.lenovo.leos.cloud.lcp.file.impl.PilotUtils;
import com.lenovo.leos.cloud.lcp.file.impl.simple.BatchResult;
import com.lenovo.leos.cloud.lcp.file.pilot2.PilotFuture;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.BreakpointSupport;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.FileOutputPipe;

import java.io.File;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public final class ProfilesFileAPIImpl<T extends Entity<MetaInfo>>  extends AbsFileAPIImpl<T> {
    /**
     * Used as both progress and total when a task finishes, so finish always reports 100 of 100.
     */
    private static final int PROGRESS_HIT_TOTAL = 100;
    private static final String TAG = "ProfilesFileAPIImpl";
    /**
     * Zero or below leaves listeners unwrapped; a positive value makes getSupportListener add a
     * timeout guard that cancels the task.
     */
    private int defaulTimeout= -1;  //默认超时
	/**
	 * Keyed by task id, which is the id of the thread that started the task; synchronized because
	 * cancel may be called from a thread other than the one running the task.
	 */
	private Map<Long, CancelEntity> cancelMap = Collections.synchronizedMap(new HashMap<Long, CancelEntity>());
	private LenovoId lenovoId;
	protected Context context;
	
	private String realmId;
	
	private ProfilesFileAPIImpl(Context context, LenovoId lenovoId, String realmId) {
		super(lenovoId, realmId, "appconfig");
		this.context=context;
		this.lenovoId = lenovoId;
		this.realmId = realmId;
	}
	private static ProfilesFileAPIImpl<Entity<MetaInfo>> instance;
	/**
	 * The first call builds the instance from the account held by LcpConfigHub and starts the
	 * track service. Later calls return that same instance, and their context is not used.
	 */
	public static ProfilesFileAPIImpl<Entity<MetaInfo>> getInstance(Context context) {
		 LenovoId lenovoId = LcpConfigHub.init().getLenovoId();
		 String realmId = "contact.realm.example";//公用的realmid
		 synchronized (ProfilesFileAPIImpl.class) {
			 if (instance == null) {
				 instance = new ProfilesFileAPIImpl<Entity<MetaInfo>>(context, lenovoId, realmId);
				 PilotUtils.initLenovoTrackService();
			 }
		 }
		 return instance;
	}
	
	/**
	 * Works only after getInstance(Context) has created the instance; before that it throws
	 * IllegalStateException.
	 */
	public static  synchronized ProfilesFileAPIImpl<Entity<MetaInfo>>  getInstance() {
		if (instance == null) {
			throw new IllegalStateException("It's first getIntance, call method: getInstance( Context, String, String )");
		} 
		return instance;
	}
	
	
	/**
	 * Checked before any network work, so a task cancelled right after notifyStart fails fast with
	 * UserCancelException. It expects initTaskId to have already registered the id.
	 */
	private ProfilesPilotSupport initService(long taskId) throws UserCancelException {
		if (cancelMap.get(taskId).isCancel()) {
			throw new UserCancelException();
		}
		return new ProfilesPilotSupport(lenovoId, realmId); 
	}
	/**
	 * Called from notifyFinish; it undoes both effects of cancel, the map entry and the request
	 * block set by turnOffRequest.
	 */
	private void cleanTask(long taskId) {
		cancelMap.remove(taskId);
		HttpRequestMachine.turnOnRequest(taskId);
	}
	private int getResultCodeByIO(long taskId) {
		CancelEntity cancelEntity = cancelMap.get(taskId);
		if (cancelEntity != null && cancelEntity.isCancel()) {
			return 7; // 下载被取消
		} 
		return 2; // 网络异常
	}
	
	/**
	 * A fresh, uncancelled CancelEntity replaces any earlier entry for this thread, so a new task
	 * never inherits an old cancel flag.
	 */
	private synchronized long initTaskId() {
		long taskId = Thread.currentThread().getId();
		 CancelEntity cancelEntity = new CancelEntity();
		 cancelMap.put(taskId, cancelEntity);
		return taskId;
	}

	@Override
	public int upload(ProgressListener listener, T entity) {
		return upload(listener, entity, null);
	}
	
	/**
	 * The guard captures the creating thread's id, which equals the task id from initTaskId
	 * because both are taken on the same thread, so a timeout cancels exactly this task.
	 */
	private ProgressListener  getSupportListener(ProgressListener listener) {
		if (defaulTimeout > 0) {
			final long guardedThreadId = Thread.currentThread().getId();
			return new TimeoutSupportListener(listener, defaulTimeout, new TimeoutGuard.TimeoutCallBackListener() {
				@Override
				public void warning(TimeoutGuard timeoutGuard) {
					timeout(guardedThreadId);
				}
			});
		} else {
			return listener;
		}
	}
	
	/**
	 * The result code and the track code can differ. A metadata reply of 5 returns 5 but is
	 * tracked as 0, because trackCode changes only when an exception is thrown. The track event is
	 * sent in finally with the elapsed time, whether or not startUpload threw.
	 */
	private int startUploadOnce(long taskId, final ProgressListener listener, ProfilesPilotSupport pilotSupport, T entity) throws UserCancelException {
		int resultCode = 0;
		int trackCode = 0;
		long start = System.currentTimeMillis();
		try {
			resultCode = startUpload(taskId, pilotSupport, listener, entity);
		}catch (Exception e) {
			resultCode =  FileResultCodeUtil.parseResultCode(e);
			LogUtil.w(TAG, "Unexcepted Exception", e);
			LogUtil.w(e);
			trackCode = ResultCodeUtil.parseResultCode(e);
		}finally {
			trackEvent("V1_PROFILES_UPLOAD_BREAKPOINT_DEFAULT_FINISH", trackCode, System.currentTimeMillis() - start);
		}
		return resultCode;
	}
	
	private void trackEvent(String trackEvent, int resultCode, long costTime) {
		String trackType = TrackUtil.buildDefaultTrackType(trackEvent);
		LcpConfigHub.init().getTrackService().trackEvent(trackType, String.valueOf(resultCode), (int) costTime, 1);
	}

	public void setDefaulTimeout(int defaulTimeout) {
		this.defaulTimeout = defaulTimeout;
	}
	/**
	 * Metadata always goes first, and the file body is sent only when the entity has bytes and the
	 * metadata reply is 0. For example, length 0 returns the metadata result, while length 10 with
	 * reply 0 returns the pilot upload's result. It returns -1 without any request when the meta
	 * info is not a ProfilesMetaInfo.
	 */
	private int startUpload(long taskId, ProfilesPilotSupport pilotSupport,ProgressListener listener, T entity) throws Exception {
		if (!(entity.getMetaInfo() instanceof ProfilesMetaInfo)) {
			return -1;
		}
		ProfilesMetaInfo profilesMetaInfo = (ProfilesMetaInfo) entity.getMetaInfo();
		boolean hasData =  entity.length() > 0;
		UploadMetaInfoResult result = pilotSupport.uploadMetaInfo(profilesMetaInfo, hasData);
		int resultCode = result.getResult();
		if (hasData) {
			if (isSuccessuploadMetaInfo(result)) {
				resultCode = uploadFile2Pilot(taskId, pilotSupport, listener, entity, result);
			}
		}
		return resultCode;
	}
	
	/**
	 * The dataId from the metadata reply travels with the body as callback_dataId. The future is
	 * registered before waiting on it, so cancel can stop the transfer while get() blocks.
	 */
	private int uploadFile2Pilot(long taskId, ProfilesPilotSupport pilotSupport,
			ProgressListener listener, T entity, UploadMetaInfoResult result)
			throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("callback_dataId", String.valueOf(result.getDataId()));
		PilotFuture pilotFuture = pilotSupport.uploadToPilot(entity, params, listener);
		initCancelPilot(taskId, pilotFuture);
		checkPilotResult(pilotFuture);
		return 0;
	}
	
	/**
	 * Blocks until the transfer ends and rethrows the last recorded exception on failure. A failed
	 * result with an empty exception list returns normally, and the caller then reports 0.
	 */
	private void checkPilotResult(PilotFuture pilotFuture) throws Exception {
		PilotFuture.PilotResult result = pilotFuture.get();
		if (result.isOK()) {
			return;
		}
		List<Exception> exs = result.getExceptions();
		if (exs.size() > 0) {
			Exception exception = exs.get(exs.size() - 1);
			throw exception;
		}
	}

	@Override
	protected void initCancelPilot(long taskId, PilotFuture pilotFuture) {
		 CancelEntity cancelEntity = cancelMap.get(taskId);
		 if(cancelEntity == null) {
			 cancelEntity = new  CancelEntity();
		 }
		 cancelEntity.setPilotFuture(pilotFuture);
		 cancelMap.put(taskId, cancelEntity);
	}
	
	@Override
	public synchronized void cancel(long taskId)  {
		 CancelEntity cancelEntity = cancelMap.get(taskId);
		 if(cancelEntity != null && ! cancelEntity.isCancel()) {
			 cancelEntity.setCancel( true);
			 cancelMap.put(taskId,  cancelEntity);
		 } else {
		     LogUtil.w(TAG, "No task is running, to check if code logic wrong , taskId : " +taskId);
			 return;
		 } 
		 cancelPilotFuture(cancelEntity);
		 HttpRequestMachine.turnOffRequest(taskId);	
	}

	private void cancelPilotFuture( CancelEntity cancelEntity) {
		PilotFuture pilotFuture = cancelEntity.getPilotFuture();
		if (pilotFuture != null) {
			pilotFuture.cancel(true);
		}
	}
	@Override
	protected void notifyProgress(ProgressListener listener, int progress, int total) {
	    listener.onProgress(progress, total, null);
	}
	
	@Override
	protected void notifyStart(ProgressListener listener, long taskId) {
		Bundle bundle  =new Bundle();
		bundle.putLong("taskId", taskId);
		listener.onStart(bundle);
	}
	@Override
	protected void notifyFinish(ProgressListener listener, int rtnCode, long taskId) {
	    try {
            notifyProgress(listener, PROGRESS_HIT_TOTAL, PROGRESS_HIT_TOTAL);
            Bundle bundle = new Bundle();
            bundle.putInt("result", rtnCode);
            listener.onFinish(bundle);
        } finally {
            cleanTask(taskId);
        }
	}
	
	private boolean isSuccessuploadMetaInfo(UploadMetaInfoResult result) {
		// A null result counts as failure.
		return result != null && result.getResult() == 0; // 0 is success
	}
	
	@Override
	public BatchResult batchUpload(ProgressListener listener,List<T> entities){
		throw new UnsupportedOperationException();
	}
	@Override
	public int batchDownload(List<String> dataIds,ProgressListener listener,BatchResult.BatchDownloadVisitor visitor){
		throw new UnsupportedOperationException();
	}
	/**
	 * Target of the timeout guard; a timeout is handled exactly like a user cancel.
	 */
	private void timeout(long taskId) {
		 cancel(taskId);
	}
	
	/**
	 * Same flow as upload, but it starts from an existing record id through updateMetaInfo and
	 * catches every exception. The code comes from FileResultCodeUtil, and finish plus tracking
	 * always run in finally.
	 */
	public int updateById(String id, ProgressListener listener,T entity){
        long start = System.currentTimeMillis();
        long taskId = initTaskId();
        int resultCode = 0;
        int trackCode = 0;
        ProgressListener supportListener = getSupportListener(listener);
        try {
            notifyStart(supportListener, taskId);
            ProfilesPilotSupport pilotSupport = initService(taskId);
            resultCode = startUpdate(id, taskId, supportListener, pilotSupport, entity);
        } catch (Exception e) {
            resultCode =  FileResultCodeUtil.parseResultCode(e);
            LogUtil.w(TAG, "updateById Exception", e);
            LogUtil.w(e);
            trackCode = ResultCodeUtil.parseResultCode(e);
        } finally {
            notifyFinish(supportListener, resultCode, taskId);
            trackEvent("V1_PROFILES_UPDATEBYID_DEFAULT_FINISH", trackCode, System.currentTimeMillis() - start);
        }
        return resultCode;
	}
	
	/**
	 * Same rules as startUpload: -1 for a foreign meta info type, and the body is sent only when
	 * there are bytes and the metadata reply is 0.
	 */
	private int startUpdate(String id, long taskId, ProgressListener listener, ProfilesPilotSupport pilotSupport, T entity ) throws Exception {
		if (!(entity.getMetaInfo() instanceof ProfilesMetaInfo)) {
			return -1;
		}
		ProfilesMetaInfo profilesMetaInfo = (ProfilesMetaInfo) entity.getMetaInfo();
		boolean hasData =  entity.length() > 0;
		UploadMetaInfoResult result = pilotSupport.updateMetaInfo(id, profilesMetaInfo, hasData);
		int resultCode = result.getResult();
		if (hasData) {
			if (isSuccessuploadMetaInfo(result)) {
				resultCode = uploadFile2Pilot(taskId, pilotSupport, listener, entity, result);
			}
		}
		return resultCode;
	}
    @Override
    public int upload(ProgressListener listener, T entity, BreakpointSupport<Serializable> support) {
        long taskId = initTaskId();
        ProgressListener supportListener = getSupportListener(listener);
        int resultCode = 4;
        try {
            notifyStart(supportListener, taskId);
            ProfilesPilotSupport pilotSupport = initService(taskId);
            resultCode = startUploadOnce(taskId, supportListener, pilotSupport, entity);
        } catch (UserCancelException e) {
            // cancelled by the user, finish with the current result code
        } catch (Throwable e) {
            // Finishing here and not in a finally block keeps the normal path below from calling
            // notifyFinish a second time.
            notifyFinish(supportListener, FileResultCodeUtil.parseResultCode(e), taskId);
            throw e;
        }
        notifyFinish(supportListener, resultCode, taskId);
        return resultCode;
    }
    @Override
	public int download2File(String dataId, long fileSize, String des, ProgressListener listener, BreakpointSupport<Serializable> support) {
        // Missing parent directories are created first so the download can write to the des path.
        File desFile = new File(des);
        File desParent = desFile.getParentFile();
        if(desParent != null && !desParent.exists()){
        	desParent.mkdirs();
        }

        int resultCode = 0;
        int trackCode = 0;
        long start =  System.currentTimeMillis();
        long taskId = initTaskId();
        // Each download gets its own listener wrapper tied to this task id before start is
        // reported.
        ProxyUploadListener proxyListener = new ProxyUploadListener(taskId, listener);
        try {
        	notifyStart(proxyListener, taskId);
            FileOutputPipe task = new FileOutputPipe(dataId, fileSize, des, support, proxyListener);
            PilotFuture pilotFuture = pilotSupport.download(task);
            initCancelPilot(taskId, pilotFuture);
			PilotFuture.PilotResult result = pilotFuture.get();
			if (!result.isOK()) {
				List<Exception> exs = result.getExceptions();
				if (exs.size() > 0) {
					Exception exception = exs.get(exs.size() - 1);
					// An ExecutionException is unwrapped to its cause so the result code reflects
					// the underlying failure; if that cause is null, nothing is thrown and the
					// download counts as successful.
					if(exception instanceof ExecutionException){
						exception = (Exception) exception.getCause();
					}
					if(exception != null) {
					    throw exception;
					}
				}
			}
			// On success, both sub-progress and overall progress are set to full before finish.
			notifySubProgress(proxyListener, 100);
			notifyProgress(proxyListener, PROGRESS_HIT_TOTAL, PROGRESS_HIT_TOTAL);
            resultCode = 0;
        } catch (Exception e) {
            resultCode =  FileResultCodeUtil.parseResultCode(e);
             LogUtil.w(TAG, "Unexcepted Exception", e);
            trackCode = ResultCodeUtil.parseResultCode(e);
        }finally {
        	// Finish and tracking run on failure too; trackCode stays 0 when no exception
        	// occurred.
        	notifyFinish(proxyListener, resultCode, taskId);
        	trackEvent("V1_PROFILES_DOWNLOAD_BREAKPOINT_DEFAULT_FINISH", trackCode, System.currentTimeMillis() - start);
        }
        return resultCode;
    }
	
}
