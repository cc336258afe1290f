/*
 * Provides a full-screen paged photo viewer that subclasses complete by supplying the pager
 * adapter, the gallery type and the actions (backup, delete, download, detail, album choice).
 * onCreate first restores the album and position saved by onSaveInstanceState into
 * CloudAlbumHolder, then reads the tapped position from the intent, and initView builds the bottom
 * bar and pager and jumps to that page. Each page change goes through onPageSelected, which
 * updates mCurrentPosition, the title counter, the content report and the bottom bar. The title,
 * bottom bar and status bar share one flag, mToolbarDisplayed, flipped only by showOrHideToolbar;
 * hideToolbar calls it only while the flag is set, so the views and the flag stay in step.
 */
package com.lenovo.leos.cloud.sync.photo.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.lenovo.base.lib.LogHelper
import com.lenovo.base.lib.ui.StatusBarUtil
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.AlbumUtils
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.CloudAlbumHolder
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource
import com.lenovo.leos.cloud.sync.common.util.ToastUtil
import com.lenovo.leos.cloud.sync.common.widget.ViewPagerFixed
import com.lenovo.leos.cloud.sync.contact.activity.v5.V52BaseActivity
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask
import com.lenovo.leos.cloud.sync.photo.task.ImageQueryTask
import com.lenovo.leos.cloud.sync.photo.task.MediaQueryTask
import com.lenovo.leos.cloud.sync.photo.task.TaskFactory
import com.lenovo.leos.cloud.sync.photo.video.view.VideoPlayActivity
import com.lenovo.leos.cloud.sync.photo.view.CloudGalleryPagerAdapter
import com.lenovo.leos.cloud.sync.photo.view.GalleryPagerAdapter
import com.lenovo.leos.cloud.sync.zuiguide.util.XUIUtil

import java.io.Serializable

/**
 * Clicks from the bottom-bar views are routed through onClick to the abstract action methods a
 * subclass implements.
 */
abstract class GalleryActivity : V52BaseActivity(){
    companion object{
        const val TAG = "GalleryActivity"
        const val REQUEST_CODE = 1107
        /**
         * Bundle keys shared by onSaveInstanceState and resetInstanceState; both sides must use
         * the same strings.
         */
        const val RELOAD_ALBUM_ID = "RELOAD_ALBUM_ID"
        const val RELOAD_POSITION_ID = "RELOAD_POSITION_ID"
        /**
         * Values compared with photoType; showOrHideToolbar toggles the bars only for these four,
         * and for any other value it just flips the flag.
         */
        const val LocalPhoto = 1
        const val CloudPhoto = 2
        const val CloudPhotoManager = 3
        const val RecyclePhoto = 4
    }

    /**
     * Set in initView to the bottom bar matching galleryType; showOrHideToolbar dereferences it
     * with !!, so initView must run before the first toggle, as onCreate does.
     */
    private var bottomView: View? = null
    /**
     * Starts false, so the first toggle from onCreate makes the bars visible on entry.
     */
    private var mToolbarDisplayed : Boolean = false
    /**
     * Millisecond timestamp that getCost measures from; freshStart moves it to now.
     */
    protected var start : Long = System.currentTimeMillis();

    /**
     * -1 means no page; set from saved state or the intent, then to the pager position on every
     * page change, and saved on rotation.
     */
    var mCurrentPosition :Int =  -1
    /**
     * Read once from the "type_photo" extra; -1 when the extra is absent.
     */
    val albumType:Int by lazy {
        intent.getIntExtra("type_photo",-1)
    }

    /**
     * Keeps the position the viewer was opened at; only onCreate writes it here.
     */
    var enterPosition  : Int = -1

    protected fun freshStart(){
        start = System.currentTimeMillis()
    }

    protected fun getCost():String{
        return (System.currentTimeMillis()-start).toString();
    }

    /**
     * Default is a one-element list holding a cloneRecycle copy of CloudAlbumHolder's current
     * album; if first read after resetInstanceState it sees the restored album.
     */
    open val album: ArrayList<Album> by lazy {
        val array = ArrayList<Album>()
        array.add(Album.cloneRecycle(CloudAlbumHolder.getCurrentAlbum()))
        array
    }

