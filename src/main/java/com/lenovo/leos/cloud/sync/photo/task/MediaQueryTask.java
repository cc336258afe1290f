/*
 * Runs photo-album and image queries against a MediaManager or the recycle-bin DAO, mostly on
 * background threads, and reports each outcome to a QueryCallBack as a map with an Integer code
 * under "result" (0 success, 1 other error, 4 IO or JSON error, 6 authorization error) and usually
 * a list or counts under "data". Album-list queries go through one dispatcher that picks the
 * MediaManager method from an album-type constant and runs either on the caller's thread or on a
 * new thread. Paged image-list requests from two entry points share one task queue, which a single
 * worker thread drains in arrival order. Statistics and recycle-album queries start only when
 * their own thread is not already alive. Cloud and recycle-image queries start a fresh thread on
 * every call.
 */
package com.lenovo.leos.cloud.sync.photo.task;

import android.content.Context;

import com.lenovo.base.lib.ex.ThreadSimEx;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl.RecycleImageDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ShortImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.MediaManager;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Inside this class the simple name ImageTask resolves to the private nested class, not to the
 * interface named in the implements clause, so taskQueen holds nested request objects.
 */
public final class MediaQueryTask implements com.lenovo.leos.cloud.sync.photo.task.ImageTask {

	/**
	 * Album-type codes: doGetAlbumsList has branches for 0, 1, 3, 4, 6 and 8, and the image-list
	 * worker has branches for 1, 3, 5, 6, 7 and 8; any other code takes that method's default
	 * path.
	 */
	public static final int ALBUM_TYPE_NORMAL = 0; // 加载全部相册
	public static final int ALBUM_TYPE_SYNC_FAIL = 1; // 加载同步失败相册
	public static final int ALBUM_TYPE_BASE = 2; // 加载基线相册
	public static final int ALBUM_TYPE_TIMELINE = 3; // 加载时间轴相册
	public static final int ALBUM_TYPE_SIMPLE = 4; // 加载简化的相册列表
	public static final int ALBUM_TYPE_SYNC_FAIL_TIME = 5; // 同步失败的按图片时间
	public static final int ALBUM_TYPE_NEW = 6; // 最新时间轴
	public static final int ALBUM_TYPE_ALBUM_TIMELINE = 7;
	public static final int ALBUM_TYPE_ALBUM_HOT = 8; // 热点相册

	private static final String TAG = "MediaQueryTask";

	/**
	 * Pending paged image requests from getImageListByAlbumKey and getAlbumListByAlbumKey, guarded
	 * by their own monitor. The head stays in the list while it is being served and is removed
	 * only after its callback returns.
	 */
	private List<ImageTask> taskQueen = new ArrayList<ImageTask>();

	private MediaManager mediaManager = null;

	/**
	 * The one worker draining taskQueen. The worker sets it to null under the queue lock when it
	 * finds the queue empty, so the next caller sees null and starts a new worker.
	 */
	private Thread queryImageListThread = null;

	/**
	 * Gate for getAlbumStatistics: a new statistics query starts only when this thread is null or
	 * no longer alive.
	 */
	private Thread queryStatisticsThread = null;

	/**
	 * Gate for getRecycleAlbum, used the same way as queryStatisticsThread.
	 */
	private Thread queryRecycleImageListThread = null;
	
	private Thread queryRecyleSingleImageListThread = null;

	private Thread queryCloudAllPhotoThread = null;

	private Thread queryCloudAllPhotoImageInfosThread = null;

	protected MediaQueryTask(MediaManager mediaManager) {
		this.mediaManager = mediaManager;
	}

	/**
	 * Empty body: no running query is stopped, and isCanneled always returns false.
	 */
	@Override
	public void cancel() {
	}

	@Override
	public boolean isCanneled() {
		return false;
	}

	/**
	 * Async shortcut: the result map goes only to callBack, on the new thread, so callBack must
	 * not be null.
	 */
	private void getAlbumsList(final QueryCallBack callBack,
			final int ALBUM_TYPE) {
		getAlbumsList(callBack, ALBUM_TYPE, true);
	}

