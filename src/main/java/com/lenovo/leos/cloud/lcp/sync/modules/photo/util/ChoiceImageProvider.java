/*
 * Gathers the images picked by each ImageChooser into a local database and an ordered id list,
 * then serves them by position or by page. startLoad runs on a background thread. It wipes the
 * database, reads each chooser's album in pages of 500 from the local or cloud MediaManager, and
 * sends chosen images in batches of 50 to the listener and the database. getImageId maps a list
 * position to an id through cacheOffset, and getImageInfo reads the database first and then
 * pagedCache. After a failed load, getImageList either rebuilds the requested page straight from
 * the media manager or restarts loading and throws.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.util;

import android.database.sqlite.SQLiteException;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCodeUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.NetWorkUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl.DBImageInfoDao;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.MediaManager;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl.CloudMediaManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl.LocalMediaManagerImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class ChoiceImageProvider {
    /**
     * The one shared instance; getInstance replaces it on renew or when a different type is asked
     * for.
     */
    private static ChoiceImageProvider instance;

    public static final int PROVIDER_TYPE_LOCAL = 0;
    public static final int PROVIDER_TYPE_CLOUD = 1;

    private MediaManager mediaManager;
    private DBImageInfoDao imageDao;
    private List<ImageChooser> choosers;
    private LoadingListener listener;
    /**
     * Ids of chosen images in load order. It is volatile because the load thread may swap in a new
     * list, and synchronized because it is read while the thread fills it.
     */
    private volatile List<Long> imageIds = Collections.synchronizedList(new ArrayList<Long>());
    /**
     * 0 means success; any other value is a code from ResultCodeUtil.parseResultCode.
     */
    protected int result;
    private Exception exception;
    private Thread thread;
    private int type;
    public static final int MEDIA_VISIT_SIZE = 50;
    /**
     * Images fetched by reloadData, keyed by id, so getImageInfo can find images the database
     * lacks.
     */
    private Map<Long, ImageInfo> pagedCache = new HashMap<Long, ImageInfo>();
    /**
     * Becomes true after a load has wiped the database and stays true for this instance; until
     * then getImageList returns no database rows.
     */
    private volatile boolean imageDaoInited;
    /**
     * The overall position that imageIds index 0 stands for: 0 after a full load, and the
     * requested offset after reloadData.
     */
    private int cacheOffset;

    private ChoiceImageProvider(int type) {
        this.type = type;
        mediaManager = getMediaManager(type);
        imageDao = new DBImageInfoDao();
        // The choosers are cloned, so later changes in ChooserUtils do not alter what this
        // provider loads.
        choosers = getChoosers();
    }

    private List<ImageChooser> getChoosers() {
        List<ImageChooser> cs = new ArrayList<ImageChooser>();
        if (ChooserUtils.getChoosers() != null) {
            for (ImageChooser chooser : ChooserUtils.getChoosers()) {
                cs.add(chooser.clone());
            }
        }
        return cs;
    }

    /**
     * A reused instance keeps its loaded ids, database state and last result.
     */
    public static ChoiceImageProvider getInstance(int type, boolean renew) {
        if (instance == null || renew || (instance != null && instance.type != type))
            instance = new ChoiceImageProvider(type);
        return instance;
    }

    public static ChoiceImageProvider getInstance(int type) {
        return getInstance(type, false);
    }

    private MediaManager getMediaManager(int type) {
        // Any type other than PROVIDER_TYPE_LOCAL selects the cloud manager.
        return (type == PROVIDER_TYPE_LOCAL ? LocalMediaManagerImpl.getInstance() : CloudMediaManagerImpl.getInstance());
    }

    private void init() {
        result = 0;
    }

    /**
     * result is reset even when a load is already running, in which case no new thread starts.
     */
    public void startLoad() {
        init();
        if (thread == null || !thread.isAlive()) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // When the cloud is offline, the existing database rows are kept and their
                        // ids reread, while result records a network error.
                        if (type == PROVIDER_TYPE_CLOUD && !NetWorkUtil.isServerReachable()) {
                            cacheOffset = 0;
                            imageIds = Collections.synchronizedList(imageDao.queryIdList());
                            exception = new IOException("network error");
                            result = ResultCodeUtil.parseResultCode(exception);
                            LogUtil.e(exception);
                            return;
                        }
                        cacheOffset = 0;
                        imageIds.clear();
                        // The wipe comes before the flag is set, so the first load never lets
                        // getImageList read rows from before it.
                        imageDao.deleteAll();
                        imageDaoInited = true;
                        for (ImageChooser chooser : choosers) {
                            obtainMediaList(chooser);
                        }
                    } catch (Exception e) {
                        result = ResultCodeUtil.parseResultCode(e);
                        exception = e;
                        imageIds.clear();
                        LogUtil.e(e);
                    }
                }
            }, "th-start.Load." + "Img");
            thread.start();
        }
    }

    /**
     * Walks the album 500 images at a time, with step = total/500 + 1. For example, 1200 images
     * gives pages at 0, 500 and 1000, and exactly 1000 images adds one more request at 1000. Ids
     * join imageIds before their batch is saved, and saveList empties temp at each 50.
     */
    private void obtainMediaList(ImageChooser chooser) throws JSONException, IOException, BusinessException {
        List<ImageInfo> temp = new ArrayList<ImageInfo>();
        int size = 500;
        int step = chooser.getAlbumTotalImageCount() / size + 1;
        for (int i = 0; i < step; i++) {
            for (ImageInfo info : mediaManager.getMediaListByAlbum(chooser.getAlbum(), size * i, size)) {
                if (chooser.isChoseImage(info)) {
                    temp.add(info);
                    imageIds.add(info._id);
                }
                if (temp.size() == MEDIA_VISIT_SIZE) {
                    saveList(temp);
                }
            }
        }
        if (temp.size() > 0) {
            saveList(temp);
        }
    }

    /**
     * The listener gets a copy before the save. temp is cleared on both paths, and a -1 from save
     * aborts the whole load through the thread's catch.
     */
    private void saveList(List<ImageInfo> temp) {
        notifyListener(temp);
        if (imageDao.save(temp) == -1) {
            temp.clear();
            throw new SQLiteException("save data error");
        }
        temp.clear();
    }

    private void notifyListener(List<ImageInfo> temp) {
        if (listener != null) {
            listener.onLoadingPart(new ArrayList<ImageInfo>(temp));
        }
    }

    /**
     * Example: with cacheOffset 100, position 105 gives index 5, while positions before the offset
     * or past the list give null. The lock is on the captured list because imageIds may be
     * replaced.
     */
    public Long getImageId(int position) {
        List<Long> ids = imageIds;
        synchronized (ids) {
            int index = position - cacheOffset;
            return index >= 0 && ids.size() > index ? ids.get(index) : null;
        }
    }

    /**
     * A null id gives null; a missing database row falls back to pagedCache.
     */
    public ImageInfo getImageInfo(Long id) {
        ImageInfo info = null;
        if (id != null) {
            info = imageDao.queryImageInfo(id, false);
            if (info == null) {
                info = pagedCache.get(id);
            }
        }
        return info;
    }

    /**
     * A page shorter than limit together with a nonzero result starts recovery. A SQLite failure
     * rebuilds the page from the media manager; other failures restart loading and throw an
     * IOException carrying the recorded message. A short page with result 0, such as the last
     * page, is returned as it is.
     */
    public List<ImageInfo> getImageList(int offset, int limit) throws IOException, UserCancelException, JSONException,
            BusinessException {
        List<ImageInfo> items = new ArrayList<ImageInfo>();
        if (imageDaoInited) {
            items = imageDao.queryList(offset, limit);
        }
        if (items.size() != limit && result != 0) {
            if (exception instanceof SQLiteException) {
                items = reloadData(offset, limit);
            } else {
                startLoad();
                if (exception != null) {
                    throw new IOException(exception.getMessage());
                }
            }
        }
        return items;
    }

    /**
     * Finds the chooser that holds offset by adding up choice counts in chooser order. Example:
     * with counts 30 and 40 and offset 45, the first chooser is passed (pre becomes 30) and the
     * second skips its first 15 chosen images. Later choosers get a negative skip, so the page can
     * run on into them. imageIds and pagedCache end up holding only this page.
     */
    private List<ImageInfo> reloadData(int offset, int limit) throws UserCancelException, JSONException, IOException,
            BusinessException {
        cacheOffset = offset;
        imageIds.clear();
        pagedCache.clear();
        List<ImageInfo> items = new ArrayList<ImageInfo>();
        int pre = 0;
        for (ImageChooser chooser : choosers) {
            if (offset >= pre + chooser.getChoiceCount()) {
                pre += chooser.getChoiceCount();
            } else {
                // number of chosen images to skip inside this album
                int skip = offset - pre;
                pre += chooser.getChoiceCount();
                int size = 500;
                int step = chooser.getAlbumTotalImageCount() / size + 1;
                for (int i = 0; i < step; i++) {
                    for (ImageInfo info : mediaManager.getMediaListByAlbum(chooser.getAlbum(), size * i, size)) {
                        if (chooser.isChoseImage(info)) {
                            if (skip > 0) {
                                skip--;
                                continue;
                            }
                            items.add(info);
                            pagedCache.put(info._id, info);
                            imageIds.add(info._id);
                        }
                        // The check runs after every scanned image, chosen or not, and returns as
                        // soon as the page is full.
                        if (items.size() == limit) {
                            notifyListener(items);
                            return items;
                        }
                    }
                }
            }
        }
        notifyListener(items);
        return items;
    }

    /**
     * If the database update throws, the error is only logged and the id stays in the list.
     */
    public synchronized void removeChoice(ImageInfo info) {
        try {
            imageDao.updateFlag(info);
            imageIds.remove(info._id);
        } catch (SQLiteException e) {
            LogUtil.e(e);
        }
    }

    /**
     * SQLite errors are logged and not rethrown.
     */
    public synchronized void notifyRemove() {
        try {
            imageDao.delete(1);
        } catch (SQLiteException e) {
            LogUtil.e(e);
        }
    }
    
    public interface LoadingListener {
        public void onLoadingPart(List<ImageInfo> part);
    }

    /**
     * Also true while a load is still running and has not failed yet.
     */
    public boolean isResultOK() {
        return result == 0;
    }

    public void setLoadingListener(LoadingListener listener) {
        this.listener = listener;
    }
}
