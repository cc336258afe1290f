/*
 * Loads Drawables for views off the main thread, shares one load among all requests for the same
 * URL, and delivers results on the main thread. A caller's ILax goes through load, which in a
 * handlerDeputy runnable asks ImageLoader.generateAsyncLoad for a shared AsyncResult keyed by URL
 * and records the target id against it. A command queued on commandStack then runs that result's
 * LoadTask once, and other commands for the URL wait on it. LoadTask tries the memory cache, then
 * the file cache, then the network with retries. Back on the main thread the Drawable reaches the
 * ILax only if that target is still attached, and doneLoad then drops the bookkeeping.
 */
package com.lenovo.base.lib.img;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.R;
import com.lenovo.base.lib.TheApp;
import com.lenovo.base.lib.ex.StringEx;
import com.lenovo.base.lib.util.HandlerDeputy;
import com.lenovo.base.lib.util.NamedThreadFactory;
import com.lenovo.base.lib.worker.StackWorkerManager;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.apache.http.client.methods.HttpGet;

public class LaxImage {
	public static final String TAG = "LaxImage";
	/**
	 * Default worker thread count used by work().
	 */
	public static final int WORKER_COUNT = 4;
	/**
	 * Default command limit that both work overloads pass to commandStack.
	 */
	public static final int MAXIMG_COUNT = 64;

	/**
	 * A FutureTask around one LoadTask, shared by every target waiting on the same URL; load lets
	 * the first caller run it on its own thread and makes the rest block on get.
	 */
	static class AsyncResult extends FutureTask<Drawable> {
		/**
		 * Set by the first wantLoad that finds the task not cancelled; read and written only under
		 * loadingLock.
		 */
		boolean loading = false;
		Object loadingLock = new Object();
		LoadTask task;
		boolean manualCanceled = false;

		public AsyncResult(LoadTask task) {
			super(task);
			this.task = task;
		}

		/**
		 * Runs the task inline at most once and returns its Drawable; a cancelled task makes get
		 * throw CancellationException, which is logged and turned into null, as are interrupts and
		 * failures inside call.
		 */
		public Drawable load() {
			if (wantLoad()) {
				run();
			}
			try {
				return get();
			} catch (InterruptedException e) {
				LogHelper.e(TAG, "syncLoad", e);
			} catch (ExecutionException e) {
				LogHelper.e(TAG, "syncLoad", e);
			} catch (CancellationException e) {
				LogHelper.e(TAG, "syncLoad", e);
			}
			return null;
		}

		/**
		 * Claims the run atomically: of two workers calling load for one URL, only the first sees
		 * loading false and runs the task, the second goes straight to get and waits.
		 */
		private boolean wantLoad() {
			boolean want;
			synchronized (loadingLock) {
				want = !loading && !isCancelled();
				if (want) {
					loading = true;
				}
			}
			return want;
		}

		/**
		 * True once no target uuid is attached, which lets generateAsyncLoad and doneLoad drop or
		 * cancel the shared load.
		 */
		public boolean noTraget() {
			return task == null || task.targets.size() == 0;
		}

		public boolean forTarget(String uuid) {
			if (task != null && uuid != null)
				return task.targets.contains(uuid);
			return false;
		}

		/**
		 * Aborts any HTTP request in flight and sets the task's canceled flag before cancel(true),
		 * which also interrupts a thread currently running the task.
		 */
		public void doCancel() {
			if (task != null)
				task.doCancel();
			manualCanceled = true;
			cancel(true);
		}
	}

	/**
	 * The no-argument constructor leaves executorService null, which enables generateAsyncLoad;
	 * the threaded constructor enables submitSyncLoad and syncLoad instead, since each checks
	 * executorService the opposite way.
	 */
	public static class ImageLoader {
		private final ExecutorService executorService;
		/**
		 * One pending future per URL so concurrent requests share a download; its monitor is also
		 * the lock for every compound update to both maps.
		 */
		private final Map<String/* url */, Future<Drawable>> loadingImgs = Collections
				.synchronizedMap(new HashMap<String, Future<Drawable>>());
		/**
		 * The future each target uuid currently waits on, so a reused target can be detached from
		 * its older URL.
		 */
		private final Map<String/* uuid */, Future<Drawable>> loadingTargets = Collections
				.synchronizedMap(new HashMap<String, Future<Drawable>>());

