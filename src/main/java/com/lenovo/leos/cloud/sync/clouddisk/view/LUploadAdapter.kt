/*
 * Feeds an FmGridView a flat, sectioned list of ShortUploadItem rows. Local items come first, then
 * category items, then other items, and each non-empty section is preceded by a text header row.
 * add, addAll and update sort items into three lists and refresh the grid. getCount,
 * getItemViewType and getItem then map a flat position to a header or to a list index through
 * localRange, categoryRange and otherCategoryRange. getView picks the header, file-style or
 * category-style builder by view type, and clicks on directory rows go to the registered
 * OnItemClickListener with their position.
 */
package com.lenovo.leos.cloud.sync.clouddisk.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.clouddisk.model.FileListHolder
import com.lenovo.leos.cloud.sync.clouddisk.model.ShortUploadItem
import com.lenovo.leos.cloud.sync.common.widget.FileStatusView
import com.lenovo.leos.cloud.sync.common.widget.FmGridView
import com.syteza.filemanager.sync.LcgFile

/**
 * The grid is kept so header rows can be unchecked in it, and its context inflates layouts and
 * resolves header strings.
 */
class LUploadAdapter(private val parentView: FmGridView) : BaseAdapter() {
    private val context: Context = parentView.context
    /**
     * Category items, laid out after the local section.
     */
    private val category: ArrayList<ShortUploadItem> = ArrayList()
    /**
     * Local items, laid out first, at positions starting from 1.
     */
    private val localData: ArrayList<ShortUploadItem> = ArrayList()
    /**
     * Read once at construction. On pads, rows show a divider line except at a section's end, and
     * header dash lines are hidden.
     */
    private val isPad = parentView.context.resources.getBoolean(R.bool.is_pad)
    /**
     * Items that are neither in the local list nor categories, laid out last.
     */
    private val otherEntries: ArrayList<ShortUploadItem> = ArrayList()

