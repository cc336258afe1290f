/*
 * Keeps a list of titled app groups and shows each group as an expandable-list header followed by
 * grid rows, each row holding up to getColumnNum() apps. setData replaces the groups, and
 * updateData merges a new set by title and by app equality while keeping each group's num counter
 * in step. updateState, updateProgress and onRestoreSavedState change app status and progress in
 * place, then refresh the list. Subclasses supply the column count, the cell view, and optional
 * heights and decoration. The section-index methods walk the groups by num, counting one header
 * row plus ceil(num / columns) rows per group, so positions line up only while num matches the
 * list size.
 */
package com.lenovo.leos.cloud.sync.appv2.adapter

import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppGroupInfo
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppInfo
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.appv2.view.CustomSectionIndexer
import com.lenovo.leos.cloud.sync.appv2.view.GridInListItem
import com.lenovo.leos.cloud.sync.common.util.ToastUtil
import com.lenovo.leos.cloud.sync.common.view.LenovoExpandableListAdapter
import com.lenovo.leos.cloud.sync.common.widget.progressbutton.AppProgressBarButton
import com.lenovo.leos.cloud.sync.common.widget.progressbutton.DownloadStatus
import com.lenovo.leos.cloud.v5track.V5TraceEx

abstract class AppBaseGroupAdapter(context: Context) :
    LenovoExpandableListAdapter(context), CustomSectionIndexer {
    /**
     * Groups in display order; a group's index here is both its groupPosition and its section
     * index.
     */
    val data = ArrayList<CloudAppGroupInfo>()
    /**
     * Package name mapped to the last status code reportItem sent for it, used to skip repeats.
     */
    private val reportCache = HashMap<String, Int>()
    protected var iconHolder: Bitmap? = null

    /**
     * Callback for a cell's action button; subclasses read it from mOnItemBtnClickListener.
     */
    interface OnItemBtnClickListener {
        fun onClick(appInfo: CloudAppInfo)
    }

    /**
     * A null list leaves the adapter empty but still refreshes the view.
     */
    fun setData(appGroups: List<CloudAppGroupInfo>?) {
        this.data.clear()
        if (appGroups != null) {
            this.data.addAll(appGroups)
        }
        notifyDataSetChanged()
    }

    /**
     * Runs two passes. The first adds new titles and unions apps into existing groups; the second
     * drops titles and apps absent from the input. Example: mine A=[x,y] with num 2 and incoming
     * A=[y,z] gives [x,y,z] with num 3 after pass one, then [y,z] with num 2. A null input clears
     * everything.
     */
    fun updateData(appGroups: List<CloudAppGroupInfo>?) {
        var group: CloudAppGroupInfo?
        var another: CloudAppGroupInfo?

        if (appGroups != null) {
            //合并所有数据，取并集
            for (other in appGroups) {
                // also() stores the match in group; with no match the incoming group object is
                // added as-is, keeping its own num.
                if (this.data.firstOrNull { it.title == other.title }.also { group = it } == null) {
                    this.data.add(other)
                } else {
                    //同一组下，取并集
                    if (group?.appList != null) {
                        // Apps are merged into the existing group, even when it is empty. Each app
                        // actually added bumps num by one, and the section index math below counts
                        // rows from num.
                        other.appList?.forEach {
                            if (!group!!.appList.contains(it)) {
                                group!!.appList.add(it)
                                group!!.num = group!!.num + 1
                            }
                        }
                    }
                }
            }
        }
        // Groups added in the first pass come from appGroups, so this pass always keeps them.
        if (appGroups != null) {
            //删除新数据中已不存在的分组
            val it = this.data.iterator()
            while (it.hasNext()) {
                val mine = it.next()
                if (appGroups.firstOrNull { it.title == mine.title }.also { another = it } == null) {
                    it.remove()
                } else {
                    //同一组下，删除新数据中已不存在的应用
                    if (!mine.appList.isNullOrEmpty() && another?.appList.isNullOrEmpty()) {
                        mine.num = mine.num - mine.appList.size
                        mine.appList.clear()
                    } else if (!mine.appList.isNullOrEmpty() && !another?.appList.isNullOrEmpty()) {
                        val it1 = mine.appList.iterator()
                        while (it1.hasNext()) {
                            if (!another!!.appList.contains(it1.next())) {
                                it1.remove()
                                mine.num = mine.num - 1
                            }
                        }
                    }
                }
            }
        }

        if (appGroups == null) {
            this.data.clear()
        }
        notifyDataSetChanged()
    }

    /**
     * Only the first app with a matching package name, searching groups in order, is changed. A
     * null app, or no match, leaves data and view untouched.
     */
    fun updateState(toChange: AppInfo?, status: AppStatus?) {
        if (toChange == null) return
        for (data in this.data) {
            val has = data.appList
                .firstOrNull { it.packageName == toChange.packageName }
            if (has != null) {
                has.appStatus = status
                notifyDataSetChanged()
                break
            }
        }
    }

    /**
     * Cells per grid row; every row count divides by it, so it must be above zero.
     */
    abstract fun getColumnNum(): Int

    /**
     * Heights returned by getItemHeightByPosition for header and child rows; both default to 0.
     */
    open fun getGroupItemHeight(): Int {
        return 0
    }

    open fun getChildItemHeight(): Int {
        return 0
    }

    /**
     * One child row is a GridInListItem. convertView is reused only when it is one; otherwise a
     * new row is built and decorated. Cells beyond the current slice are hidden with GONE, not
     * removed, so a reused row can show them again later.
     */
    override fun getChildView(
        groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?,
        parent: ViewGroup?
    ): View? {
        val s = System.currentTimeMillis()
        val v: GridInListItem
        if (convertView is GridInListItem) {
            v = convertView
        } else {
            v = getGridInListItem(
                childPosition,
                getChildrenCount(groupPosition)
            )
        }
        val myApps: Any? = getChild(groupPosition, childPosition)
        if (myApps is ArrayList<*> && !myApps.isEmpty()) {
            val childCount = v.getChildCount()
            for (i in myApps.indices) {
                // A non-app entry skips its slot and leaves whatever cell was there.
                if (myApps.get(i) !is CloudAppInfo) continue
                if (i < childCount) {
                    val needv = getChildViewInGrid(
                        groupPosition,
                        childPosition, i, v.getChildAt(i), v
                    )
                    needv.setVisibility(View.VISIBLE)
                    // When the subclass returns a new view instead of the reused cell, it is
                    // swapped into slot i. A view that already has another parent is rejected
                    // first, because addView would fail on it.
                    if (needv.getParent() != v) {
                        if (needv.getParent() != null) {
                            throw RuntimeException(
                                "AppBaseGroupAdapter getChildViewInGrid's return assigned parent"
                            )
                        }
                        v.removeViewAt(i)
                        v.addView(needv, i)
                    }
                } else {
                    val needv = getChildViewInGrid(
                        groupPosition,
                        childPosition, i, null, v
                    )
                    v.addView(needv, i)
                }
            }

            for (i in myApps.size..<childCount) {
                v.getChildAt(i).setVisibility(View.GONE)
            }
        } else {
            // An empty slice clears all cells from the row.
            v.removeAllViews()
        }
        LogUtil.d(
            TAG, "getChildView cost " +
                    (System.currentTimeMillis() - s)
        )
        return v
    }

    abstract fun getChildViewInGrid(
        groupPosition: Int, childPosition: Int,
        column: Int, convertView: View?, parent: ViewGroup?
    ): View

    /**
     * Example: 7 apps and 3 columns give rows 0..2, so only childPosition 2 is last. Out-of-range
     * groups give false.
     */
    protected fun isLastInGroup(groupPosition: Int, childPosition: Int): Boolean {
        if (groupPosition < 0 || groupPosition >= this.data.size) return false
        return childPosition == Math.ceil((this.data[groupPosition].appList.size.toFloat() / getColumnNum()).toDouble()).toInt() - 1
    }

    /**
     * Counts rows from appList.size, while the index methods below count from num.
     */
    override fun getChildrenCount(groupPosition: Int): Int {
        return Math.ceil(data[groupPosition].appList.size.toDouble() / getColumnNum().toDouble())
            .toInt()
    }


    /**
     * Returns the apps from childPosition * columns up to the next row start, cut at the list end.
     * Example: 7 apps, 3 columns, row 2 gives just the seventh app.
     */
    override fun getChild(groupPosition: Int, childPosition: Int): Any? {
        val ret: MutableList<Any?> = ArrayList<Any?>()
        val list = data[groupPosition].appList
        for (i in childPosition * getColumnNum()..<(childPosition + 1) * getColumnNum()) {
            if (i < list.size) {
                ret.add(list[i])
            }
        }
        return ret
    }

    /**
     * column must be below the slice size, which in a partial last row is less than
     * getColumnNum().
     */
    protected fun getChildColumn(groupPosition: Int, childPosition: Int, column: Int): Any? {
        val child = this.getChild(groupPosition, childPosition)
        if (child is ArrayList<*>) {
            return child.get(column)
        }
        return null
    }

    override fun getGroupCount(): Int {
        return data.size
    }

    /**
     * The group item is its title string.
     */
    override fun getGroup(groupPosition: Int): Any? {
        return data[groupPosition].title
    }

    /**
     * Decoration runs only when a row is created, not when getChildView reuses one.
     */
    private fun getGridInListItem(positionInGroup: Int, groupChildCount: Int): GridInListItem {
        val item = GridInListItem(mContext!!)
        val width = AbsListView.LayoutParams.MATCH_PARENT
        val height = AbsListView.LayoutParams.WRAP_CONTENT
        item.setLayoutParams(AbsListView.LayoutParams(width, height))
        item.setColumns(getColumnNum())
        decorViewItem(item, positionInGroup, groupChildCount)
        return item
    }

    /**
     * By default this forwards to the one-argument version, which does nothing.
     */
    open fun decorViewItem(item: View, positionInGroup: Int, groupChildCount: Int) {
        this.decorViewItem(item)
    }

    open fun decorViewItem(item: View) {
    }

    /**
     * Maps status to a code: 2 not installed, 3 waiting or downloading, 4 installing, 5 pausing, 6
     * installed, 1 otherwise. It sends "package:code" and skips the send when the cached code for
     * that package is the same.
     */
    protected fun reportItem(app: AppInfo?) {
        if (app != null) {
            var prop = 3
            when (app.getAppStatus()) {
                AppStatus.NOT_INSTALL, AppStatus.LOCAL_NOT_INSTALL -> {
                    prop = 2
                }

                AppStatus.INSTALLING -> {
                    prop = 4
                }

                AppStatus.INSTALLED -> {
                    prop = 6
                }

                AppStatus.WAIT_DOWNLOAD -> {
                    prop = 3
                }

                AppStatus.DOWNLOADING -> {
                    prop = 3
                }

                AppStatus.PAUSING -> {
                    prop = 5
                }

                else -> {
                    prop = 1
                }
            }
            if (reportCache.containsKey(app.packageName)) {
                val last: Int? = reportCache.get(app.packageName)
                if (last != null && last == prop) {
                    //重复，不上报
                    return
                }
            }
            V5TraceEx.contentShowEventApp(
                "__CONTENT_APP6.5__",
                getPN(),
                "App",
                getTrackId(),
                app.packageName + ":" + prop
            )
            // Cached only after sending, so a skipped report leaves the cache as it was.
            reportCache.put(app.packageName, prop)
        }
    }

    /**
     * After this, every item reports again on its next reportItem call.
     */
    fun clearReportCache() {
        reportCache.clear()
    }

    /**
     * Page name and track id passed to the tracking event; subclasses can override them.
     */
    open fun getPN(): String {
        return "App"
    }

    open fun getTrackId(): String {
        return "App_online"
    }

    /**
     * For each group, only apps with a non-null status are stored, keyed by group title under
     * "Adapter". Groups with none are omitted.
     */
    open fun onSaveState(outState: Bundle) {
        val adapter = Bundle()
        for (data in this.data) {
            val group = ArrayList<AppInfo?>()
            if (data.appList != null) {
                for (app in data.appList) {
                    if (app.appStatus != null) {
                        group.add(app)
                    }
                }
            }
            if (!group.isEmpty()) {
                adapter.putParcelableArrayList(data.title, group)
            }
        }
        outState.putBundle("Adapter", adapter)
    }

    /**
     * Does nothing until data is loaded, so call it after setData or updateData. Saved apps are
     * matched by equality within the same-titled group; unmatched ones are ignored.
     */
    open fun onRestoreSavedState(savedState: Bundle?) {
        if (!this.data.isEmpty() && savedState != null) {
            val adapter = savedState.getBundle("Adapter")
            if (adapter != null) {
                for (key in adapter.keySet()) {
                    val data = this.data.firstOrNull { it.title == key }
                    if (data != null && !data.appList.isNullOrEmpty()) {
                        val apps = adapter.getParcelableArrayList<AppInfo>(key)
                        if (apps != null && !apps.isEmpty()) {
                            for (appSaved in apps) {
                                val appReal =
                                    data.appList.firstOrNull { appSaved == it }

                                if (appReal != null) {
                                    appReal.currentProgress = appSaved.currentProgress
                                    appReal.isInstalling = appSaved.isInstalling
                                    appReal.appInfo = appSaved.appInfo
                                    appReal.appStatus = appSaved.appStatus
                                }
                            }
                        }
                    }
                }
            }
            notifyDataSetChanged()
        }
    }

    /**
     * Set through setOnItemBtnClickListener; null until then.
     */
    protected var mOnItemBtnClickListener: OnItemBtnClickListener? = null
    fun setOnItemBtnClickListener(onItemBtnClickListener: OnItemBtnClickListener) {
        this.mOnItemBtnClickListener = onItemBtnClickListener
    }

    /**
     * Looks up a cell's subviews by id once; any id missing from the layout leaves that field
     * null.
     */
    protected class AppItemHolder {
        var icon: ImageView? = null
        var name: TextView? = null
        var version: TextView? = null
        var btn: AppProgressBarButton? = null
        var divider: View? = null

        companion object {
            fun generateHolder(view: View): AppItemHolder {
                val holder = AppItemHolder()
                holder.icon = view.findViewById<ImageView?>(R.id.app_icon)
                holder.name = view.findViewById<TextView?>(R.id.app_name)
                holder.version = view.findViewById<TextView?>(R.id.app_version)
                holder.btn = view.findViewById<AppProgressBarButton?>(R.id.app_btn)
                holder.divider = view.findViewById<View?>(R.id.item_divider)
                return holder
            }
        }
    }

    /**
     * A null button is a no-op; a null or unlisted status shows DOWNLOAD.
     */
    open fun updateProgressBtn(appInfo: AppInfo, btn: AppProgressBarButton?) {
        if (btn != null) {
            btn.setStatus(
                when (appInfo.appStatus) {
                    AppStatus.NOT_INSTALL, AppStatus.LOCAL_NOT_INSTALL -> DownloadStatus.WAIT_INSTALL
                    AppStatus.INSTALLING -> DownloadStatus.INSTALLING
                    AppStatus.INSTALLED -> DownloadStatus.RESTORE_FINISH
                    AppStatus.WAIT_DOWNLOAD -> DownloadStatus.WAIT_DOWNLOAD
                    AppStatus.DOWNLOADING -> DownloadStatus.DOWNLOADING
                    AppStatus.PAUSING -> DownloadStatus.PAUSING
                    else -> DownloadStatus.DOWNLOAD
                }
            )
        }
    }

    /**
     * Returns the first match in group order, so a package listed in several groups is found only
     * in the earliest.
     */
    private fun findAppInfoByPackageName(packageName: String?): AppInfo? {
        for (data in this.data) {
            if (data.appList != null) {
                for (appInfo in data.appList) {
                    if (appInfo.packageName == packageName) {
                        return appInfo
                    }
                }
            }
        }
        return null
    }

    /**
     * Ignores empty or unknown package names. Otherwise it stores progress, the install flag and
     * install info, pushes the progress straight to a visible button, and derives the status. The
     * list is refreshed only when isFinished is set.
     */
    fun updateProgress(
        packageName: String?,
        isInstalling: Boolean,
        progress: Int,
        listView: ListView?,
        resultCode: Int = 0,
        isFinished: Boolean = false,
        installInfo: ApplicationInfo? = null
    ) {
        LogUtil.i(
            TAG, "updateProgress, packageName=" + packageName + ", isInstalling=" + isInstalling +
                    ", progress=" + progress + ", resultCode=" + resultCode + " isFinished=" +
                    isFinished
        )
        if (TextUtils.isEmpty(packageName)) {
            LogUtil.d(
                TAG, ", updateProgress, but packageName is empty."
            )
            return
        }

        val cloudApk = findAppInfoByPackageName(packageName) ?: return

        cloudApk.currentProgress = progress
        cloudApk.isInstalling = isInstalling
        cloudApk.appInfo = installInfo

        /* 同时更新进度条 */
        var pBar: AppProgressBarButton? = null
        // The button is found only if its tag is package name plus TAG_PROGRESS and its row is
        // currently laid out; otherwise only the data changes.
        val view = listView?.findViewWithTag<View>(packageName + TAG_PROGRESS)
        if (view == null) {
            LogUtil.d(
                TAG, " pBar is null, tag : " + packageName +
                        TAG_PROGRESS
            )
        } else {
            // Assumes the view carrying this tag is always the progress button.
            pBar = view as AppProgressBarButton
            pBar.setProgress(progress)
        }
        // Example: isInstalling false with progress 40 gives DOWNLOADING; with progress 0 it gives
        // WAIT_DOWNLOAD.
        cloudApk.appStatus = if (isInstalling) AppStatus.INSTALLING
        else if (progress == 0) AppStatus.WAIT_DOWNLOAD
        else AppStatus.DOWNLOADING
        this.updateProgressBtn(cloudApk, pBar)
        if (isFinished) {
            if (isInstalling) {
                // A failed install returns to NOT_INSTALL. Only resultCode 0 marks it INSTALLED.
                if (resultCode != 0) {
                    cloudApk.isInstalling = false
                    cloudApk.appStatus = AppStatus.NOT_INSTALL
                } else {
                    cloudApk.appStatus = AppStatus.INSTALLED
                }
                this.updateProgressBtn(cloudApk, pBar)
            } else if (resultCode == -3) {
                // On a finished download, resultCode -3 leaves the app PAUSING.
                cloudApk.appStatus = AppStatus.PAUSING
                this.updateProgressBtn(cloudApk, pBar)
            } else if (resultCode != 0) {
                // Other non-zero download codes only show a toast, and the status stays as derived
                // above.
                ToastUtil.showMessage(
                    mContext.applicationContext,
                    mContext.getString(R.string.v56_app_download_failed, cloudApk.name)
                )
            }
            // Progress between starts and finishes goes only to the button; the full refresh waits
            // for completion.
            notifyDataSetChanged()
        }
    }

    //快速索引 fastIndex
    override fun getSections(): Array<Any?> {
        // One section per group, holding its title in display order.
        val ret = arrayOfNulls<Any>(data.size)
        for (i in data.indices) {
            ret[i] = data[i].title
        }
        return ret
    }

    /**
     * Each group spans 1 + ceil(num / columns) flat positions. Example: 4 columns and nums 5 and 3
     * give group 0 positions 0..2 and group 1 positions 3..4, so position 4 maps to 1. Positions
     * past the end map to 0.
     */
    override fun getSectionForPosition(position: Int): Int {
        var show = 0
        for (i in data.indices) {
            if (position >= show && position < show
                + Math.ceil(data[i].num.toDouble() / getColumnNum()).toInt() + 1
            ) {
                return i
            }
            show = show + Math.ceil(data[i].num.toDouble() / getColumnNum()).toInt() + 1
        }
        return 0
    }

    /**
     * Sums the spans of earlier groups; in the example above section 1 starts at 3. An index past
     * the end gives the total row count.
     */
    override fun getPositionForSection(sectionIndex: Int): Int {
        var show = 0
        for (i in data.indices) {
            if (i >= sectionIndex) {
                break
            }
            show += Math.ceil(data[i].num.toDouble() / getColumnNum()).toInt() + 1
        }
        return show
    }

    /**
     * Same span walk, but returns the title; past the last group it returns an empty title.
     */
    override fun getSectionByPosition(position: Int): String {
        var show = 0
        for (i in data.indices) {
            if (position >= show && position < show
                + Math.ceil(data[i].num.toDouble() / getColumnNum()).toInt() + 1
            ) {
                return data[i].title
            }
            show = show + Math.ceil(data[i].num.toDouble() / getColumnNum()).toInt() + 1
        }
        return ""
    }

    /**
     * The first position of a span is the header and gets the group height; the rest get the child
     * height; out of range gives 0.
     */
    override fun getItemHeightByPosition(position: Int): Int {
        var show = 0
        for (i in data.indices) {
            if (position >= show && position < show
                + Math.ceil(data[i].num.toDouble() / getColumnNum()).toInt() + 1
            ) {
                return if (position == show) {
                    getGroupItemHeight()
                } else {
                    getChildItemHeight()
                }
            }
            show = show + Math.ceil(data[i].num.toDouble() / getColumnNum()).toInt() + 1
        }
        return 0
    }

    companion object {
        const val TAG: String = "AppBaseGroupAdapter"
        /**
         * Suffix added to a package name to form the tag that updateProgress searches for.
         */
        const val TAG_PROGRESS: String = "tag_progress"
    }
}
