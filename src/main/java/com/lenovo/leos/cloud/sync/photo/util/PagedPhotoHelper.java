/*
 * Keeps an album's loaded window of images in step with paged queries: callers ask for an image by
 * absolute position, and a position outside the window starts an asynchronous page load after
 * placeholder entries are put into the album's list. Queries run through a MediaQueryTask (or, for
 * album pages only, an ImageQueryTask), and each callback answers by posting a Message to the
 * given Handler: REQUEST_REFRESH with the data in obj on success, REQUEST_FAILED otherwise. The
 * receiver then calls addImage to swap the placeholders for the page, or addFailedImage to mark
 * them as errors; both reset pendingCount, which getImage checks before serving anything.
 * Album.offset is the absolute index of the window's first entry, so a list index is always
 * position - offset. Other loaders fetch recycle-bin, cloud and timeline pages, the last grouped
 * into per-day albums keyed by a yyyyMMdd string.
 */
package com.lenovo.leos.cloud.sync.photo.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.lenovo.leos.cloud.lcp.sync.modules.photo.cache.PhotoListCacheHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ErrorImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.PendingImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ShortImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.PhotoUtils;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.photo.task.ImageQueryTask;
import com.lenovo.leos.cloud.sync.photo.task.MediaQueryTask;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 分页加载图片的Helper
 * 用于将Album的加载,与ImageInfo的加载,以及在ImageInfo加载前后添加pending.
 */
public class PagedPhotoHelper {
    /**每个Album,或灰度图的默认加载数量*/
    public static final int DEFAULT_PAGE_COUNT = PhotoUtils.getPhotoColsInGrid() * 40;
    /**
     * Controls where pendingImage puts placeholders: ADD_TYPE_FIRST puts them at the head of
     * imagesList, and any other value puts them at the tail.
     */
    public static final int ADD_TYPE_FIRST = 1;
    public static final int ADD_TYPE_LAST = 2;
    /**
     * Used as Message.what by every callback: REQUEST_REFRESH carries the loaded data in obj, and
     * REQUEST_FAILED marks a query whose result code was not 0.
     */
    public static final int REQUEST_REFRESH = -1;
    public static final int REQUEST_FAILED = -2;
    /**
     * Cap on imagesList size checked in pendingImage; past it, entries are dropped from the end
     * opposite the one being filled.
     */
    private static final int DEFAULT_LIMIT_COUNT = Integer.MAX_VALUE;

    /**
     * Album type passed to the album, timeline and recycle queries; it is 0 unless set by the
     * constructor or setmAlbumType.
     */
    private int mAlbumType = 0;
    /**
     * Forwarded unchanged to the MediaQueryTask album and timeline queries; it stays null if
     * setBaseAlbumId is never called.
     */
    private String baseAlbumId; //作为基准的相册Id.
    /**
     * Forwarded only with MediaQueryTask album page queries; it is false by default.
     */
    private boolean mIsContainBackupedPhoto;

    private MediaQueryTask mQueryTask;
    /**
     * Receives every load result; results are posted with sendMessage, so they are handled on the
     * handler's own thread.
     */
    private Handler mHandler;

    /**
     * Both task and handler are required, since every load callback posts through the handler;
     * null for either throws IllegalArgumentException.
     */
    public PagedPhotoHelper(MediaQueryTask task, Handler handler, int albumType) {
        if (task == null || handler == null)
            throw new IllegalArgumentException();
        this.mQueryTask = task;
        this.mHandler = handler;
        this.mAlbumType = albumType;
    }

    public PagedPhotoHelper(MediaQueryTask task, Handler handler) {
        this(task, handler, 0);
    }

    /** Set by the older form, which loads the pages through an ImageQueryTask. */
    private ImageQueryTask mImageQueryTask;