    /**
     * Local items go to the local section whether or not they are directories. Other non-category
     * items go to the other section, and category items to the category section. A null collection only
     * triggers a refresh.
     */
    fun addAll(files: Collection<ShortUploadItem>?) {
        when (files != null) {
            true ->
                files.forEach {
                    when {
                        it.isLocal -> localData.add(it)
                        !it.isCategory -> otherEntries.add(it)
                        else -> category.add(it)
                    }
                }
            else -> {
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Unlike addAll, a local item reaches the local section only if it is also a directory; a
     * local non-category file goes to the other section. A null item is ignored without a refresh.
     */
    fun add(item: ShortUploadItem?) {
        when (item != null) {
            true -> {
                if (item.isDirectory() && item.isLocal) {
                    localData.add(item)
                } else if (!item.isCategory) {
                    otherEntries.add(item)
                } else {
                    category.add(item)
                }
                notifyDataSetChanged()
            }
            else -> {}
        }
    }

    /**
     * All three lists are cleared first, so the collection replaces the contents. A null
     * collection leaves the adapter empty but still refreshes.
     */
    fun update(files: Collection<ShortUploadItem>?) {
        localData.clear()
        category.clear()
        otherEntries.clear()
        when (files != null) {
            true ->
                files.forEach {
                    when {
                        it.isDirectory() && it.isLocal -> localData.add(it)
                        !it.isCategory -> otherEntries.add(it)
                        else -> category.add(it)
                    }
                }
            else -> {
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Header rows (type 1) are disabled, so the grid does not treat them as selectable items.
     */
    override fun isEnabled(position: Int): Boolean {
        return getItemViewType(position) != 1
    }

    private fun getGroupView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        if (convertView == null) {
            val inflater = LayoutInflater.from(context)
            convertView = inflater.inflate(R.layout.fragment_local_upload_group_item, parent, false) as View
        }
        // The first row, or any header on a pad, drops the dash line entirely. Other headers keep
        // it INVISIBLE, so the row keeps its height.
        convertView!!.findViewById<View>(R.id.fragment_local_upload_group_item_dashline).visibility =
            if (position == 0 || isPad) View.GONE else View.INVISIBLE
        val itemName = convertView!!.findViewById<TextView>(R.id.fragment_local_upload_group_item_name)
        // For a header position getItem returns the section title string.
        val name = getItem(position)
        itemName.text = name?.toString()

        // Group headers must never stay checked
        if (parentView.isItemChecked(position)) {
            LogUtil.w(TAG, "group can not be checked")
            parentView.setItemChecked(position, false)
        }

        return convertView
    }

    private fun getChildView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        if (convertView == null) {
            val inflater = LayoutInflater.from(context)
            convertView =
                inflater.inflate(R.layout.fragment_cloud_scan_list_item, parent, false) as View
        }

        // Off pads the divider is always hidden. On pads it is hidden only on the last row of the
        // local or category section.
        convertView!!.findViewById<View>(R.id.file_item_line).visibility =
            if (!isPad || position == localRange().last || position == categoryRange().last) View.GONE else View.VISIBLE

        // A position that does not map to a ShortUploadItem gets the inflated or recycled view
        // back unbound.
        val entry = getItem(position) as? ShortUploadItem ?: return convertView

        var objForGVA: Any? = null
        if (entry.isLocal) {
            objForGVA = entry.localFile
        } else if (entry.isCategory) {
            objForGVA = entry.categoryEntry
        } else {
            objForGVA = entry.otherEntry
        }
        // The keyed tag holds the local file, category entry or other entry. It is tested in the
        // same order as the sections, so isLocal wins over isCategory. The holder uses the plain
        // tag set below.
        convertView.setTag(R.id.gridview_clicked_tag, objForGVA)

        // A new holder is built on every call, even for a recycled view, replacing the one stored
        // in its tag.
        val holder = ViewHolder(parentView, convertView!!, context)
        convertView!!.tag = holder
        holder.bindData(entry, position)
        return convertView
    }

    private fun getOtherCategoryView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        if (convertView == null) {
            val inflater = LayoutInflater.from(context)
            convertView = inflater.inflate(R.layout.category_item, parent, false) as View
        }
        val item = getItem(position)
        // Only items flagged isOther are bound; anything else returns the view unchanged.
        val otherItem = when {
            item is ShortUploadItem && item.isOther -> item
            else -> return convertView
        }

        convertView!!.setTag(R.id.gridview_clicked_tag, otherItem.otherEntry)
        (convertView.findViewById<View>(R.id.category_image) as ImageView).setImageResource(otherItem.otherEntry!!.entryImageId)
        (convertView.findViewById<View>(R.id.category_name) as TextView).text =
            otherItem.getName(context)
        (convertView.findViewById<View>(R.id.category_desc) as TextView).text =
            otherItem.getDesc(context)
        convertView.findViewById<View>(R.id.file_item_line).visibility =
            if (!isPad || position == otherCategoryRange().last) View.GONE else View.VISIBLE

        // Each bind replaces the click listener on a recycled view. Clicks on non-directory items
        // do nothing.
        convertView.setOnClickListener {
            when {
                otherItem.isDirectory() -> mOnItemClickListener?.onItemClick(it, position)
                else -> {
                }
            }
        }

        return convertView
    }

    /**
     * Example with 2 local, 3 category and 1 other item: positions 1-2 and 4-6 give BaseAdapter's
     * default type 0, position 8 gives 2, and headers 0, 3 and 7 fall through to 1.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            (position in localRange()) || (position in categoryRange()) -> super.getItemViewType(
                position
            )
            (position in otherCategoryRange()) -> 2
            else -> 1
        }
    }

    /**
     * Matches the three values getItemViewType returns: 0, 1 and 2.
     */
    override fun getViewTypeCount(): Int {
        return 3
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        return when (getItemViewType(position)) {
            0 -> getChildView(position, convertView, parent)
            1 -> getGroupView(position, convertView, parent)
            2 -> getOtherCategoryView(position, convertView, parent)
            else -> throw RuntimeException("do not support other type")
        }
    }

    /**
     * The local header sits at 0. An empty local list gives 1..0, an empty range, so the next
     * section takes over position 0.
     */
    private fun localRange(): IntRange {
        return 1..localData.size
    }

    private fun categoryRange(): IntRange {
        // With 2 local and 3 category items this gives 4..6, after the category header at 3. With
        // no local items the header moves to 0 and rows start at 1.
        val start = if (localData.isEmpty()) 1 else localData.size + 2
        val end = if (localData.isEmpty()) category.size else localData.size + 1 + category.size

        return start..end
    }

    private fun otherCategoryRange(): IntRange {
        // Start skips the local block and the category block, each counted with its header, plus
        // this section's own header: 3 + 4 + 1 = 8 in the 2/3/1 example. With no other items, end
        // falls below start and the range is empty.
        val start = (if (localData.isEmpty()) 0 else localData.size + 1) + (if (category.isEmpty()) {
            0
        } else {
            category.size + 1
        }) + 1
        val end = count - 1
        return start..end
    }

    /**
     * Row ranges are tested before headers. Any position that matches neither a row nor the local
     * or category header gets the other section's title.
     */
    override fun getItem(position: Int): Any {
        return when {
            (position in localRange()) -> localData[position - 1]
            (position in categoryRange()) -> category[position - categoryRange().first]
            (position in otherCategoryRange()) -> otherEntries[position - otherCategoryRange().first]
            (position == localRange().first - 1 && !localRange().isEmpty()) -> context.getString(
                R.string.short_view_local_path
            )
            (!categoryRange().isEmpty() && position == categoryRange().first - 1) -> context.getString(
                R.string.category
            )
            else -> context.getString(R.string.title_browse_by_path)
        }
    }

    /**
     * For 2 local, 3 category and 1 other item this gives 3 + 4 + 2 = 9.
     */
    override fun getCount(): Int {
        // Every non-empty section adds one header row
        val localCount = if (localData.isEmpty()) 0 else localData.size + 1
        val categoryCount = if (category.isEmpty()) 0 else category.size + 1
        val otherCount = if (otherEntries.isEmpty()) 0 else otherEntries.size + 1
        return localCount + categoryCount + otherCount
    }

    /**
     * Ids equal positions, so an item's id changes whenever an earlier section grows or shrinks.
     */
    override fun getItemId(position: Int) = position.toLong()

    /**
     * Null until set, in which case directory clicks are silently dropped.
     */
    private var mOnItemClickListener: OnItemClickListener? = null

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.mOnItemClickListener = listener
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)

        fun onCheckBoxClick(position: Int, isChecked: Boolean)//checkBox处理
    }


    inner class ViewHolder(
        private val gridView: FmGridView,
        private val convertView: View,
        imageLoader: Context
    ) :
        FileListHolder(gridView, convertView, imageLoader) {

        /**
         * bindFileInfo gets no file. The icon is then forced to the local directory image, name
         * and description come from the item, and the checkbox is disabled. A root click on a
         * directory reports convertView, not the clicked view.
         */
        fun bindData(item: ShortUploadItem?, position: Int) {
            bindFileInfo(null, position)
            fileIcon?.setImageResource(R.drawable.ic_file_dir_local)
            fileName?.text = item?.getName(mContext)
            fileInfo?.text = item?.getDesc(mContext) ?: null
            checkBox?.isEnabled = false
            mRootView.setOnClickListener {
                if (item != null && item.isDirectory()) {
                    mOnItemClickListener?.onItemClick(convertView, position)
                }
            }
        }

        override fun updateFileStatusView(
            fileStatusView: FileStatusView?,
            file: LcgFile?,
            isLocalFile: Boolean
        ) {
            // Always passes status 0, whatever file or local flag is given.
            fileStatusView?.setFileStatus(0)
        }
    }

    companion object {
        /**
         * Used as the log tag for the header-uncheck warning.
         */
        const val TAG = "LUploadAdapter"
    }
}