		public ImageLoader() {
			executorService = null;
		}

		public ImageLoader(int nThreads, String threadNamePrefix) {
			executorService = Executors.newFixedThreadPool(nThreads,
					new NamedThreadFactory(threadNamePrefix));
		}

		/**
		 * Blocks until the shared load finishes; the finally removes the URL entry only if it
		 * still maps to this future, so a newer load for the same URL is left alone.
		 */
		public Drawable syncLoad(String url, String uuid) {
			Future<Drawable> future = submitSyncLoad(url, uuid);
			try {
				if (future != null)
					return future.get();
			} catch (InterruptedException e) {
				LogHelper.e(TAG, "syncLoad", e);
			} catch (ExecutionException e) {
				LogHelper.e(TAG, "syncLoad", e);
			} finally {
				if (future != null) {
					synchronized (loadingImgs) {
						if (loadingImgs.get(url) == future)
							loadingImgs.remove(url);
					}
				}
			}
			return null;
		}

		/**
		 * Returns the pending future for url or submits a new LoadTask; null for an empty url or
		 * when no executor exists.
		 */
		@SuppressWarnings("unused")
		protected Future<Drawable> submitSyncLoad(final String url,
				final String uuid) {
			Future<Drawable> ckimg = null;
			if (!TextUtils.isEmpty(url) && executorService != null) {
				synchronized (loadingImgs) {
					ckimg = loadingImgs.get(url);
					if (ckimg == null) {
						ckimg = executorService.submit(new LoadTask(url, this));
						loadingImgs.put(url, ckimg);
					}
				}
			}
			return ckimg;
		}

		/**
		 * Detaches uuid and forgets the URL only when no other target still waits on it: with two
		 * views on one URL the entry stays after the first finishes and goes after the second.
		 * Without a uuid, or when its future is not an AsyncResult, the url entry is removed
		 * directly.
		 */
		@SuppressWarnings("unused")
		protected void doneLoad(String url, String uuid) {
			synchronized (loadingImgs) {
				try {
					if (!TextUtils.isEmpty(uuid)) {
						Future<Drawable> future = loadingTargets.remove(uuid);
						if (future instanceof AsyncResult) {
							AsyncResult asyncResult = (AsyncResult) future;
							asyncResult.task.removeTarget(uuid);
							if (asyncResult.noTraget())
								loadingImgs.remove(asyncResult.task.url);
						} else
							loadingImgs.remove(url);
					} else
						loadingImgs.remove(url);
				} catch (Exception e) {
				}
			}
		}
		/**
		 * Removes each non-empty uuid from loadingTargets, then the url entry, without checking
		 * whether other targets still share it.
		 */
		protected void doneLoad(String url, Set<String> uuids) {
			synchronized (loadingImgs) {
				Iterator<String> iterator = uuids.iterator();
				while (iterator.hasNext()) {
					String uuid = iterator.next();
					if (!TextUtils.isEmpty(uuid))
						loadingTargets.remove(uuid);
				}
				if (!TextUtils.isEmpty(url))
					loadingImgs.remove(url);
			}
		}

