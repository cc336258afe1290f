/*
 * Shows photos and videos from several albums as one flat sequence of ViewPager pages. It maps
 * each pager position to an album and an index inside it using the per-album counts in
 * mAlbumsCount. instantiateItem may first ask PagedPhotoHelper for another page of image infos;
 * the result returns on refreshHandler, which updates albums, counts and the loading listener and
 * then calls notifyDataSetChanged. Each built page carries an ItemPhotoView holder as its tag,
 * which switches between loading, image and error states and asks imageLoadTask for the bitmap.
 * tryTimeList counts failures per position, and isDeleting forces every page to be rebuilt until
 * the next finishUpdate.
 */
package com.lenovo.leos.cloud.sync.photo.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.viewpager.widget.PagerAdapter
import com.lenovo.base.lib.LogHelper
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.PendingImageInfo
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ShortImageInfo
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.VideoImageInfo
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil
import com.lenovo.leos.cloud.sync.common.widget.subscaleview.ImageSource
import com.lenovo.leos.cloud.sync.common.widget.subscaleview.PhotoView
import com.lenovo.leos.cloud.sync.photo.activity.GalleryActivity
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask
import com.lenovo.leos.cloud.sync.photo.task.MediaQueryTask
import com.lenovo.leos.cloud.sync.photo.util.PagedPhotoHelper
import java.util.ArrayList
import java.util.HashSet

/**
 * The given albums are copied into mInnerAlbums. photoType 2 and albumType 4 select special
 * branches in refreshHandler, and photoType 2 also selects one in instantiateItem; subclasses fill
 * the open hooks at the end for those cases.
 */
open class GalleryPagerAdapter(protected val context: Context, private val mediaQueryTask: MediaQueryTask, private val imageLoadTask: ImageLoadTask, mAlbums: ArrayList<Album>?, val albumType: Int, val photoType: Int, var entry: Int) : PagerAdapter() {

    // æ”¾åœ¨å†…å­˜ä¸­çš„album å’Œç›¸ç‰‡
    private val mInnerAlbums = ArrayList<Album>()
    /**
     * Set by setPrimaryItem to the holder of the page currently in focus, and read by
     * animateInNextFrame; it stays null when the focused page has no ItemPhotoView tag.
     */
    private var currentItemView: ItemPhotoView? = null
    /**
     * Set by deleteImage so that getItemPosition returns POSITION_NONE for every page during the
     * following update pass; finishUpdate clears it again.
     */
    private var isDeleting = false
    //å¦‚æœæ‰“å¼€çš„æ˜¯äº‘ç›¸å†Œï¼ŒåŠ è½½åˆ°ç¬¬å‡ å¼ 
    protected var loadImageInfoNumber = 0

    /**
     * Receives onSuccess or onFailed from refreshHandler each time a requested page of image infos
     * arrives or fails.
     */
    private var mLoadingListener: PagedPhotoHelper.LoadingListener? = null


    companion object {
        const val TAG = "GalleryPagerAdapter"
    }

    /*
      è¯·æ±‚åŠ è½½è¯¦é¢†ä¿¡æ¯çš„æ¬¡æ•°ï¼Œå¦‚æœéœ€è¦é‡è¯•ï¼Œ
      é‡è¯•è¶…è¿‡2æ¬¡ä¹Ÿè¯´æ˜å¤±è´¥
     */

    private val tryTimeList = SparseIntArray()
    //ä¿å­˜æ¯ä¸ªå›¾ç‰‡åªæ˜¯æ•°é‡æ€»å’Œ
    private val mAlbumsCount: MutableList<Int> = ArrayList()

    // æ”¾åœ¨å†…å®¹ä¸­çš„å†…å®¹æ˜¯å¦å±äºå½“å‰çš„ç›¸å†Œ
    protected var mCurrentAlbum: Album? = null