    /**
     * Built by the subclass on first use, which is inside initView, and kept for the activity's
     * life.
     */
    val mGalleryPagerAdapter: GalleryPagerAdapter by lazy {
        generalAdapter()
    }

    /**
     * Default cloud task instances from TaskFactory; open so other gallery kinds can supply their
     * own.
     */
    open val imageQueryTask: ImageQueryTask by lazy {
        TaskFactory.getCloudImageQueryTask(baseContext)
    }

    open val imageLoadTask: ImageLoadTask by lazy {
        TaskFactory.getCloudImageLoadTask(baseContext)
    }

    open val mediaQueryTask: MediaQueryTask by lazy {
        TaskFactory.getCloudMediaQueryTask(baseContext)
    }

    /**
     * Nothing to restore on a fresh start; otherwise only the first saved album is put back into
     * the holder, and the position is restored only alongside it.
     */
    private fun resetInstanceState(savedInstanceState:Bundle?){
        if (savedInstanceState == null) return
        val array = savedInstanceState.getParcelableArrayList<Album>(RELOAD_ALBUM_ID)
        if (array != null && array.size > 0) {
            CloudAlbumHolder.setCurrentAlbum(array[0])
            mCurrentPosition = savedInstanceState.getInt(RELOAD_POSITION_ID, -1)
        }
    }

    /**
     * activity重置前保存实例状态的
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves only when the list is non-empty, matching the non-empty check in
        // resetInstanceState.
        if (album.size > 0) {
            outState.putParcelableArrayList(RELOAD_ALBUM_ID, album)
            outState.putInt(RELOAD_POSITION_ID, mCurrentPosition)
        }
    }

    /**
     * 这个页面依赖 CloudAlbumHolder 中的相册状态，
     * 重建时先从保存的实例状态中恢复相册和查看位置，
     * 否则屏幕旋转后先前查看的照片会丢失。
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        resetInstanceState(savedInstanceState)

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_gallery)

        setLeftBtnDrawable(R.drawable.pt_left_arrow_selector_white)

        StatusBarUtil.setStatusBarColor(window, resources.getColor(R.color.viewfinder_frame), false)
        XUIUtil.setNavbarColor(window, resources.getColor(R.color.viewfinder_frame), false)

        // An intent position of 0 or more wins over a restored one; for example, restored 5 and
        // extra 3 gives 3, while a missing extra (-1) keeps 5.
        val position = intent.getIntExtra("touch_photo_position", -1)
        if (position >= 0) {
            mCurrentPosition = position
            enterPosition = position
        }


        initView()
        LogUtil.d(TAG, "mCurrentPosition $mCurrentPosition")
        // The flag goes from false to true here, so the title and bottom bar start shown.
        showOrHideToolbar()
    }

    override fun onPause() {
        super.onPause()
        StatisticsInfoDataSource.getInstance(this@GalleryActivity).loadLocalPhotoNumber();
        ToastUtil.cancelToast()
    }

    /**
     * Subclasses return true to show the share row and its divider.
     */
    open fun isShareNeed():Boolean{
        return false
    }

