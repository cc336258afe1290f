/*
 * Shows picture storage either as a list of picture directories or, inside a directory, as a grid
 * or list of pictures, and builds each row view for the parent's FileAdapter. Directory rows show
 * a cover picture. The cover path is found on the DirThumbFetcher background thread, cached per
 * directory, and its image is loaded by the parent's async thumbnail thread. Two more pictures per
 * directory are loaded through Glide in the lifecycle scope and drawn as 5dp strips. Sort column
 * and order are stored separately for the directory list and for picture lists in the
 * "Perference.Setting" preferences, and fetchLocalList swaps them into the parent's sort fields
 * before each fetch. The fetcher exists only from onCreate to onDestroy, and every use of it
 * dereferences it with !!.
 */
package com.lenovo.leos.cloud.sync.clouddisk

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.target.ViewTarget
import com.bumptech.glide.request.transition.Transition
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.FileInfo
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.IStorage
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.VrtlPath
import com.lenovo.leos.cloud.sync.clouddisk.storageimpl.MVPStorage
import com.lenovo.leos.cloud.sync.clouddisk.utils.ConversionUtils
import com.lenovo.leos.cloud.sync.clouddisk.utils.SortHelper.SortBy
import com.lenovo.leos.cloud.sync.common.widget.FileStatusView
import com.lenovo.leos.cloud.sync.common.widget.RoundProgress
import com.syteza.filemanager.sync.LcgFile
import java.util.Collections
import java.util.WeakHashMap

class PicFragment : AStorageDetailFragment() {
    /**
     * Path passed to the latest fetchLocalList, where null means the top-level directory list;
     * isListDir reads it to pick the row layout.
     */
    private var fetchPath: String? = null

    companion object {
        private const val TAG = "PicFragment"

        private const val MESSAGE_FETCH_THUMB = 0

        /**
         * Draws the drawable into a new bitmap at its intrinsic size, using ARGB_8888 unless the
         * drawable reports PixelFormat.OPAQUE, when RGB_565 needs half the bytes per pixel. The
         * drawable must report a positive intrinsic width and height, because createBitmap rejects
         * sizes of zero or less.
         */
        fun drawableToBitmap(drawable: Drawable): Bitmap {
            val bitmap = Bitmap.createBitmap(
                drawable.intrinsicWidth,
                drawable.intrinsicHeight, if (drawable.opacity != PixelFormat.OPAQUE)
                    Bitmap.Config.ARGB_8888
                else
                    Bitmap.Config.RGB_565
            )
            val canvas = Canvas(bitmap)

            // draw paints only inside the bounds, so without this the drawable would paint nothing
            // onto the canvas.
            drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
            drawable.draw(canvas)
            return bitmap
        }
    }

    /**
     * The directory list and the picture lists each keep their own sort column, stored as a SortBy
     * ordinal, and their own descending flag. PICTURE_ONE and PICTURE_TWO are the picture indices
     * passed to getPicPathForDir for a directory row's two strip icons; index 0 is its cover.
     */
    private val SETTING_DIR_SORTBY = "setting.pic.dir.sortby"
    private val SETTING_DIR_DESCORDER = "setting.pic.dir.descorder"
    private val SETTING_PICS_SORTBY = "setting.pic.pics.sortby"
    private val SETTING_PICS_DESCORDER = "setting.pic.pics.descorder"
    private val PICTURE_ONE = 1
    private val PICTURE_TWO = 2

    /**
     * Defaults of time, newest first, used until onActivityCreated reads the stored values.
     */
    private var mDirSortBy = SortBy.Time;
    private var mDirDescOrder = true;

    private var mPicsSortBy = SortBy.Time;
    private var mPicsDescOrder = true;
    /**
     * Grid mode only has an effect inside a directory. It is not persisted, so each new fragment
     * starts in grid mode.
     */
    private var mShownAsGrid = true;
    /**
     * Maps a directory path to the path of its cover picture. It is synchronized because
     * DirThumbFetcher writes it on its own thread while updatePicDirIcon reads it on the UI
     * thread. fetchLocalList clears it unless mIsClearCache is false.
     */
    private var mDirThumbPicCache: MutableMap<String, String>