    /**
     * Leaves mQueryTask null and mAlbumType 0; only loadPagedImages(Album, int, int) checks
     * mImageQueryTask, and all other loaders call mQueryTask.
     */
    public PagedPhotoHelper(ImageQueryTask task, Handler handler) {
        if (task == null || handler == null)
            throw new IllegalArgumentException();
        this.mImageQueryTask = task;
        this.mHandler = handler;
    }

    public void setmAlbumType(int albumType) {
        this.mAlbumType = albumType;
    }

    public void setIsContainBackupedPhoto(boolean isContain) {
        this.mIsContainBackupedPhoto = isContain;
    }

    public int getAlbumType() {
        return this.mAlbumType;
    }

    public void setBaseAlbumId(String albumId) {
        this.baseAlbumId = albumId;
    }


    /**
     * Loads the page that follows the loaded window. The window's absolute end is its length
     * (short infos when there are any, else imagesList) plus offset; for example, offset 0 with
     * 160 loaded entries gives position 160.
     */
    public void loadImageInfos(Album album, int addType) {
        int position = 0;
        if (album.getShortImageInfos() != null && album.getShortImageInfos().size() > 0) {
            position = album.getShortImageInfos().size() + album.offset;
        } else {
            position = album.imagesList.size() + album.offset;
        }
        loadImageInfos(album, position, addType);
    }

    private void loadImageInfos(Album album, int positon,int addType) {
        // The count is clamped to what remains of the album; it is zero or negative once position
        // reaches the image count, and then nothing is queued or queried.
        int pagedCount = getPagedImgCount(album, positon);
        if (pagedCount > 0) {
            //先加pending
            pendingImage(album, positon, pagedCount, addType);
            loadPagedImages(album, positon, pagedCount);
        }
    }

    /**
     * Same as the private overload, but with a caller-chosen count that is not clamped to the
     * album's remaining images.
     */
    public void loadImageinfos(Album album,int position,int pageCount,int addType) {
        if(pageCount > 0) {
            pendingImage(album,position,pageCount,addType);
            loadPagedImages(album,position,pageCount);
        }
    }

    /**
     * 加载每个Album包含的ImageInfos.(也就是Grid1中需要展示的准备数据/海报/iconView).
     * 加载Start的位置,是position,加载数量是pageCount.
     */
    private void loadPagedImages(final Album album, final int start, int pageCount) {
        // The ImageQueryTask form takes precedence and sends its result through sendPage;
        // baseAlbumId and mIsContainBackupedPhoto are not passed on that path.
        if (mImageQueryTask != null) {
            mImageQueryTask.getImageListByAlbumKey(mAlbumType, album.albumId, start, pageCount, new ImageQueryTask.QueryCallBack() {
                @Override
                public void onCallBack(Map<String, Object> map) {
                    sendPage(album, start, map);
                }
            });
            return;
        }
        mQueryTask.getImageListByAlbumKey(mAlbumType, album.albumId, start, pageCount, new MediaQueryTask.QueryCallBack() {
            @Override
            public void onCallBack(Map<String, Object> map) {
                // Unboxes the result code, so the callback map is expected to hold an Integer
                // under "result".
                int result = (Integer) map.get("result");
                // On success the album id must be a decimal number string, since new BigInteger
                // parses it for arg1.
                if (result == 0) {
                    List<ImageInfo> infoList = (List<ImageInfo>) map.get("data");
                    // arg1 holds the album id and arg2 the start position, so the receiver can
                    // find where to put the page. An id past the int range is cut to its low 32
                    // bits, as on failure below.
                    Message m = mHandler.obtainMessage(REQUEST_REFRESH, infoList);
                    //m.arg1 存albumId  (int类型)
                    m.arg1 = new BigInteger(album.albumId).intValue();
                    //m.arg2 存加载的开始位置 (int类型)
                    m.arg2 = start;
                    mHandler.sendMessage(m);
                } else {
                    Message m = mHandler.obtainMessage(REQUEST_FAILED);
                    // On failure arg1 is filled only when the album id exists; otherwise it keeps
                    // the value obtainMessage gave it.
                    if (album != null && album.albumId != null)
                        m.arg1 = new BigInteger(album.albumId).intValue();
                    mHandler.sendMessage(m);
                }
            }
        }, baseAlbumId, this.mIsContainBackupedPhoto);
    }

