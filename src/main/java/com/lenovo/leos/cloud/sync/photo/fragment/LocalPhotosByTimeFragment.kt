/*
 * Shows local photos grouped by time, either for one album or for a list of hot albums, and lets
 * the user enter a selection mode, pick images and back them up to a chosen cloud album. display()
 * either passes hot albums straight to setDataList or asks the activity-scoped PhotoViewModel for
 * the time groups of mAlbum; the LiveData observers registered in initView route results to
 * onLoadPhotosResult or onGetHotAlbumResult, which build or refill one SelectablePhotoListAdapter.
 * A backup runs clickBackupButton, then backupIfNeed, then viewModel.startAction under actionKey,
 * then onActionResult, which may show network, data-traffic or space dialogs before handing off to
 * the host activity's realBackup. Image task events that arrive before the adapter exists are
 * buffered and replayed in setDataList. actionKey is built in onCreate from trackPosition, so
 * initStatus has to run before onCreate for that value to be part of the key.
 */
package com.lenovo.leos.cloud.sync.photo.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.AlbumUtils
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.LocalAlbumHolder
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.UIv5.util.DialogEvent
import com.lenovo.leos.cloud.sync.UIv5.util.LoadingDialogFragment
import com.lenovo.leos.cloud.sync.common.DialogHelper
import com.lenovo.leos.cloud.sync.common.clear
import com.lenovo.leos.cloud.sync.common.model.BaseEntryViewModel
import com.lenovo.leos.cloud.sync.common.system.HandlerHelper
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil
import com.lenovo.leos.cloud.sync.common.util.RUtil
import com.lenovo.leos.cloud.sync.common.util.ToastUtil
import com.lenovo.leos.cloud.sync.common.view.v54.PayFinishCallBack
import com.lenovo.leos.cloud.sync.common.view.v54.SpaceWebViewDialogFragment
import com.lenovo.leos.cloud.sync.photo.activity.HotPhotoAlbumActivity
import com.lenovo.leos.cloud.sync.photo.activity.LocalPhotosActivityV6
import com.lenovo.leos.cloud.sync.photo.activity.LocalPhotosSingleActivity
import com.lenovo.leos.cloud.sync.photo.activity.PhotoSelectAlbumActivity
import com.lenovo.leos.cloud.sync.photo.model.PhotoViewModel
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask
import com.lenovo.leos.cloud.sync.photo.task.MediaQueryTask
import com.lenovo.leos.cloud.sync.photo.task.StatisticsChooseSizeTask
import com.lenovo.leos.cloud.sync.photo.task.TaskFactory
import com.lenovo.leos.cloud.sync.photo.util.PhotoAutoBackupUtils
import com.lenovo.leos.cloud.sync.photo.view.CommonContainerView
import com.lenovo.leos.cloud.sync.photo.view.PhotoAllCloudComponent
import com.lenovo.leos.cloud.sync.photo.view.SelectableHotPhotoListAdapter
import com.lenovo.leos.cloud.sync.photo.view.SelectablePhotoListAdapter
import com.lenovo.leos.cloud.v5track.V5TraceEx
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * Implements PayFinishCallBack so that a successful payment (code 0 in onPayFinish) resumes the
 * backup flow with the network environment of the last action result.
 */
class LocalPhotosByTimeFragment : BaseFragment(), View.OnClickListener, PayFinishCallBack {

    companion object {
        const val TAG ="LocalPhotosByTimeFragment"
    }
    /**
     * Bottom bar holding the upload-path selector; whether it is VISIBLE decides whether the show
     * and hide animations run and how far the list content is scrolled.
     */
    var selectAlbumlayout: View? = null
    private var mRootView: View? = null
    private var mAlbum: Album? = null
    private var selectAlbumName: TextView? = null
    var adapter: SelectablePhotoListAdapter? = null
        private set
    var mContainer: PhotoAllCloudComponent? = null
    /**
     * Set only through setAlbums; it picks the adapter class on first build and the branch taken
     * in display().
     */
    private var mIsHotAlbum = false
    private var mAlbums: List<Album>? = null
    /**
     * Both tasks are created in createBodyView and handed to the adapter when setDataList first
     * builds it.
     */
    private var imageLoadTask: ImageLoadTask? = null
    private var localQueryTask: MediaQueryTask? = null
    /**
     * One-shot flag: checkAutoBackup clears it on its first pass for a non "-1" album, so the
     * auto-backup tip is considered once per setCheckAutoBack(true).
     */
    private var checkAutoBackFlag = false
    private var autoLoad = false
    /**
     * Passed to the adapter, and also decides the is_need_backed_up_photo extra for the viewer and
     * whether setDataList restores the saved selection mode.
     */
    private var removeOnBackuped = false
    private var uploadIcon: View? = null
    private var uploadIconAnim: View? = null
    private var selectAnimView: View? = null
    private var selectView: View? = null
    private var selectAlbumAnimLayout: View? = null
    private var selectAlbumAnimName: TextView? = null
    private var localBackupListener: LocalBackupListener? = null
    /**
     * True while the slide-up animation runs, so repeated calls to showSelectAlbumLayout do not
     * restart it.
     */
    private var isSelectAnimRun = false
    /**
     * Kept from createBodyView so the adapter can restore its state whenever data arrives later
     * through setDataList.
     */
    private var savedInstanceState: Bundle? = null
    /**
     * Selection mode read from the saved bundle under "SELECTION"; it defaults to true when there
     * is no bundle or no key.
     */
    private var saveSelectionStatus = true
    private var backupSuccessReceiver: BroadcastReceiver? = null
    /**
     * updateTitleStatus does nothing while this is false, so title updates only reach the host for
     * the resumed page.
     */
    private var pageResumed = false
    private var trackPageName: String? = null
    private var trackAlbumName: String? = null
    private var trackPosition = 0
    private var viewModel: PhotoViewModel? = null
    /**
     * These three lists hold task events received while adapter is null; setDataList replays them
     * into the new adapter and then empties them.
     */
    private val workingImageInfoList: MutableList<ImageInfo> = mutableListOf()
    private val cancelImageInfoList: MutableList<ImageInfo> = mutableListOf()
    private val successImageInfoList: MutableList<ImageInfo> = mutableListOf()
    /**
     * Key of this fragment's action LiveData in the shared ViewModel; it is saved and restored so
     * that a recreated fragment observes the same action stream.
     */
    private lateinit var actionKey: String
    /**
     * Once set by the album query path, display() returns at once instead of querying again.
     */
    private var loading = false
    private var isShowCheckAllButton = false
    /**
     * When set, onLoadPhotosResult keeps only images that are not backed up; it has to be set
     * before the result arrives to have any effect.
     */
    private var needFilter = false
    /**
     * True after the user opens PhotoSelectAlbumActivity from here; it stops
     * onResumeRefreshSelectAlbum from writing the old backupAlbum over the newly chosen one, and
     * it survives recreation through "Select_album".
     */
    private var selectViewClicked = false