    init {
        mDirThumbPicCache = Collections.synchronizedMap<String, String>(
            HashMap<String, String>()
        );
    }

    /**
     * Tokens are the row ImageViews, so pending requests are keyed by view.
     */
    private var mDirThumbFetcher: PicFragment.DirThumbFetcher<View>? = null

    // The strip key most recently bound to each strip view, read and written on the UI thread.
    private val mDirIconKeys = WeakHashMap<ImageView, String>()

    init {
        mShareType = "image/*"
    }

    override fun getStorageName(): IStorage.Name {
        return IStorage.Name.PIC
    }

    /**
     * Four columns only when a directory is open and grid mode is on; the directory list and the
     * picture list use one column. This reads mCurrentPath, while isListDir reads fetchPath.
     */
    private fun getNumColumns(): Int {
        if (mCurrentPath != null && mShownAsGrid) {
            return 4
        } else
            return 1
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        var setting =
            requireActivity().getSharedPreferences("Perference.Setting", Context.MODE_PRIVATE);
        // The stored int indexes SortBy.values(), so it must remain a valid ordinal of that enum;
        // sort() is where these values are written.
        mDirSortBy = SortBy.values()[setting.getInt(SETTING_DIR_SORTBY, mDirSortBy.ordinal)]
        mDirDescOrder = setting.getBoolean(SETTING_DIR_DESCORDER, mDirDescOrder)
        mPicsSortBy = SortBy.values()[setting.getInt(SETTING_PICS_SORTBY, mPicsSortBy.ordinal)]
        mPicsDescOrder = setting.getBoolean(SETTING_PICS_DESCORDER, mPicsDescOrder)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtil.i(TAG, "onCreate :: ")
        super.onCreate(savedInstanceState)

        // Handler() binds to the calling thread's looper, here the main thread, and the fetcher
        // posts finished icons through it.
        mDirThumbFetcher =
                DirThumbFetcher<View>(Handler())
        mDirThumbFetcher!!.start()
        // getLooper blocks until the new thread has created its looper. HandlerThread calls
        // onLooperPrepared only after that, so mHandler may still be null here; queueThumbnail
        // covers that case.
        mDirThumbFetcher!!.looper
    }

    override fun onDestroy() {
        super.onDestroy()

        // Pending lookups are dropped first, then quit stops the looper, so no cover lookup
        // resolves after the fragment is destroyed.
        mDirThumbFetcher!!.clearQueue()
        mDirThumbFetcher!!.quit()
    }

    override fun clearAllCurrentAsyncTasks() {
        super.clearAllCurrentAsyncTasks()
        // updateView calls this, so rebuilding the list also discards cover lookups queued for the
        // previous rows.
        mDirThumbFetcher!!.clearQueue()
    }

    override fun onGetItemView(
        activity: Activity, position: Int,
        convertView: View?, parent: ViewGroup
    ): View {
        var convertView = convertView
        val act = activity

        // Cleared whenever a row is built and set again in onStop; the parent reads it.
        mIsClosePgae = false;

        if (isListDir()) { // Picture list directories
            LogUtil.d(TAG, "onGetItemView :: Picture list dir")
            convertView = getPicListDirItemView(act, position, convertView)

        } else if (mShownAsGrid) {  // Picture grid file
            LogUtil.d(TAG, "onGetItemView :: Picture grid file")
            convertView = getPicGridItemView(act, position, convertView)
        } else {
            LogUtil.d(TAG, "onGetItemView :: Picture list file")
            // Picture list file
            convertView = getPicListFileItemView(act, position, convertView)
        }
        return convertView
    }

    /**
     * Reuses the recycled view and the holder cached in its tag. A recycled view whose tag holds
     * some other holder type gets a new PicListDirHolder built over it.
     */
    private fun getPicListDirItemView(
        act: Activity,
        position: Int, convertView: View?
    ): View {
        var convertView = convertView
        if (convertView == null) {
            convertView = act.layoutInflater
                .inflate(R.layout.item_pic_list_dir, null)
        }
        var h: PicFragment.PicListDirHolder
        val tag = convertView!!.getTag()
        if (tag is PicFragment.PicListDirHolder) {
            h = tag
        } else {
            h = PicListDirHolder(convertView)
            convertView.setTag(h)
        }
        val files = mCurrentFiles
        // If the list shrank and the position no longer exists, the view is returned unbound and
        // keeps whatever it showed before.
        if (files == null || files.isEmpty() || position >= files.size)
            return convertView
        val f = files[position]
        h.bindFileInfo(f, position)
        return convertView
    }

