/*
 * Backs a search-result grid that lists local hits first and cloud hits second, each section under
 * its own header row. SearchItems are sorted into localData or cloudData by isLocal through add,
 * addAll or update. Every position method then maps a flat index onto a header, item or toggle row
 * by recomputing the same layout arithmetic from both list sizes and currentPage. When cloud hits
 * exist and there are more than LOCAL_LIMIT local hits, the local rows are capped and a toggle row
 * expands or collapses them by switching currentPage. The inner ViewHolder binds each item row and
 * replaces the icon and status handling for local files.
 */
package com.lenovo.leos.cloud.sync.clouddisk.view

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.util.V5Misc
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.FileInfo
import com.lenovo.leos.cloud.sync.clouddisk.model.FileListHolder
import com.lenovo.leos.cloud.sync.clouddisk.model.SearchItem
import com.lenovo.leos.cloud.sync.common.widget.FileStatusView
import com.lenovo.leos.cloud.sync.common.widget.FmGridView
import com.syteza.filemanager.sync.LcgFile
import kotlin.math.min

/**
 * Row layout when collapsed with 6 local and 3 cloud hits: 0 is the local header, 1-4 are local
 * items, 5 is the show-more row, 6 is the cloud header and 7-9 are cloud items, 10 rows in all.
 */
class SearchAdapter(private val parentView: FmGridView) : BaseAdapter() {
    companion object {
        /**
         * Local rows shown per page; currentPage times this gives the visible local cap.
         */
        const val LOCAL_LIMIT = 4
        const val TAG = "SearchAdapter"
    }

    private val context: Context = parentView.context
    private val localData = ArrayList<SearchItem>()
    private val cloudData = ArrayList<SearchItem>()
    /**
     * Only two values are set: 1 (collapsed) and Integer.MAX_VALUE/4 (expanded). Any value above 1
     * counts as expanded.
     */
    private var currentPage = 1

    fun clear(){
        // Also collapses the local section, so a new search starts capped.
        currentPage = 1
        cloudData.clear()
        localData.clear()
        notifyDataSetChanged()
    }
    fun getLocalCount() = localData.size
    fun getCloudCount() = cloudData.size

    /**
     * Skips items already in the matching list (by equals), so repeated results add no duplicate
     * rows. A null collection still triggers a refresh.
     */
    fun addAll(data: Collection<SearchItem>?) {
        data?.forEach {
            if (it.isLocal) {
                if (!localData.contains(it)) {
                    localData.add(it)
                }
            } else {
                if (!cloudData.contains(it)) {
                    cloudData.add(it)
                }
            }
        }

        notifyDataSetChanged()
    }