    fun setNeedFilter() {
        needFilter = true
    }

    /**
     * Stores host-supplied settings; the track values go to the adapter and trace events, and
     * trackPosition is also part of the default actionKey built in onCreate.
     */
    fun initStatus(listener: LocalBackupListener?, autoLoad: Boolean,
            removeOnBackuped: Boolean, pn: String?, albumName: String?, trackPos: Int) {
        this.localBackupListener = listener
        this.autoLoad = autoLoad
        this.removeOnBackuped = removeOnBackuped
        this.trackPageName = pn
        this.trackAlbumName = albumName
        this.trackPosition = trackPos
    }

    /**
     * Creates the load and query tasks and stores the current backupAlbum (the auto album until
     * updateSelectAlbum runs) as the selected album before any view is bound.
     */
    override fun createBodyView(inflater: LayoutInflater, container: ViewGroup, savedInstanceState: Bundle?): View {
        mRootView = inflater.inflate(R.layout.v4_photo_time_fragment, container, false)
        imageLoadTask = TaskFactory.getLocalImageLoadTask(context)
        localQueryTask = TaskFactory.getLocalMediaQueryTask(context)
        AlbumUtils.setSelectedAlbum(backupAlbum)
        this.savedInstanceState = savedInstanceState
        // The safe call plus elvis gives true both for a missing bundle and for a bundle without
        // the key.
        saveSelectionStatus = savedInstanceState?.getBoolean("SELECTION", true) ?: true
        LogUtil.d("LocalPhotosByTimeFragment", "createBodyView " + saveSelectionStatus + " " + trackPosition)
        return mRootView!!
    }

    /**
     * 初始化底部选择文件夹状态视图
     */
    private fun initSelectAlbumView(rootView: View) {
        selectAlbumlayout = rootView.findViewById(R.id.anim_container)
        selectAlbumName = rootView.findViewById<View>(R.id.album_name) as TextView
        uploadIcon = rootView.findViewById(R.id.tip_upload_icon)
        selectView = rootView.findViewById(R.id.change_user_name)
        // Starts hidden; showSelectAlbumLayout only animates when the bar is not VISIBLE, and
        // hideSelectAlbumLayout returns early while it is GONE.
        selectAlbumlayout!!.setVisibility(View.GONE)
        selectView!!.setOnClickListener(this)
        selectAlbumAnimLayout = rootView.findViewById(R.id.photo_album_select_layout_anim)
        selectAlbumAnimName = rootView.findViewById<View>(R.id.album_name_anim) as TextView
        selectAnimView = rootView.findViewById(R.id.photo_album_select_view_anim)
        uploadIconAnim = rootView.findViewById(R.id.tip_upload_icon_anim)
        // Loads the stored album for the labels without starting a backup.
        updateSelectAlbum(false)
    }

    /**
     * Runs in a coroutine tied to the fragment lifecycle: it reads the selected album off the main
     * thread, makes it backupAlbum, and only then, if asked, presses the backup button, so a
     * backup started here already targets the new album. Auto albums get fixed labels; an album
     * whose id is "0" shows the choose-path text in the bar but its own name in the animated
     * label.
     */
    private fun updateSelectAlbum(backupImmediately: Boolean) {
        lifecycleScope.launchWhenCreated {
            val album = querySelectedAlbum()
            LogUtil.d("LocalPhotosByTimeFragment", " updateSelectAlbum-addNextStep-execute, album = $album")
            backupAlbum = album
            if(backupImmediately){
                clickBackupButton()
            }
            if (AlbumUtils.isAutoAlbum(album)) {
                selectAlbumAnimName!!.setText(R.string.photo_backup_auto_album)
                selectAlbumName!!.setText(R.string.photo_choose_backup_path_new)
            } else {
                selectAlbumAnimName!!.text = album.albumName
                selectAlbumName!!.text = if (album.albumId == "0") resources.getString(R.string.photo_choose_backup_path_new) else album.albumName
            }
            uploadIcon!!.visibility = View.VISIBLE
            uploadIconAnim!!.visibility = View.VISIBLE
        }
    }

    /**
     * Reads the stored album on the IO dispatcher and resumes on the caller's context with the
     * result.
     */
    private suspend fun querySelectedAlbum(): Album {
        return withContext(Dispatchers.IO) {
           AlbumUtils.getSelectedAlbum()
        }
    }

