/*
 * Runs a cancelable task over a list of items one at a time and reports progress to listeners on
 * the UI thread. start walks the arguments, calls the subclass's proccess for each one, counts
 * successes and failures, adds transfer sizes to the flow totals, and sends start, end and finish
 * bundles through dispatch. The first exception or a cancel stops the loop, and the finish bundle
 * carries a result code chosen by the exception type. Subclasses supply proccess, item ids,
 * operate values, transfer sizes and whether a size counts as real flow.
 */
package com.lenovo.leos.cloud.sync.app.biz;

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

public abstract class AppTaskAbs<Param> implements ProgressableTask {

	/**
	 * A set, so adding the same listener twice keeps one copy, and dispatch follows the set's
	 * iteration order rather than insertion order.
	 */
	private Set<ProgressListener> listeners = new HashSet<ProgressListener>();
	private Context mContext;
	/**
	 * 参数
	 */
	private List<Param> mArgs;
	/**
	 * 用户放弃标志
	 */
	private boolean cancelled = false;
	private int progressStatus;
	/**
	 * Written only by cancel and setResult; getResult returns this value, which start never
	 * writes.
	 */
	private int result = 0;
	protected int successCount = 0;
	protected int failedCount = 0;
	protected int currentCount = 0;
	/**
	 * flow sums getTransferSize over successful items, and realFlow sums it only over those for
	 * which isRealFlow is true.
	 */
	private long realFlow = 0;
	private long flow = 0;

	public static final int METHOD_ON_PROGRESS = 1;
	public static final int METHOD_ON_TRANSFER_PROGRESS = 2;
	public static final int METHOD_ON_FINISH = 3;

	public static final String KEY_ITEM_ID = "item_id";
	public static final String KEY_ITEM_STATUS = "item_status";
	public static final String KEY_ITEM_OPERATE = "item_operate";
	public static final String KEY_ITEM_RESULT = "item_result";
	public static final String KEY_ITEM_RESTORED_TIME = "item_restored_time";

	public AppTaskAbs(Context context, List<Param> args) {
		mContext = context;
		mArgs = args;
	}

	/**
	 * 子类需要实现的流程代码
	 * @param param
	 * @return
	 */
	public abstract boolean proccess(Param param, String itemId, int index) throws Exception;

	public abstract String getItemId(Param param);

	public abstract Object getItemOperate(Param param);

	/**
	 * 返回待传输字节数
	 * @param param
	 * @return
	 */
	public abstract long getTransferSize(Param param);

	public abstract boolean isRealFlow(Param param);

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