	/**
	 * With isAsync true this returns null and hands the map to callBack on a ThreadSimEx thread.
	 * With isAsync false it runs on the caller's thread, ignores callBack (which may be null), and
	 * returns the map.
	 */
	private Map<String, Object> getAlbumsList(final QueryCallBack callBack,
			final int ALBUM_TYPE, boolean isAsync) {
		Map<String, Object> r = null;

		if (isAsync) {
			// 异步方式
			Runnable task = new Runnable() {
				@Override
				public void run() {
					Map<String, Object> map = doGetAlbumsList(ALBUM_TYPE);
					callBack.onCallBack(map);
					LogUtil.d(TAG, "finish getAlbumsList");
				}
			};
			new ThreadSimEx("getAlbumsList", task).start();
		} else {
			// 同步方式
			r = doGetAlbumsList(ALBUM_TYPE);
		}

		return r;
	}

	// result：0 成功，1 其他错误，4 IO 错误，6 授权错误
	private Map<String, Object> doGetAlbumsList(final int ALBUM_TYPE) {
		Map<String, Object> map = new HashMap<String, Object>();
		List<Album> list = new ArrayList<Album>();
		// Starts at 6 because the STAuthorizationException handler sets nothing, so that failure
		// reports the authorization code; a normal return sets 0.
		int result = 6;
		try {
			// Types 2, 5 and 7 match no branch here: the list stays empty and result still becomes
			// 0.
			if (ALBUM_TYPE == ALBUM_TYPE_SYNC_FAIL) { // 同步失败相册
				list = mediaManager.getFailedAlbumList();
			} else if (ALBUM_TYPE == ALBUM_TYPE_NORMAL) { // 普通相册列表
				list = mediaManager.getAllAlbumList();
			} else if (ALBUM_TYPE == ALBUM_TYPE_TIMELINE) {// 时间轴列表
				list = mediaManager.getTimelineAlbumList();
			} else if (ALBUM_TYPE == ALBUM_TYPE_SIMPLE) {// 简单相册列表
				list = mediaManager.getAlbumList();
			} else if (ALBUM_TYPE == ALBUM_TYPE_NEW) {// 最新时间轴列表
				list = mediaManager.getNewTimelineAlbumList();
			} else if (ALBUM_TYPE == ALBUM_TYPE_ALBUM_HOT) {// 热点相册
				list = mediaManager.getHotAlbumList();
			}
			result = 0;
		} catch (STAuthorizationException e) {
			LogUtil.w(e);
		} catch (IOException e) {
			LogUtil.w(e);
			result = 4;
		} catch (Exception e) {
			LogUtil.w(e);
			result = 1;
		} catch (Error e) {
			LogUtil.w(e);
			result = 1;
		}

		// "data" is always a list, empty when the query failed or the type had no branch.
		map.put("result", result);
		map.put("data", list);
		return map;

	}

	// 获得所有相册列表
	public void getAlbumsList(QueryCallBack callBack) {
		LogUtil.d(TAG, "getAlbumsList be invoked");
		getAlbumsList(callBack, ALBUM_TYPE_NORMAL);
	}

	public Map<String, Object> getAlbumsList(QueryCallBack callBack,
			boolean isAsync)

	{
		LogUtil.d(TAG, "getAlbumsList be invoked");
		return getAlbumsList(callBack, ALBUM_TYPE_NORMAL, isAsync);
	}

	// 同步获得指定类型的相册列表
	public Map<String, Object> syncGetAlbumsList(int albumType) {
		LogUtil.d(TAG, "getAlbumsList be invoked");
		return getAlbumsList(null, albumType, false);
	}

	// 获得时间轴相册列表
	public void getTimelineAlbumsList(QueryCallBack callBack) {
		LogUtil.d(TAG, "getAlbumsList be invoked");
		getAlbumsList(callBack, ALBUM_TYPE_TIMELINE);
	}

	// 获得新时间轴相册列表
	public void getNewTimelineAlbumsList(QueryCallBack callBack) {
		LogUtil.d(TAG, "getAlbumsList be invoked");
		getAlbumsList(callBack, ALBUM_TYPE_NEW);
	}

	// 获得简单相册列表
	public void getSimpleAlbumsList(QueryCallBack callBack) {
		LogUtil.d(TAG, "getAlbumsList be invoked");
		getAlbumsList(callBack, ALBUM_TYPE_SIMPLE);

	}

	/**
	 * Same result as syncGetAlbumsList(ALBUM_TYPE_SIMPLE), without the log line.
	 */
	public Map<String, Object> syncGetSimpleAlbumsList() {

		return doGetAlbumsList(ALBUM_TYPE_SIMPLE);

	}