    /**
     * Example: albums with imagesCount 3 and 5 give tryTimeList keys 0..7 set to 0 and
     * mAlbumsCount [3, 5]. loadImageInfoNumber instead sums what each album already holds:
     * shortImageInfos when non-empty, otherwise imagesList.
     */
    init {
        if (mAlbums != null && mAlbums.size > 0) {
            mInnerAlbums.addAll(mAlbums)
            // The first album becomes mCurrentAlbum, which the albumType 4 branch of
            // refreshHandler appends to.
            mCurrentAlbum = mInnerAlbums[0]
            // offset of the current album's first image in the whole list
            var offset = 0
            for (album in mInnerAlbums) {
                if (album.shortImageInfos != null && album.shortImageInfos.size > 0) {
                    loadImageInfoNumber += album.shortImageInfos?.size ?: 0
                } else {
                    loadImageInfoNumber += album.imagesList?.size ?: 0
                }
                for (i in 0 until album.imagesCount) {
                    tryTimeList.put(i + offset, 0)
                }
                offset += album.imagesCount
                mAlbumsCount.add(album.imagesCount)
                LogHelper.d("devTest", "mAlbumsCount add:${album.imagesCount}")
            }
        }
    }

    /**
     * Overridable factory; helper is lazy, so this first runs on first use after construction,
     * when refreshHandler (declared later) is already initialized.
     */
    protected open fun getPagedPhotoHelper(mediaQueryTask: MediaQueryTask): PagedPhotoHelper {
        return PagedPhotoHelper(mediaQueryTask, refreshHandler)
    }

    protected val helper by lazy { getPagedPhotoHelper(mediaQueryTask) }

    private var reportedIdSet: MutableSet<Long> = HashSet()

    /**
     * Returns false for null; otherwise true unless some album's imagesList contains the info by
     * equals. shortImageInfos are not consulted.
     */
    private fun isImageDeleted(imageInfo: ImageInfo?): Boolean {
        var isDelete = false
        if (imageInfo != null) {
            isDelete = true
            for (album in mInnerAlbums) {
                if (album.imagesList != null && album.imagesList.contains(imageInfo)) {
                    isDelete = false
                }
            }
        }
        return isDelete
    }

