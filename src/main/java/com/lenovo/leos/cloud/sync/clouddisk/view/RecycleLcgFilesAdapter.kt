/*
 * Adapts a recycle-bin file map, keyed by group and held newest key first, into one flat list
 * where each group takes a header row followed by its files. getCount, getItem and getItemViewType
 * all walk the groups in the same order, so a position maps to a header or to a file the same way
 * in each. getView draws headers here and hands file rows to the base adapter. List rows swap the
 * shown date for the file's deletion time.
 */
package com.lenovo.leos.cloud.sync.clouddisk.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.clouddisk.model.FileGridHolder
import com.lenovo.leos.cloud.sync.clouddisk.model.FileListHolder
import com.lenovo.leos.cloud.sync.clouddisk.utils.ConversionUtils
import com.lenovo.leos.cloud.sync.common.widget.FmGridView
import com.syteza.filemanager.sync.LcgFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TreeMap

class RecycleLcgFilesAdapter(gridView: FmGridView): LcgFilesAdapter(gridView) {
    // Newest group first
    private val groups = TreeMap<Long, MutableList<LcgFile>> { o1, o2 -> o2.compareTo(o1) }
    /**
     * Lazy, so the pattern is read from context only when the first header is bound.
     */
    private val dateFormat by lazy { SimpleDateFormat(context.getString(R.string.recyle_date_format)) }
    private val yearFormat by lazy { SimpleDateFormat(context.getString(R.string.recyle_year_format)) }

    fun addAll(fileGroup: TreeMap<Long, MutableList<LcgFile>>?) {
        // Replaces the whole content; a null map leaves the adapter empty.
        groups.clear()
        fileGroup?.let { groups.putAll(it) }
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        // Each group adds one header row, e.g. groups of 2 and 1 files give 3 + 2 = 5 rows.
        return groups.values.sumBy {
            it.size
        } + groups.size
    }

    override fun getItem(position: Int): Any {
        var pos = 0
        // With groups of 2 and 1 files, position 0 is the first group's header, 1 and 2 are its
        // files, 3 is the second header and 4 its file.
        for (entry in groups) {
            if (position > pos && position <= pos + entry.value.size)
                return entry.value[position - pos - 1]
            if (position == pos) {
                // A header row returns its group's first file, whose deletion time and remaining
                // days label the header.
                return entry.value[0]
            }
            pos += entry.value.size + 1
        }
        // Positions past the last row yield a non-LcgFile, which the views skip.
        return ""
    }

    override fun isEnabled(position: Int): Boolean {
        // Only file rows respond to clicks; headers do not.
        return getItemViewType(position) == 0
    }

    /**
     * 0 表示一般item
     * 1 表示日期分组item
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return 1
        }
        var pos = 0
        for (entry in groups.values) {
            // Skips the current group's header, so pos is the index of its first file.
            pos ++
            if (position >= pos && position < pos + entry.size) {
                return 0
            } else if (position == pos + entry.size) {
                return 1
            }
            pos += entry.size
        }
        throw RuntimeException("getItemViewType $pos")
    }

    override fun getViewTypeCount(): Int {
        return 2
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        if (getItemViewType(position) == 1) {
            // Recycling reuses only views of the same view type, so a reused view here is already
            // a header layout.
            val groupView = convertView ?: LayoutInflater.from(context).inflate(R.layout.recycle_item_group, parent, false)
            // The top margin is hidden only for the first header, at the top of the list.
            groupView.findViewById<View>(R.id.recycle_item_group_margin_top).visibility = if (position > 0) View.VISIBLE else View.GONE
            val file = getItem(position) as? LcgFile
            if (file != null) {
                groupView.findViewById<TextView>(R.id.recycle_item_group_date).text = dateFormat.format(Date(file.deletedTime))
                groupView.findViewById<TextView>(R.id.recycle_item_group_year).text = yearFormat.format(Date(file.deletedTime))
                groupView.findViewById<TextView>(R.id.recycle_item_group_deadline).text = context.getString(R.string.recyle_deadline, file.remainDays)
            }
            return groupView
        }
        return super.getView(position, convertView, parent)
    }

    override fun createListView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: RecycleFileListHolder
        // A recycled view is reused only if it already holds this holder type; otherwise a fresh
        // row is inflated.
        val view = if (convertView == null || convertView.tag !is RecycleFileListHolder) {
            val itemView: View = LayoutInflater.from(context).inflate(R.layout.fragment_cloud_scan_list_item, parent,
                    false)
            holder = RecycleFileListHolder(gridView, itemView, context)
            itemView.tag = holder
            itemView
        } else {
            holder = convertView.tag as RecycleFileListHolder
            convertView
        }
        val file = getItem(position) as? LcgFile
        file?.let {
            holder.bindFileInfo(file, position)
        }
        return view
    }

    override fun createGridView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: FileGridHolder
        // As in the list case, a recycled view is kept only when its tag is a FileGridHolder.
        val view = if (convertView == null || convertView.tag !is FileGridHolder) {
            val itemView = LayoutInflater.from(context).inflate(R.layout.fragment_cloud_scan_grid_item, parent, false)
            holder = FileGridHolder(gridView, itemView, context)
            itemView.tag = holder
            itemView
        } else {
            holder = convertView.tag as FileGridHolder
            convertView
        }
        val file = getItem(position) as? LcgFile
        file?.let {
           holder.bindFileInfo(file, position)
        }
        return view
    }

    private class RecycleFileListHolder(gridView: FmGridView, convertView: View, context: Context): FileListHolder(gridView, convertView, context) {
        override fun updateFileModifiedTime(mDate: TextView?, fileInfo: LcgFile?) {
            // A null file clears and hides the date field.
            fileInfo ?: kotlin.run {
                mDate?.text = ""
                mDate?.visibility = View.GONE
                return
            }
            mDate?.visibility = View.VISIBLE
            // Shows when the file was deleted rather than when it was modified.
            mDate?.text = ConversionUtils.millisToUTCDate(fileInfo.deletedTime)
        }
    }

}