	// 获得热点相册列表
	public void getHotAlbumsList(QueryCallBack callBack) {
		LogUtil.d(TAG, "getHotAlbumsList be invoked");
		getAlbumsList(callBack, ALBUM_TYPE_ALBUM_HOT);
	}

	public Map<String, Object> syncGetHotAlbumsList() {
		LogUtil.d(TAG, "syncGetHotAlbumsList be invoked");
		return doGetAlbumsList(ALBUM_TYPE_ALBUM_HOT);
	}

	/**
	 * Queues one page request and returns at once; the callback later runs on the worker thread.
	 * Requests are served one at a time in the order added, together with those from
	 * getAlbumListByAlbumKey, which shares the queue and the worker.
	 */
	public void getImageListByAlbumKey(final int albumType,
			final String albumKey, final int offset, final int limit,
			final QueryCallBack callBack,final String baseAlbumKey,final boolean isContainBackuped) {
		
		final ImageTask task = new ImageTask(albumKey, offset, limit, callBack);
		task.albumType = albumType;
		task.baseAlbumKey = baseAlbumKey;
		task.isContainBackuped = isContainBackuped;
		// The add and the liveness check share the lock the worker holds when it finds the queue
		// empty and clears queryImageListThread. So a task added after the worker decided to stop
		// finds the field null and starts a new worker instead of being stranded.
		synchronized (taskQueen) {
		taskQueen.add(task);
		// Only one worker drains the queue. If it is still alive, the new task is only queued and
		// served by that worker. The worker uses the albumType, baseAlbumKey and
		// isContainBackuped stored in each task.
		if (queryImageListThread == null || !queryImageListThread.isAlive()) {
			
			queryImageListThread = new Thread(new Runnable() {

				@Override
					public void run() {
					// These locals equal the class constants of the same meaning. ALBUM_TYPE_NEW
					// shadows the class field with the same value 6, while the hot-album branch
					// below uses the class constant 8.
					int ALBUM_TYPE_FAIL = 1;
					int ALBUM_TYPE_FAIL_TIME = 5;
					int ALBUM_TYPE_TIMILINE = 3;
					int ALBUM_TYPE_TIMILINE_AND_ALBUM = 7;
					int ALBUM_TYPE_NEW = 6;
					while (true) {
						ImageTask task;
						synchronized (taskQueen) {
							if (taskQueen.isEmpty()) {
								queryImageListThread = null;
								break;
							}
							// Peeks without removing; the task stays at the head while it is
							// served.
							task = taskQueen.get(0);
						}
						int albumType = task.albumType;
						String baseAlbumKey = task.baseAlbumKey;
						boolean isContainBackuped = task.isContainBackuped;
						Map<String, Object> map = new HashMap<String, Object>();
						List<ImageInfo> list = new ArrayList<ImageInfo>();
						// Starts at 4 because the JSONException and IOException handlers set
						// nothing, so both report the IO code; STAuthorizationException gives 6
						// and any other Exception gives 1.
						int result = 4;
						try {
							// Types 1 and 5 both query failed media and differ only in the boolean
							// flag, false for 1 and true for 5. A type with no branch, such as 0
							// or 4, falls through to getMediaListByAlbumKey.
							if (albumType == ALBUM_TYPE_FAIL)
								list = mediaManager.getFailedMediaListByAlbumKey(
										task.albumId, false, task.offset,
										task.limit);
							else if (albumType == ALBUM_TYPE_FAIL_TIME)
								list = mediaManager.getFailedMediaListByAlbumKey(
										task.albumId, true, task.offset,
									task.limit);
							else if (albumType == ALBUM_TYPE_TIMILINE)
								list = mediaManager.getMediaListByTimeline(task.albumId,
										task.offset, task.limit, true);
							else if (albumType == ALBUM_TYPE_TIMILINE_AND_ALBUM){
								// Only type 7 reads the task's baseAlbumKey and isContainBackuped.
								list = mediaManager.getImageListByAlbumAndTimeline(baseAlbumKey,
										task.albumId, task.offset, task.limit, true,isContainBackuped);
							} else if (albumType == ALBUM_TYPE_NEW){
								list = mediaManager.getNewMediaByTimeLine(task.albumId,
										task.offset, task.limit);
							} else if (albumType == ALBUM_TYPE_ALBUM_HOT) {
								list = mediaManager.getImageListByAlbumKey(task.albumId,
										task.offset, task.limit, true, false);
							} else
								list = mediaManager.getMediaListByAlbumKey(
										task.albumId, task.offset, task.limit,
										true);
							result = 0;
						} catch (STAuthorizationException e) {
							LogUtil.w(e);
							result = 6;
						} catch (JSONException e) {
							LogUtil.w(e);
						} catch (IOException e) {
							LogUtil.w(e);
						} catch (Exception e) {
							LogUtil.w(e);
							result = 1;
						}
						map.put("result", result);
						map.put("data", list);
						if (task != null && task.callBack != null) {
							// Runs outside the queue lock, so a callback may queue another request
							// without blocking. The worker is still alive, so that request joins
							// this same queue.
							task.callBack.onCallBack(map);
						}
						synchronized (taskQueen) {
							// Index 0 is still the task just served, because other threads only
							// append and only one worker removes.
							taskQueen.remove(0);
						}
					}
				}
			});
			queryImageListThread.start();
		}
		}
	}