	@Override
	public void setProgressListener(ProgressListener progressListener) {
		// Replaces all listeners with this one; a null listener is stored but skipped by dispatch.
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

	@Override
	public void cancel() {
		// start checks the flag only before each item, so the running item finishes unless
		// proccess checks isCancelled itself.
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

	protected final void dispatch(int method, int status) {
		// Uses the same default factor that the finish dispatch sends when no percentage is given.
		dispatch(method, status, new int[] { -1, 0, 100 });
	}

	protected final void dispatch(int method, int status, int[] factor) {
		dispatch(method, status, factor, Bundle.EMPTY);
	}

	/**
	 * 调度方法
	 */
	@Override
	public int start() {
		long restoredTime = System.currentTimeMillis();
		dispatch(METHOD_ON_PROGRESS, 1);
		final List<Param> args = getArgs();
		// the result reported to listeners; kept apart from the task's own result field
		int result = 0;
		for (int i = 0; !cancelled && i < args.size(); i++) {
			currentCount = i + 1;
			Param param = args.get(i);
			boolean success = false;
			final String id = getItemId(param);
			Bundle bundle = buildBundle(KEY_ITEM_ID, id, KEY_ITEM_STATUS, "start", "countOfTotal", args.size(), "countOfAdd",
					successCount, "failedCount", failedCount);
			// The first entry is the percentage of items done before this one: index 2 of 8 gives
			// round(25.0) = 25, capped at 100.
			int[] factor = new int[] { Math.min(100, (int) Math.round(i / (double) args.size() * 100)), 0, 100 };
			dispatch(METHOD_ON_PROGRESS, 1, factor, bundle);

			try {
				// An unreachable server is handled like any IOException: the result becomes -3 and
				// the loop stops before proccess runs.
				if (!Utility.isServerReachable(mContext)) {
					throw new IOException();
				}
				success = proccess(param, id, i);
				if (success) {
					successCount++;
					long size = getTransferSize(param);
					flow += size;
					if (isRealFlow(param)) {
						realFlow += size;
					}
				} else {
					failedCount++;
				}
			} catch (HttpCancelException e) {// 以用户名义停止，不算为退出登陆
				break;
			} catch (STAuthorizationException e) {
				// Each catch breaks the loop, so later items are skipped and no end bundle is sent
				// for this item; an auth failure gives 4, low space 501, and IO or other errors
				// -3, and only IO errors leave failedCount unchanged.
				result = 4;
				failedCount++;
				break;
			} catch (AsyncTaskExecuter.NoneEnoughException e) {
				result = 501;
				failedCount++;
				break;
			} catch (IOException e) {
				result = -3;
				break;
			} catch (Exception e) {
				result = -3;
				failedCount++;
				break;
			}

			// Reached only when proccess returned normally, so the end bundle carries the true or
			// false it returned.
			bundle = buildBundle(KEY_ITEM_ID, id, KEY_ITEM_STATUS, "end", "countOfTotal", args.size(), "countOfAdd", successCount,
					"failedCount", failedCount, KEY_ITEM_OPERATE, getItemOperate(param), KEY_ITEM_RESULT, success);
			dispatch(METHOD_ON_PROGRESS, 1, factor, bundle);
		}

		// A cancel replaces the loop's code with 1 in the finish bundle, while start itself always
		// returns 0.
		Bundle bundle = buildBundle("countOfTotal", args.size(), "restoredTime", restoredTime, "countOfAdd", successCount, "failedCount",
				failedCount, "flow", flow, "realFlow", realFlow, "result", cancelled ? 1 : result);
		dispatch(METHOD_ON_FINISH, 2, new int[] { -1, 0, 100 }, bundle);
		return 0;
	}

	/**
	 * @param statusId 当前状态
	 */
	protected final void dispatch(final int method, final int statusId, final int[] factor, final Bundle in) {
		// A null bundle becomes Bundle.EMPTY, so listeners never receive null.
		final Bundle bundle = (in == null) ? Bundle.EMPTY : in;
		// Listeners run directly only on the main thread; from any other thread the same loop is
		// posted to the UI thread and reads the listener set at the time it runs.
		if (UI.inMainThread()) {
			for (final ProgressListener progressListener : listeners) {
				if (progressListener == null) {
					continue;
				}
				// Each listener call is guarded, so one listener that throws does not stop the
				// rest.
				try {
					switch (method) {
					case METHOD_ON_PROGRESS:
						progressListener.onProgress(statusId, factor, bundle);
						break;
					case METHOD_ON_TRANSFER_PROGRESS:
						progressListener.onTransferProgress(statusId, factor, bundle);
						break;
					case METHOD_ON_FINISH:
						progressListener.onFinish(bundle);
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			ThreadUtil.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					for (final ProgressListener progressListener : listeners) {
						if (progressListener == null) {
							continue;
						}
						try {
							switch (method) {
							case METHOD_ON_PROGRESS:
								progressListener.onProgress(statusId, factor, bundle);
								break;
							case METHOD_ON_TRANSFER_PROGRESS:
								progressListener.onTransferProgress(statusId, factor, bundle);
								break;
							case METHOD_ON_FINISH:
								progressListener.onFinish(bundle);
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

	protected final Bundle buildBundle(Object... bundleObj) {
		// Arguments are key and value pairs: keys must be Strings and the count must be even, or
		// the cast or the i + 1 read throws; no arguments give Bundle.EMPTY.
		Bundle bundle = Bundle.EMPTY;
		if (bundleObj != null && bundleObj.length > 0) {
			bundle = new Bundle();
			for (int i = 0; i < bundleObj.length; i += 2) {
				String key = (String) bundleObj[i];
				Object value = bundleObj[i + 1];
				put2Bundle(bundle, key, value);
			}
		}
		return bundle;
	}

	private void put2Bundle(Bundle bundle, String key, Object value) {
		// The checks run in this order so the boxed types get typed puts before the Serializable
		// fallback; null values and values of other types are dropped.
		if (value instanceof Integer) {
			bundle.putInt(key, (Integer) value);
		} else if (value instanceof Long) {
			bundle.putLong(key, (Long) value);
		} else if (value instanceof Float) {
			bundle.putFloat(key, (Float) value);
		} else if (value instanceof Double) {
			bundle.putDouble(key, (Double) value);
		} else if (value instanceof Boolean) {
			bundle.putBoolean(key, (Boolean) value);
		} else if (value instanceof String) {
			bundle.putString(key, (String) value);
		} else if (value instanceof Serializable) {
			bundle.putSerializable(key, (Serializable) value);
		}
	}
}