    /**
     * Message protocol: what -1 carries a List<ImageInfo> in obj, the album id in arg1 and a value
     * passed on to addImage in arg2; what -2 reports failure. The photoType 2 check comes first,
     * so it wins over albumType 4.
     */
    protected var refreshHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when {
                // a page of image infos was loaded
                msg.what == -1 -> when {
                    photoType == 2 -> {
                        getShortImageSuccess(msg)
                    }
                    albumType == 4 -> {
                        if (mCurrentAlbum != null) {
                            val infos = msg.obj as List<ImageInfo>
                            var i = 0
                            // Each appended info also raises imagesCount by one, so the pager
                            // grows by the page size. Then the counts are rebuilt and
                            // loadImageInfoNumber becomes the list size, which is the offset for
                            // the next request.
                            for (info in infos) {
                                mCurrentAlbum!!.imagesList.add(infos[i])
                                mCurrentAlbum!!.imagesCount = mCurrentAlbum!!.imagesCount + 1
                                i++
                            }
                            updateAllCount()
                            loadImageInfoNumber = mCurrentAlbum!!.imagesList.size
                            mLoadingListener?.onSuccess()
                        }
                        LogUtil.d(TAG, "refreshHandler")
                        notifyDataSetChanged()
                    }
                    else -> {
                        val infos = msg.obj as List<ImageInfo>
                        // arg1 is matched against albumId as a string; when no album matches, null
                        // is passed to the helper.
                        helper.addImage(getAlbumById(msg.arg1.toString()), infos, msg.arg2)
                        mLoadingListener?.onSuccess()
                        LogUtil.d(TAG, "refreshHandler")
                        notifyDataSetChanged()
                    }
                }

                // loading a page of image infos failed
                msg.what == -2 -> {
                    when {
                        photoType == 2 -> {
                            getShortImageFailed(msg)
                        }
                        albumType == 4 -> {
                            if (mCurrentAlbum != null) {
                                helper.clearPending(mCurrentAlbum)
                            }
                            mLoadingListener?.onFailed()
                        }
                        else -> {
                            helper.clearPending(getAlbumById(msg.arg1.toString()))
                            mLoadingListener?.onFailed()
                        }
                    }
                }
            }
        }
    }

    /**
     * Delegates to the album that holds the global position; false when the position lies beyond
     * every album.
     */
    fun isInCurPage(position: Int): Boolean {
        val album = getAlbumByTotalPosition(position)
        return album != null && album.isInCurPage(position)
    }

    private fun getAlbumById(albumId: String?): Album? {
        for (album in mInnerAlbums) {
            if (TextUtils.equals(albumId, album.albumId)) {
                return album
            }
        }
        return null
    }

    /**
     * Albums with non-empty shortImageInfos are matched by _id, and every match is removed through
     * the iterator, which avoids ConcurrentModificationException. Other albums drop the first
     * equal entry from imagesList. Each removal lowers both imagesCount and totalImageCount by
     * one; the counts are then rebuilt and isDeleting forces all pages to be recreated.
     */
    fun deleteImage(image: ImageInfo) {
        for (album in mInnerAlbums) {
            //ä¸»é¡µé¢åŠ è½½
            if (album.shortImageInfos != null && album.shortImageInfos.size > 0) {
                val iterator = album.shortImageInfos.iterator()
                while (iterator.hasNext()) {
                    val next = iterator.next()
                    if (next._id == image._id) {
                        iterator.remove()
                        album.imagesCount = album.imagesCount - 1
                        album.totalImageCount = album.totalImageCount - 1
                        isDeleting = true
                    }
                }
                //å®é™…æ˜¾ç¤ºå¼ ç‰‡
            } else if (album.imagesList.remove(image)) {
                LogUtil.d(TAG, "delete $image")
                album.imagesCount = album.imagesCount - 1
                album.totalImageCount = album.totalImageCount - 1
                isDeleting = true
            }
        }
        updateAllCount()
        notifyDataSetChanged()
    }

    fun updateAllCount() {
        mAlbumsCount.clear()
        for (album in mInnerAlbums) {
            mAlbumsCount.add(album.imagesCount)
        }
    }

    /**
     * Walks the albums and subtracts each count until the remainder fits. Example: counts [3, 5]
     * and pos 4 leave remainder 1 in album two; pos 8 runs past the end and returns null with an
     * error log. A negative pos maps to the first album.
     */
    fun getAlbumByTotalPosition(pos: Int): Album? {
        var index = 0
        var postionTmp = pos
        while (index < mInnerAlbums.size) {
            if (postionTmp < mAlbumsCount[index]) {
                break
            }
            postionTmp -= mAlbumsCount[index]
            index++
        }
        if (index >= 0 && index < mInnerAlbums.size) {
            return mInnerAlbums[index]
        }
        LogUtil.e(TAG, "getAlbumByTotalPosition $pos index $index size ${mInnerAlbums.size}")
        return null
    }

    fun setLoadingListener(listener: PagedPhotoHelper.LoadingListener) {
        mLoadingListener = listener
    }

    /**
     * Sum of the per-album counts; getImageCount computes the same in this class.
     */
    override fun getCount(): Int {
        var size = 0
        for (count in mAlbumsCount) {
            size += count
        }
        return size
    }

    /**
     * Applies getRealPosiotion first and returns null for a negative result. It then walks the
     * counts like getAlbumByTotalPosition and asks the helper for the album-local index, for
     * example album two, index 1 for position 4 with counts [3, 5].
     */
    fun getItem(pos: Int): ImageInfo? {
        var index = 0
        val realPosition = getRealPosiotion(pos)
        if (realPosition < 0) {
            return null
        }
        var postionTmp = realPosition
        while (index < mInnerAlbums.size) {
            if (postionTmp < mAlbumsCount[index]) {
                break
            }
            postionTmp -= mAlbumsCount[index]
            index++
        }
        if (index >= mInnerAlbums.size) return null
        return helper.getImage(mInnerAlbums[index], postionTmp)
    }

    /**
     * Identity here; subclasses may remap pager positions to image positions, and getItem and
     * instantiateItem both go through it.
     */
    open fun getRealPosiotion(position: Int): Int {
        return position
    }

    open fun getImageCount(): Int {
        var size = 0
        for (count in mAlbumsCount) {
            size += count
        }
        return size
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    /**
     * A page is kept only when no deletion is pending and its tag holds a non-pending imageInfo
     * still present in some imagesList. Loading pages built without a tag, and pending
     * placeholders, always return POSITION_NONE, so ViewPager replaces them after each
     * notifyDataSetChanged.
     */
    override fun getItemPosition(obj: Any): Int {
        // åˆ†æƒ…å†µï¼Œ æ­£å¸¸ç»Ÿè®¡é¡µé¢è¦å¤„ç† å’Œç¿»è½¬é¡µé¢è¦å¤„ç†
        if (!isDeleting) {
            if (obj is View && obj.tag is ItemPhotoView && (obj.tag as ItemPhotoView).imageInfo != null && ((obj.tag as ItemPhotoView).imageInfo !is PendingImageInfo) && !isImageDeleted((obj.tag as ItemPhotoView).imageInfo)) {
                return POSITION_UNCHANGED
            }
        }
        return POSITION_NONE
    }

    /**
     * The update pass started by notifyDataSetChanged ends here, so the forced rebuild from a
     * deletion lasts one pass only.
     */
    override fun finishUpdate(container: ViewGroup) {
        super.finishUpdate(container)
        isDeleting = false
    }

    //åˆ¤æ–­æ˜¯å¦æ˜¯æœ€åä¸€è¡Œå›¾ç‰‡å¹¶ä¸”åŠ è½½ä¸‹ä¸€è¡Œ
    open fun loadMoreImagesIfNeed(position: Int): Boolean {
        if (isFinalRow(position) && !isAllLoad()) {
            LogUtil.d(TAG, "loadMoreImagesIfNeed position $position loading more")
            if (loadImageInfoNumber + PagedPhotoHelper.DEFAULT_PAGE_COUNT > count) {
                helper.loadCloudPhotosImageInfos(context, loadImageInfoNumber.toLong(), (count - loadImageInfoNumber).toLong())
            } else {
                helper.loadCloudPhotosImageInfos(context, loadImageInfoNumber.toLong(), PagedPhotoHelper.DEFAULT_PAGE_COUNT.toLong())

            }
            return true
        }
        return false
    }

    /**
     * Order: inflate both layouts, maybe trigger paging, then the photoType 2 ad or short-info
     * checks, then build a normal page. The early returns add views with no ItemPhotoView tag.
     */
    override fun instantiateItem(container: ViewGroup, pos: Int): Any {
        var view: View = LayoutInflater.from(context).inflate(R.layout.gallery_item_view, container, false)
        val aditemView = LayoutInflater.from(context).inflate(R.layout.gallery_item_ad, container, false)
        // position is the remapped one and is used for paging, albums and retries, while getItem
        // and the video click receive the raw pos and remap it themselves.
        var position = getRealPosiotion(pos)
        if (loadMoreImagesIfNeed(position)) {
            container.addView(view, -1, -1)
            return view
        }
        if (photoType == 2) {
            if (showAdView(pos)) {
                return getAdView(aditemView, pos, container)
            } else {
                val shortImage = getShortImage(position)
                // A missing short info, or one whose _id is 0, counts as not yet loaded: the
                // loading layout is shown and its block is requested, for example position 1234
                // gives block index 2.
                if (shortImage == null || shortImage._id == 0L) {
                    view.findViewById<RelativeLayout>(R.id.cloud_loading_layout).visibility = View.VISIBLE
                    view.findViewById<RelativeLayout>(R.id.loading_layout_failure).visibility = View.GONE
                    view.findViewById<PhotoView>(R.id.item_photo_image).visibility = View.GONE
                    loadImageInfos(position / 500)
                    container.addView(view, -1, -1)
                    return view
                }
            }
        }

        val item = getItem(pos)
        if (item != null) {
            val album = getAlbumByTotalPosition(position)
            // The album name overwrites the item's bucketDisplayName, but only when the name is
            // non-empty.
            if (!TextUtils.isEmpty(album?.albumName)) {
                item.bucketDisplayName = album!!.albumName
            }
        }
        val itemView = ItemPhotoView.generateItemView(this, view, position, item)

        // A click arriving within the double-tap timeout of the previous one is ignored, so a
        // double tap does not also toggle the toolbar. lastClickTime updates even for ignored
        // clicks, so a run of quick taps stays ignored. The context must be a GalleryActivity, or
        // the cast throws.
        itemView.photoView?.setOnClickListener(object : View.OnClickListener {
            var lastClickTime: Long = 0
            var timeout = ViewConfiguration.getDoubleTapTimeout()
            override fun onClick(v: View?) {
                val curTime = System.currentTimeMillis()
                if (curTime - lastClickTime > timeout) {
                    when (v) {
                        is PhotoView -> when (v.tag) {
                            is ItemPhotoView -> {
                                LogUtil.d(TAG, "photoView click")
                                (context as GalleryActivity).showOrHideToolbar()
                            }
                        }
                    }
                } else {
                    LogUtil.d(TAG, "photoView click TapTimeout")
                }

                lastClickTime = curTime
            }
        })

        // Uses the same debounce; only a VideoImageInfo in the holder opens the video, and the
        // item is looked up again by pos at click time.
        itemView.videoCover?.setOnClickListener(object : View.OnClickListener {
            var lastClickTime: Long = 0
            var timeout = ViewConfiguration.getDoubleTapTimeout()
            override fun onClick(v: View?) {
                val curTime = System.currentTimeMillis()
                if (curTime - lastClickTime > timeout) {
                    when (v) {

                        is ImageView -> when (val view = v.tag) {
                            is ItemPhotoView -> {
                                LogUtil.d(TAG, "videoCover click")
                                val info = view.imageInfo
                                if (info is VideoImageInfo) {
                                    (context as GalleryActivity).clickVideoImage(getItem(pos))
                                }
                            }
                        }
                    }
                } else {
                    LogUtil.d(TAG, "videoCover click TapTimeout")
                }
                lastClickTime = curTime
            }
        })
        // SparseIntArray.get returns 0 for a position never stored, so unknown positions start
        // loading.
        if (tryTimeList.get(position) > 2) {
            itemView.showErrorView()
        } else {
            itemView.startLoading()
        }
        container.addView(view, -1, -1)

        view.tag = itemView
        return view
    }

    /**
     * Base hook for photoType 2 pages; subclasses return the short info for the position, or null
     * when it is not loaded.
     */
    open fun getShortImage(position: Int): ShortImageInfo? {
        return ShortImageInfo()
    }

    open fun getPositionAddAd(position: Int): Int {
        return position
    }

    /**
     * Zooms the focused page to its center, leaving the given bottom padding, over the
     * default_duration resource; does nothing when no page is focused.
     */
    fun animateInNextFrame(paddingBottom: Int) {
        currentItemView?.photoView?.zoomToCenterWithPadding(0, 0, 0, paddingBottom, context.resources.getInteger(R.integer.default_duration))
    }

    /**
     * Ad and loading pages have no ItemPhotoView tag, so the safe casts leave currentItemView null
     * for them.
     */
    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        LogUtil.d(TAG, "setPrimaryItem position $position object $obj")
        val view = (obj as? View)
        currentItemView = (view?.tag as? ItemPhotoView)
        super.setPrimaryItem(container, position, obj)
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }


    /**
     * Called by the error view's retry button; it resets the failure count so a page past the
     * limit gets fresh attempts.
     */
    fun refresh(itemView: ItemPhotoView) {
        LogUtil.d(TAG, "refresh itemView $itemView")
        tryTimeList.put(itemView.position, 0)
        loadOriginalImage(itemView)
    }

    /**
     * The callback may arrive on any thread, so both outcomes switch to the UI thread before
     * touching views or tryTimeList. Success resets the count and failure adds one; after three
     * failures, rebuilding that page opens it in the error state.
     */
    fun loadOriginalImage(itemView: ItemPhotoView) {
        LogUtil.d(TAG, "loadOriginalImage itemView $itemView")
        imageLoadTask.loadThumbnail1080(itemView.imageInfo, object : ImageLoadTask.LoadCallBack {
            override fun onSuccess(bitmap: Bitmap) {
                if (ThreadUtil.isUiThread()) {
                    tryTimeList.put(itemView.position, 0)
                    this@GalleryPagerAdapter.loadingPicture(itemView, bitmap)
                } else
                    ThreadUtil.runOnUiThread {
                        tryTimeList.put(itemView.position, 0)
                        this@GalleryPagerAdapter.loadingPicture(itemView, bitmap)
                    }
            }

            override fun onFail(error: String?) {
                if (ThreadUtil.isUiThread()) {
                    tryTimeList.put(itemView.position, tryTimeList.get(itemView.position) + 1)
                    itemView.showErrorView()
                } else {
                    ThreadUtil.runOnUiThread {
                        tryTimeList.put(itemView.position, tryTimeList.get(itemView.position) + 1)
                        itemView.showErrorView()
                    }
                }
            }

        }, itemView.photoView)
    }

    /**
     * A null bitmap shows the error view. Orientation 0 makes rotateIfNeed return the bitmap
     * unchanged.
     */
    private fun loadingPicture(viewHolder: ItemPhotoView, bitmap: Bitmap?) {
        if (bitmap != null) {
            viewHolder.endLoading()
            LogUtil.d(TAG, "loadingPicture position ${viewHolder.position} width ${bitmap.width} height ${bitmap.height}")
            val height = bitmap.height
            val width = bitmap.width
            val photoView = viewHolder.photoView
            photoView?.setImage(ImageSource.cachedBitmap(rotateIfNeed(bitmap, 0)))
        } else {
            viewHolder.showErrorView()
        }
    }

    /**
     * Per-page holder. The root view, photoView and videoCover all carry it as their tag, which
     * lets click listeners, getItemPosition and setPrimaryItem find it; position is the remapped
     * position.
     */
    class ItemPhotoView(val adapter: GalleryPagerAdapter, val position: Int) {

        var photoView: PhotoView? = null
        var videoCover: View? = null
        var loadingView: View? = null
        var errorView: View? = null
        var imageInfo: ImageInfo? = null

        override fun toString(): String {
            return "position $position image $imageInfo"
        }

        companion object {
            /**
             * Expects the layout to contain all four ids; photoView and videoCover are asserted
             * non-null. Maximum zoom is 6x.
             */
            fun generateItemView(adapter: GalleryPagerAdapter, rootView: View, position: Int, imageInfo: ImageInfo?): ItemPhotoView {

                val itemPhotoView = ItemPhotoView(adapter, position)
                rootView.tag = itemPhotoView

                itemPhotoView.photoView = rootView.findViewById(R.id.item_photo_image) as PhotoView
                itemPhotoView.photoView!!.setMaxScale(6f)
                itemPhotoView.photoView!!.tag = itemPhotoView

                itemPhotoView.videoCover = rootView.findViewById<View>(R.id.video_img)
                itemPhotoView.videoCover!!.tag = itemPhotoView

                itemPhotoView.loadingView = rootView.findViewById(R.id.cloud_loading_layout)
                itemPhotoView.errorView = rootView.findViewById(R.id.loading_layout_failure)

                itemPhotoView.imageInfo = imageInfo
                return itemPhotoView
            }
        }

        /**
         * Videos get zoom turned off and a play-icon cover, photos get zoom on and no cover, and
         * then the load starts. With a null imageInfo no load starts and the loading layout stays
         * visible.
         */
        fun startLoading() {
            photoView?.visibility = View.GONE
            loadingView?.visibility = View.VISIBLE
            errorView?.visibility = View.GONE
            if (imageInfo != null) {
                if (imageInfo is VideoImageInfo) {
                    videoCover?.visibility = View.VISIBLE
                    photoView?.setZoomEnabled(false)
                    photoView?.setCoverBitmap(BitmapFactory.decodeResource(ContextUtil.getContext().resources, R.drawable.icon_video_play))
                } else {
                    videoCover?.visibility = View.GONE
                    photoView?.setZoomEnabled(true)
                    photoView?.setCoverBitmap(null)
                }
                adapter.loadOriginalImage(this)
            } else {
                LogUtil.d(TAG, "startLoading imageinfo null")
            }
        }

        /**
         * A null imageInfo at this point switches the page to the error view.
         */
        fun endLoading() {
            photoView?.visibility = View.VISIBLE
            loadingView?.visibility = View.GONE
            errorView?.visibility = View.GONE
            if (imageInfo != null) {
                if (imageInfo is VideoImageInfo) {
                    videoCover?.visibility = View.VISIBLE
                    photoView?.setZoomEnabled(false)
                } else {
                    videoCover?.visibility = View.GONE
                    photoView?.setZoomEnabled(true)
                }
            } else {
                LogUtil.d(TAG, "endLoading imageinfo null")
                showErrorView()
            }
        }

        /**
         * The retry listener is bound each time the error view is shown and always refers to this
         * holder.
         */
        fun showErrorView() {
            photoView?.visibility = View.GONE
            videoCover?.visibility = View.GONE
            loadingView?.visibility = View.GONE
            errorView?.visibility = View.VISIBLE
            errorView?.findViewById<View>(R.id.app_list_refresh)?.setOnClickListener { adapter.refresh(this) }
        }
    }

    /**
     * Returns the same bitmap for orientation 0; otherwise it builds a new filtered bitmap rotated
     * by that many degrees about the pivot shown.
     */
    private fun rotateIfNeed(bitmap: Bitmap, orientation: Int): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        var nbmp2 = bitmap
        if (orientation != 0) {
            val m = Matrix()
            m.setRotate(orientation.toFloat(), (h / 2).toFloat(), (w / 2).toFloat())
            nbmp2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, m, true)
        }
        return nbmp2
    }

    /**
     * The threshold is the larger of loadImageInfoNumber and DEFAULT_PAGE_COUNT, so before a full
     * page is loaded no position below the page size triggers paging.
     */
    protected fun isFinalRow(position: Int): Boolean {
        return position.toLong() >= if (loadImageInfoNumber > PagedPhotoHelper.DEFAULT_PAGE_COUNT) loadImageInfoNumber else PagedPhotoHelper.DEFAULT_PAGE_COUNT
    }

    /**
     * æ˜¯å¦å·²ç»åŠ è½½å®Œäº†æ•°æ®
     */
    protected fun isAllLoad(): Boolean {
        // True when the loaded number equals the page count summed from mAlbumsCount.
        return loadImageInfoNumber == count
    }


    open fun getAllcount(): Int {
        return 0
    }

    /*
     * è·å–çŸ­æ•°æ®è¯·æ±‚æˆåŠŸ/å¤±è´¥
     */
    open fun getShortImageSuccess(msg: Message) {}

    /**
     * Together with getShortImageSuccess, called by refreshHandler for photoType 2 results; both
     * are empty here.
     */
    open fun getShortImageFailed(msg: Message) {}


    /**
     * Returns true in this class, so with photoType 2 and no override every page is handed to
     * getAdView.
     */
    open fun showAdView(position: Int): Boolean {
        return true
    }

    /**
     * Returns the inflated ad layout as it is; the container passed in is not used here.
     */
    open fun getAdView(aditemView: View, position: Int, container: ViewGroup): View {
        return aditemView
    }

    /**
     * Receives the block index computed in instantiateItem; it is empty here.
     */
    open fun loadImageInfos(pagePosition: Int) {}
}