    /**
     * 展示底部选择文件夹view
     */
    private fun showSelectAlbumLayout() {
        // Runs only when the bar is not shown and no slide-up is running, so a second call during
        // the animation is ignored.
        if (selectAlbumlayout!!.visibility != View.VISIBLE && !isSelectAnimRun) {
            isSelectAnimRun = true
            val slideUp = AnimationUtils.loadAnimation(context,
                    R.anim.common_bottom_in)
            if (slideUp != null) {
                slideUp.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {
                        // The animated copy of the bar is shown for the slide; at the end the real
                        // bar becomes visible and the copy is hidden again.
                        selectAlbumAnimLayout!!.setVisibility(View.VISIBLE)
                    }

                    override fun onAnimationEnd(animation: Animation) {
                        selectAlbumlayout!!.visibility = View.VISIBLE
                        // The list content is scrolled by the bar height so the bar does not cover
                        // the last rows; a height of 0 means the view has not been measured yet.
                        val height = selectAlbumAnimLayout!!.height
                        if (height > 0) {
                            mContainer!!.scrollContent(height)
                        } else {
                            // Height is not known yet; scroll once the layout has been measured
                            selectAlbumlayout!!.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int,
                                        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                                    // Removing the listener first makes the scroll run only for
                                    // the first layout pass.
                                    v.removeOnLayoutChangeListener(this)
                                    mContainer!!.scrollContent(v.height)
                                }
                            })
                        }
                        selectAlbumAnimLayout!!.visibility = View.GONE
                        isSelectAnimRun = false
                    }