    /**
     * A null item returns before notifying, so nothing is redrawn.
     */
    fun add(item: SearchItem?) {
        if (null == item) return
        if (item.isLocal) {
            if (!localData.contains(item)) {
                localData.add(item)
            }
        } else {
            if (!cloudData.contains(item)) {
                cloudData.add(item)
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Replaces both lists without the duplicate check and keeps currentPage, so an expanded local
     * section stays expanded.
     */
    fun update(data: MutableCollection<SearchItem>?) {
        localData.clear()
        cloudData.clear()
        data?.forEach {
            if (it.isLocal) {
                localData.add(it)
            } else {
                cloudData.add(it)
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Flips between collapsed and expanded; it is called from the toggle row's click listener.
     */
    private fun showMoreOrLimit() {
        // expanded page count stays small enough that currentPage * LOCAL_LIMIT does not overflow
        currentPage = if((currentPage<=1)){
            Integer.MAX_VALUE/4
        }else{
            1
        }
        notifyDataSetChanged()
    }

    /**
     * True while collapsed with more than currentPage*4 local hits, or while expanded with more
     * than four. Both cases need at least one cloud hit, so without cloud results all local hits
     * are listed and no toggle row appears. Example: 6 local, 2 cloud, page 1 gives 6 > 4, true.
     */
    private fun needShowLocalMoreHint(): Boolean {
        return (localData.size > currentPage * LOCAL_LIMIT && cloudData.size > 0)
                ||currentPage>1 && localData.size>LOCAL_LIMIT && cloudData.size>0
    }

    /**
     * Gives 4 when collapsed and the full size when expanded, because currentPage*4 then exceeds
     * any list size.
     */
    private fun fixLocalDataSize(): Int = min(localData.size, currentPage * LOCAL_LIMIT)

    override fun isEnabled(position: Int): Boolean {
        // Only item rows (type 0) respond to clicks; headers and toggle rows do not.
        return getItemViewType(position) == 0
    }

    private fun getGroupView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var v = convertView
        if (null == v) {
            v = LayoutInflater.from(context).inflate(R.layout.fragment_local_upload_group_item, parent, false)
        }
        v?.apply {
            // The dashed divider is hidden only for the header at position 0.
            v.findViewById<View>(R.id.fragment_local_upload_group_item_dashline).visibility = if (position == 0) View.GONE else View.VISIBLE
            v.findViewById<TextView>(R.id.fragment_local_upload_group_item_name).text = getItem(position)?.toString()
            //组头不可被选
            if (parentView.isItemChecked(position)) {
                LogUtil.w(TAG, "group can not be checked")
                parentView.setItemChecked(position, false)
            }
        }
        return v!!
    }

    private fun getChildView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var v = convertView
        if (null == v) {
            //todo:use layout res v5
            v = LayoutInflater.from(context).inflate(R.layout.fragment_cloud_scan_list_item, parent, false)
        }
        val item = getItem(position) as? SearchItem
        item?.apply {
            // The clicked tag holds the local file for local hits and the categoryEntry for cloud
            // hits.
            v?.setTag(R.id.gridview_clicked_tag, if (item.isLocal) item.localFile else item.categoryEntry)
            // A new ViewHolder is built and stored as the tag on every bind, recycled views
            // included.
            val holder = ViewHolder(parentView, v!!, context)
            v.setTag(holder)
            holder.bindData(item, position)
        }
        return v!!
    }

    private fun getMoreView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var v = convertView
        if (null == v) {
            //todo:use layout res v5
            v = LayoutInflater.from(context).inflate(R.layout.fragment_search_more, parent, false)
        }
        v?.apply {
            v.findViewById<TextView>(R.id.search_more_hint).text = getItem(position)?.toString()
            // Level 2 marks the expanded state and 1 the collapsed one, so the image tracks the
            // toggle.
            v.findViewById<ImageView>(R.id.more_array).drawable?.level = if (currentPage > 1) 2 else 1
            // The listener is reassigned on each bind; each click flips currentPage and refreshes
            // the whole list.
            v.setOnClickListener {
                showMoreOrLimit()
            }
        }
        return v!!
    }

    override fun getItemViewType(position: Int): Int {
        // BaseAdapter's getItemViewType returns 0, so item rows are type 0, toggle rows type 2,
        // and the remaining positions, the two headers, type 1.
        return if (position in localGroupRange() || position in cloudGroupRange()) {
            super.getItemViewType(position)
        } else if (position == localMoreHintPosition() || position == localLimitHintPosition()) {
            2
        } else {
            1
        }
    }

    private fun localGroupRange(): IntRange {
        // The range is inclusive and starts at 1 because position 0 is the local header. An empty
        // list gives 1..0, which contains nothing.
        val start = 1
        val end = if (localData.isEmpty()) {
            0
        } else if (needShowLocalMoreHint()) {
            fixLocalDataSize()
        } else {
            localData.size
        }
        LogUtil.d(TAG, "localGroupRange start $start end $end")
        return IntRange(start,end)
    }

    private fun cloudGroupRange(): IntRange {
        return IntRange(when {
            localData.isEmpty() -> 1//only the cloud group header comes before the cloud items
            // Plus 3 skips the local header, the toggle row and the cloud header; with 4 visible
            // local rows the first cloud item is at 7.
            needShowLocalMoreHint() -> fixLocalDataSize() + 3
            else -> localData.size + 2
            //one is local group header,another one is cloud group header
        }, when {
            // With no local section the cloud items fill 1..cloudData.size.
            localData.isEmpty() -> cloudData.size
            needShowLocalMoreHint() -> fixLocalDataSize() + 2 + cloudData.size
            else -> (localData.size + 1) + cloudData.size
        }).apply {
            LogUtil.d(TAG,"cloudGroupRange start ${start} end ${endInclusive}")
        }
    }

    /**
     * why show local local more view next to last local item,like
     * * localgroup(1)
    -----------------------------
     * * localData(4)
    -----------------------------
     * * local more view(1)
    -----------------------------
     * * cloudgroup(1)
    -----------------------------
     * * cloudData(n)
     */
    private fun localMoreHintPosition(): Int {
        // When expanded this is currentPage*4+1, far past getCount, so only the hide row from
        // localLimitHintPosition appears then.
        return if (needShowLocalMoreHint()) currentPage * LOCAL_LIMIT + 1 else -1
    }
    private fun localLimitHintPosition(): Int {
        // Example expanded with 6 local and 3 cloud hits: fixLocalDataSize is 6, so the hide row
        // sits at 7, right after the last local item, and the cloud header follows at 8.
        return if (needShowLocalMoreHint() && currentPage > 1) fixLocalDataSize() + 1 else -1
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val type = getItemViewType(position)
        // getViewTypeCount of 3 matches these three types, so the grid hands each builder a
        // recycled view of its own layout.
        return when (type) {
            0 -> getChildView(position, convertView, parent)
            1 -> getGroupView(position, convertView, parent)
            2 -> getMoreView(position, convertView, parent)
            else -> throw RuntimeException("do not support other type")
        }
    }

    override fun getItem(position: Int): Any? {
        return if (position in localGroupRange()) {
            localData[position - 1]
        } else if (position in cloudGroupRange()) {
            // Subtracts the visible local rows (plus the toggle row when shown), the cloud header,
            // and the local header when local hits exist. Example collapsed with 6 local hits: 7 -
            // 5 - 1 - 1 = 0.
            val index = position - (if (needShowLocalMoreHint()) fixLocalDataSize() + 1 else localData.size) - 1 - (if (localData.size > 0) 1 else 0)
            cloudData[index]
        } else if (position == localMoreHintPosition()) {
            context.getString(R.string.search_more_btn)
        } else if (position == localLimitHintPosition()){
            context.getString(R.string.more_hide)
        }else {
            // Only header rows reach this branch. Position 0 is the local header whenever local
            // hits exist; any other header is the cloud one, labelled with the cloud count.
            if (position<=0 && !V5Misc.isNullOrEmpty(localData)) {
                context.getString(R.string.search_result_local, localData.size)
            } else {
                context.getString(R.string.search_result_cloud, cloudData.size)
            }
        }
    }

    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * Must agree with the ranges above. The local section is its header, the visible rows and the
     * toggle row when shown; the cloud section is its header and all items. A section with an
     * empty list adds no rows.
     */
    override fun getCount(): Int {
        val localCount = if (localData.isEmpty()) {
            0
        } else {
            if (needShowLocalMoreHint()) {
                fixLocalDataSize() + 2
            } else {
                localData.size + 1
            }
        }
        val cloudCount = if (cloudData.isEmpty()) {
            0
        } else {
            cloudData.size + 1
        }
        return localCount + cloudCount
    }

    override fun getViewTypeCount(): Int = 3

    /**
     * Updates every entry with a matching uuid in both lists, not just the first. Progress of 100
     * or more marks local files IDLE and cloud entries ON_SERVER. A null or empty uuid is ignored,
     * and no notifyDataSetChanged is called here.
     */
    @Synchronized fun updateFileTransferProgress(uuid: String?, progress: Double) {
        if (TextUtils.isEmpty(uuid)) {
            return
        }

        for (i in 0 until localData.size) {
            if (localData[i].uuid == uuid) {
                localData[i].localFile?.progress = progress

                if (progress >= 100) {
                    localData[i].localFile?.status = LcgFile.FileStatus.IDLE
                } else {
                    localData[i].localFile?.status = LcgFile.FileStatus.UPLOADING
                }
            }
        }
        for (i in 0 until cloudData.size) {
            if (cloudData[i].uuid == uuid) {
                cloudData[i].categoryEntry?.progress = progress

                if (progress >= 100) {
                    cloudData[i].categoryEntry?.status = LcgFile.FileStatus.ON_SERVER;
                } else {
                    cloudData[i].categoryEntry?.status = LcgFile.FileStatus.DOWNLOADING;
                }
            }
        }
    }

    /**
     * Extends FileListHolder so local hits draw their icon and status from the item's local file.
     */
    inner class ViewHolder(gridView: FmGridView, convertView: View, context: Context) : FileListHolder(gridView, convertView, context) {

        override fun updateFileStatusView(fileStatusView: FileStatusView?, file: LcgFile?, isLocalFile: Boolean) {
            // Local files skip the inherited status logic; only the server-folder flag is hidden.
            if (!isLocalFile) {
                super.updateFileStatusView(fileStatusView, file, isLocalFile)
            } else {
                ivFolderServerFlag?.visibility = View.GONE
            }
        }

        private fun updateLocalFileStatusView(fileStatusView: FileStatusView?, file: FileInfo?) {
            if (file == null)
                return

            // Directories always get status 0; among files only WAIT_UP and UPLOADING get a
            // specific status, and every other status gets -1.
            if (file.isDir) {    // 文件夹
                fileStatusView?.setFileStatus(0)
            }else {
                when(file.status) {
                    LcgFile.FileStatus.WAIT_UP -> fileStatusView?.setFileStatus(1)
                    LcgFile.FileStatus.UPLOADING -> fileStatusView?.setFileStatus(4)
                    else -> fileStatusView?.setFileStatus(-1)
                }
            }
        }

        private fun updateFileIcon(fileIcon: ImageView?, file: FileInfo?, defaultIconId: Int) {
            if (fileIcon == null || file == null)
                return

            if (file.isDir) {
                Glide.with(mContext).load(R.drawable.ic_file_dir).into(fileIcon)
            } else {
                // Files with a thumbnail load from their own path, center-cropped. Others load the
                // icon that getDefaultIcon picks from the path. Both show defaultIconId until
                // loading finishes.
                if (file.hasThumb) {
                    Glide.with(mContext).load(file.filePath).centerCrop().placeholder(defaultIconId).into(fileIcon)
                } else {
                    Glide.with(mContext).load(getDefaultIcon(file.isDir, file.filePath)).placeholder(defaultIconId).into(fileIcon)
                }
            }

        }

        fun bindData(item: SearchItem?, position: Int) {
            // Local hits still go through bindFileInfo with categoryEntry, and then set the icon
            // and status from localFile. A null item takes the cloud branch with a null entry.
            if (item != null && item.isLocal) {
                bindFileInfo(item.categoryEntry, position, true)
                updateFileIcon(fileIcon, item.localFile, R.drawable.ic_image)
                updateLocalFileStatusView(fileStatusView, item.localFile)
            } else {
                bindFileInfo(item?.categoryEntry, position)
            }
            // Name and description are set after bindFileInfo for both kinds of item.
            fileName?.text = item?.getName()
            fileInfo?.text = item?.getDesc(context)
        }

    }
}
