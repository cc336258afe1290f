/*
 * Shows the device's local photos in a grid as a backup guide, with a dark fade drawn over the
 * bottom of the list, and offers two buttons: one starts photo backup and one skips it. Both
 * buttons open the main UI. onCreate sets up the list first and then gets the view model, observes
 * its gallery and asks it to load. Each gallery result replaces the adapter's contents. Pads get a
 * uniform grid of square-factor cells, and phones get a staggered grid mixing tall and short
 * cells.
 */
package com.lenovo.leos.cloud.sync.UIv5.activity

import android.content.pm.ActivityInfo
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.bumptech.glide.Glide
import com.lenovo.base.lib.ui.StatusBarUtil
import com.lenovo.leos.cloud.biz.trans.ISupportPageReport
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.openMainUI
import com.lenovo.leos.cloud.sync.UIv5.view.RadiusImageView
import com.lenovo.leos.cloud.sync.appv2.model.AppViewModel
import com.lenovo.leos.cloud.sync.common.activity.OrientationFixActivity
import com.lenovo.leos.cloud.sync.common.auto.backup.AutoBackupTask
import com.lenovo.leos.cloud.sync.common.system.HandlerHelper
import com.lenovo.leos.cloud.sync.photo.util.PhotoAutoBackupUtils
import com.lenovo.leos.cloud.v5track.V5TraceEx

import org.koin.androidx.viewmodel.ext.android.getViewModel

class GuidePhotoBackupActivity : OrientationFixActivity(), ISupportPageReport {

    companion object {
        const val TAG = "GuidePhotoBackupActivity"
    }