	/**
	 * Same queued path as getImageListByAlbumKey, but offset and limit arrive as long and the
	 * casts narrow them to int (values outside int range wrap). isContainBackuped is always true.
	 */
	public void getAlbumListByAlbumKey (final int albumType, final String albumKey, final long offset, final long limit,
            final QueryCallBack callBack,final String baseAlbumKey) {
	    final ImageTask task = new ImageTask(albumKey, (int)offset, (int)limit, callBack);
        // This query has no hot-album branch, so a hot-album type takes the default query.
        task.albumType = albumType == ALBUM_TYPE_ALBUM_HOT ? ALBUM_TYPE_NORMAL : albumType;
        task.baseAlbumKey = baseAlbumKey;
        task.isContainBackuped = true;
        synchronized (taskQueen) {
        taskQueen.add(task);
        if (queryImageListThread == null || !queryImageListThread.isAlive()) {
            
            // Same worker body as in getImageListByAlbumKey. Whichever worker is alive serves
            // tasks from both entry points, so a change to one body must be made in the other too.
            queryImageListThread = new Thread(new Runnable() {

                @Override
                    public void run() {
                    int ALBUM_TYPE_FAIL = 1;
                    int ALBUM_TYPE_FAIL_TIME = 5;
                    int ALBUM_TYPE_TIMILINE = 3;
                    int ALBUM_TYPE_TIMILINE_AND_ALBUM = 7;
                    int ALBUM_TYPE_NEW = 6;
                    while (true) {
                        ImageTask task;
                        synchronized (taskQueen) {
                            if (taskQueen.isEmpty()) {
                                queryImageListThread = null;
                                break;
                            }
                            task = taskQueen.get(0);
                        }
                        int albumType = task.albumType;
                        String baseAlbumKey = task.baseAlbumKey;
                        boolean isContainBackuped = task.isContainBackuped;
                        Map<String, Object> map = new HashMap<String, Object>();
                        List<ImageInfo> list = new ArrayList<ImageInfo>();
                        int result = 4;
                        try {
                            if (albumType == ALBUM_TYPE_FAIL)
                                list = mediaManager.getFailedMediaListByAlbumKey(
                                        task.albumId, false, task.offset,
                                        task.limit);
                            else if (albumType == ALBUM_TYPE_FAIL_TIME)
                                list = mediaManager.getFailedMediaListByAlbumKey(
                                        task.albumId, true, task.offset,
                                    task.limit);
                            else if (albumType == ALBUM_TYPE_TIMILINE)
                                list = mediaManager.getMediaListByTimeline(task.albumId,
                                        task.offset, task.limit, true);
                            else if (albumType == ALBUM_TYPE_TIMILINE_AND_ALBUM){
                                list = mediaManager.getImageListByAlbumAndTimeline(baseAlbumKey,
                                        task.albumId, task.offset, task.limit, true,isContainBackuped);
                            } else if (albumType == ALBUM_TYPE_NEW){
                                list = mediaManager.getNewMediaByTimeLine(task.albumId,
                                        task.offset, task.limit);
                            } else if (albumType == ALBUM_TYPE_ALBUM_HOT) {
                                list = mediaManager.getImageListByAlbumKey(task.albumId,
                                        task.offset, task.limit, true, false);
                            } else
                                list = mediaManager.getMediaListByAlbumKey(
                                        task.albumId, task.offset, task.limit,
                                        true);
                            result = 0;
                        } catch (STAuthorizationException e) {
                            LogUtil.w(e);
                            result = 6;
                        } catch (JSONException e) {
                            LogUtil.w(e);
                        } catch (IOException e) {
                            LogUtil.w(e);
                        } catch (Exception e) {
                            LogUtil.w(e);
                            result = 1;
                        }
                        map.put("result", result);
                        map.put("data", list);
                        if (task != null && task.callBack != null) {
                            task.callBack.onCallBack(map);
                        }
                        synchronized (taskQueen) {
                            taskQueen.remove(0);
                        }
                    }
                }
            });
            queryImageListThread.start();
    }
        }
    
	}
	