    /**
     * The generic image is set first so a recycled row never shows the previous directory's cover
     * while loading. With no cover path known yet, the view is queued on DirThumbFetcher. With a
     * known path, a drawable already in mThumbnailCache is set at once; otherwise the parent's
     * async thread loads it.
     */
    private fun updatePicDirIcon(fileIcon: ImageView, file: FileInfo) {
        fileIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_image));
        var thumbPath = mDirThumbPicCache.get(file.filePath)
        if (thumbPath == null) {
            // Resolve the directory's cover picture in the background
            mDirThumbFetcher!!.removeRequest(fileIcon)
            val path = file.filePath
            mDirThumbFetcher!!.queueThumbnail(fileIcon, path)
        } else {
            var d: Drawable? = mThumbnailCache[thumbPath]
            if (d != null) {
                fileIcon.setImageDrawable(d)
            } else {
                mAsyncInfoThread.removeRequest(fileIcon)
                mAsyncInfoThread.queueThumbnail(fileIcon, thumbPath, true)
            }
        }
    }

    // Shows the picture at the given index of the directory; when isCut only its rightmost 5dp strip is shown
    private fun updatePicDirIconHide(fileIcon: ImageView, file: FileInfo, position: Int,isCut:Boolean) {
        // Records which directory and picture index this view now shows, for example "/pics/a" and
        // 1 give "/pics/a1". Glide callbacks check it, so a late result for an earlier binding of
        // the same recycled view is not drawn.
        mDirIconKeys[fileIcon] = file.filePath + position
        // Shares the parent's thumbnail cache, keyed by directory path plus picture index, not by
        // picture path.
        var d: Drawable? = mThumbnailCache[file.filePath+position]
        if (d == null) {
            // lifecycleScope runs on the main thread, so the block and getPicPathForDir run there.
            // launchWhenStarted suspends the block while the fragment is below STARTED.
            lifecycleScope.launchWhenStarted {
                // Requires mStorage to be an MVPStorage; the cast throws otherwise.
                val thumbPath = (mStorage as MVPStorage).getPicPathForDir(file.filePath, position)
                val path = thumbPath ?: ""
                // Glide's memory cache is bypassed and the drawable is kept in mThumbnailCache
                // instead, while Glide still caches data on disk.
                Glide.with(requireActivity())
                    .load(path)
                    .placeholder(R.drawable.ic_image)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .listener(object : RequestListener<Drawable?> {
                        // Caches the generic image under this key, so later binds skip the load
                        // and cut the placeholder. The icon or its strip is drawn only if the view
                        // still belongs to this key. Returning false lets Glide continue its
                        // normal failure handling on the target.
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any,
                            target: Target<Drawable?>,
                            isFirstResource: Boolean
                        ): Boolean {
                            LogUtil.i(TAG, "onException $e")
                            var drawable = resources.getDrawable(R.drawable.ic_image)
                            var bi = drawableToBitmap(drawable!!)
                            // Keeps only the rightmost 5dp column at full height. At a density of
                            // 3, 5dp is 15px, so a 120px-wide bitmap gives x = 105 and width 15.
                            // The bitmap must be at least 5dp wide, or createBitmap throws on the
                            // negative x.
                            var strip = Bitmap.createBitmap(
                                bi,
                                bi.width - ConversionUtils.dp2px(context, 5.0f),
                                0,
                                ConversionUtils.dp2px(context, 5.0f),
                                bi.height
                            )
                            mThumbnailCache.put(file.filePath+position, resources.getDrawable(R.drawable.ic_image))
                            if (mDirIconKeys[fileIcon] != file.filePath + position) {
                                return false
                            }
                            if(isCut){
                                fileIcon.setImageBitmap(strip)
                            }else{
                                fileIcon.setImageBitmap(bi)
                            }

                            return false
                        }

                        // Caches the full drawable, not the strip, so a later bind can cut it
                        // again in either mode. Returning false passes the resource on to the
                        // target below, which ignores it, so this listener does all the drawing.
                        override fun onResourceReady(
                            resource: Drawable?,
                            model: Any,
                            target: Target<Drawable?>,
                            dataSource: DataSource,
                            isFirstResource: Boolean
                        ): Boolean {
                            LogUtil.i(TAG, "onResourceReady $resource")
                            if (resource != null) {
                                var bi = drawableToBitmap(resource)
                                var strip = Bitmap.createBitmap(
                                    bi,
                                    bi.width - ConversionUtils.dp2px(context, 5.0f),
                                    0,
                                    ConversionUtils.dp2px(context, 5.0f),
                                    bi.height
                                )
                                mThumbnailCache.put(file.filePath+position, resource)
                                // The view may have been rebound while loading; only the latest
                                // binding is drawn.
                                if (mDirIconKeys[fileIcon] != file.filePath + position) {
                                    return false
                                }
                                if(isCut){
                                    fileIcon.setImageBitmap(strip)
                                }else{
                                    fileIcon.setImageBitmap(bi)
                                }

                            }
                            return false
                        }
                    })
                    .into(object : ViewTarget<View?, Drawable?>(fileIcon) {
                        override fun onResourceReady(
                            resource: Drawable,
                            transition: Transition<in Drawable?>?
                        ) {
                        }
                    })
            }
        }  else {
            // Cache hit: the strip is cut at once on the calling thread, including when the cached
            // entry is the generic image stored after a failed load.
            var bi = drawableToBitmap(d)
            var strip = Bitmap.createBitmap(
                bi,
                bi.width - ConversionUtils.dp2px(context, 5.0f),
                0,
                ConversionUtils.dp2px(context, 5.0f),
                bi.height
            )
            if(isCut){
                fileIcon.setImageBitmap(strip)
            }else{
                fileIcon.setImageBitmap(bi)
            }

        }

    }


    /**
     * Same reuse and bounds rules as the directory rows, with the plain list-file layout and
     * holder.
     */
    private fun getPicListFileItemView(
        act: Activity,
        position: Int, convertView: View?
    ): View {
        var convertView = convertView
        if (convertView == null) {
            convertView = act.layoutInflater
                .inflate(R.layout.item_pic_list_file, null)
        }

        var h: PicFragment.PicListFileHolder
        val tag = convertView!!.getTag()
        if (tag is PicFragment.PicListFileHolder) {
            h = tag
        } else {
            h = PicListFileHolder(convertView)
            convertView?.setTag(h)
        }

        val files = mCurrentFiles
        if (files == null || files.isEmpty() || position >= files.size)
            return convertView!!
        val f = files[position]
        h.bindFileInfo(f, position)
        return convertView!!
    }

    /**
     * Same reuse and bounds rules, with the grid cell layout; used only when a directory is open
     * in grid mode.
     */
    private fun getPicGridItemView(
        act: Activity,
        position: Int, convertView: View?
    ): View {
        var convertView = convertView
        if (convertView == null) {
            convertView = act.layoutInflater
                .inflate(R.layout.item_pic_grid, null)
        }

        var h: PicFragment.PicGridHolder
        val tag = convertView!!.getTag()
        if (tag is PicFragment.PicGridHolder) {
            h = tag
        } else {
            h = PicGridHolder(convertView)
            convertView.setTag(h)
        }

        val files = mCurrentFiles
        if (files == null || files.isEmpty() || position >= files.size)
            return convertView
        val f = files[position]
        h.bindFileInfo(f, position)
        return convertView
    }

    /**
     * Base row holder for directory and file list rows. It finds all the shared views once and
     * binds the name, info and modified time; subclasses add the icons and extra fields.
     */
    open inner class PicListHolder(convertView: View) {
        var mFileIcon: ImageView
        var mFileIcon1: ImageView
        var mFileIcon2: ImageView
        var mFileName: TextView
        var mFileModifiedTime: TextView
        var mFileInfo: TextView

        init {
            mFileIcon = convertView.findViewById(R.id.file_icon)
            mFileIcon1 = convertView.findViewById(R.id.file_icon1)
            mFileIcon2 = convertView.findViewById(R.id.file_icon2)
            mFileName = convertView.findViewById(R.id.file_name)
            mFileModifiedTime =
                convertView.findViewById(R.id.file_modified_time)
            mFileInfo = convertView.findViewById(R.id.file_info)
        }

        open fun bindFileInfo(file: FileInfo, position: Int) {
            updateFileName(mFileName, file, position)
            updateFileInfo(mFileInfo, file)
            updateFileModifiedTime(mFileModifiedTime, file)
        }
    }

    /**
     * Directory row: the main icon shows the directory's cover picture (index 0), and the two side
     * icons show pictures 1 and 2 as 5dp strips.
     */
    inner class PicListDirHolder(convertView: View) : PicListHolder(convertView) {
        var mFileComment: TextView
        var mFileDirArrow: ImageView

        init {
            mFileComment =
                convertView.findViewById(R.id.file_comment)
            mFileDirArrow =
                convertView.findViewById(R.id.file_list_arrow)
        }

        override fun bindFileInfo(file: FileInfo, position: Int) {
            super.bindFileInfo(file, position)
            updatePicDirIcon(mFileIcon, file)
            updatePicDirIconHide(mFileIcon1, file,PICTURE_ONE,true)
            updatePicDirIconHide(mFileIcon2, file,PICTURE_TWO,true)
            updateFileComment(mFileComment, file)
            updateFileDirArrow(mFileDirArrow, file)
        }
    }

    /**
     * File row: adds the selection checkbox, the plain file icon and the upload status view.
     */
    inner class PicListFileHolder(convertView: View) : PicListHolder(convertView) {
        var mFileCheckBox: CheckBox
        var mFileStatusView: FileStatusView

        init {
            mFileCheckBox =
                convertView.findViewById(R.id.file_checkbox)
            mFileStatusView =
                convertView.findViewById(R.id.file_list_status)
        }

        override fun bindFileInfo(file: FileInfo, position: Int) {
            super.bindFileInfo(file, position)
            updateFileCheckbox(mFileCheckBox, position)
            updateFileIcon(mFileIcon, file)
            updateListFileStatus(mFileStatusView, file)
        }

    }

    /**
     * Grid cell holder, separate from PicListHolder because a cell has no name, time or info text.
     */
    inner class PicGridHolder(var convertView: View) {
        var mFileIcon: ImageView
        var mThumbCover: View
        var mFileCheckBox: CheckBox

        var mRoundProgress: RoundProgress
        var mIvOnServer: ImageView

        init {
            mFileIcon = this.convertView.findViewById(R.id.file_icon)
            mThumbCover = this.convertView.findViewById(R.id.file_cover)
            mFileCheckBox = this.convertView.findViewById(R.id.file_checkbox)

            mRoundProgress = this.convertView.findViewById(R.id.file_grid_progress)
            mIvOnServer = this.convertView.findViewById(R.id.iv_file_on_server_file)
        }

        fun bindFileInfo(file: FileInfo, position: Int) {
            // The checkbox and cover are updated from the row position, so the selection state
            // follows the list position, not the file.
            updateGridCheckbox(convertView, mFileCheckBox, mThumbCover, position)
            updateFileIcon(mFileIcon, file)
            updateGridFileStatus(file)
        }

        /**
         * Directories keep their current state. A file waiting to upload or uploading shows the
         * progress ring with the upload icon and its progress; any other file hides the ring. The
         * on-server icon is hidden in both cases.
         */
        private fun updateGridFileStatus(file: FileInfo) {
            if (file.isDir) {
                return
            }
            if (file.getStatus() === LcgFile.FileStatus.WAIT_UP || file.getStatus() === LcgFile.FileStatus.UPLOADING) {
                mIvOnServer.setVisibility(View.GONE);
                mRoundProgress.setVisibility(View.VISIBLE);
                mRoundProgress.setMidDrawable(R.drawable.item_icon_progress_mid_upload)
                mRoundProgress.setProgress(file.getProgress());
            } else {
                mRoundProgress.setVisibility(View.GONE);
                mIvOnServer.setVisibility(View.GONE);
            }
        }

    }

    /**
     * An open search is closed first and consumes the press. Otherwise the parent of the current
     * virtual path is loaded; with no parent left, the activity is left. The directory being left
     * is remembered as the focused and last clicked item before its parent is fetched.
     */
    override fun onBackPressed() {
        LogUtil.i(TAG, "onBackPressed :: ")
        if (closeSearch(true)) {
            return
        }
        val path: VrtlPath = VrtlPath(
            mContext,
            mCurrentPath, storageName
        )
        if (!path.backToParentDir()) {
            backToParentActivity()
            return
        }
        mItemFocused = mCurrentPath
        mLastItemClicked = mCurrentPath
        val realParentPath: String? = path.realPath
        fetchLocalList(realParentPath, true, true)
    }

    /**
     * A directory closes the search and opens that directory; a file goes to doOpenFile. In both
     * cases toSystemPic is set, so the next updateView at the same depth calls freshStart.
     */
    override fun onListItemClick(
        parent: AdapterView<*>?, view: View,
        position: Int, id: Long
    ) {
        LogUtil.d(TAG, "onListItemClick :: ")
        val f = mCurrentFiles[position]
        if (f.isDir) {
            closeSearch(false)
            val dirPath = f.filePath
            fetchLocalList(dirPath, true, true)
        } else {
            doOpenFile(mCurrentFiles, position)
        }
        toSystemPic = true
    }

    private var toSystemPic: Boolean = false

    private fun doOpenFile(files: List<FileInfo>?, position: Int) {
        if (files == null || files.isEmpty() || files.size < position) {
            return
        }
    }

    private var mShowSmallPicsMenuItem: MenuItem? = null
    private var mShowSmallPics = false

    /**
     * Both items are added only outside search mode. The small-pictures title reflects the stored
     * showSmallPics flag, and the list/grid toggle appears only while a directory is open.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (!mIsSearchMode) {
            val menuItemId = R.string.show_small_pics
            mShowSmallPicsMenuItem = menu.add(
                Menu.NONE, R.id.menu_item_show_small_pics, 0, menuItemId
            )
            if (mShowSmallPicsMenuItem != null) {
                val sp = mContext.getSharedPreferences(
                    "Perference.Setting",
                    Context.MODE_PRIVATE
                )
                mShowSmallPics = sp.getBoolean("showSmallPics", false)
                mShowSmallPicsMenuItem!!.setTitle(
                    if (mShowSmallPics)
                        R.string.hide_small_pics
                    else
                        R.string.show_small_pics
                )
            }
            if (mCurrentPath != null) {
                menu.add(
                    Menu.NONE, R.id.menu_item_shown_as_list_grid, 0,
                    if (mShownAsGrid) R.string.shown_as_list else R.string.shown_as_grid
                )
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Items the parent handles are not processed here.
        val result = super.onOptionsItemSelected(item)
        if (result)
            return true
        when (item.itemId) {
            R.id.menu_item_show_small_pics -> {
                // Flips and persists the small-pictures flag, updates the title and reloads the
                // current path.
                mShowSmallPics = !mShowSmallPics
                val sp: SharedPreferences = mContext.getSharedPreferences(
                    "Perference.Setting",
                    Context.MODE_PRIVATE
                )
                val editor: SharedPreferences.Editor = sp.edit()
                editor.putBoolean("showSmallPics", mShowSmallPics)
                editor.commit()
                if (mShowSmallPicsMenuItem != null) {
                    mShowSmallPicsMenuItem!!.setTitle(
                        if (mShowSmallPics)
                            R.string.hide_small_pics
                        else
                            R.string.show_small_pics
                    )
                }
                mShowLoading = true
                // fetchLocalList reads mIsClearCache on entry, before the parent fetch starts, so
                // turning it off only for this call keeps the cached directory covers across the
                // reload, and restoring it right after is enough.
                mIsClearCache = false
                fetchLocalList(mCurrentPath, true, true)
                mIsClearCache = true
            }


            R.id.menu_item_shown_as_list_grid -> {
                // Flips grid mode, rebuilds the menu so the toggle title changes, and rebuilds the
                // adapter with the new column count and spacing.
                mShownAsGrid = !mShownAsGrid
                resetOptionsMenu()
                updateView(true)
                return false
            }

            else -> return false
        }
        return true
    }

    /**
     * The pair is saved under the directory keys when no directory is open, or under the picture
     * keys otherwise, and kept in memory so fetchLocalList applies it on later fetches. The parent
     * then does the actual sorting.
     */
    override fun sort(by: SortBy, desc: Boolean) {
        var sp = mContext.getSharedPreferences("Perference.Setting", Context.MODE_PRIVATE);
        var editor = sp.edit();
        var sortByKey: String
        var descOrderKey: String;
        if (mCurrentPath == null) {
            sortByKey = SETTING_DIR_SORTBY
            descOrderKey = SETTING_DIR_DESCORDER
            mDirSortBy = by;
            mDirDescOrder = desc
        } else {
            sortByKey = SETTING_PICS_SORTBY
            descOrderKey = SETTING_PICS_DESCORDER
            mPicsSortBy = by;
            mPicsDescOrder = desc
        }

        editor.putInt(sortByKey, by.ordinal)
        editor.putBoolean(descOrderKey, desc)
        editor.commit()

        super.sort(by, desc);
    }

    /**
     * Clears the cover cache unless mIsClearCache is false. It then loads the sort settings for
     * the target level and sets fetchPath before isListDir is checked. Directory lists allow no
     * selection, while both picture layouts allow multiple selection. The parent fetch runs last,
     * so it sees these values.
     */
    override fun fetchLocalList(
        path: String?,
        invalidateListView: Boolean, clearHighLight: Boolean
    ) {
        if (mDirThumbPicCache != null) {
            if (mIsClearCache) {
                mDirThumbPicCache.clear();
            }
        }
        // A null path is the top-level directory list, which keeps its own sort order.
        mSortBy = if (path == null) mDirSortBy else mPicsSortBy
        mDescOrder = if (path == null) mDirDescOrder else mPicsDescOrder
        fetchPath = path

        if (isListDir()) {
            LogUtil.d(TAG, "fetchLocalList :: Picture list dir")

            mFileListView!!.choiceMode = ListView.CHOICE_MODE_NONE
        } else if (mShownAsGrid) {
            LogUtil.d(TAG, "fetchLocalList :: Picture grid file")

            mFileListView!!.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        } else {
            LogUtil.d(TAG, "fetchLocalList :: Picture list file")

            mFileListView!!.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        }
        super.fetchLocalList(path, invalidateListView, clearHighLight)
    }

    override fun updateView(invalidateListView: Boolean) {
        LogUtil.i(TAG, "updateView :: ${getNumColumns()}")

        if (getActivity() == null) {
            LogUtil.e(TAG, "update View activity is null")
            return
        }
        // Pending thumbnail and cover lookups are dropped before the rows are rebuilt.
        clearAllCurrentAsyncTasks()
        val path: VrtlPath = VrtlPath(
            mContext,
            mCurrentPath, storageName
        )

        if (mPathNaviBar != null) {
            mPathNaviBar!!.setCurrentPath(path)
        }
        // The title is the last shown segment of the virtual path, at index showLength - 1.
        getActivity()?.setTitle(path.toStringArray()[path.showLength - 1])

        // The list adapter must already be a FileAdapter. A full invalidation replaces it with one
        // built on mCurrentFiles; otherwise the existing adapter is only notified.
        val fa = mFileListView!!.adapter as FileAdapter
        mFileListView!!.numColumns = getNumColumns()
        if (!invalidateListView) {
            fa.notifyDataSetChanged()
        } else {
            val newFa = FileAdapter(mCurrentFiles)
            mFileListView!!.adapter = newFa
        }

        scrollToPositionSpecified()
        // The grid uses 4px spacing in both directions. List layouts use the divider dimension
        // vertically and no horizontal gap, and also clear the last clicked item.
        if (mCurrentPath != null && mShownAsGrid) {
            mFileListView!!.verticalSpacing = 4
            mFileListView!!.horizontalSpacing = 4
        } else {
            val divider = resources
                .getDimensionPixelSize(R.dimen.list_pic_divider_height)
            mFileListView!!.verticalSpacing = divider
            mFileListView!!.horizontalSpacing = 0

            clearLastItemClicked()
        }
        if (mIsFetchingData == true) {
            mListEmptyView!!.visibility = View.GONE
        }

        // mLastLevel is the depth of the last shown path. A change in depth, such as entering a
        // directory, always triggers freshStart and records the new depth. At the same depth,
        // freshStart runs only after an item click has set toSystemPic.
        if (path.toStringArray().size == mLastLevel) {
            mLastPath = mCurrentPath
            if (toSystemPic) {
                freshStart()
                toSystemPic = false
            }
        } else {
            freshStart()
            mLastLevel = path.toStringArray().size
            mLastPath = mCurrentPath
        }
    }

    /**
     * True while the latest fetch was for the top-level directory list.
     */
    private fun isListDir(): Boolean {
        return fetchPath == null
    }

    override fun onStop() {
        super.onStop()
        mIsClosePgae = true
    }

    /**
     * Every entry, directory or file, falls back to the generic image icon.
     */
    override fun getDefaultIcon(isDir: Boolean, path: String): Int {
        return R.drawable.ic_image;
    }


    // Background thread that looks up the cover picture of a directory
    inner class DirThumbFetcher<Token>(private val mResponseHandler: Handler) :
        HandlerThread(TAG) {

        /**
         * Volatile because it is written in onLooperPrepared, which can run on this thread or on
         * the UI thread, and is read from both.
         */
        @Volatile
        private var mHandler: Handler? = null
        private val requestMap: MutableMap<Token, String> =
            Collections.synchronizedMap(
                HashMap<Token, String>()
            )

        /**
         * HandlerThread calls this once its looper is ready, and queueThumbnail may call it
         * earlier. The lock and the null check ensure only one handler is created. getLooper has
         * already waited for the looper in onCreate, so the looper passed here is never null.
         */
        @Synchronized
        override fun onLooperPrepared() {
            if (mHandler != null) return
            mHandler = object : Handler(looper) {
                override fun handleMessage(msg: Message) {
                    if (msg.what == MESSAGE_FETCH_THUMB) {
                        @Suppress("UNCHECKED_CAST")
                        val token = msg.obj as Token
                        handleRequestThumbnail(token)
                    }
                }
            }
        }

        /**
         * The path is stored before the message is sent, so the handler always finds it. Queuing
         * the same token twice sends two messages that both read the newest path.
         */
        fun queueThumbnail(token: Token, path: String) {
            requestMap[token] = path
            if (mHandler == null) onLooperPrepared()
            mHandler!!.obtainMessage(MESSAGE_FETCH_THUMB, token).sendToTarget()
        }

        fun removeRequest(token: Token) {
            requestMap.remove(token)
        }

        /**
         * Removes every queued fetch message and forgets all tokens, so messages already being
         * handled find no path and stop.
         */
        fun clearQueue() {
            if (mHandler != null){
                mHandler!!.removeMessages(MESSAGE_FETCH_THUMB)
            }
            requestMap.clear()
        }

        /**
         * Runs on the fetcher thread. The newest path for the token is taken as the directory, and
         * picture index 0 of it is cached as the cover. On a thumbnail cache miss, the parent's
         * async thread loads the cover into the view, so the token must be a View. On a hit, the
         * drawable is posted to the UI thread. Exceptions are printed and the row keeps its
         * generic icon.
         */
        fun handleRequestThumbnail(token: Token) {
            val key = requestMap[token] ?: return
            try {
                if (mStorage !is MVPStorage) {
                    return
                }
                val thumbPath = (mStorage as MVPStorage).getPicPathForDir(key, 0)
                        ?: return

                mDirThumbPicCache.put(key, thumbPath);
                val drawable = mThumbnailCache[thumbPath]
                if (drawable == null) {
                    mAsyncInfoThread.removeRequest(token as View)
                    mAsyncInfoThread.queueThumbnail(token as View, thumbPath, true)
                } else {
                    mResponseHandler.post {
                        // Compares references: the post goes ahead only if the map still holds the
                        // same string object read above. A later request for another directory on
                        // the same view replaces it and makes this post do nothing.
                        if (requestMap[token] !== key) {
                            // if not same
                            return@post
                        }
                        requestMap.remove(token)
                        if (token is ImageView) {
                            (token as ImageView).setImageDrawable(drawable)
                        }
                    }

                }
            } catch (ex: Exception) {
                ex.printStackTrace();
            }
        }
    }
}