		/**
		 * Returns null unless url and uuid are non-empty and there is no executor. Worked case:
		 * view T asked for A, then for B before A finishes; T's last future is A's, which differs
		 * from B's entry, so T leaves A, and if T was A's only target, A is cancelled and dropped
		 * before T joins B.
		 */
		public AsyncResult  generateAsyncLoad(String url, String uuid,String cacheKey) {
			Future<Drawable> ckimg = null;
			if ( !StringEx.isEmptyOrNull(url)&&!StringEx.isEmptyOrNull(uuid) && executorService == null) {
				synchronized (loadingImgs) {
					Future<Drawable> lastFuture = null;
					if (!TextUtils.isEmpty(uuid)) {
						lastFuture = loadingTargets.get(uuid);
					}
					if (lastFuture != loadingImgs.get(url)
							&& lastFuture instanceof AsyncResult) {
						AsyncResult asyncResult = (AsyncResult) lastFuture;
						asyncResult.task.removeTarget(uuid);
						loadingTargets.remove(uuid);
						if (asyncResult.noTraget()) {
							asyncResult.doCancel();
							loadingImgs.remove(asyncResult.task.url);
						}
					
						
						
					}
					// Entries are keyed by url alone, so a later request with another cacheKey
					// joins the earlier load and its own cacheKey is not used.
					ckimg = loadingImgs.get(url);
				
					if (ckimg == null) {
						if (!TextUtils.isEmpty(cacheKey)){
							ckimg =  new AsyncResult(new LoadTask(url, this,cacheKey));
						}else {
							ckimg =  new AsyncResult(new LoadTask(url, this));
						}
						loadingImgs.put(url, ckimg);
					}
					// Registers the target in the task, for forTarget and noTraget, and in
					// loadingTargets, for the target's next request.
					if (ckimg != null) {
						((AsyncResult) ckimg).task.addTarget(uuid);
						loadingTargets.put(uuid, ckimg);
					}
				}
			}
			if (ckimg != null && ckimg instanceof AsyncResult) {
				return (AsyncResult) ckimg;
			}
			return null;
		}
		/**
		 * Cancels each unfinished AsyncResult, aborting its HTTP request, then empties both maps
		 * so later requests start fresh loads.
		 */
		public void allCancel() {
			synchronized (loadingImgs) {
				Collection<Future<Drawable>> values = loadingImgs.values();
				Iterator<Future<Drawable>> iterator = values.iterator();
				while (iterator.hasNext()) {
					Future<Drawable> future = iterator.next();
					if (!future.isDone() && future instanceof AsyncResult) {
						((AsyncResult) future).doCancel();
					}
				}
				loadingImgs.clear();
				loadingTargets.clear();
			}
		}
	}

	/**
	 * Debug timing for one LoadTask; traceStart comes before tranceEnd, which logs the elapsed
	 * milliseconds.
	 */
	public static class LoadTaskTrace {
		private long mStart;

		public void traceStart() {
			mStart = System.currentTimeMillis();
		}

		// 0 from memcache, 1 from local file cache, 2 from remote
		public void tranceEnd(int from) {
			long now = System.currentTimeMillis();
			LogHelper.d(TAG, "LoadTaskTrace " + from + " cost " + (now - mStart));
		}
	}

	/**
	 * The Callable behind an AsyncResult or executor future: one URL, the target uuids waiting on
	 * it, and the HttpGet in flight so doCancel can abort it.
	 */
	public static class LoadTask implements ICancelableCallable<Drawable> {
		final String url;
		final ImageLoader commander;
		final LoadTaskTrace taskTrace;
		HttpGet cancelableImgLoader;
		final Set<String> targets = Collections.synchronizedSet(new HashSet<String>());
		/**
		 * Set by doCancel; stops further attempts in loadRemoteImgWithRetry.
		 */
		boolean canceled = false;
		/**
		 * Empty means the url itself serves as the memory and file cache key.
		 */
		String cacheKey = "";

		public LoadTask(String url, ImageLoader commander) {
			super();
			this.url = url;
			this.commander = commander;
			this.taskTrace = new LoadTaskTrace();
		}
		public LoadTask(String url, ImageLoader commander,String cacheKey) {
			super();
			this.url = url;
			this.commander = commander;
			this.cacheKey = cacheKey;
			this.taskTrace = new LoadTaskTrace();
		}
		public void addTarget(String uuid) {
			if (!TextUtils.isEmpty(uuid))
				targets.add(uuid);
		}