    /** The same messages as the MediaQueryTask path of loadPagedImages. */
    private void sendPage(Album album, int start, Map<String, Object> map) {
        Message m;
        if ((Integer) map.get("result") == 0) {
            m = mHandler.obtainMessage(REQUEST_REFRESH, map.get("data"));
            m.arg1 = new BigInteger(album.albumId).intValue();
            m.arg2 = start;
        } else {
            m = mHandler.obtainMessage(REQUEST_FAILED);
            if (album.albumId != null)
                m.arg1 = new BigInteger(album.albumId).intValue();
        }
        mHandler.sendMessage(m);
    }

    /**
     * Loads a page of one album's images and sends them regrouped into per-day albums by
     * getTimeLineAlbumList. On REQUEST_REFRESH, obj is therefore a List<Album>, with no arg1 or
     * arg2.
     */
    public void loadPagedAlbums(Album album, long offest, long limit) {
        mQueryTask.getAlbumListByAlbumKey(mAlbumType, album.albumId, offest, limit, new MediaQueryTask.QueryCallBack() {
            @Override
            public void onCallBack(Map<String, Object> map) {
                int result = (Integer) map.get("result");
                if (result == 0) {
                    List<ImageInfo> dataList = (List<ImageInfo>) map.get("data");
                    List<Album> infoList = getTimeLineAlbumList(dataList);
                    Message m = mHandler.obtainMessage(REQUEST_REFRESH, infoList);
                    mHandler.sendMessage(m);
                } else {
                    Message m = mHandler.obtainMessage(REQUEST_FAILED);
                    // There is no album id to report here, so arg1 is -1 on failure; the other
                    // list loaders do the same.
                    m.arg1 = -1;
                    mHandler.sendMessage(m);
                }
            }
        }, baseAlbumId);
    }

    /**
     * Recycle album query with mAlbumType and the given context; the image list goes straight into
     * obj, with no placeholders and no position arguments.
     */
    public void loadPagedImages(Context context, long offset, long limit) {
        mQueryTask.getRecycleAlbum(context,mAlbumType, offset, limit, new MediaQueryTask.QueryCallBack() {
            @Override
            public void onCallBack(Map<String, Object> map) {
                int result = (Integer) map.get("result");
                if (result == 0) {
                    //切换到主线程,刷新UI
                    List<ImageInfo> infoList = (List<ImageInfo>) map.get("data");
                    Message m = mHandler.obtainMessage(REQUEST_REFRESH, infoList);
                    mHandler.sendMessage(m);
                } else {
                    Message m = mHandler.obtainMessage(REQUEST_FAILED);
                    m.arg1 = -1;
                    mHandler.sendMessage(m);
                }
            }
        });
    }

    /**
     * Cloud photo albums: on success, obj is the List<Album> exactly as the query returned it.
     */
    public void loadCloudPhotos(Context context,long start,long pageCount) {
        mQueryTask.getCloudPhotosAlbum(context,start,pageCount,new MediaQueryTask.QueryCallBack() {
            @Override
            public void onCallBack(Map<String, Object> map) {
                int result = (Integer) map.get("result");
                if (result == 0) {
                    List<Album> infoList = (List<Album>) map.get("data");
                    Message m = mHandler.obtainMessage(REQUEST_REFRESH, infoList);
                    mHandler.sendMessage(m);
                } else {
                    Message m = mHandler.obtainMessage(REQUEST_FAILED);
                    m.arg1 = -1;
                    mHandler.sendMessage(m);
                }
            }
        });
    }