    fun initView() {

        findViewById<RelativeLayout>(R.id.cloud_photo_single_share_relayout).visibility = if (isShareNeed()) View.VISIBLE else View.GONE
        findViewById<View>(R.id.cloud_photo_single_share_divider).visibility = if (isShareNeed()) View.VISIBLE else View.GONE
        findViewById<RelativeLayout>(R.id.cloud_photo_single_share_relayout).setOnClickListener(this)

        // Exactly one of the three bottom bars is made visible, and only its buttons get click
        // listeners.
        when(galleryType){
            GalleryType.CLOUD  -> {
                findViewById<LinearLayout>(R.id.cloud_photo_option_down_cloud).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.cloud_photo_option_down_local).visibility = View.GONE
                findViewById<LinearLayout>(R.id.cloud_photo_option_down_recycle).visibility = View.GONE
                bottomView = findViewById<View>(R.id.cloud_photo_option_down_cloud)

                findViewById<ImageView>(R.id.cloud_photo_single_downButton).setOnClickListener(this)
                findViewById<ImageView>(R.id.cloud_photo_single_deleteButton).setOnClickListener(this)
                findViewById<ImageView>(R.id.cloud_photo_single_detailButton).setOnClickListener(this)
                findViewById<RelativeLayout>(R.id.cloud_photo_download_relayout).setOnClickListener(this)
                findViewById<RelativeLayout>(R.id.cloud_photo_single_delete_relayout).setOnClickListener(this)
                findViewById<RelativeLayout>(R.id.cloud_photo_single_detail_relayout).setOnClickListener(this)

            }
            GalleryType.LOCAL -> {
                findViewById<LinearLayout>(R.id.cloud_photo_option_down_cloud).visibility = View.GONE
                findViewById<LinearLayout>(R.id.cloud_photo_option_down_local).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.cloud_photo_option_down_recycle).visibility = View.GONE
                bottomView = findViewById<View>(R.id.cloud_photo_option_down_local)

                findViewById<TextView>(R.id.cloud_photo_single_backupButton).setOnClickListener(this)
                findViewById<RelativeLayout>(R.id.photo_album_select_view).setOnClickListener(this)
            }
            GalleryType.RECYCLE -> {
                findViewById<LinearLayout>(R.id.cloud_photo_option_down_cloud).visibility = View.GONE
                findViewById<LinearLayout>(R.id.cloud_photo_option_down_local).visibility = View.GONE
                findViewById<LinearLayout>(R.id.cloud_photo_option_down_recycle).visibility = View.VISIBLE
                bottomView = findViewById<View>(R.id.cloud_photo_option_down_recycle)

                findViewById<LinearLayout>(R.id.recycle_photo_single_deleteButton).setOnClickListener(this)
                findViewById<LinearLayout>(R.id.recycle_photo_single_downButton).setOnClickListener(this)
            }
        }

        // Registered before the adapter and current item are set so the initial jump is seen as a
        // page selection.
        findViewById<ViewPagerFixed>(R.id.view_pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrollStateChanged(state: Int) {
                LogUtil.d(TAG, "onPageScrollStateChanged $state")
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                LogUtil.d(TAG, "onPageScrolled position $position" + ", positionOffset $positionOffset" + ", positionOffsetPixels $positionOffsetPixels")
            }

            override fun onPageSelected(position: Int) {
                LogUtil.d(TAG, "onPageSelected $position")
                // This is the pager position; the counter and report convert it with
                // getRealPosiotion.
                mCurrentPosition = position

                /**
                 * 切换到其他图片时ToolbarDisplayed状态重置为false
                 * 这样可以先隐藏，然后再点击图片时就会显示出来。
                 */
                if (isFirst) {
                    // The first selection comes from the initial jump, so the bars shown by
                    // onCreate stay visible; later swipes hide them first.
                    isFirst = false
                    updateCount(mGalleryPagerAdapter.getRealPosiotion(position))
                    contentShowReport(mGalleryPagerAdapter.getRealPosiotion(position))
                } else {
                    hideToolbar()
                    updateCount(mGalleryPagerAdapter.getRealPosiotion(position))
                    contentShowReport(mGalleryPagerAdapter.getRealPosiotion(position))
                }
                /**
                 * 显示广告页时直接显示actionBar、状态栏
                 */
                // Only the cloud adapter places ad pages; the base adapter answers true for every page.
                if (mGalleryPagerAdapter is CloudGalleryPagerAdapter && mGalleryPagerAdapter.showAdView(position)) {
                    mToolbarDisplayed = false
                    showOrHideToolbar()
                }

                updateBottomBarStatus()

            }


        })
        findViewById<ViewPagerFixed>(R.id.view_pager).adapter = mGalleryPagerAdapter
        // Keeps two pages on each side of the current one alive.
        findViewById<ViewPagerFixed>(R.id.view_pager).offscreenPageLimit = 2


        // ViewPager reports onPageSelected only when the item changes, so landing on page 0 gives
        // no callback; the block below does that first-page setup by hand and clears isFirst.
        findViewById<ViewPagerFixed>(R.id.view_pager).currentItem = mGalleryPagerAdapter.getPositionAddAd(mCurrentPosition)
        if (mCurrentPosition == 0) {
            isFirst = false
            updateCount(mCurrentPosition)
            contentShowReport(mCurrentPosition)
            updateBottomBarStatus()
        }
        // -1 is the int for fully opaque white.
        setTitleTextColor(-1)
        setHeaderBackground(resources.getColor(R.color.viewfinder_frame))
    }

    fun updateBottomBarStatus() {
        // No page has been chosen yet, so there is no item to read.
        if (mCurrentPosition == -1) {
            LogUtil.d(TAG, "updateBottomBarStatus mCurrentPosition $mCurrentPosition")
            return
        }

        // Only the local gallery has backup controls; other types log and stop.
        when(galleryType){
            GalleryType.LOCAL->{}
            else ->{
                LogUtil.w(TAG, "Gallery $galleryType do not support updateBottomBarStatus")
                return
            }
        }
        // A null item hides all three controls; a backed-up item shows only the "backed up" label;
        // otherwise the backup button and album picker show and the label hides.
        val imageInfo = mGalleryPagerAdapter.getItem(mCurrentPosition)
        if (imageInfo == null) {
            findViewById<TextView>(R.id.cloud_photo_single_backupButton).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.photo_album_select_layout).visibility = View.GONE
            findViewById<TextView>(R.id.local_photo_single_backuped).visibility = View.GONE
        } else {
            val backuped = imageInfo.isBackuped
            findViewById<TextView>(R.id.cloud_photo_single_backupButton).visibility = if (backuped) View.GONE else View.VISIBLE
            findViewById<RelativeLayout>(R.id.photo_album_select_layout).visibility = if (backuped) View.GONE else View.VISIBLE
            findViewById<TextView>(R.id.local_photo_single_backuped).visibility = if (backuped) View.VISIBLE else View.GONE
        }
    }

    /**
     * 更新图片数量
     */
    fun updateCount(position: Int) {
        // position is zero-based; index 0 of 12 photos passes "1" and "12" to the string.
        setCenterTitle(getString(R.string.photo_gallery_count, (position + 1).toString(), mGalleryPagerAdapter.getImageCount().toString()))
    }

    override fun onClick(v: View?) {
        super.onClick(v)

        // A null view matches no branch; several buttons and their surrounding rows lead to the
        // same action.
        when(v?.id){
            R.id.cloud_photo_single_share_relayout -> share()
            R.id.photo_album_select_view ->selectAlbum()
            R.id.cloud_photo_single_backupButton -> backup(mCurrentPosition)
            R.id.cloud_photo_single_detailButton -> showDetail()
            R.id.cloud_photo_single_detail_relayout -> showDetail()
            R.id.cloud_photo_single_downButton -> downPicture()
            R.id.cloud_photo_download_relayout -> downPicture(v)
            R.id.cloud_photo_single_deleteButton -> deletePicture(v)
            R.id.cloud_photo_single_delete_relayout -> deletePicture(v)
            R.id.recycle_photo_single_deleteButton -> deletePicture(v)
            R.id.recycle_photo_single_downButton -> downPicture(v)
        }
    }

    abstract fun contentShowReport(position: Int)

    abstract fun backup(position: Int)

    open fun share(){}

    abstract fun selectAlbum()

    abstract fun deletePicture(v:View?)

    /**
     * The plain download button calls this without a view, so it gets null; the download row and
     * recycle button pass their view.
     */
    abstract fun downPicture(v:View? = null)

    abstract fun showDetail()

    /**
     * Changes the delete controls of both the cloud and recycle bars, whichever is visible.
     */
    protected fun enableDeleteBtn(enable:Boolean){
        findViewById<ImageView>(R.id.cloud_photo_single_deleteButton).isEnabled = enable
        findViewById<LinearLayout>(R.id.recycle_photo_single_deleteButton).isEnabled = enable
        findViewById<RelativeLayout>(R.id.cloud_photo_single_delete_relayout).isEnabled = enable
    }

    /**
     * When a subclass returns true, the left button, toolbar toggle and video click do nothing.
     */
    open fun onInterceptClick():Boolean{
        return false
    }

    override fun onRightCheckChange(isChecked: Boolean): Boolean {
        return false
    }

    override fun onLeftBtnClick() {
        if (onInterceptClick())
            return

        super.onLeftBtnClick()
    }

    abstract fun generalAdapter(): GalleryPagerAdapter

    /**
     * 切换标题栏、底部功能条和状态栏的显示状态
     */
    fun showOrHideToolbar() {
        // Checked before the flip so an intercepted click leaves the flag unchanged.
        if (onInterceptClick())
            return

        mToolbarDisplayed = !mToolbarDisplayed
        // photoType defaults to CloudPhotoManager, so without an override only the second branch
        // runs.
        if(photoType == GalleryActivity.LocalPhoto){
            //一次显示Title和底部功能条,再次点击隐藏
            bottomView!!.visibility = if (mToolbarDisplayed) View.VISIBLE else View.GONE
            findViewById<FrameLayout>(R.id.v52_base_title).visibility = if (mToolbarDisplayed) View.VISIBLE else View.GONE
            setStatusBarStatus(mToolbarDisplayed)
        }
        if (photoType == GalleryActivity.CloudPhoto || photoType == GalleryActivity.CloudPhotoManager || photoType == GalleryActivity.RecyclePhoto) {
            bottomView!!.visibility = if (mToolbarDisplayed) View.VISIBLE else View.GONE
            findViewById<FrameLayout>(R.id.v52_base_title).visibility = if (!mToolbarDisplayed) View.GONE else View.VISIBLE

            // Paints the pager black on each toggle for the cloud and recycle types.
            findViewById<ViewPagerFixed>(R.id.view_pager).setBackgroundColor(Color.parseColor("#000000"))
            setStatusBarStatus(mToolbarDisplayed)
        }
    }

    /**
     * Toggling only while shown turns the bars off and keeps the flag consistent; when already
     * hidden it does nothing.
     */
    fun hideToolbar() {
        if (mToolbarDisplayed) {
            showOrHideToolbar()
        }
    }

    /**
     * An auto album and an album with id "0" show the same default path text; any other non-null
     * album shows its own name, and null otherwise leaves the text as is.
     */
    fun updateSelectAlbum(mSelectAlbum: Album?) {
        if (AlbumUtils.isAutoAlbum(mSelectAlbum))
            findViewById<TextView>(R.id.album_name).setText( R.string.photo_choose_backup_path_new)
        else if (mSelectAlbum != null) {
            if (mSelectAlbum.albumId == "0") {
                findViewById<TextView>(R.id.album_name).text = resources.getString(R.string.photo_choose_backup_path_new)
            } else {
                findViewById<TextView>(R.id.album_name).text = mSelectAlbum.albumName
            }
        }

    }

    /**
     * Read and cleared by onPageSelected and by initView's first-page branch.
     */
    private var isFirst = true

    fun clickVideoImage(imageInfo: ImageInfo?) {
        if (onInterceptClick())
            return
        val intent = Intent(this@GalleryActivity, VideoPlayActivity::class.java)
        // Passed to VideoPlayActivity under the "imageinfo" extra.
        intent.putExtra("imageinfo", imageInfo as Serializable)
        startActivity(intent)
        LogHelper.e("AllCloud", "cloudvideo click")
    }


    /**
     * true clears FLAG_FULLSCREEN so the status bar shows; false adds it so the status bar hides.
     */
    private fun setStatusBarStatus(status: Boolean) {
        if (status) {
            showNavigationBar()
        } else {
            hideNavigationBar()
        }
    }

    private fun hideNavigationBar() {
        val window = window
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    private fun showNavigationBar() {
        val window = window
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    /**
     * Marks the result RESULT_OK so the caller learns something changed when this activity
     * finishes.
     */
    protected fun markChanged() {
        setResult(Activity.RESULT_OK)
    }

    /**
     * Subclasses override this to pick which branch of showOrHideToolbar applies.
     */
    open val photoType: Int
        get() = GalleryActivity.CloudPhotoManager

    /**
     * Chooses the bottom bar in initView and whether updateBottomBarStatus does anything.
     */
    abstract val galleryType: GalleryType

    enum class GalleryType{
        CLOUD,
        LOCAL,
        RECYCLE,
    }
}