		public void removeTarget(String uuid) {
			if (!TextUtils.isEmpty(uuid))
				targets.remove(uuid);
		}

		/**
		 * Looks up memory cache, then file cache, then network, keyed by cacheKey when set and by
		 * url otherwise; the network always uses url. A Drawable from file or network is put into
		 * the memory cache under that key, so the next call returns at the first step. With a
		 * cacheKey but empty url it returns null without checking any cache.
		 */
		@Override
		public Drawable call() {
	
			if (!TextUtils.isEmpty(cacheKey)) {
				if (!TextUtils.isEmpty(url)) {
					Drawable dr = null;
					taskTrace.traceStart();
					dr = loadMemoryCachedImg(cacheKey);
					if (dr != null) {
						taskTrace.tranceEnd(0);
						return dr;
					}else {
						LogHelper.d(TAG, "loadPersistedImg "+cacheKey);
						dr = loadPersistedImg(cacheKey);
						if (dr == null) {
							dr = loadRemoteImgWithRetry(url, 2);
							taskTrace.tranceEnd(2);
						} else {
							taskTrace.tranceEnd(1);
						}
						if (dr != null) {
							ImageMemCache.cacheDrawable(cacheKey, dr);
						}
						return dr;
					}
				}
				return null;
			} else if (!TextUtils.isEmpty(url)) {
				Drawable dr = null;
				taskTrace.traceStart();
				dr = loadMemoryCachedImg(url);
				if (dr != null) {
					taskTrace.tranceEnd(0);
					return dr;
				}

				dr = loadPersistedImg(url);
				if (dr == null) {
					dr = loadRemoteImgWithRetry(url, 2);
					taskTrace.tranceEnd(2);
				} else {
					taskTrace.tranceEnd(1);
				}
				if (dr != null) {
					ImageMemCache.cacheDrawable(url, dr);
				}

				return dr;
			}

			return null;
		}

		private Drawable loadMemoryCachedImg(String url) {
			try {
				return ImageMemCache.getCachedDrawable(url);
			} catch (Exception e) {
				LogHelper.e(TAG, "loadMemoryCachedImg", e);
			} catch (OutOfMemoryError e) {
				LogHelper.e(TAG, "loadMemoryCachedImg", e);
			}
			return null;
		}

		private Drawable loadPersistedImg(String url) {
			return this.loadLocal(url);
		}

		private Drawable loadLocal(String url) {
			try {
				return ImageRemoteLoader.getFromFileCache(url);
			} catch (Exception e) {
				LogHelper.e(TAG, "loadLocal", e);
			} catch (OutOfMemoryError e) {
				LogHelper.e(TAG, "loadLocal", e);
			}
			return null;
		}

		/**
		 * maxRetry counts extra attempts: with 2 the URL is fetched up to three times, stopping
		 * early on success or once canceled is set.
		 */
		private Drawable loadRemoteImgWithRetry(String url, int maxRetry) {
			Drawable dr = this.loadRemote(url);
			for (int i = 0; i < maxRetry && dr == null && !canceled; i++) {
				dr = this.loadRemote(url);
			}
			return dr;
		}

		/**
		 * Keeps the prepared HttpGet in a field before running it so doCancel on another thread
		 * can abort the request; exceptions and out-of-memory errors become null.
		 */
		private Drawable loadRemote(String url) {
			try {
				cancelableImgLoader = ImageRemoteLoader
						.prepareGetFromUrl(url);
				return ImageRemoteLoader.getFromUrl(cancelableImgLoader, url);
			} catch (Exception e) {
				LogHelper.e(TAG, "loadRemote", e);
			} catch (OutOfMemoryError e) {
				LogHelper.e(TAG, "loadRemote", e);
			}
			return null;
		}