	/**
	 * Starts a query only when no earlier recycle-album thread is alive. Otherwise the call
	 * returns without queueing, and this callBack is never invoked. Any exception leaves result 1
	 * and an empty list.
	 */
	public void getRecycleAlbum(final Context context, final int type, final long offset, final long limit , final QueryCallBack callBack) {
		if (queryRecycleImageListThread == null || !queryRecycleImageListThread.isAlive()) {
            queryRecycleImageListThread = new Thread(new Runnable() {
            	public void run() {
            		Map<String, Object> map = new HashMap<String, Object>();
                    List<Album> list = new ArrayList<Album>();
                    int result = 1;
                    
                    try {
                    	list = RecycleImageDaoImpl.getInstance(context).getImageAlbums(offset, limit);
                    	result = 0;
                    } catch (Exception e) {
                    	LogUtil.w(e);
                    } 
                    
                    map.put("result", result);
                    map.put("data", list);
                    callBack.onCallBack(map);
            	}
            });
            queryRecycleImageListThread.start();
		}
	}
	
	/**
	 * Each call starts its own ThreadSimEx, so concurrent calls run in parallel and their
	 * callbacks may arrive in any order. Any exception gives result 1 with an empty list.
	 */
	public void getCloudPhotosAlbum(final Context context, final long offset, final long limit, final QueryCallBack callBack) {
		new ThreadSimEx("getCloudPhotosAlbum", new Runnable() {
			public void run() {
				Map<String, Object> map = new HashMap<String, Object>();
				List<Album> list = new ArrayList<Album>();
				int result = 1;
				
				try {
					list = mediaManager.getCloudPhotosAlbum(offset, limit);
					result = 0;
				} catch (Exception e) {
					LogUtil.w(e);
				} 
				
				map.put("result", result);
				map.put("data", list);
				callBack.onCallBack(map);
			}
		}).start();
	}
	
    public void getCloudPhotosImageInfos(final Context context, final long offset, final long limit, final QueryCallBack callBack) {
		new ThreadSimEx("getCloudPhotosImageInfos", new Runnable() {
			public void run() {
				Map<String, Object> map = new HashMap<String, Object>();
				List<ImageInfo> list = new ArrayList<ImageInfo>();
				int result = 1;
				
				try {
				    list = mediaManager.getCloudPhotosImageInfos(offset, limit);
					result = 0;
				} catch (Exception e) {
					LogUtil.w(e);
				} 
				
				map.put("result", result);
				map.put("data", list);
				callBack.onCallBack(map);
			}
		}).start();
	}
    
    /**
     * Runs on the caller's thread and lets MediaManager exceptions propagate; getCLoudImageInfosV6
     * wraps it for callback use.
     */
    public List<ShortImageInfo> syncGetCloudImageInfos(String albumKey, int page, int size)
            throws BusinessException, IOException, JSONException {
        List<ShortImageInfo> list = mediaManager.getCLoudImageInfosV6(albumKey,
                page, size);
        return list;
    }
    
    /**
     * On a new thread; any exception from the synchronous call becomes result 1 with an empty
     * list.
     */
    public void getCLoudImageInfosV6(final String albumKey, final int page, final int size, final QueryCallBack callBack) {
        Runnable runnable = new Runnable() {
            public void run() {
                Map<String, Object> map = new HashMap<String, Object>();
                List<ShortImageInfo> list = new ArrayList<ShortImageInfo>();
                int result = 1;

                try {
                    list = syncGetCloudImageInfos(albumKey, page, size);
                    result = 0;
                } catch (Exception e) {
                    LogUtil.w(e);
                }

                map.put("result", result);
                map.put("data", list);
                callBack.onCallBack(map);
            }
        };

        new ThreadSimEx("getCLoudImageInfosV6V6", runnable).start();
    }