    /**
     * Cloud photo image infos for a range; the message layout is the same as loadCloudPhotos, but
     * obj holds ImageInfo items.
     */
    public void loadCloudPhotosImageInfos(Context context,long start,long pageCount) {
        mQueryTask.getCloudPhotosImageInfos(context, start, pageCount,new MediaQueryTask.QueryCallBack() {
            @Override
            public void onCallBack(Map<String, Object> map) {
                int result = (Integer) map.get("result");
                if (result == 0) {
                    List<ImageInfo> infoList = (List<ImageInfo>) map.get("data");
                    Message m = mHandler.obtainMessage(REQUEST_REFRESH, infoList);
                    mHandler.sendMessage(m);
                } else {
                    Message m = mHandler.obtainMessage(REQUEST_FAILED);
                    m.arg1 = -1;
                    mHandler.sendMessage(m);
                }
            }
        });
    }


    /**
     * Recycle image infos, using the application context from ContextUtil and int bounds, unlike
     * the Context overload, which queries the recycle album.
     */
    public void loadPagedImages(int offset, int limit) {
        mQueryTask.getRecycleImageInfos(ContextUtil.getContext(), mAlbumType, offset, limit, new MediaQueryTask.QueryCallBack() {
            @Override
            public void onCallBack(Map<String, Object> map) {
                int result = (Integer) map.get("result");
                if (result == 0) {
                    //切换到主线程,刷新UI
                    List<ImageInfo> infoList = (List<ImageInfo>) map.get("data");
                    Message m = mHandler.obtainMessage(REQUEST_REFRESH, infoList);
                    mHandler.sendMessage(m);
                } else {
                    Message m = mHandler.obtainMessage(REQUEST_FAILED);
                    m.arg1 = -1;
                    mHandler.sendMessage(m);
                }
            }
        });
    }

    public interface LoadingListener {
        void onSuccess();
        void onFailed();
    }

    /**
     * The page number travels with the result. On success obj is a one-entry map from page to its
     * list; on failure obj is the page itself (boxed) and arg1 is -1.
     */
    public void loadCloudImages(String albumId, final int page, int start, int limit) {
        mQueryTask.getCLoudImageInfosV6(albumId, start, limit, new MediaQueryTask.QueryCallBack() {
            @Override
            public void onCallBack(Map<String, Object> map) {
                int result = (Integer) map.get("result");
                if (result == 0) {
                    //切换到主线程,刷新UI
                    List<ImageInfo> infoList = (List<ImageInfo>) map.get("data");
                    Map<Integer,List<ImageInfo>> infoMap = new HashMap<>();
                    infoMap.put(page,infoList);
                    Message m = mHandler.obtainMessage(REQUEST_REFRESH, infoMap);
                    mHandler.sendMessage(m);
                } else {
                    Message m = mHandler.obtainMessage(REQUEST_FAILED, page);
                    m.arg1 = -1;
                    mHandler.sendMessage(m);
                }
            }
        });
    }

    /**
     * Fetches the given ids of one cloud album; page goes into arg1 for both outcomes, and obj is
     * null on failure.
     */
    public void loadCloudImageByIds(final int page, final String albumId, final List<String> ids) {
        mQueryTask.getCLoudImageInfosV6(albumId, ids, new MediaQueryTask.QueryCallBack() {
            @Override
            public void onCallBack(Map<String, Object> map) {
                int result = (Integer) map.get("result");
                if (result == 0) {
                    List<ImageInfo> infoList = (List<ImageInfo>) map.get("data");
                    Message m = mHandler.obtainMessage(REQUEST_REFRESH, infoList);
                    m.arg1 = page;
                    mHandler.sendMessage(m);
                } else {
                    Message m = mHandler.obtainMessage(REQUEST_FAILED, null);
                    m.arg1 = page;
                    mHandler.sendMessage(m);
                }
            }
        });
    }

