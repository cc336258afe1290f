/*
 * Processes a list of items one at a time and reports progress to listeners on the UI thread.
 * start walks the items in order and calls the subclass hooks getItemId, proccess,
 * getTransferSize, isRealFlow and getItemOperate. For each item it dispatches a "start" and an
 * "end" progress bundle, then sends a finish bundle with counts, flow totals and a result code. An
 * exception from proccess sets that code and ends the loop. cancel sets a flag that the loop
 * checks before each item. dispatch routes each event to onProgress, onTransferProgress or
 * onFinish, posting to the UI thread when called from another thread.
 */
package com.lenovo.leos.cloud.sync.app.data.task.biz;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.app.AsyncTaskExecuter;
import com.lenovo.leos.cloud.sync.app.utils.UI;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.HttpCancelException;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AppdataTaskAbs<Param> implements ProgressableTask {

	/**
	 * Method codes that select which listener callback dispatch invokes; any other value invokes
	 * none.
	 */
	public final static int METHOD_ON_PROGRESS = 1;
	public static final int METHOD_ON_TRANSFER_PROGRESS = 2;
	public static final int METHOD_ON_FINISH = 3;

	/**
	 * A HashSet, so adding the same listener twice keeps one copy.
	 */
	private Set<ProgressListener> listeners = new HashSet<ProgressListener>();
	private int progressStatus;
	/**
	 * Stays 0 unless cancel sets it to 1; start reports its outcome in the finish bundle instead.
	 */
	private int result = 0;
	private boolean cancelled = false;
	private List<Param> mArgs;
	protected Context mContext;
	public static final String KEY_ITEM_STATUS = "item_status";
	public static final String KEY_ITEM_OPERATE = "item_operate";
	public static final String KEY_ITEM_RESULT = "item_result";
	/**
	 * Counters that start updates and puts into each bundle; currentCount is the 1-based position
	 * of the item being processed.
	 */
	protected int successCount = 0;
	protected int failedCount = 0;
	protected int currentCount = 0;
	/**
	 * flow sums the transfer size of every successful item, and realFlow only of those for which
	 * isRealFlow is true.
	 */
	private long realFlow = 0;
	private long flow = 0;

	public static final String KEY_ITEM_ID = "item_id";

	public AppdataTaskAbs(Context context, List<Param> pArgs) {
		this.mContext = context;
		this.mArgs = pArgs;
	}

	public List<Param> getArgs() {
		return mArgs;
	}

	public Context getContext() {
		return mContext;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Replaces every registered listener with this one; a null listener is skipped by dispatch.
	 */
	@Override
	public void setProgressListener(ProgressListener progressListener) {
		listeners.clear();
		listeners.add(progressListener);
	}

	@Override
	public void addProgressListener(ProgressListener progressListener) {
		listeners.add(progressListener);
	}

	@Override
	public String getStatusDiscription(int progressStatus) {
		return "";
	}

	/**
	 * Only sets the flag: the item in progress keeps running until proccess checks isCancelled or
	 * a subclass cancels its executor.
	 */
	@Override
	public void cancel() {
		cancelled = true;
		result = 1;
	}

	@Override
	public int getProgressStatus() {
		return progressStatus;
	}

	@Override
	public int getResult() {
		return result;
	}

	protected void setProgressStatus(int progressStatus) {
		this.progressStatus = progressStatus;
	}

	protected void setResult(int result) {
		this.result = result;
	}

	protected final void dispatch(final int method, final int status) {
		dispatch(method, status, new int[] { -1, 0, 100 });
	}

	protected final void dispatch(final int method, final int status, final int[] factor) {
		dispatch(method, status, factor, Bundle.EMPTY);
	}

	/**
	 * @return always 0; the outcome is reported in the finish bundle.
	 */
	@Override
	public int start() {
		// Taken once before the loop and reported as restoredTime in the finish bundle.
		long restoredTime = System.currentTimeMillis();
		dispatch(METHOD_ON_PROGRESS, 1);
		List<Param> args = getArgs();
		boolean result = true;
		int flag_result = 0;
		// Cancellation is checked before each item, so a cancel stops the loop at the next item
		// boundary.
		for (int i = 0; !isCancelled() && i < args.size(); i++) {
			currentCount = i+1;
			Param e = args.get(i);
			String id = getItemId(e);
			Bundle extras = buildBundle(KEY_ITEM_ID, id, KEY_ITEM_STATUS, "start", "countOfTotal", args.size(),
					"countOfAdd", successCount, "failedCount", failedCount);
			// Percentage reached before item i: with 4 items, i = 1 gives 25.
			long mid = Math.round((double) i / (double) args.size() * 100);
			int[] factor = new int[] { -1, 0, 100 };
			factor[0] = Math.min(100, (int) mid);
			dispatch(METHOD_ON_PROGRESS, 1, factor, extras);
			try {
				// Reachability is checked before every item; an unreachable server ends the batch
				// with result -3 through the IOException handler.
				if (!Utility.isServerReachable(mContext)) { throw new IOException(); }
				result = proccess(e, id, i);
				if (result) {
					successCount++;
					long addFlow = getTransferSize(e);
					flow += addFlow;
					if (isRealFlow(e)){
						realFlow += addFlow;
					}
				} else if (!result)
					failedCount++;

			} catch (HttpCancelException ex) {
				// Breaks without counting a failure or sending an end bundle; the final code
				// becomes 1 only if isCancelled is true after the loop.
				break;
			} catch (STAuthorizationException a) {
				// Authorization failures end the batch with code 4.
				flag_result = 4;
				failedCount++;
				break;
			} catch (AsyncTaskExecuter.NoneEnoughException n) {
				// Space failures end the batch with code 501.
				flag_result = 501;
				failedCount++;
				break;
			} catch (IOException io) {
				// I/O and any other exception both end the batch with code -3.
				flag_result = -3;
				failedCount++;
				break;
			} catch (Exception ex) {
				flag_result = -3;
				failedCount++;
				break;
			}
			// The end bundle reuses the start percentage and adds the item's operate value and its
			// boolean outcome.
			extras = buildBundle(KEY_ITEM_ID, id, KEY_ITEM_STATUS, "end", "countOfTotal", args.size(), "countOfAdd",
					successCount, "failedCount", failedCount, KEY_ITEM_OPERATE, getItemOperate(e), KEY_ITEM_RESULT,
					result);
			dispatch(METHOD_ON_PROGRESS, 1, factor, extras);
		}
		int[] factor = new int[] { -1, 0, 100 };
		// A cancel overrides any code set by the exception handlers.
		if(isCancelled())
			flag_result = 1;
		Bundle b = buildBundle("countOfTotal", args.size(), "restoredTime", restoredTime, "countOfAdd", successCount,
				"failedCount", failedCount, "flow", flow, "realFlow", realFlow, "result", flag_result);
		dispatch(AppdataTaskAbs.METHOD_ON_FINISH, 2, factor, b);

		return 0;
	}

	public abstract boolean proccess(Param e, String id, int i) throws Exception;

	public abstract String getItemId(Param item);

	public abstract long getTransferSize(Param item);

	public abstract boolean isRealFlow(Param item);

	/**
	 * @return a value that can be put into a Bundle
	 */
	public abstract Object getItemOperate(Param item);

	/**
	 * A null bundle becomes Bundle.EMPTY. On the main thread listeners are called directly;
	 * otherwise the calls are posted to the UI thread. An exception from one listener is printed
	 * and does not stop the others.
	 */
	protected final void dispatch(final int pMethod, final int pStatus, final int[] pFactor, final Bundle pBundle) {
		final Bundle bundle = pBundle == null ? Bundle.EMPTY : pBundle;
		if (UI.inMainThread()) {
			for (ProgressListener listener : listeners) {
				if (listener == null)
					continue;
				try {
					switch (pMethod) {
					case METHOD_ON_PROGRESS:
						listener.onProgress(pStatus, pFactor, bundle);
						break;
					case METHOD_ON_TRANSFER_PROGRESS:
						listener.onTransferProgress(pStatus, pFactor, bundle);
						break;
					case METHOD_ON_FINISH:
						listener.onFinish(bundle);
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			// The posted runnable reads the listener set when it runs, not when it is posted.
			ThreadUtil.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					for (ProgressListener listener : listeners) {
						if (listener == null)
							continue;
						try {
							switch (pMethod) {
							case METHOD_ON_PROGRESS:
								listener.onProgress(pStatus, pFactor, bundle);
								break;
							case METHOD_ON_TRANSFER_PROGRESS:
								listener.onTransferProgress(pStatus, pFactor, bundle);
								break;
							case METHOD_ON_FINISH:
								listener.onFinish(bundle);
								break;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	}

	/**
	 * Takes alternating String keys and values and needs an even count, since the value at i + 1
	 * is read for every key; a null or empty argument yields Bundle.EMPTY.
	 */
	protected final Bundle buildBundle(Object... bundle) {
		Bundle result;
		if (bundle != null && bundle.length > 0) {
			result = new Bundle();
			for (int i = 0; i < bundle.length; i += 2) {
				String key = (String) bundle[i];
				Object val = bundle[i + 1];
				put2Bundle(result, key, val);
			}
		} else {
			result = Bundle.EMPTY;
		}
		return result;
	}

	/**
	 * Integer is tested before Serializable because Integer is itself Serializable; a null value
	 * or a type matching no branch adds no entry.
	 */
	private void put2Bundle(Bundle b, String key, Object val) {
		if (val instanceof Integer) {
			b.putInt(key, (Integer) val);
		} else if (val instanceof Long) {
			b.putLong(key, (Long) val);
		} else if (val instanceof Float) {
			b.putFloat(key, (Float) val);
		} else if (val instanceof Double) {
			b.putDouble(key, (Double) val);
		} else if (val instanceof Boolean) {
			b.putBoolean(key, (Boolean) val);
		} else if (val instanceof String) {
			b.putString(key, (String) val);
		} else if (val instanceof Serializable) {
			b.putSerializable(key, (Serializable) val);
		}
	}
}