		/**
		 * Aborting may make the running getFromUrl throw, which loadRemote turns into null; the
		 * canceled flag then keeps the retry loop from starting another attempt.
		 */
		@Override
		public void doCancel() {
			try {
				if (cancelableImgLoader != null) {
					cancelableImgLoader.abort();
				}
			} catch (Exception e) {
				LogHelper.e(TAG, "doCancel " + e);
			}
			canceled = true;
		}
	}

	
	/**
	 * The ILaxImpl wrapper makes the callback receive null instead of the image if the view has
	 * since been asked for another URL.
	 */
	public void load(String url, final View target, final ILaxEasy laxEasyImg) {
		load(new ILaxImpl(url, target, laxEasyImg));
	}

	/**
	 * Sets the image only when a Drawable arrived; a null result leaves the view unchanged.
	 */
	public void load(String url, ImageView imgView) {
		final ImageView imgTraget = imgView;
		load(new ILaxImpl(url, imgView, new ILaxEasy() {
			@Override
			public void loaded(Drawable result, String forUrl) {
				if (result != null && imgTraget != null) {
					imgTraget.setImageDrawable(result);
				}
			}
		}));
	}

	/**
	 * Forwards a non-null Drawable to callback with number as the position; imgView serves only as
	 * target identity and stale check.
	 */
	public void load(String url, ImageView imgView, final int number,
			final ImageCallback callback) {
		final ImageView images = imgView;

		load(new ILaxImpl(url, imgView, new ILaxEasy() {
			@Override
			public void loaded(Drawable result, String forUrl) {
			
				if (result != null && images != null) {
					callback.callback(result, number);
				}
			}
		}));
	}

	public interface ILaxEasy {
		void loaded(Drawable result, String forUrl);
	}

	public interface ILax {
		String expectUrl();

		void loaded(Drawable result, String forUrl);

		String targetId();

		String getCacheKey();//用于缓存的key
	}

	public static class ILaxImpl implements ILax {
		String exUrl;
		ILaxEasy laxEasyImg;
		String exTarget;
		View targetView;
		String cacheKey = "";

		public ILaxImpl(String url, View target, ILaxEasy laxEasyImg) {
			super();
			this.exUrl = url;
			// identityHashCode gives the same id for the same view across calls, letting
			// generateAsyncLoad move a reused view off its old URL; a null target yields 0 and
			// gets a random UUID.
			int hashid = System.identityHashCode(target);
			this.exTarget = hashid != 0 ? String.valueOf(hashid) : UUID
					.randomUUID().toString();
			this.targetView = target;
			// The tag records the latest URL asked for this view, which loaded compares against.
			if (target != null)
				target.setTag(R.id.lax_image_expect_url, url);
			this.laxEasyImg = laxEasyImg;
		}
		public ILaxImpl(String url, View target, ILaxEasy laxEasyImg, String cacheKey) {
			super();
			this.exUrl = url;
			int hashid = System.identityHashCode(target);
			this.exTarget = hashid != 0 ? String.valueOf(hashid) : UUID
					.randomUUID().toString();
			this.targetView = target;
			if (target != null)
				target.setTag(R.id.lax_image_expect_url, url);
			this.laxEasyImg = laxEasyImg;
			this.cacheKey = cacheKey;
		}
		public String getCacheKey() {
			return cacheKey;
		}
		/**
		 * Passes the Drawable on only when there is no view or the view's tag still equals forUrl;
		 * otherwise the callback still runs, with null.
		 */
		@Override
		public void loaded(Drawable result, String forUrl) {
		
			if (laxEasyImg != null) {
				String expectUrl = null;
				if (targetView != null)
					expectUrl = (String) targetView
							.getTag(R.id.lax_image_expect_url);
				if(targetView==null||(expectUrl!=null&&expectUrl.equals(forUrl))){			
					laxEasyImg.loaded(result, forUrl);
				}else{
					laxEasyImg.loaded(null, forUrl);
				}
				
			
			}
		}

		@Override
		public String targetId() {
			return exTarget;
		}

		@Override
		public String expectUrl() {
			return exUrl;
		}

	

	
	}