    /**
     * Adds pageCount placeholders and counts each one in pendingCount. With ADD_TYPE_FIRST they go
     * to the head only when position is 0 or not past offset, so otherwise none are added.
     * Example: offset 320, position 160 and count 160 add 160 head entries, while offset 0 and
     * position 160 add none.
     */
    private void pendingImage(Album album, int position,int pageCount, int addType) {
        for (int i = 0; i < pageCount; i++) {
            if (addType == ADD_TYPE_FIRST) {//添加到总列表最前端,可能会跳过某些pending:
                if ((position == 0) || (album.offset >= position)) {
                    album.imagesList.addFirst(new PendingImageInfo());
                    album.pendingCount++;
                }
            } else {//添加到总列表最末端
                album.imagesList.addLast(new PendingImageInfo());
                album.pendingCount++;
            }
            //如果大于最多记录数,则删除头尾:
            if (album.imagesList.size() > DEFAULT_LIMIT_COUNT) {
                // Trims the end opposite the one being filled. Removing the head shifts every
                // entry down one index, so offset grows by one to keep position - offset on the
                // same entry; after removing the tail, offset is lowered while it stays above 0.
                if (addType == ADD_TYPE_FIRST) {
                    album.imagesList.removeLast();
                    //删除尾部数据,pending位置减小
                    if (album.offset > 0) {
                        album.offset--;
                    }
                } else {
                    album.imagesList.removeFirst();
                    //删除头部数据,pending位置增加.(列表不可任意改变顺序)
                    album.offset++;
                }
            }
        }
    }


    /**
     * position作为上层传入的位置进行page计算
     */
    public int getPagedImgCount(Album album, int position) {
        // Returns the images remaining from position, capped at DEFAULT_PAGE_COUNT. With 500
        // images and a page of 160 (a 4-column grid), position 160 gives 160 and position 480
        // gives 20; position 500 or more gives 0 or less.
        int remainCount = album.getImagesCount() - position;
        if (remainCount >= DEFAULT_PAGE_COUNT) {
            return DEFAULT_PAGE_COUNT;
        } else {
            return remainCount;
        }
    }

	/***
	 * @param album
	 * @param imageInfoList
	 * @param startPosition 从startPosition开始替换,向后查找
     */
   public void addImage(Album album, List<ImageInfo> imageInfoList,int startPosition) {
       // A null list leaves the placeholders and pendingCount untouched.
       if(imageInfoList == null)
           return;
       for (ImageInfo info : imageInfoList) {
           // Stops once the target index, startPosition - offset, falls outside imagesList.
           // Example: offset 160 and startPosition 200 fill indices 40, 41 and onward in order.
           if(!(album.imagesList.size() > startPosition - album.offset) || (startPosition - album.offset) < 0) {
               break;
           }
           // Only placeholder slots are replaced, and startPosition advances only after a
           // replacement.
           if(album.imagesList.get(startPosition - album.offset) instanceof PendingImageInfo) {
               // Removing and then adding at the same index swaps the entry in place, keeping the
               // list length and all other indices.
               album.imagesList.remove(startPosition - album.offset);
               album.imagesList.add((startPosition - album.offset),info);
               startPosition++;
           }
       }
       // Reset even when fewer infos than placeholders arrived, which lets getImage serve entries
       // again.
       album.pendingCount = 0;
   }


    /**
     * Marks each remaining placeholder as an ErrorImageInfo at the same index, then clears
     * pendingCount; entries already loaded stay as they are.
     */
    public void addFailedImage(Album album) {
        if (album.getImagesList() == null) {
            return;
        }
        for (int i = 0; i < album.getImagesList().size(); i++) {
            if (album.getImagesList().get(i) instanceof PendingImageInfo) {
                album.getImagesList().remove(i);
                album.getImagesList().add(i, new ErrorImageInfo());
            }
        }
        album.pendingCount = 0;
    }

