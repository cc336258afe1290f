/*
 * Implements generic file transfer for one module: single upload, single download to a file, batch
 * upload and batch download, each delegated to the inherited pilotSupport. Every operation first
 * claims a task id equal to the calling thread's id, which puts a fresh cancel record into
 * cancelMap, and then reports start, progress and finish through the listener. Single-file calls
 * block on a PilotFuture, rethrow the last recorded failure and let exceptions reach the caller,
 * while batch calls catch every exception and turn it into a numeric code. cancel uses the same
 * task id to flag the record, cancel its stored future and turn off HTTP requests for that id.
 */
package com.lenovo.leos.cloud.lcp.file.impl.simple;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.exception.ServerRuntimeException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus401Exception;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCodeUtil;
import com.lenovo.leos.cloud.lcp.file.entity.Entity;
import com.lenovo.leos.cloud.lcp.file.entity.MetaInfo;
import com.lenovo.leos.cloud.lcp.file.impl.AbsFileAPIImpl;
import com.lenovo.leos.cloud.lcp.file.impl.CancelEntity;
import com.lenovo.leos.cloud.lcp.file.pilot2.PilotFuture;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.BreakpointSupport;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.FileOutputPipe;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * 通用文件传输API
 *
 * <b>注意</b>：{@link #getInstance(String)}获取的实例按模块保存在<em>
 * <b>静态</b>实例缓存</em>中。 因此，
 * 用户必须有<em>严格的安全策略</em>，以限制 <b>不同的用户</b> 访问 <b>同一个</b> 应用（即模块）。
 */
public final class LCPFileAPIImpl<T extends Entity<MetaInfo>> extends AbsFileAPIImpl<T> {

    /**
     * Private, so instances are created only through getInstance and end up in the per-module
     * cache.
     */
    private LCPFileAPIImpl(LenovoId lenovoId, String host, String module) {
        super(lenovoId, host, module);
        
    }

    /**
     * 工厂方法，按模块缓存并重用返回的实例
     *
     * @param module 应用的唯一标识
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static synchronized LCPFileAPIImpl<Entity<MetaInfo>> getInstance(String module) {
        // A null or empty module returns null instead of an instance, so callers must check the
        // result.
        if (TextUtils.isEmpty(module)) {
            return null;
        }
        LCPFileAPIImpl<Entity<MetaInfo>> instance = (LCPFileAPIImpl<Entity<MetaInfo>>) instanceCache.get(module);
        // The first request for a module builds the instance with the account LcpConfigHub holds
        // at that moment and a fixed host; later calls for that module get the same object back,
        // even if the account has since changed.
        if (instance == null) {
            LenovoId lenovoId = LcpConfigHub.init().getLenovoId();
            instance = new LCPFileAPIImpl<Entity<MetaInfo>>(lenovoId, "cloud-host.example", module);
            instanceCache.put(module, (LCPFileAPIImpl) instance);
        }
        return instance;
    }


	@Override
	public int upload(ProgressListener progressListener, T entity) throws Exception {
    	return upload(progressListener, entity, null);
	}



	@Override
	public int upload(ProgressListener progressListener, T entity, BreakpointSupport<Serializable> breakpointSupport) throws Exception {
		// Sets start for timing, but unlike the batch calls this method never writes cost.
		start = System.currentTimeMillis();
		
		int resultCode = 0;
		long taskId = initTaskId();
		// The caller's listener is wrapped with the task id, and every notification below goes to
		// the wrapper.
		ProgressListener plistener = new ProxyUploadListener(taskId, progressListener);
		try {
			notifyStart(plistener, taskId);
			notifyProgress(plistener, 0, 100);

			resultCode = startUploadCatchThrows(taskId, plistener, entity, breakpointSupport);
			// A nonzero code, such as -1 when the entity's meta info is not a SimpleMetaInfo, is
			// returned without the final 100 progress, yet the finally block still reports finish
			// with that code.
			if (resultCode != 0) {
				return resultCode;
			}
			
			notifyProgress(plistener, 100, 100);
			return 0;
		} catch (Exception e) {
			// The exception is turned into a code only for the finish notification; the caller
			// still receives the original exception.
			resultCode = ResultCodeUtil.parseResultCode(e);
			throw e;
		} finally {
			notifyFinish(plistener, resultCode, taskId);
		}
	}
    
    private void startUploadOnce(long taskId, ProgressListener plistener, T entity, BreakpointSupport<Serializable> breakpointSupport) 
    		throws Exception {
		startUploadCatchThrows(taskId, plistener, entity, breakpointSupport);
    }

    /**
     * Unwraps ExecutionException so that callers see the underlying cause; a wrapper with no cause
     * becomes a generic Exception.
     */
    private int startUploadCatchThrows(long taskId, ProgressListener plistener, T entity, BreakpointSupport<Serializable> breakpointSupport) throws Exception{
    	try {
			return startUpload(taskId, plistener, entity, breakpointSupport);
		} catch (ExecutionException e) {
			if (e.getCause() != null) {
				throw (Exception) e.getCause();
			} else {
				throw new Exception("The orginal Exception is null. Unknown Exception!");
			}
		}
	}

    private int startUpload(long taskId, ProgressListener plistener, T entity, BreakpointSupport<Serializable> breakpointSupport) throws Exception {
		notifySubProgress(plistener, 0);

		// 调用pilot提供的Simple API，实现异步通用文件传输
		Entity<MetaInfo> uploadToPilotEntity = entity;
		// Only SimpleMetaInfo carries the key-value map that uploadToPilot receives, so any other
		// meta info type is reported as -1 without starting a transfer.
		if (!(uploadToPilotEntity.getMetaInfo() instanceof SimpleMetaInfo)) {
			return -1;
		}
		SimpleMetaInfo simpleMetaInfo = (SimpleMetaInfo) uploadToPilotEntity.getMetaInfo();
		Map<String, String> data = simpleMetaInfo == null ? null : simpleMetaInfo.getData();
		PilotFuture future = pilotSupport.uploadToPilot(entity, data, plistener, breakpointSupport);
		// The future is handed to initCancelPilot under this task id before get() blocks, so a
		// cancel that arrives during the wait can reach it.
		initCancelPilot(taskId, future);
		PilotFuture.PilotResult pilotResult = future.get();
		if (!pilotResult.isOK()) {
			List<Exception> exceptions = pilotResult.getExceptions();
			// Only the last recorded exception is thrown; a result that is not OK but has an empty
			// list falls through and returns 0.
			if (exceptions.size() > 0) {
				throw exceptions.get(exceptions.size() - 1);
			}
		}
		notifySubProgress(plistener, 100);
		return 0;
	}


	/**
	 * Never throws: every failure is logged and mapped to a code stored in the BatchResult, with 3
	 * for HTTP 401 and authentication errors, 2 for I/O errors, 4 for user or future cancellation,
	 * and 1 for server or any other exception.
	 */
	@Override
	public BatchResult batchUpload(ProgressListener progressListener, List<T> entities) {
		start = System.currentTimeMillis();
		
		int resultCode = 0;
		long taskId = initTaskId();
		BatchResult result = new BatchResult();
		try {
			notifyStart(progressListener, taskId);
			// The whole list goes to pilotSupport in one call, so when it throws, no result object
			// list is set and only the code tells the caller what happened.
			result.setResultObjectList(pilotSupport.uploadToPilot(entities, progressListener));
		}  catch (HttpStatus401Exception e) {
			LogUtil.w("AbsFileAPIImpl", "HttpStatus401Exception", e);
			LogUtil.w(e);
			resultCode = 3;
		}  catch (IOException e) {
			LogUtil.w("AbsFileAPIImpl", "IOException", e);
			resultCode = 2;
		}catch(AuthenticationException e) {
			LogUtil.w("AbsFileAPIImpl", "AuthenticationException", e);
			resultCode = 3;
		}catch(ServerRuntimeException e){
			LogUtil.w("AbsFileAPIImpl", "ServerRuntimeException", e);
			resultCode = 1;
		}catch (UserCancelException e) {
			LogUtil.w("AbsFileAPIImpl", "UserCancelException", e);
			resultCode = 4;
		}catch(CancellationException e) {
			LogUtil.w("AbsFileAPIImpl", "CancellationException", e);
			resultCode = 4;
		}catch (Exception e) {
			LogUtil.w("AbsFileAPIImpl", "Unexcepted Exception", e);
			resultCode = 1;
		} finally {
			// Runs for success (code 0) and for every mapped failure, so the code, the finish
			// notification and cost are always recorded.
			result.setResult(resultCode);
			notifyFinish(progressListener, resultCode, taskId);
			cost = System.currentTimeMillis() - start;
		}
		return result;
	}

	/**
	 * Uses the same exception-to-code mapping as batchUpload; on return the code is whatever
	 * pilotSupport.download gave, and progress is pushed to 100 even when that code is nonzero.
	 */
	@Override
	public int batchDownload(List<String> entityIds, ProgressListener progressListener, BatchResult.BatchDownloadVisitor visitor) {
		start = System.currentTimeMillis();
		
		int resultCode = 0;
		long taskId = initTaskId();
		try {
			notifyStart(progressListener, taskId);
			int downloadResult = pilotSupport.download(entityIds, progressListener, visitor);
			resultCode = downloadResult;
			notifyProgress(progressListener, 100, 100);
		}   catch (HttpStatus401Exception e) {
			LogUtil.w("AbsFileAPIImpl", "HttpStatus401Exception", e);
			LogUtil.w(e);
			resultCode = 3;
		}catch (IOException e) {
			LogUtil.w("AbsFileAPIImpl", "IOException", e);
			resultCode = 2;
		}catch(AuthenticationException e) {
			LogUtil.w("AbsFileAPIImpl", "AuthenticationException", e);
			resultCode = 3;
		} catch(ServerRuntimeException e){
			LogUtil.w("AbsFileAPIImpl", "ServerRuntimeException", e);
			resultCode = 1;
		}catch(UserCancelException e) {
			LogUtil.w("AbsFileAPIImpl", "UserCancelException", e);
			resultCode = 4;
		}catch(CancellationException e) {
			LogUtil.w("AbsFileAPIImpl", "CancellationException", e);
			resultCode = 4;
		}catch (Exception e) {
			LogUtil.w("AbsFileAPIImpl", "Unexcepted Exception", e);
			resultCode = 1;
		} finally {
			notifyFinish(progressListener, resultCode, taskId);
			cost = System.currentTimeMillis() - start;
		}
		return resultCode;
	}

	/**
	 * Task ids are thread ids, so each thread tracks one task at a time: a new operation on the
	 * same thread replaces its previous CancelEntity, which means a cancelled flag from an earlier
	 * task does not carry over. Shares the instance lock with cancel.
	 */
	private synchronized long initTaskId() {
		long taskId = Thread.currentThread().getId();
		CancelEntity cancelEntity = new CancelEntity();
		cancelMap.put(taskId, cancelEntity);
		return taskId;
	}
	
	private boolean isCurrentTaskCancelled(){
		long taskId = Thread.currentThread().getId();
		CancelEntity cancelEntity = cancelMap.get(taskId);
		if(cancelEntity!=null){
			return cancelEntity.isCancel();
		}
		return false;
	}

	/**
	 * Acts only on a registered task that is not yet cancelled; a repeat cancel or an unknown id
	 * just logs a warning. Example: cancel(42) while thread 42 waits in future.get() flags its
	 * record, cancels its stored future and turns off HTTP requests keyed by 42.
	 */
	@Override
	public synchronized void cancel(long taskId) {
		CancelEntity temp = cancelMap.get(taskId);
		if (temp != null && !temp.isCancel()) {
			temp.setCancel(true);
			cancelMap.put(taskId, temp);
			cancelPilotFuture(temp);
			HttpRequestMachine.turnOffRequest(taskId);
		} else {
			LogUtil.w("AbsFileAPIImpl", "No task is running, to check if code logic wrong , taskId : " + taskId);
		}
	}

	private void cancelPilotFuture(CancelEntity temp) {
		PilotFuture cancelPilotFuture = temp.getPilotFuture();
		if (cancelPilotFuture != null) {
			cancelPilotFuture.cancel(true);
		}
	}

	/**
	 * Returns 0 on success; each failure is rethrown after finish has been reported with the code
	 * parsed from it.
	 */
	@Override
	public int download2File(String module, long entityId, String targetPath, ProgressListener progressListener,
			BreakpointSupport<Serializable> breakpointSupport) throws Exception {
		start = System.currentTimeMillis();
		
		int resultCode = 0;
		long taskId = initTaskId();
		ProgressListener plistener = new ProxyUploadListener(taskId, progressListener);
		try {
			notifyStart(plistener, taskId);
			// The pipe bundles module, entity id, target path, breakpoint support and the wrapped
			// listener, and is the only argument given to pilotSupport.download.
			FileOutputPipe output = new FileOutputPipe(module, entityId, targetPath, breakpointSupport, plistener);
			PilotFuture future = pilotSupport.download(output);
			initCancelPilot(taskId, future);
			PilotFuture.PilotResult pilotResult = future.get();
			if (!pilotResult.isOK()) {
				List<Exception> exceptions = pilotResult.getExceptions();
				if (exceptions.size() > 0) {
					Exception exception = exceptions.get(exceptions.size() - 1);
					// Recorded failures may still be wrapped, so the cause is unwrapped here; a
					// wrapper with no cause leaves exception null and falls through to the success
					// path.
					if (exception instanceof ExecutionException) {
						exception = (Exception) ((ExecutionException) exception).getCause();
					}
					if (exception != null) {
						throw exception;
					}
				}
			}
			notifySubProgress(plistener, 100);
			notifyProgress(plistener, 100, 100);
		} catch (Exception e) {
			resultCode = ResultCodeUtil.parseResultCode(e);
			throw e;
		} finally {
			notifyFinish(plistener, resultCode, taskId);
		}
		// Reached only when nothing was thrown, so cost is updated for successful downloads only.
		cost = System.currentTimeMillis() - start;
		return 0;
	}
}