	/**
	 * Shared instance from me(); its loader has no executor, so requests go through
	 * generateAsyncLoad and commandStack.
	 */
	static LaxImage inst = new LaxImage();

	public static LaxImage me() {
		return inst;
	}

	public interface ImageCallback {
		void callback(Drawable result, int position);
	}

	public interface ICancelableCallable<T> extends Callable<T> {
		void doCancel();
	}

	protected StackWorkerManager commandStack = new StackWorkerManager();
	protected ImageLoader loader = new ImageLoader();

	HandlerDeputy handlerDeputy = new HandlerDeputy("laxImageSpwan");

	/**
	 * Starts WORKER_COUNT workers with a MAXIMG_COUNT command limit, and does nothing if the stack
	 * is already working.
	 */
	public void work() {
		if (!commandStack.isWorking()) {
			commandStack.setCmdsLimitation(MAXIMG_COUNT);
			commandStack.startWorking(WORKER_COUNT);
		}
	}

	public void work(int threadCount) {
		if (!commandStack.isWorking()) {
			commandStack.setCmdsLimitation(MAXIMG_COUNT);
			commandStack.startWorking(threadCount);
		}
	}

	public void cmdsLimitaion(int maxCmds) {
		commandStack.setCmdsLimitation(maxCmds);
	}

	public void stopWork() {
		commandStack.stopWorking();
	}

	public void pauseWork() {
		commandStack.pauseWork();
	}

	public void resumeWork() {
		commandStack.resumeWork();
	}

	/**
	 * Setup runs through handlerDeputy, the download on a commandStack worker, delivery on the
	 * main thread. When generateAsyncLoad returns null the queued command does nothing and no
	 * callback is made.
	 */
	public void load(final ILax lax) {
		handlerDeputy.handle(new Runnable() {

			@Override
			public void run() {
				final String loadUrl = lax.expectUrl();
				final String loadTarget = lax.targetId();
				String cacheKey = lax.getCacheKey();
				final AsyncResult result = loader.generateAsyncLoad(loadUrl,
						loadTarget, cacheKey);
				LogHelper.d(TAG, "LaxImage start load image:" + loadUrl
						+ " target:" + loadTarget);

				commandStack.issue(new Runnable() {
					Drawable draw = null;
					@Override
					public void run() {
						try {
							long start = System.currentTimeMillis();
							// Commands for one URL share result; only the first runs the task, the
							// others block here until it completes.
							if (result != null)
								draw = result.load();
							long cost = System.currentTimeMillis() - start;
							LogHelper.d(TAG, "LaxImage cost " + cost);
						} finally {
							if (result != null) {
								Runnable runnable = new Runnable() {
									@Override
									public void run() {
										// Delivers only if the result still lists this target; a
										// target moved to another URL gets null here, and its
										// bookkeeping is left to the newer request.
										if (loadUrl != null
												&& loadUrl.equals(lax
														.expectUrl())
												&& result
														.forTarget(loadTarget)) {
											LogHelper.d(TAG,
													"LaxImage done load:"
															+ loadUrl
															+ " [result="
															+ draw + "]");
											try {
												lax.loaded(draw, loadUrl);
											} finally {
												// Runs even if the callback throws, so the target,
												// and the URL entry once unused, are removed.
												loader.doneLoad(loadUrl,
														loadTarget);
											}
										} else {
											LogHelper.d(
													TAG,
													"LaxImage done load:"
															+ loadUrl
															+ " expect:"
															+ lax.expectUrl()
															+ " [result="
															+ draw + "]");
											lax.loaded(null, loadUrl);
										}
									}
								};
								TheApp.runOnMainThread(runnable);
							}
						}
					}
				});
			}
		});
		
	}

	/**
	 * Posted through handlerDeputy like load's setup; queued commands are dropped before loads
	 * already handed out are cancelled.
	 */
	public void allCancel() {
		handlerDeputy.handle( new Runnable() {
		
				@Override
				public void run() {
					commandStack.clearCommands();
					loader.allCancel();	
				}
			});
	
	}
}
