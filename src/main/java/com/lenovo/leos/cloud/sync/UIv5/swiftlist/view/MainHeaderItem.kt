/*
 * Binds the header card. findViews wires the settings, sign-in and task icons once, and
 * bindOnMainThread stores the current MainHeaderData and shows its running state. Click handlers
 * read headerData when tapped, so a click before the first bind does nothing. Each handler goes
 * through the data's activity to open the drawer, the sign URL or TaskCenterActivity. The running
 * state is drawn as either an animated icon or a badge, depending on the API level.
 */
package com.lenovo.leos.cloud.sync.UIv5.swiftlist.view

import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.AnimatedVectorDrawable
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.MainV5Activity
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.MainHeaderData
import com.lenovo.leos.cloud.sync.common.Config
import com.lenovo.leos.cloud.sync.common.activity.v6.TaskCenterActivity
import com.lenovo.leos.cloud.sync.common.util.IntentUtil
import com.lenovo.leos.cloud.v5track.V5TraceEx
import android.content.Intent

/**
 *@desc:快照weight item
 */
class MainHeaderItem : MainListItem() {

    private var headerData: MainHeaderData? = null
    private var taskIcon: ImageView? = null
    private var ivTaskBadge: View? = null

    //备份或恢复正在运行时需要在SettingUI的右上角图标显示动态效果
    private fun showTaskRunning(running: Boolean) {
        // From API 21 the task icon's AnimatedVectorDrawable is tinted white and then started or
        // stopped; older levels only show or hide the badge view. start() is skipped while the
        // animation is already running, so repeated binds do not restart it.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            val taskRunAnim = taskIcon?.drawable as? AnimatedVectorDrawable
            taskRunAnim?.let {
                taskRunAnim.setTint(Color.WHITE)
                if (running) {
                    if (!taskRunAnim.isRunning) {
                        taskRunAnim.start()
                    }
                } else {
                    taskRunAnim.stop()
                }
            }

        } else {
            ivTaskBadge?.apply {
                visibility = if (running) View.VISIBLE else View.GONE
            }
        }
    }

    private fun initTopHeader() {
        // 扩大设置点击热区
        val ivSetting = findViewById<View>(R.id.iv_setting)
        // View bounds are valid only after layout, so the hit area is built in the first global
        // layout pass and the listener then removes itself, installing the delegate once. The rect
        // is in parent coordinates and grows by 100 px on each side: an icon at left 40, top 20,
        // right 88, bottom 68 becomes -60, -80, 188, 168.
        ivSetting.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                (ivSetting.parent as? ViewGroup)?.apply {
                    val rect = Rect()
                    rect.top = ivSetting.top - 100
                    rect.bottom = ivSetting.bottom + 100
                    rect.left = ivSetting.left - 100
                    rect.right = ivSetting.right + 100
                    touchDelegate = TouchDelegate(rect, ivSetting)
                }
                ivSetting.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
        ivSetting.setOnClickListener {
            V5TraceEx.clickEvent("__Page__", "Mainpage", "Setting", null, null, null)
            (headerData?.activity as? MainV5Activity)?.openDrawer()
        }

        findViewById<View>(R.id.sign_in).setOnClickListener {
            V5TraceEx.clickEvent("__Page__", "Mainpage", "Attend", null, null, null)
            headerData?.activity?.apply {
                IntentUtil.onClickGoTarget(this, Config.getSignUrl())
            }
        }

        // taskIcon stays null if the layout has no iv_task, and showTaskRunning tolerates that.
        taskIcon = findViewById<ImageView?>(R.id.iv_task)?.apply {
            setOnClickListener {
                V5TraceEx.clickEvent("__Page__", "Mainpage", "Detail", null, null, null)
                headerData?.activity?.apply {
                    startActivity(Intent(this, TaskCenterActivity::class.java))
                }
            }
        }
        ivTaskBadge = findViewById(R.id.task_badge_view)
    }

    override fun findViews() {
        initTopHeader()
    }

    override fun bindOnMainThread(data: Any?) {
        if (data is MainHeaderData) {
            headerData = data
            showTaskRunning(data.isTaskRunning)
        }
    }

    override fun layoutResId(): Int {
        return R.layout.main_header_view
    }
}