    private lateinit var viewModel: AppViewModel
    /**
     * Lazy, so resources are read on first use, which happens after the activity exists; on phones
     * these sizes and gaps decide cell heights and offsets.
     */
    private val itemHeight: Int by lazy { resources.getDimensionPixelOffset(R.dimen.permission_photo_item_height) }
    private val realGap: Int by lazy { resources.getDimensionPixelOffset(R.dimen.permission_photo_grid_gap) }
    private val columns: Int by lazy { resources.getInteger(R.integer.permission_photo_grid_columns) }
    private val mPaint by lazy { Paint() }
    private val isPad by lazy { resources.getBoolean(R.bool.is_pad) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide_photo_backup)
        // On pads requestedOrientation is not changed here.
        if (!isPad) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        StatusBarUtil.setStatusBarWhite(window)
        findViewById<TextView>(R.id.backup).setOnClickListener {
            backup()
        }
        findViewById<View>(R.id.skip).setOnClickListener {
            skip()
        }
        // The adapter must be set before the observer is registered, because onGetDataResult casts
        // the current adapter to InnerAdapter.
        initRecycleView()
        viewModel = getViewModel()
        viewModel.localGallery.observe(this, {
            onGetDataResult(it)
        })
        getImagesAsync()
    }

    /**
     * Reports a "skip" click under this page's name and leaves for the main UI without touching
     * any backup setting.
     */
    private fun skip() {
        LogUtil.d("PermissionDisplay", "skip")
        V5TraceEx.clickEventPage(pageNameReport(), "skip", null, null)
        openMainUI(this)
    }

    /**
     * Reports an "up" click, marks the total-backup flag, queues the photo sync and opens the main
     * UI straight away without waiting for that sync.
     */
    private fun backup() {
        LogUtil.d("PermissionDisplay", "backup")
        V5TraceEx.clickEventPage(pageNameReport(), "up", null, null)
        //不需要弹出全部备份选项框了
        PhotoAutoBackupUtils.setBackupTotalFlag(true)
        // Posted to the handler from HandlerHelper.getLeBackupHandler, so the sync starts later on
        // that handler's looper rather than inside this click.
        HandlerHelper.getLeBackupHandler().post{
            AutoBackupTask.getIntance(ContextUtil.getContext()).startSyncPhotoWhenOpenSetting()
        }
        openMainUI(this)
    }

    private fun initRecycleView() {
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = if(isPad){
            GridLayoutManager(this,columns)
        }else{
            StaggeredGridLayoutManager(columns, LinearLayoutManager.VERTICAL)
        }

        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(object:RecyclerView.ItemDecoration(){
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {

                // In a two-column staggered grid the left cell gets a right gap and the right cell
                // gets a left gap, so the columns sit 2 × realGap apart, matching the bottom
                // spacing. If the layout manager is not staggered, flgCount is 0 and the last-span
                // branch cannot match.
                if (view.layoutParams is StaggeredGridLayoutManager.LayoutParams) {
                    val flgCount:Int = (parent.layoutManager as? StaggeredGridLayoutManager)?.spanCount ?:0
                    if ((view.layoutParams as StaggeredGridLayoutManager.LayoutParams).spanIndex == 0) {
                        outRect.right = realGap
                    } else if ((view.layoutParams as StaggeredGridLayoutManager.LayoutParams).spanIndex == flgCount - 1) {
                        outRect.left = realGap
                    } else {
                        outRect.left = realGap
                        outRect.right = realGap
                    }
                    outRect.bottom = realGap*2
                } else {
                    outRect.left = realGap
                    outRect.right = realGap
                    outRect.bottom = realGap*2
                }


            }

            // Runs after the items are drawn, so the gradient covers them. It fades from
            // transparent to mostly opaque black over the bottom 960 pixels of the list.
            override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                val bottom = parent.height.toFloat()
                val right = parent.width.toFloat()
                val height = 96 * 10f
                LogUtil.d(TAG, "onDrawOver bottom ${bottom}   canvas ${c.height}")
                // The shader is built once, from the list height at the first draw, and reused by
                // later draws.
                if (mPaint.shader == null) {
                    val mLinearGradient = LinearGradient(
                        0f, bottom - height, 0f, bottom, Color.TRANSPARENT,
                        Color.parseColor("#E6000000"), Shader.TileMode.CLAMP
                    )
                    mPaint.shader = mLinearGradient
                }
                c.drawRect(0f, bottom - height, right, bottom, mPaint)
            }
        })
        findViewById<RecyclerView>(R.id.recyclerView).adapter = InnerAdapter()
    }

    private fun getImagesAsync(){
        viewModel.loadGallery()
    }

    /**
     * Replaces the whole list with the latest gallery value.
     */
    private fun onGetDataResult(result:List<ImageInfo>){
        (findViewById<RecyclerView>(R.id.recyclerView).adapter as InnerAdapter).addImages(result)

    }

    /**
     * The empty body with no super call means the back key neither finishes nor navigates, so only
     * the two buttons leave this screen.
     */
    override fun onBackPressed() {

    }

    private inner class InnerAdapter():RecyclerView.Adapter<ViewHolder>(){

        val images = arrayListOf<ImageInfo>()

        /**
         * A null list is ignored and the current images stay. Otherwise the list is replaced
         * rather than appended, and the whole grid is refreshed.
         */
        fun addImages(images:List<ImageInfo>?){
            if(images!=null){
                this.images.clear()
                this.images.addAll(images)
                notifyDataSetChanged()
            }
        }

        override fun getItemViewType(position: Int): Int {
            if(isPad){
                return 0
            }
            // Alternates tall (0) and short (1) cells across groups of three positions
            if(position/3%2==0){
                if(position%3!=0){
                    return 1
                }
            }else{
                if(position%3!=1){
                    return 1
                }
            }
            return 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            if(isPad){
                val imageView = RadiusImageView(this@GuidePhotoBackupActivity)
                imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                // A newly built view has no layout params, so the MATCH_PARENT fallback is always
                // the one used.
                val params: RecyclerView.LayoutParams = imageView.layoutParams as? RecyclerView.LayoutParams?:RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                imageView.layoutParams = params
                imageView.setRound(false)
                imageView.setHeightFactor(1f)
                return ViewHolder(imageView)
            }else{
                val imageView = ImageView(this@GuidePhotoBackupActivity)
                imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                val params: RecyclerView.LayoutParams = imageView.layoutParams as? RecyclerView.LayoutParams?:RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                // Taking itemHeight 100 and realGap 4, a tall cell is (100+4)×2 = 208 px and a
                // short cell is 100+8 = 108 px.
                params.height = if(viewType==0){
                    (itemHeight+realGap)*2
                }else{
                    itemHeight  + realGap*2
                }
                imageView.layoutParams = params
                return ViewHolder(imageView)
            }

        }

        override fun getItemCount() = images.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val imageInfo = images[position]
            // Glide.with(activity) ties the request to this activity's lifecycle. Loading into a
            // recycled view replaces that view's earlier request, and the placeholder shows until
            // the file at dataPath has loaded.
            Glide.with(this@GuidePhotoBackupActivity).load(imageInfo.dataPath).placeholder(R.drawable.default_photo_clip).into(holder.image)
        }
    }

    private inner class ViewHolder(view:View):RecyclerView.ViewHolder(view){
        /**
         * The cast relies on onCreateViewHolder passing image views only.
         */
        val image:ImageView = view as ImageView
    }

    /**
     * This name tags both click reports sent from skip and backup.
     */
    override fun pageNameReport(): String {
        return "photoalbum_guide"
    }
}
