/*
 * Base for one disk transfer task that runs on the thread calling start and reports to a weakly
 * held ProgressListener. start marks the task running, announces the start and runs startTask,
 * which here gets the PilotAPI instance and sets up the network executor. It then turns any
 * exception into a result code, and the finally block reports finish. Futures awaited through
 * startFuture are tracked so that cancel can abort them, together with the executor and the HTTP
 * requests of the starting thread. Network callbacks from the executor pause the task with a
 * reason code, show a toast and push a progress bundle, or resume the task.
 */
package com.lenovo.leos.cloud.sync.disk.task;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCode;
import com.lenovo.leos.cloud.lcp.file.pilot2.PilotFuture;
import com.lenovo.leos.cloud.lcp.sync.modules.common.CancelAble;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.NetworkTaskExecutor;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.disk.mode.SyncItem;
import com.lenovo.leos.cloud.sync.disk.pilot.PilotAPI;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;

public abstract class DiskTask implements NetworkTaskExecutor.ExecuteListener, ResultCode,
        CancelAble, HttpRequestMachine.RequestIntercepter {
    private static final String TAG = "DiskTask";
    protected static final String DISK_BUCKET_NAME = "disk";

    public static final String KEY_FLOW = "key_flow";
    public static final String KEY_PER_FLOW = "key_per_flow";
    public static final String KEY_FILE_ITEM = "key_file_item";
    public static final String KEY_PROGRESS_PAUSED = "key_progress_paused";
    public static final String KEY_PROGRESS_PAUSED_REASON = "key_progress_paused_reason";
    public static final String KEY_RESULT = "key_result";
    
	public static final int PAUSE_REASON_NETWORK_DISCONNECTED = 1;
	public static final int PAUSE_REASON_NETWORK_CHANGETO_MOBILE = 2;
    protected static final int DEFAULT_PROGRESS_TOTAL = 100;

    protected PilotAPI mPilot;
    protected SyncItem mSyncItem;
    protected long flow;
    protected long perFlow;
    protected int mResult = 0;

    private boolean mIsRunning = false;
    /**
     * Starts as an empty reference, so mListener.get() can be called before any listener is set.
     */
    protected WeakReference<ProgressListener> mListener = new WeakReference<ProgressListener>(
            null);

    protected int successCount;
    protected Context mContext;
    private boolean mIsFinish;
    /**
     * Volatile because cancel is public and may run on a different thread from the one running
     * start and polling checkCancel.
     */
    protected volatile boolean mCancelled;
    protected NetworkTaskExecutor networkExecutor;
    /**
     * Id of the thread that last ran notifyStart; cancel and notifyFinish switch HTTP requests off
     * and on for this id.
     */
    protected long currentThreadId;
 // progress
    private int mCurrent;
    private boolean mIsPause;
    private int pauseReason;
    /**
     * Futures currently being awaited through startFuture; every access holds this object's lock.
     */
    private List<PilotFuture> pilotFutureList = new ArrayList<PilotFuture>();


    public DiskTask() {
    	networkExecutor = new NetworkTaskExecutor(this);
        mContext = ContextUtil.getContext();
        initParam();
    }

    private void initParam() {
        this.mCancelled = false;
        this.mIsFinish = false;
        this.successCount = 0;
    }
        
    /**
     * Result codes: 1 on user cancel, 8 on a missing file (which is also logged), 2 on any other
     * exception. A normal return keeps whatever mResult the task set. The finally block clears the
     * running flag before notifyFinish, so both outcomes end with a finish callback.
     */
    protected void start() {
        try {
            mIsRunning = true;
            notifyStart();
            startTask();
        } catch (UserCancelException e) {
            setResult(1);
        } catch (FileNotFoundException e) {
            setResult(8);
            LogUtil.w(e);
        } catch (Exception e) {
            setResult(2);
        } finally {
            mIsRunning = false;
            notifyFinish();
        }
    }
    
    /**
     * Does nothing unless the task is paused and a network is available.
     */
    public void forceContinue() {
        if (NetworksUtil.isNetworkAvailable(mContext) && mIsPause) {
            resumeTask();
            networkExecutor.forceContinue();
        }
    }
    
    
    /**
     * Replays the current status to the new listener: paused gives a progress callback with the
     * pause flag, running gives the last stored percentage, and finished repeats onFinish. Only a
     * weak reference is kept, so the caller must hold its own reference or callbacks stop.
     */
    public void setProgressListener(ProgressListener listener) {
        mListener = new WeakReference<ProgressListener>(listener);
        // check status
        if (mIsPause) {
            notifyProgress();
        } else if (mIsRunning) {
            notifySubProgress();
        } else if (mIsFinish) {
            notifyFinish();
        }

    }

    public synchronized boolean isRunning() {
        return mIsRunning;
    }

    public int getResult() {
        return mResult;
    }

    public void setResult(int result) {
        mResult = result;
    }

    /**
     * The flag is set first so that checkCancel and later addPilotFuture calls see it. Then the
     * executor is cancelled, requests for the recorded thread id are turned off, and each tracked
     * future is cancelled.
     */
    public void cancel() {
        mCancelled = true;
        networkExecutor.cancel();
        HttpRequestMachine.turnOffRequest(currentThreadId);
        cancelAllPilotFuture();
    }

    // ///////////////////// NOTIFY PROGRESS FUNC //////////////////////
    public void notifyStart() {
        // Clears the finished flag so that a reused task does not report finished while running
        // again.
        mIsFinish = false;
        currentThreadId = Thread.currentThread().getId();
        Bundle params = getParams();
        ProgressListener listener = mListener.get();
        if (listener != null) {
            listener.onStart(params);
        }
    }
    
    protected void notifyFinish() {
        mIsFinish = true;
        // Releases the executor and calls turnOnRequest for the same thread id that cancel passes
        // to turnOffRequest, before the listener hears onFinish.
        networkExecutor.release();
        HttpRequestMachine.turnOnRequest(currentThreadId);
        Bundle params = getParams();
        ProgressListener listener = mListener.get();
        if (listener != null) {
            listener.onFinish(params);
        }
    }
    protected void notifyProgress() {
    	// Skipped once cancelled. Overall progress is always sent as 0 of 100; the useful data is
    	// the pause flag and, when paused, reason 1 (disconnected) or 2 (switched to mobile).
    	if (isCancelled()) {
			return;
		}
        Bundle params = getParams();
        params.putBoolean(KEY_PROGRESS_PAUSED, mIsPause);
        if (mIsPause) {
            params.putInt(KEY_PROGRESS_PAUSED_REASON, pauseReason);
        }

        ProgressListener listener = mListener.get();
        if (listener != null) {
            listener.onProgress(0, DEFAULT_PROGRESS_TOTAL, params);
        }
    }

    protected void notifySubProgress() {
        notifySubProgress(-1);
    }
    
    /**
     * 显示任务进度
     * 
     * @param progressCurrent
     */
    protected void notifySubProgress(int progressCurrent) {
        // Negative arguments leave the stored percentage unchanged, which lets the no-argument
        // overload replay it: after a report of 40 and then -1, the listener receives 40 again.
        if (progressCurrent >= 0) {
            this.mCurrent = progressCurrent;
        }
        Bundle params = getParams();
        ProgressListener listener = mListener.get();
        if (listener != null) {
            // -1234 is passed through unchanged instead of the stored progress
            if (progressCurrent == -1234) {
                listener.onSubProgress(-1234, DEFAULT_PROGRESS_TOTAL, params);
            } else {
                listener.onSubProgress(mCurrent, DEFAULT_PROGRESS_TOTAL,
                        params);
            }
        }
    }

	/**
	 * 检查是否取消信号，供业务方法主动调用。
	 * 只检查cancel信号，不检查暂停信号。所以检查过可能还是会继续执行。
	 * 
	 * @throws UserCancelException
	 */
	protected void checkCancel() throws UserCancelException {
		if (isCancelled()) {
			throw new UserCancelException();
		}
	}
    
	@Override
	public boolean isCancelled() {
		return mCancelled;
	}
    
    @Override
    public void afterRequest(HttpRequestBase request, HttpResponse response) {

    }

    @Override
    public boolean beforeRequest(HttpRequestBase request, Exception exception) {
        return false;
    }
    
    public Bundle getParams() {
        // Builds a new bundle on each call, so notifyProgress can add pause keys without affecting
        // other callbacks.
        Bundle params = new Bundle();
        params.putLong(KEY_FLOW, flow);
        params.putSerializable(KEY_FILE_ITEM, mSyncItem);
        params.putInt(KEY_RESULT, mResult);
        params.putLong(KEY_PER_FLOW, perFlow);
        return params;
    }
    
    /**
     * 真正开始任务前，需要先完成的事情。
     */
    protected synchronized void startTask() throws IOException,
            BusinessException, JSONException {
        mPilot = PilotAPI.getInstance();
        networkExecutor.init(true, true);
    }

    /**
     * CallBack of content progress
     * 
     */
    protected class FileProgressListener implements ProgressListener {
        private boolean isFinish = false;

        public boolean isFinish() {
            return isFinish;
        }

        @Override
        public void onStart(Bundle params) {
        }

        @Override
        public void onSubProgress(long progressCurrent, long progressTotal,
                Bundle params) {
        }

        @Override
        public void onProgress(long progress, long progressTotal, Bundle params) {
            // The multiplication is done in long before the int cast, so 512 of 2048 gives 25
            // without overflow on large totals. A zero total gives 0 instead of dividing by zero.
            // perFlow keeps the raw progress value.
            int progressCurrent = progressTotal == 0 ? 0 : (int) (progress * 100 / progressTotal);
            perFlow = progress;
            notifySubProgress(progressCurrent); 
        }

        @Override
        public void onFinish(Bundle params) {
        	LogUtil.i(TAG, " file finish ");
            // Resets perFlow so the next bundle starts from 0; isFinish lets the owning task poll
            // for completion.
            perFlow = 0;
            isFinish = true;
        }
    }
    
    protected PilotFuture.PilotResult startFuture(PilotFuture future) {
    	// The future is registered before the blocking get(), so a cancel from another thread can
    	// reach it while it waits.
    	addPilotFuture(future);
    	PilotFuture.PilotResult ret = future.get();
    	removePilotFuture(future);
    	return ret;
	}
    
	protected synchronized void addPilotFuture(PilotFuture future) {
		// A future registered after cancel is cancelled at once, so no network call escapes a
		// cancel that came before it.
		pilotFutureList.add(future);
		LogUtil.i(TAG, "addFuture:" + future + "," + isCancelled());
		if (isCancelled()) {
			cancelAllPilotFuture();
		}
	}
	protected synchronized void cancelAllPilotFuture() {
		try {
			LogUtil.i(TAG, "size:" + pilotFutureList.size());
			// Each future is cancelled on its own new thread, so this synchronized method returns
			// without waiting for any cancel to complete.
			ArrayList<PilotFuture> tempList = new ArrayList<PilotFuture>(pilotFutureList);
			for (final PilotFuture future : tempList) {
				new Thread(){
					public void run() {
						try {
							future.cancel(true);
							LogUtil.d("download", "future:"+future+",");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}
	protected synchronized void removePilotFuture(PilotFuture future) {
		pilotFutureList.remove(future);
		LogUtil.i(TAG, "remove:" + future + "," + isCancelled());
    }

    @Override
    public void onWait() {
        // Pauses with reason 1 and marks the item -104 before the toast and the progress push, so
        // the listener sees the pause.
        pauseTask(PAUSE_REASON_NETWORK_DISCONNECTED);
        ToastUtil.showMessage(mContext, R.string.disk_sync_network_disconnect_toast);
        notifyProgress();
    }

	@Override
	public void onDisconnected() {
		// Only aborts in-flight futures; the pause flag and cancel flag stay as they are.
		cancelAllPilotFuture();
	}

    @Override
    public void onMobileConnected() {
    	// Pauses with reason 2 while only a mobile network is available, then tells the user and
    	// the listener.
    	pauseTask(PAUSE_REASON_NETWORK_CHANGETO_MOBILE);
    	ToastUtil.showMessage(mContext, R.string.disk_sync_network_just_mobile_toast);
    	notifyProgress();
    }
    
    @Override
    public void onNotify() {
        // Network back to normal, just resume it.
        resumeTask();
        // The progress push now carries paused false, so listeners can leave the paused display.
        notifyProgress();
    }

	protected void pauseTask(int reason) {
		mIsPause = true;
		pauseReason = reason;
		// Also sets the current item to state -104, one of the states hasRunningTask counts as
		// running. mSyncItem must be set before any pause callback arrives.
		mSyncItem.state = -104;
	}

	private void resumeTask() {
		// Only the flag is cleared; the item's state stays -104 until other code changes it.
		mIsPause = false;
	}

    public boolean isCurrentItem(SyncItem item) {
        // Compares identity, not equals, so a different SyncItem with the same content does not
        // match.
        return mSyncItem == item;
    }
}