                    override fun onAnimationRepeat(animation: Animation) {}
                })
                // Clearing any earlier animation before starting keeps two animations from running
                // on the same view.
                selectAlbumAnimLayout!!.clearAnimation()
                selectAlbumAnimLayout!!.startAnimation(slideUp)
            }
        }
    }

    /**
     * 隐藏底部选择文件夹view
     */
    private fun hideSelectAlbumLayout() {
        if (selectAlbumlayout!!.visibility == View.GONE) {
            return
        }
        // The bar is set GONE right after the slide-down starts, and scrollContent(0) undoes the
        // offset added by showSelectAlbumLayout.
        val slideDown = AnimationUtils.loadAnimation(context, R.anim.common_bottom_out)
        selectAlbumlayout!!.clearAnimation()
        selectAlbumlayout!!.startAnimation(slideDown)
        selectAlbumlayout!!.visibility = View.GONE
        mContainer!!.scrollContent(0)
    }

    /**
     * The order matters: initButton and initSelectAlbumView assign the views that
     * updateSelectionStatus and the later callbacks dereference with !!.
     */
    override fun initView(rootView: View) {
        initButton(rootView)
        initSelectAlbumView(rootView)
        // With init true this always applies the non-selecting state; its hideSelectAlbumLayout
        // call returns at once because the bar was just set GONE, which is why mContainer, still
        // null at this point, is not reached.
        updateSelectionStatus(false, true, true)
        mContainer = rootView.findViewById(R.id.photo_backup_compnent)
        mContainer!!.setOnNetErrorBtnClickListener(onDisplayListener)
        mContainer!!.disableListExpandable()
        mContainer!!.setEmptyIcon(R.drawable.pic_empty_photo)
        mContainer!!.setEmptySubTips(getString(R.string.photo_local_no_photo_to_backup))

        // 初始化ViewModel
        if (viewModel == null) {
            // The ViewModel is taken from the activity, so every fragment of that activity shares
            // it; actionKey keeps their action results apart.
            viewModel = requireActivity().getViewModel<PhotoViewModel>()
        }
        // timeGroupInAlbum carries the answer to queryTimeGroupByAlbumID from display(); hotAlbums
        // carries the hot album list.
        viewModel!!.timeGroupInAlbum.observe(this, { value: List<Album> ->
            onLoadPhotosResult(value)
        })
        viewModel!!.hotAlbums.observe(this, { result: Result<List<Album>> ->
            onGetHotAlbumResult(result)
        })
        viewModel!!.getAction(actionKey).observe(this, { result: BaseEntryViewModel.ActionResult? -> onActionResult(result) })

    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Without the filter the list is shown unchanged. With it, each album whose totalImageCount
     * exceeds backupImagesCount is cloned, images with isBackuped false are appended to the clone,
     * and the counts are reset from that list; for an album with 10 images and 7 backed up, a
     * clone with totalImageCount 3, imagesCount 3 and backupImagesCount 0 results, while a fully
     * backed-up album is dropped.
     */
    private fun onLoadPhotosResult(albumList: List<Album>) {
        LogUtil.d(TAG, "onLoadPhotosResult $needFilter $this")
        if (!needFilter) {
            setDataList(albumList)
            return
        }
        try {
            val list = ArrayList<Album>()
            var totalCount = 0
            for (album in albumList) {
                if (album.totalImageCount > album.backupImagesCount) {
                    val cloneAlbum = Album.clone(album)
                    for (image in album.imagesList) {
                        if (!image.isBackuped) {
                            cloneAlbum.imagesList.add(image)
                        }
                    }
                    cloneAlbum.totalImageCount = cloneAlbum.imagesList.size
                    cloneAlbum.imagesCount = cloneAlbum.totalImageCount
                    cloneAlbum.backupImagesCount = 0
                    list.add(cloneAlbum)
                    totalCount += cloneAlbum.imagesList.size
                }
            }
            // The activity opens the all-photos page (1) when no unbacked image is left in any
            // album, else the new-photos page (0).
            if (activity is LocalPhotosActivityV6) {
                (activity as LocalPhotosActivityV6).onLoadPhotosResult(if (totalCount <= 0) 1 else 0)
            }
            setDataList(list)
        } catch (e: Exception) {
            // Any exception is only logged, and in that case setDataList is not called for this
            // result.
            LogUtil.w("LocalPhotosActivityV6", e)
        }
    }

    /**
     * Called by the host when the page resumes. Unless the user just came back from the album
     * picker, the current backupAlbum is stored again as the selected album; the picker's static
     * mClickBackupButton then decides whether updateSelectAlbum presses the backup button right
     * away.
     */
    fun onResumeRefreshSelectAlbum() {
        // Returns before initSelectAlbumView has run, because updateSelectAlbum dereferences the
        // label views with !!.
        if (selectAlbumlayout == null) return

        if(!selectViewClicked){
            AlbumUtils.setSelectedAlbum(backupAlbum)
        }

        selectViewClicked = false

        val clickButton = PhotoSelectAlbumActivity.mClickBackupButton

        updateSelectAlbum(clickButton)
    }

    /**
     * The default action key is the class name, a space and trackPosition, so with trackPosition 2
     * it is "LocalPhotosByTimeFragment 2".
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            selectViewClicked = savedInstanceState.getBoolean("Select_album")
        }
        actionKey = savedInstanceState?.getString("ActionKey") ?: "${javaClass.simpleName} $trackPosition"
        // The receiver is registered here and removed in onDestroy, so it lives for the fragment
        // rather than for its view.
        regBackupSuccessReceiver()
    }

    override fun onDestroy() {
        unregBackupSuccessReceiver()
        PhotoSelectAlbumActivity.mFirstChoose = true
        super.onDestroy()
    }

    /**
     * The receiver passes each upload success (album id, and image id with 0 if missing) to the
     * adapter; events arriving while adapter is null are dropped, not buffered like task events.
     */
    private fun regBackupSuccessReceiver() {
        if (backupSuccessReceiver == null) {
            backupSuccessReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    if (adapter == null) {
                        return
                    }
                    val action = intent.action
                    if ("imagebatchupload.success" == action) {
                        val albumid = intent.getStringExtra("albumid")
                        val imageid = intent.getLongExtra("imageid", 0)
                        adapter!!.onBackupSuccess(albumid, imageid)
                    }
                }
            }
            LocalBroadcastManager.getInstance(context!!).registerReceiver(backupSuccessReceiver!!, IntentFilter("imagebatchupload.success"))
        }
    }

    private fun unregBackupSuccessReceiver() {
        if (backupSuccessReceiver != null) {
            LocalBroadcastManager.getInstance(context!!).unregisterReceiver(backupSuccessReceiver!!)
            backupSuccessReceiver = null
        }
    }

    /**
     * Taps on operation_layout go to onClick and from there to clickBackupButton.
     */
    private fun initButton(rootView: View) {
        backupButton = rootView.findViewById(R.id.backupButton)
        operationLayout = rootView.findViewById(R.id.operation_layout)
        operationLayout!!.setOnClickListener(this)
    }

    /**
     * operation_layout starts or advances the backup; change_user_name opens the album picker.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.operation_layout) {
            clickBackupButton()
        } else if (v.id == R.id.change_user_name) {
            V5TraceEx.clickEventPage("PhotoAlbum_L", "Change", null, null, null)
            val intent = Intent()
            intent.setClass(context!!, PhotoSelectAlbumActivity::class.java)
            context!!.startActivity(intent)
            selectViewClicked = true
        }
    }

    /**
     * The first tap only enters selection mode; a tap while selecting starts backupIfNeed when at
     * least one image is selected, and otherwise shows a tip toast.
     */
    private fun clickBackupButton() {
        if (!selectionStatus) {
            updateSelectionStatus(true)
        } else {
            val count = adapter?.selectedCount ?: 0
            if (adapter != null && count > 0) {
                V5TraceEx.clickEventPage("PhotoAlbum_L", "Up", "1", count.toString(), null)
                backupIfNeed()
            } else {
                ToastUtil.showMessage(context, RUtil.getString(R.string.photo_backup_select_tip))
            }
        }
    }

    fun setAlbum(album: Album?) {
        mAlbum = album
    }

    /**
     * A success with null data, or a failure, shows the host's error state. With a non-empty list,
     * the host can ask for everything to be selected, and then the saved selection mode is
     * reapplied.
     */
    private fun onGetHotAlbumResult(result: Result<List<Album>>) {
        if (result is Result.Success<*>) {
            val albums = result.data as List<Album>?
            (activity as? HotPhotoAlbumActivity)?.showError(false)

            if (albums == null) {
                (activity as? HotPhotoAlbumActivity)?.showError(true)
            } else {
                (activity as? HotPhotoAlbumActivity)?.showError(false)
                setAlbums(albums)
                if (albums.isNotEmpty()) {
                    if ((activity as? HotPhotoAlbumActivity)?.isNeedSelectedAll == true) {
                        toggleChecked()
                    }
                    updateSelectionStatus(saveSelectionStatus) //compatible landscape-portrait switch
                }
            }
        } else {
            (activity as? HotPhotoAlbumActivity)?.showError(true)
        }
    }

    /**
     * The default marks the albums as hot albums, which is the only way onGetHotAlbumResult calls
     * it.
     */
    private fun setAlbums(albums: List<Album>?, isHotAlbum: Boolean = true) {
        mIsHotAlbum = isHotAlbum
        mAlbums = albums
        display()
    }

    /**
     * Shows the loading view first. Hot albums are shown directly, or the empty view for an empty
     * list; otherwise mAlbum is required, and its time groups are requested from the ViewModel and
     * come back later through onLoadPhotosResult.
     */
    private fun display() {
        if (loading) {
            return
        }
        mContainer!!.displayLoadingView()
        if (mIsHotAlbum) {
            hideSelectUploadPathView()
            if (mAlbums!!.isEmpty()) {
                displayForEmpty()
            } else {
                setDataList(mAlbums)
            }
        } else {
            if (mAlbum == null) {
                mContainer!!.displayForException()
                return
            }
            loading = true
            viewModel?.queryTimeGroupByAlbumID(mAlbum!!.albumId)
        }
    }

    /**
     * Requires the adapter that setDataList builds; the !! throws while it does not exist.
     */
    fun getBackupChoosers(): ArrayList<ImageChooser> {
        return adapter!!.choosers
    }

    /**
     * Stored as well so that an adapter built later receives the same value in setDataList.
     */
    fun setPageResumed(pageResumed: Boolean) {
        this.pageResumed = pageResumed
        if (adapter != null) {
            adapter!!.setPageResumed(pageResumed)
        }
    }

    /**
     * Works only with a context and either hot mode or an album. The adapter is built once, with
     * the kind taken from mIsHotAlbum at that moment, and later calls only replace its group data,
     * restore saved state and reinstall listeners. A null list leads to the empty view with
     * hasData false.
     */
    private fun setDataList(albums: List<Album>?) {
        var hasData = albums != null && albums.isNotEmpty()
        LogUtil.d("LocalPhotosByTimeFragment", "setDataList " + mAlbum + "  " + this)
        if (getContext() != null  && (mIsHotAlbum || mAlbum != null)) {
            if (albums != null) {
                if (adapter == null) {
                    adapter = if (mIsHotAlbum) {
                        SelectableHotPhotoListAdapter(context, localQueryTask, imageLoadTask, false, true)
                    } else {
                        SelectablePhotoListAdapter(context, localQueryTask, imageLoadTask, false,
                                mAlbum!!.albumId, backupStatusListener)
                    }
                    adapter!!.setDefaultColumns(resources.getInteger(R.integer.photo_main_columns))
                    adapter!!.setPageResumed(pageResumed)
                    adapter!!.setInitInfo(removeOnBackuped, trackPageName, trackAlbumName, trackPosition)
                    adapter!!.setSelectable(false)
                    adapter!!.setDiskUpload(false)
                }
                if (!mIsHotAlbum) {
                    // The manual view is shown only when auto backup is enabled for the album and
                    // its id is not "-1".
                    adapter!!.setShowManualView(PhotoAutoBackupUtils.isAlbumAutobackupEnabled(mAlbum) && !TextUtils.equals(mAlbum!!.albumId, "-1"))
                }
                adapter!!.groupData = albums
                adapter!!.restoreState(savedInstanceState)
                adapter!!.setOnGroupCheckClickListener { updateTitleStatus() }
                adapter!!.setOnImageCheckClickListener { updateTitleStatus() }
                // The viewer position is the sum of imagesCount over the albums before the clicked
                // one plus the index inside it. With albums A (5 images) and B (3), index 2 in B
                // gives 5 + 2 = 7. If the clicked album is not found, the sum covers every album.
                adapter!!.setOnImageClickListener { groupData: Album, inAlbumIndex: Int ->
                    if (inAlbumIndex >= 0 && inAlbumIndex < groupData.imagesList.size) {
                        V5TraceEx.clickEvent("__PHOTO__", trackPageName!!, "Click_Photo", "1",
                                groupData.imagesList[inAlbumIndex]._id.toString(), trackPosition.toString())
                    }
                    val intent = Intent(context, LocalPhotosSingleActivity::class.java)
                    intent.putExtra("album_id", groupData.albumId)
                    var groupIndex = 0
                    for (album in albums) {
                        if (TextUtils.equals(album.albumId, groupData.albumId)) {
                            break
                        }
                        groupIndex += album.imagesCount
                    }
                    groupIndex = groupIndex + inAlbumIndex
                    // Hot albums always pass true; normal albums pass true only when backed-up
                    // images are not removed from the list.
                    if (mIsHotAlbum) {
                        intent.putExtra("is_need_backed_up_photo", mIsHotAlbum)
                    } else {
                        intent.putExtra("is_need_backed_up_photo", !removeOnBackuped)
                    }
                    intent.putExtra("touch_photo_position", groupIndex)
                    intent.putExtra("is_cloud", false)
                    intent.putExtra("type_photo", 1)
                    intent.putExtra("type_track_position", trackPosition.toString())
                    // touch_photo_position is an index across this exact list, which is published
                    // to LocalAlbumHolder before the launch.
                    LocalAlbumHolder.setCurrentAlbums(albums)
                    startActivityForResult(intent, 1107)
                }
                // A long press on any image enters selection mode.
                adapter!!.setOnImageLongClickListener { groupData: Album?, ImageInfo: ImageInfo?, i: Int -> updateSelectionStatus(true) }
                // The bar background is only touched while the bar is visible.
                adapter!!.setOnScrollListener { view, scrollState ->
                    if(selectAlbumlayout!!.visibility == View.VISIBLE){
                        if(scrollState == 0) {
                            selectAlbumlayout!!.background = resources.getDrawable(R.color.pt_bg_color_new)
                        }else{
                            selectAlbumlayout!!.background = resources.getDrawable(R.color.pt_bg_color_new)
                        }
                    }
                }
                mContainer!!.setListAdapter(adapter!!)
                mContainer!!.setOnScrollListener(adapter!!)
                // Every group is expanded, from index 0 to size - 1, before the content view is
                // shown.
                if (!albums.isEmpty()) {
                    val groupSize = albums.size - 1
                    var i = 0
                    while (i <= groupSize) {
                        mContainer!!.expandGroup(i)
                        i++
                    }
                    mContainer!!.displayContentView()
                } else {
                    displayForEmpty()
                }
                // Buffered events are replayed by kind, first adds, then cancels, then finishes,
                // not in the order they arrived; the lists are then cleared so the next
                // setDataList does not replay them again.
                for (info in workingImageInfoList) {
                    adapter!!.onImageTaskAdd(info)
                }
                for (info in cancelImageInfoList) {
                    adapter!!.onImageTaskCancel(info)
                }
                for (info in successImageInfoList) {
                    adapter!!.onImageTaskFinish(info)
                }
                workingImageInfoList.clear()
                cancelImageInfoList.clear()
                successImageInfoList.clear()
            } else {
                hasData = false
                displayForEmpty()
            }
            checkAutoBackup(hasData)
            // The saved selection mode is restored only in remove-on-backup mode and only when
            // there is data.
            if (removeOnBackuped && hasData) {
                updateSelectionStatus(saveSelectionStatus, false, true)
            }
        }
    }

    /**
     * Updates the manual view flag for an existing adapter and redraws; nothing happens in hot
     * mode or before the adapter exists.
     */
    fun refreshOnEnableAutoBackup() {
        if (mIsHotAlbum) {
            return
        }
        if (adapter != null) {
            adapter!!.setShowManualView(PhotoAutoBackupUtils.isAlbumAutobackupEnabled(mAlbum))
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * With init true this always leaves selection mode, even when it is already off, and then
     * shows the empty view.
     */
    fun displayForEmpty() {
        updateSelectionStatus(false, true, true)
        mContainer!!.displayEmptyView(false)
    }

    /**
     * While there is no adapter, add events are buffered without duplicates; cancel and finish
     * events below are buffered as they come.
     */
    fun onImageTaskAdd(imageInfo: ImageInfo) {
        if (adapter == null) {
            if (!workingImageInfoList.contains(imageInfo)) {
                workingImageInfoList.add(imageInfo)
            }
            return
        }
        adapter!!.onImageTaskAdd(imageInfo)
    }

    fun onImageTaskCancel(imageInfo: ImageInfo) {
        if (adapter == null) {
            cancelImageInfoList.add(imageInfo)
            return
        }
        adapter!!.onImageTaskCancel(imageInfo)
    }

    fun onImageTaskFinish(imageInfo: ImageInfo) {
        if (adapter == null) {
            successImageInfoList.add(imageInfo)
            return
        }
        adapter!!.onImageTaskFinish(imageInfo)
    }

    fun setCheckAutoBack(check: Boolean) {
        checkAutoBackFlag = check
    }

    /**
     * Runs once after setCheckAutoBack(true), skipping albums with id "-1". When auto backup is
     * off for the album it shows a tip whose button enables it, notifies the host, starts auto
     * backup for the adapter's groups and hides the tip. Because the tip exists only when enable
     * is false, the handlers always trace "Im_Open" and "Im_Close".
     */
    private fun checkAutoBackup(hasData: Boolean) {
        if (!checkAutoBackFlag || TextUtils.equals(mAlbum!!.albumId, "-1")) {
            return
        }
        checkAutoBackFlag = false
        val album = mAlbum ?: return
        val enable = PhotoAutoBackupUtils.isAlbumAutobackupEnabled(album)
        if (!enable) {
            val layout = mRootView!!.findViewById<View>(R.id.backup_tip_layout)
            val tip = mRootView!!.findViewById<TextView>(R.id.tv_autoback_enable)
            val btn = mRootView!!.findViewById<TextView>(R.id.btn_autoback_enable)
            tip.setText(R.string.v6_photo_enable_auto_backup_tip)
            btn.setText(R.string.v6_photo_enable_auto_backup_btn)
            V5TraceEx.contentShowEventWithTab(trackPageName!!, "Photo", "ImOp_Photo", trackAlbumName, null)
            layout.visibility = View.VISIBLE
            btn.setOnClickListener {
                PhotoAutoBackupUtils.enableAutobackByAlbum(mAlbum)
                ToastUtil.showMessage(context, getString(R.string.v6_photo_enable_auto_backup_toast, mAlbum!!.albumName))
                if (localBackupListener != null) {
                    localBackupListener!!.onAutoBackupEnabled()
                }
                PhotoAutoBackupUtils.startAutoBackupByAlbum(adapter!!.groupData)
                V5TraceEx.clickEventPage(trackPageName!!, if (enable) "Go_Setting" else "Im_Open", null, trackAlbumName, null)
                layout.visibility = View.GONE
            }
            mRootView!!.findViewById<View>(R.id.photo_notify_cancel).setOnClickListener {
                layout.visibility = View.GONE
                V5TraceEx.clickEventPage(trackPageName!!, if (enable) "Close_Wifi" else "Im_Close", null, trackAlbumName, null)
            }
        }
    }

    /**
     * Forwards count changes to the host and refreshes the title, but only when the host has set a
     * listener.
     */
    private val backupStatusListener: SelectablePhotoListAdapter.BackupStatusListener = object : SelectablePhotoListAdapter.BackupStatusListener {
        override fun onTotalCountChanged() {
            if (localBackupListener != null) {
                localBackupListener!!.onTotalCountChanged()
                updateTitleStatus()
            }
        }
    }

    /**
     * The flag is only updated when the fragment is visible, so the parameterless override below
     * reapplies the last value shown.
     */
    private fun showCheckAllButton(show: Boolean) {
        if (isVisible) {
            context.showTopRightImageBtn(show)
            isShowCheckAllButton = show
        }
    }

    override fun onPayFinish(code: Int, info: String?, extra: Any?) {
        if (code == 0) {
            // networkEnv defaults to 1 when no action result has been posted yet.
            startBackup(viewModel!!.getAction(actionKey).value?.networkEnv ?: 1)
        } else {
            LogUtil.w(TAG, "onPayFinish $code")
        }
    }

    /**
     * launchWhenResumed holds the work until the fragment is resumed; the size of all chosen
     * images is computed and a USERSPACE check is requested, whose result comes back through
     * onActionResult.
     */
    private fun startBackup(networkEnv: Int = 1) {
        lifecycleScope.launchWhenResumed {
            showProgressDialog()
            val statistics = StatisticsChooseSizeTask(activity!!.applicationContext, getBackupChoosers())
            viewModel!!.startAction(statistics.getAllChoosesSize(), BaseEntryViewModel.Action.USERSPACE, networkEnv,actionKey)
        }
    }

    /**
     * Dismisses the dialog; the positive button opens the system network settings.
     */
    @DialogEvent(anchor = "networkWarning")
    fun networkWarningClick(dialogFragment: DialogFragment, which: Int) {
        dialogFragment.dismiss()
        if (DialogInterface.BUTTON_POSITIVE == which) {
            NetworksUtil.opentNetworkSettingActivity(activity)
        }
    }

    /**
     * The positive button continues the backup with networkEnv 0 instead of the default 1.
     */
    @DialogEvent(anchor = "DataTraffic")
    fun onDataTrafficClick(dialogFragment: DialogFragment, which: Int) {
        dialogFragment.dismiss()
        if (DialogInterface.BUTTON_POSITIVE == which) {
            startBackup(0)
        }
    }

    /**
     * Acts on each step of the backup check: a NETWORK result either asks about data traffic, goes
     * on to the USERSPACE check, or warns about no connection; a USERSPACE result shows the space
     * dialog; any other action hands off to realBackup with the current choosers and backupAlbum.
     */
    private fun onActionResult(result: BaseEntryViewModel.ActionResult?) {
        try {
            // Returning early still runs the finally block below.
            if (result == null || adapter == null) {
                return
            }
            dismissProgressDialog()
            if (result.action == BaseEntryViewModel.Action.NETWORK) {
                if (result.result) {
                    // Requires the host listener; the !! throws when initStatus passed null.
                    if (localBackupListener!!.isNeedRemindDataTraffic) {
                        showTipDialog(context.getString(R.string.v6_data_flow_consumption_tips_title),
                                context.getString(R.string.v6_data_flow_consumption_tips_content),
                                context.getString(R.string.exit_dialog_cancel),
                                context.getString(R.string.exit_dialog_continue),
                                "DataTraffic", 80)
                    } else {
                        // No networkEnv is passed here, so the ViewModel's default applies.
                        viewModel!!.startAction(result.possibleSize, BaseEntryViewModel.Action.USERSPACE, key = actionKey)
                    }
                } else {
                    showTipDialog(context.getString(R.string.net_title),
                            context.getString(R.string.net_not_connect),
                            context.getString(R.string.cancel),
                            context.getString(R.string.netsetting), "networkWarning")
                }
            } else if (result.action == BaseEntryViewModel.Action.USERSPACE) {
                dismissProgressDialog()
                showSpaceFullTipDialog(result.possibleSize, result.availableCloudSpace)
            } else {
                realBackup(getBackupChoosers(), backupAlbum, result.networkEnv)
            }
        } finally {
            // Runs after every result, including an early return, and removes and re-adds this
            // fragment's observer on the action LiveData for actionKey.
            viewModel!!.getAction(actionKey).clear(this)
            viewModel!!.getAction(actionKey).observe(this, { result: BaseEntryViewModel.ActionResult? -> onActionResult(result) })
        }
    }

    /**
     * Only LocalPhotosActivityV6 receives the choosers and album; HotPhotoAlbumActivity gets only
     * the network environment, and any other host is just logged.
     */
    private fun realBackup(chooserList: List<ImageChooser>, backupAlbum: Album, networkEnv: Int) {
        if (activity is LocalPhotosActivityV6) {
            (activity as? LocalPhotosActivityV6)?.realBackup(chooserList, backupAlbum, networkEnv)
        }else if (activity is HotPhotoAlbumActivity) {
            (activity as HotPhotoAlbumActivity).realBackup(networkEnv)
        }else{
            LogUtil.w(TAG, "realBackup failed")
        }
    }

    /**
     * Shows the space dialog with the required size and the available cloud space from the action
     * result.
     */
    private fun showSpaceFullTipDialog(possibleSize: Long, availableCloudSpace: Long) {
        dismissProgressDialog()
        SpaceWebViewDialogFragment().setSpaceInfo(possibleSize, availableCloudSpace).setEventType(2)
                .setPageFrom("PhotoRecybin").show(childFragmentManager, SpaceWebViewDialogFragment::class.java.getSimpleName())
    }

    private fun dismissProgressDialog() {
        dismissDialog()
    }


    private fun showProgressDialog() {
        showDialog(LoadingDialogFragment(), DialogHelper.ArgsBuilder()
                .message(RUtil.getString(R.string.loading_dialog_text)).build())
    }

    /**
     * Same path as startBackup, but the action type and network argument are left to the
     * ViewModel's defaults.
     */
    private fun backupIfNeed() {
        lifecycleScope.launchWhenResumed {
            showProgressDialog()
            val statistics = StatisticsChooseSizeTask(activity!!.applicationContext, this@LocalPhotosByTimeFragment.getBackupChoosers())
            viewModel!!.startAction(statistics.getAllChoosesSize(), key = actionKey)
        }
    }

    /**
     * The refresh button reloads the list only in HotPhotoAlbumActivity; the settings button opens
     * network settings for any host.
     */
    private val onDisplayListener: CommonContainerView.OnNetErrorClickListener = object : CommonContainerView.OnNetErrorClickListener {
        override fun onNetRefresh() {
            if (activity is HotPhotoAlbumActivity) {
                val hotPhotoAlbumActivity = activity as HotPhotoAlbumActivity?
                hotPhotoAlbumActivity!!.getPhotoAlbumsList()
            }
        }

        override fun onNetSet() {
            NetworksUtil.opentNetworkSettingActivity(activity)
        }
    }

    /**
     * Flips between selecting all and none based on the adapter's current state; nothing happens
     * without an adapter.
     */
    override fun toggleChecked() {
        if (adapter != null) {
            adapter!!.setCheckAll(!adapter!!.isSelectedAll)
            updateTitleStatus()
        }
    }

    override fun showCheckAllButton() {
        showCheckAllButton(isShowCheckAllButton)
    }

    /**
     * Returns true only when selection mode was active and has now been left.
     */
    fun resetSelectionState(): Boolean {
        if (selectionStatus) {
            updateSelectionStatus(false)
            updateTitleStatus()
            return true
        }
        return false
    }

    /**
     * Stores the adapter state, the action key, the picker flag and the selection mode, which
     * createBodyView and onCreate read back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        if (adapter != null) {
            adapter!!.saveState(outState)
        }
        outState.putString("ActionKey",actionKey)
        outState.putBoolean("Select_album",selectViewClicked)
        outState.putBoolean("SELECTION", selectionStatus)
        LogUtil.d("LocalPhotosByTimeFragment", "onSaveInstanceState $selectionStatus $trackPosition")
    }

    fun updateSelectionStatus(choose: Boolean) {
        updateSelectionStatus(choose, false, true)
    }

    var selectionStatus = false
        private set
    /**
     * Does nothing when choose equals the current state, unless init forces it. Entering shows the
     * bar and refreshes the title; leaving hides the bar and clears all checks, and notify is
     * passed to setCheckAll.
     */
    private fun updateSelectionStatus(choose: Boolean, init: Boolean, notify: Boolean = true) {
        LogUtil.d("LocalPhotosByTimeFragment", "updateSelectionStatus " + choose + "  " + init + " " + selectionStatus + " " + selectionStatus + " " + trackPosition)
        if (selectionStatus != choose || init) {
            selectionStatus = choose
            if (adapter != null) {
                adapter!!.setSelectable(choose)
            }
            if (choose) {
                showSelectAlbumLayout()
                updateTitleStatus()
                V5TraceEx.clickEventPage("PhotoAlbum_L", "Batch_Process", null, null, null)
            } else {
                hideSelectAlbumLayout()
                if (adapter != null) {
                    adapter!!.setCheckAll(false, notify)
                    adapter!!.clearAllCheck()
                    updateTitleStatus()
                }
            }
        }
    }

    /**
     * In selection mode with everything checked the text is deselect-all, in selection mode
     * otherwise select-all, and outside selection mode the plain select text.
     */
    fun getV52RightText(isChecked: Boolean): String {
        return getString(if (isChecked && selectionStatus) R.string.deselect_all else if (selectionStatus) R.string.select_all else R.string.v6_select)
    }

    /**
     * In selection mode it toggles select-all; outside it, a checked change enters selection mode.
     * It returns true only outside selection mode with isChecked false, and false with no adapter.
     */
    fun onV52RightCheckChange(isChecked: Boolean): Boolean {
        if (adapter == null) {
            return false
        }
        var handle = false
        if (selectionStatus) {
            adapter!!.setCheckAll(!adapter!!.isSelectedAll)
            updateTitleStatus()
        } else {
            if (isChecked) {
                updateSelectionStatus(true)
            } else {
                handle = true
            }
        }
        return handle
    }

    fun getTotalCount(): Int {
        return if (adapter == null) 0 else adapter!!.totalCount
    }

    /**
     * Posted to the main handler, so the checks run when the post executes, after the fragment may
     * have been detached or paused.
     */
    fun updateTitleStatus() {
        HandlerHelper.getMainHandler().post {
            if (!isAdded) {
                return@post
            }
            if (localBackupListener == null) {
               return@post
            }
            if(!pageResumed){
                return@post
            }
            if (adapter == null) {
                localBackupListener!!.updateTitleStatus(selectionStatus, false, 0, false)
                updateOperationLayout(false, 0)
            } else {
                val count = adapter!!.selectedCount
                val hasSelection = count > 0
                updateOperationLayout(hasSelection, adapter!!.unbackupCount)
                localBackupListener!!.updateTitleStatus(selectionStatus, adapter!!.groupCount > 0, count, adapter!!.isSelectedAll)
            }
        }

    }

    /**
     * The bar is hidden only on the change from some unbacked images to none: 3 then 0 hides it,
     * while 0 then 0 does not.
     */
    private var lastUnbackupCount = 0
    private fun updateOperationLayout(hasSelection: Boolean, unbackupCount: Int) {
        if (lastUnbackupCount > 0 && unbackupCount <= 0) {
            hideSelectAlbumLayout()
        }
        lastUnbackupCount = unbackupCount
    }

    /**
     * In hot mode the upload-path selectors are hidden and the marginGap view is shown in their
     * place.
     */
    private fun hideSelectUploadPathView() {
        if (selectView != null) {
            selectView!!.visibility = View.GONE
        }
        if (selectAnimView != null) {
            selectAnimView!!.visibility = View.GONE
        }
        mRootView!!.findViewById<View>(R.id.marginGap).visibility = View.VISIBLE
    }

    /**
     * Starts as the auto album, is replaced by the stored choice in updateSelectAlbum, and is the
     * album passed to realBackup.
     */
    var backupAlbum: Album = AlbumUtils.getAutoAlbum()
        private set

    /**
     * Callbacks the host supplies through initStatus for the title, the backup flow and
     * auto-backup changes.
     */
    interface LocalBackupListener {
        // 更新标题状态
        fun updateTitleStatus(selectionState: Boolean, hasData: Boolean, selectedCount: Int, isCheckAll: Boolean)

        // 刷新云端空间信息
        fun refreshCloudSpace(chooserList: ArrayList<ImageChooser>, backupAlbum: Album, networkEnv: Int, uiEvent: String?, taskEvent: String?)

        fun onTotalCountChanged()

        fun checkTaskRunning(): Boolean

        // 是否需要提醒用户流量消耗
        val isNeedRemindDataTraffic: Boolean

        /**
         * Called after the user enables auto backup from the tip shown by checkAutoBackup.
         */
        fun onAutoBackupEnabled()
    }

}