    /**
     * Page size to request: the album total when it is below DEFAULT_PAGE_COUNT, otherwise the
     * loaded window's end (length plus offset), and DEFAULT_PAGE_COUNT when that comes to 0.
     * Example with a page of 160: a total of 50 gives 50; a total of 1000 with 320 loaded at
     * offset 0 gives 320; a total of 0 gives 160.
     */
    public int getPagedCount(Album album) {
        int preCount = 0;
        if (album.getShortImageInfos() != null && album.getShortImageInfos().size() > 0) {
            preCount = album.getShortImageInfos().size() + album.offset;
        } else {
            preCount = album.imagesList.size() + album.offset;
        }
        int realCount = album.getTotalImageCount();
        int result = preCount;
        if (realCount < DEFAULT_PAGE_COUNT) {
            result = realCount;
        }
        if(result == 0) {
            return DEFAULT_PAGE_COUNT;
        }
        return result;
    }

    /**
     * Same rule as getPagedCount(Album), with the chooser's choice count in place of the album
     * total.
     */
    public int getPagedCount(ImageChooser chooser) {
        Album album = chooser.getAlbum();
        int preCount = 0;
        if (album.getShortImageInfos() != null && album.getShortImageInfos().size() > 0) {
            preCount = album.getShortImageInfos().size() + album.offset;
        } else {
            preCount = album.imagesList.size() + album.offset;
        }
        int realCount = chooser.getChoiceCount();
        int result = preCount;
        if (realCount < DEFAULT_PAGE_COUNT) {
            result = realCount;
        }
        if(result == 0) {
            return DEFAULT_PAGE_COUNT;
        }
        return result;
    }

    /**
     * @param positon 在外部总数中的position.
     */
    public ImageInfo getImage(Album album,int positon) {
        //positon 与 totalCount 判断
        if(isOutOfCount(album,positon)) {
            // Positions at or past getImagesCount never trigger a load.
            return null;
        }
        // While any page of this album is pending, nothing is returned, even for loaded positions,
        // until addImage or addFailedImage clears pendingCount.
        if(album.pendingCount > 0) {
            return null;
        }
        //positon 与当前缓存区域 (此处要改相对坐标)
        if(inCurPage(album,positon)) {
            // With short infos the window holds ids only: the full ImageInfo comes from
            // PhotoListCacheHelper by the id as a string, and an entry that is null or has id 0
            // yields null.
            if (album.getShortImageInfos() != null && album.getShortImageInfos().size() > 0) {
                ShortImageInfo shortImage = album.getShortImageInfos().get(positon - album.offset);
                if (shortImage != null && shortImage.get_id() != 0) {
                    ImageInfo outImage = PhotoListCacheHelper.getInstance(ContextUtil.getContext()).getImageInfo(shortImage.get_id() + "");
                    return outImage;
                }
            } else {
                // Without short infos, the entry itself is returned, and it may be a placeholder
                // or an ErrorImageInfo.
                return album.imagesList.get(positon - album.offset);
            }
        } else {//需要重新加载位置
            // For a position before the window, this loads the page that ends just after it.
            // Example with a page of 160: position 300 starts at 300 - 160 + 2 = 142, and any
            // start below 0 is clamped to 0.
            if (positon <= album.offset) {
                if (positon == 0 && album.getImagesCount() <= 0) {
                    return null;
                }
                int _tmp = (positon - DEFAULT_PAGE_COUNT + 2);
                loadImageInfos(album,_tmp <= 0 ? 0 : (_tmp),ADD_TYPE_FIRST);
            } else {
                // For a position past the window, this loads the page after the window's end,
                // whatever position was requested.
                loadImageInfos(album, ADD_TYPE_LAST);
            }
        }

        // Every out-of-window request returns null; the image becomes available once the
        // REQUEST_REFRESH message is handled and addImage places the page.
        return null;
    }

    public ImageInfo getCLoudImageV6(Album album, int positon) {
        if(isOutOfCount(album, positon)) {
            return null;
        }
        if(album.pendingCount > 0) {
            return null;
        }
        if(inCurPage(album,positon)) {
            if (album.getShortImageInfos() != null && album.getShortImageInfos().size() > 0) {
                ShortImageInfo shortImage = album.getShortImageInfos().get(positon - album.offset);
                if (shortImage != null) {
                    shortImage.get_id();
                }
            }
        }
        return null;
    }