    /**
     * Fetches entries by explicit ids instead of by page; exceptions propagate to the caller.
     */
    public List<ShortImageInfo> syncGetCloudImageInfos(String albumKey,
            List<String> ids) throws BusinessException, IOException,
            JSONException {
        List<ShortImageInfo> list = mediaManager.getCLoudImageInfosV6(albumKey,
                ids);
        return list;
    }
    
    /**
     * Callback form of the id-based lookup, with the same result codes as the paged variant.
     */
    public void getCLoudImageInfosV6(final String albumKey, final List<String> ids, final QueryCallBack callBack) {
        Runnable runnable = new Runnable() {
            public void run() {
                Map<String, Object> map = new HashMap<String, Object>();
                List<ShortImageInfo> list = new ArrayList<ShortImageInfo>();
                int result = 1;

                try {
                    list = syncGetCloudImageInfos(albumKey, ids);
                    result = 0;
                } catch (Exception e) {
                    LogUtil.w(e);
                }

                map.put("result", result);
                map.put("data", list);
                callBack.onCallBack(map);
            }
        };

        new ThreadSimEx("getCLoudImageInfosV6V6", runnable).start();
    }
	
	/**
	 * New thread per call; results come from RecycleImageDaoImpl.getImageList paged by offset and
	 * limit, and any exception gives result 1 with an empty list.
	 */
	public void getRecycleImageInfos(final Context context, final int albumKey, final int offset, final int limit, final QueryCallBack callBack) {
		new ThreadSimEx("getRecycleImageInfos", new Runnable() {
			public void run() {
				Map<String, Object> map = new HashMap<String, Object>();
				List<ImageInfo> list = new ArrayList<ImageInfo>();
				int result = 1;
				
				try {
					list = RecycleImageDaoImpl.getInstance(context).getImageList(offset, limit);
					result = 0;
				} catch (Exception e) {
					LogUtil.w(e);
				} 
				
				map.put("result", result);
				map.put("data", list);
				callBack.onCallBack(map);
			}
		}).start();
	}

	/**
	 * Blocking counterpart of getAlbumStatistics; exceptions reach the caller unchanged.
	 */
	public int[] syncGetAlbumStatistics() throws JSONException, IOException,
			UserCancelException
	{

		return mediaManager.getMediaCount();

	}

	/**
	 * While an earlier statistics thread is alive the request is skipped and this callBack is
	 * never called. "data" (the int[] from getMediaCount) is put only on success; on failure the
	 * map holds only "result".
	 */
	public void getAlbumStatistics(final QueryCallBack callBack) {

		LogUtil.d(TAG, "getAlbumStatistics be invoked");
		if (queryStatisticsThread == null || !queryStatisticsThread.isAlive()) {
			queryStatisticsThread = new Thread(new Runnable() {

				@Override
				public void run() {

					Map<String, Object> map = new HashMap<String, Object>();
					int result = 4;
					try {
						map.put("data", mediaManager.getMediaCount());
						result = 0;
					} catch (STAuthorizationException e) {
						LogUtil.w(e);
						result = 6;
					} catch (JSONException e) {
						LogUtil.w(e);
					} catch (IOException e) {
						LogUtil.w(e);
					} catch (Exception e) {
						LogUtil.w(e);
						result = 1;
					}
					map.put("result", result);
					callBack.onCallBack(map);
				}
			});
			queryStatisticsThread.start();
		}

	}

	/**
	 * Invoked on the thread that ran the query. The map carries "result" as an Integer code and,
	 * in most cases, "data".
	 */
	public static interface QueryCallBack {
		void onCallBack(Map<String, Object> map);
	}

	/**
	 * One queued page request. albumId holds the album key passed by callers. albumType,
	 * baseAlbumKey and isContainBackuped are set after construction, before the task is added
	 * under the queue lock.
	 */
	private static class ImageTask {
		public String albumId;
		public QueryCallBack callBack;
		public int offset;
		public int limit;
		public int albumType;
		public String baseAlbumKey;
		public boolean isContainBackuped;

		public ImageTask(String albumId, int offset, int limit,
				QueryCallBack callBack) {
			this.albumId = albumId;
			this.offset = offset;
			this.limit = limit;
			this.callBack = callBack;
		}

	}
}