    private boolean isOutOfCount(Album album,int positon) {
        // Valid positions run from 0 to getImagesCount() - 1: a count of 10 makes 10 and above out
        // of count, and a count of 0 makes every position out.
        if((album.getImagesCount() - 1) < positon) {
            return true;
        }
        return false;
    }

    private boolean inCurPage(Album album,int positon) {
        // The window is [offset, offset + length), using the short info list when it has entries
        // and imagesList otherwise; an empty imagesList contains no position.
        if(album.getShortImageInfos() != null && album.getShortImageInfos().size() > 0) {
            if(album.getShortImageInfos().size() == 0 ||(positon < album.offset) || positon >= (album.getShortImageInfos().size() + album.offset)) {
                return false;
            }
        } else {
            if(album.imagesList.size() == 0 ||(positon < album.offset) || positon >= (album.imagesList.size() + album.offset)) {
                return false;
            }
        }
        return true;
    }


    public void clearPending(Album album) {
        if(album == null || album.imagesList == null)
            return;
        // Walks backwards so that removing an entry never shifts one not yet checked; pendingCount
        // is left unchanged.
        for(int i = album.imagesList.size() - 1;i >= 0;i--) {
            if(album.imagesList.get(i) instanceof PendingImageInfo)
                album.imagesList.remove(i);
        }
    }

    /**
     * Groups images into one Album per day of orderTime, with the yyyyMMdd string as albumId.
     * Albums appear in the order of their first image, and each keeps its images in input order;
     * for example, times on days A, B, A give [A with 2, B with 1]. Each added image raises both
     * imagesCount and totalImageCount by one.
     */
    public static List<Album> getTimeLineAlbumList(List<ImageInfo> list) {
        List<Album> outList = new ArrayList<Album>();
        for(int i = 0;i < list.size();i++) {
            String day = transferLongToDate(list.get(i).orderTime);
            if(outList.size() > 0) {
                Boolean isSuchAlbum = false;
                int position = 0;
                for(int j = 0;j < outList.size() ;j++) {
                    // A linear search over the albums built so far, so the cost grows with the
                    // number of images times the number of days.
                    if(outList.get(j).albumId.equalsIgnoreCase(day)) {
                        isSuchAlbum = true;
                        position = j;
                        break;
                    }
                }
                if(isSuchAlbum) {
                    outList.get(position).imagesList.add(list.get(i));
                    outList.get(position).setImagesCount(outList.get(position).getImagesCount() + 1);
                    outList.get(position).setTotalImageCount(outList.get(position).getTotalImageCount() + 1);
                } else {
                    Album album = new Album();
                    album.albumId = day;
                    album.imagesList.add(list.get(i));
                    album.setTotalImageCount(album.getTotalImageCount() + 1);
                    album.setImagesCount(album.getImagesCount() + 1);
                    outList.add(album);
                }
            } else {
                // The first image always starts a new album, built the same way as in the
                // not-found branch above.
                Album album = new Album();
                album.albumId = day;
                album.imagesList.add(list.get(i));
                album.setImagesCount(album.getImagesCount() + 1);
                album.setTotalImageCount(album.getTotalImageCount() + 1);
                outList.add(album);
            }
        }

        return outList;
    }

    /**
     * Formats epoch milliseconds as yyyyMMdd in the device's default time zone, so the same
     * instant can fall on different days on devices with different settings.
     */
    public static String transferLongToDate(long time) {
        // A new formatter is made per call: SimpleDateFormat keeps mutable state, so no instance
        // is shared between callers.
        SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd"); // 此处指定输出的格式,比如可以是yyyy-MM-dd HH:mm:ss等
        Date date= new Date(time);
        return sdf.format(date);
    }

    /**
     * Today's key in the same format, comparable with the albumIds that getTimeLineAlbumList
     * produces.
     */
    public static String getCurrentDay() {
        return transferLongToDate(System.currentTimeMillis());
    }
}
