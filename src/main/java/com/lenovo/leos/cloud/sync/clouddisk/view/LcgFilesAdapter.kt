/*
 * Backs a grid view of cloud-disk files by keeping a master list of every file it has been given
 * and a displayed subset shaped by the hidden-file setting, a text filter and sorting. updateFiles
 * and addFile feed the master list. hideFileIfNeed, the Filter and sort rebuild or reorder the
 * displayed list under a shared lock and then notify the view. getView picks a grid cell or a list
 * row from the current view style and selection mode, reusing recycled views whose tag holds the
 * matching holder type. Transfer progress is matched against displayed files by fileId and is
 * carried across a state save through a static list.
 */
package com.lenovo.leos.cloud.sync.clouddisk.view

import android.content.Context
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.GridView
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.clouddisk.model.FileGridHolder
import com.lenovo.leos.cloud.sync.clouddisk.model.FileListHolder
import com.lenovo.leos.cloud.sync.clouddisk.utils.ConversionUtils
import com.lenovo.leos.cloud.sync.clouddisk.utils.SortHelper
import com.lenovo.leos.cloud.sync.common.widget.FmGridView
import com.syteza.filemanager.sync.LcgFile
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

open class LcgFilesAdapter(
    protected val gridView: FmGridView
) : BaseAdapter(), Filterable {

    enum class ViewStyle {
        GRID_VIEW,
        LIST_VIEW
    }

    /**
     * Sort direction passed to SortHelper together with mSortBy; sort stores both, so addFile and
     * updateFiles re-sort with the last chosen order.
     */
    var desc = false
    /**
     * While true, getView builds list rows even in grid style, and changeViewStyle switches to
     * list.
     */
    private var isInSelectedMode = false

    protected val context: Context

    private var mFilter: Filter? = null
    /**
     * Lowercased text of the last published filter. addFile uses it so a new file appears only if
     * it matches, and hideFileIfNeed resets it to null.
     */
    private var mConstraint: String? = null
    /**
     * Lock taken when sort, hide, add, update and filter results rebuild or reorder mCurrentFiles.
     */
    private val mCurrentFilesLock = Any()
    private var viewStyle = ViewStyle.GRID_VIEW
    /**
     * Column count used in grid style; it is 4 until initViewStyle replaces it.
     */
    private var gridNumColumns: Int
    var mSortBy: SortHelper.SortBy = SortHelper.SortBy.Name

    init {
        context = gridView.getContext()
        gridNumColumns = 4
    }

    /**
     * Displayed subset; adapter positions index into this list.
     */
    private val mCurrentFiles: ArrayList<LcgFile> = ArrayList()
    /**
     * Every file from updateFiles and addFile, regardless of the hidden or filter state.
     * Copy-on-write iteration sees a snapshot, so performFiltering can loop over it while the UI
     * thread changes it.
     */
    private val mAllFiles: CopyOnWriteArrayList<LcgFile> = CopyOnWriteArrayList()

    /**
     * Selection mode changes which layout getView builds, so every row must be redrawn.
     */
    fun setSelectedMode(isInSelectedMode: Boolean) {
        this.isInSelectedMode = isInSelectedMode
        notifyDataSetChanged()
    }

    /**
     * Sorts both lists so the displayed order matches the order that later rebuilds copy from
     * mAllFiles.
     */
    fun sort(name: SortHelper.SortBy, desc: Boolean) {
        mSortBy = name
        this.desc = desc
        synchronized(mCurrentFilesLock) {
            SortHelper.sortLcgFiles(mCurrentFiles, mSortBy, desc)
        }
        SortHelper.sortLcgFiles(mAllFiles, mSortBy, desc)
        notifyDataSetChanged()
    }

    /**
     * Rebuilds mCurrentFiles from mAllFiles and drops any filter text. With hideIfNeed false and
     * init true, the displayed list is left as it is, because updateFiles has just filled it with
     * every file. Example: files "a" and ".b" with hideIfNeed true display only "a".
     */
    fun hideFileIfNeed(hideIfNeed: Boolean, init: Boolean = false) {
        mConstraint = null
        if (hideIfNeed) {
            synchronized(mCurrentFilesLock) {
                mCurrentFiles.clear()
                // files whose name starts with "." are treated as hidden
                for (file in this.mAllFiles) {
                    if (!file.name.startsWith(".")) {
                        mCurrentFiles.add(file)
                    }
                }
            }
        } else {
            if (!init) {
                synchronized(mCurrentFilesLock) {
                    mCurrentFiles.clear()
                    mCurrentFiles.addAll(mAllFiles)
                }
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Returns this so it can be chained. In list style the column count is stored for a later
     * switch, but the view shows one column: after initViewStyle(LIST_VIEW, 5), changeViewStyle
     * gives 5 columns.
     */
    fun initViewStyle(style: ViewStyle, gridNumColumns: Int = 3): LcgFilesAdapter {
        setViewStyle(style)
        this.gridNumColumns = gridNumColumns
        gridView.setNumColumns(if (style === ViewStyle.GRID_VIEW) gridNumColumns else 1)
        notifyDataSetInvalidated()
        return this
    }

    fun changeViewStyle() {
        // Toggles between the two styles, except that in selected mode it always lands on list,
        // even when the style is already list.
        setViewStyle(if (viewStyle === ViewStyle.GRID_VIEW || isInSelectedMode) ViewStyle.LIST_VIEW else ViewStyle.GRID_VIEW)
        gridView.setNumColumns(if (getViewStyle() === ViewStyle.LIST_VIEW) 1 else gridNumColumns)
        notifyDataSetInvalidated()
    }

    private fun setViewStyle(style: ViewStyle) {
        viewStyle = style
        setStretchMode(style)
    }

    /**
     * Grid uses a fixed column width from resources and spreads the spare space as spacing. List
     * lets its single column fill the width.
     */
    private fun setStretchMode(style: ViewStyle) {
        if (style === ViewStyle.GRID_VIEW) {
            gridView.columnWidth = context.resources.getDimension(R.dimen.list_item_grid_width).toInt()
            gridView.setStretchMode(GridView.STRETCH_SPACING)
        } else {
            gridView.columnWidth = GridView.AUTO_FIT
            gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH)
        }
    }

    /**
     * Adds to the master list, and to the displayed list only if the file passes the hidden rule
     * and the current filter; the following sort places it and notifies. Example: with filter
     * "doc" active, "Report.doc" is shown because its lowercased name contains "doc", while ".doc"
     * is shown only when hidden items are enabled.
     */
    fun addFile(lcgFile: LcgFile) {
        mAllFiles.add(lcgFile)
        val constraint = mConstraint
        if ((isHiddenItemShown || !lcgFile.name.startsWith(".")) &&
            (constraint.isNullOrEmpty() || filterMatch(lcgFile, constraint))) {
            synchronized(mCurrentFilesLock) {
                mCurrentFiles.add(lcgFile)
            }
        }
        sort(mSortBy, desc)
    }

    /**
     * Replaces all content. A null or empty array empties both lists. Otherwise everything is
     * copied to the displayed list and sorted, then hideFileIfNeed removes dot-files if the
     * setting hides them. If hidden files are shown, init=true keeps the full copy. Either way the
     * filter text is cleared.
     */
    fun updateFiles(files: Array<LcgFile>?) {
        if (files == null || files.isNullOrEmpty()) {
            mAllFiles.clear()
            synchronized(mCurrentFilesLock) {
                mCurrentFiles.clear()
            }
        } else {
            mAllFiles.clear()
            mAllFiles.addAll(files)
            synchronized(mCurrentFilesLock) {
                mCurrentFiles.clear()
                mCurrentFiles.addAll(mAllFiles)
            }
        }
        sort(mSortBy, desc)
        this.hideFileIfNeed(!isHiddenItemShown, true)
        notifyDataSetChanged()
    }

    /**
     * Read from shared preferences on every access, so a changed setting takes effect on the next
     * add, update or filter without any callback.
     */
    private val isHiddenItemShown: Boolean
        private get() {
            val sp = context.getSharedPreferences("Perference.Setting", Context.MODE_PRIVATE)
            return sp.getBoolean("Perference.Setting.ShowHidden", false)
        }

    fun getViewStyle(): ViewStyle {
        return viewStyle
    }

    /**
     * Positions index mCurrentFiles directly; a position outside its size throws
     * IndexOutOfBoundsException.
     */
    override fun getItem(position: Int): Any {
        return mCurrentFiles.get(position)
    }

    /**
     * The position is the id, so ids change whenever sorting or filtering reorders the list.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    public override fun getCount(): Int {
        return mCurrentFiles.size
    }

    /**
     * Only the file name is lowercased, so callers must pass an already lowercased constraint, as
     * performFiltering and addFile do. A constraint of "Doc" would never match "doc.txt".
     */
    private fun filterMatch(file: LcgFile, constraint: CharSequence): Boolean {
        return file.name.lowercase(Locale.ENGLISH).contains(constraint)
    }

    /**
     * Built once and cached in mFilter, so every call returns the same Filter.
     */
    override fun getFilter(): Filter {
        if (mFilter != null) {
            return mFilter!!
        }
        val filter = object : Filter() {
            // Runs on the Filter's worker thread. It reads only mAllFiles and returns a new list,
            // leaving mCurrentFiles for publishResults.
            override fun performFiltering(constraintP: CharSequence?): FilterResults {
                val results = FilterResults()
                val showHidden = isHiddenItemShown
                // A null or empty constraint returns every file of mAllFiles that the hidden rule allows.
                if (constraintP != null && constraintP.toString().length > 0) {
                    val constraint = constraintP.toString().lowercase(Locale.ENGLISH)
                    val filterList: MutableList<LcgFile> = CopyOnWriteArrayList()
                    for (file in mAllFiles) {
                        if ((showHidden || !file.name.startsWith(".")) && filterMatch(file, constraint)) {
                            filterList.add(file)
                        }
                    }
                    results.count = filterList.size
                    results.values = filterList
                } else {
                    val visibleList = mAllFiles.filter { showHidden || !it.name.startsWith(".") }
                    results.values = visibleList
                    results.count = visibleList.size
                }
                return results
            }

            // Runs on the UI thread. It stores the lowercased constraint for later addFile calls,
            // then replaces the displayed list. The results are not re-sorted; they keep the
            // mAllFiles order, which sort keeps in step.
            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                mConstraint = constraint?.toString()?.lowercase(Locale.ENGLISH)
                if (results != null && results.values != null) {
                    synchronized(mCurrentFilesLock) {
                        mCurrentFiles.clear()
                        mCurrentFiles.addAll(results.values as Collection<LcgFile>)
                    }
                } else {
                    synchronized(mCurrentFilesLock) { mCurrentFiles.clear() }
                }
                notifyDataSetChanged()
            }
        }
        mFilter = filter
        return filter
    }

    /**
     * Reuses convertView only when its tag is a FileGridHolder, because after a style switch a
     * recycled view may be a list row. Otherwise it inflates a grid cell and tags it with a new
     * holder.
     */
    open fun createGridView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var fileView: View
        var gridHolder: FileGridHolder
        val canReuse = convertView != null && convertView.tag is FileGridHolder
        if (canReuse) {
            fileView = convertView!!
            gridHolder = fileView.tag as FileGridHolder
        } else {
            fileView = LayoutInflater.from(context)
                .inflate(R.layout.fragment_cloud_scan_grid_item, parent, false)
            gridHolder = FileGridHolder(gridView, fileView, context)
            fileView.tag = gridHolder
        }
        val file = mCurrentFiles.get(position)
        gridHolder.bindFileInfo(file, position)
        return fileView
    }

    /**
     * Same reuse rule as createGridView, but for rows tagged with FileListHolder.
     */
    private fun createNormalListView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var fileView: View
        val holder: FileListHolder
        val canReuse = convertView != null && convertView.tag is FileListHolder
        if (canReuse) {
            fileView = convertView!!
            holder = fileView.tag as FileListHolder
        } else {
            fileView = LayoutInflater.from(context)
                .inflate(R.layout.fragment_cloud_scan_list_item, parent, false)
            holder = FileListHolder(gridView, fileView, context)
            fileView.tag = holder
        }
        val file = mCurrentFiles.get(position)
        holder.bindFileInfo(file, position)
        return fileView
    }

    private fun createSimpleListView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var fileView: View
        val holder: FileListHolder
        val canReuse = convertView != null && convertView.tag is FileListHolder
        if (canReuse) {
            fileView = convertView!!
            holder = fileView.tag as FileListHolder
        } else {
            fileView = LayoutInflater.from(context)
                .inflate(R.layout.fragment_cloud_scan_list_simple_item, parent, false)
            holder = FileListHolder(gridView, fileView, context)
            fileView.tag = holder
        }
        val file = mCurrentFiles.get(position)
        holder.bindFileInfo(file, position)
        return fileView
    }

    /**
     * Open so subclasses can supply another row; by default it builds the normal list row.
     */
    open fun createListView(position: Int, convertView: View?, parent: ViewGroup?): View {
        return createNormalListView(position, convertView, parent)
    }

    /**
     * Padding is set on the whole grid on every call: 24dp at the sides and 14dp at the top in
     * grid style, none in list style. In selected mode with grid style, the grid padding stays
     * while list rows are drawn.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val horizontalPadding =
            if (viewStyle === ViewStyle.GRID_VIEW) ConversionUtils.dp2px(
                context,
                24.0f
            ) else 0
        val verticalPadding =
            if (viewStyle === ViewStyle.GRID_VIEW) ConversionUtils.dp2px(
                context,
                14.0f
            ) else 0
        gridView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, 0)
        return if (viewStyle === ViewStyle.GRID_VIEW && !isInSelectedMode) {
            createGridView(position, convertView, parent)
        } else {
            createListView(position, convertView, parent)
        }
    }

    /**
     * Parcelable pair of a file id and its transfer progress, kept by onSaveState.
     */
    data class ItemSavedState(
        val uuid: String?,
        val progress: Double
    ) : Parcelable {
        /**
         * Fields are read in the order writeToParcel writes them: the string, then the double.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readDouble()) {
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(uuid)
            parcel.writeDouble(progress)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<ItemSavedState> {
            override fun createFromParcel(parcel: Parcel): ItemSavedState {
                return ItemSavedState(parcel)
            }

            override fun newArray(size: Int): Array<ItemSavedState?> {
                return arrayOfNulls(size)
            }
        }

    }

    companion object {
        /**
         * Static, so it is shared by all adapter instances and lasts as long as the process; each
         * onSaveState replaces its contents.
         */
        val StateSavedItems = ArrayList<ItemSavedState>()
    }

    /**
     * Records only displayed files that have a non-null fileId, storing them in StateSavedItems
     * rather than in outState.
     */
    fun onSaveState(outState: Bundle) {
        StateSavedItems.clear()
        for (file in mCurrentFiles) {
            val itemSavedState = if (file.fileId != null) {
                ItemSavedState(file.fileId, file.progress)
            } else {
                null
            }
            if (itemSavedState != null) {
                StateSavedItems.add(itemSavedState)
            }
        }
    }

    /**
     * Replays the saved progress onto the displayed files by id. Saved ids that no longer match a
     * file in mCurrentFiles are skipped.
     */
    fun onRestoreSavedState(savedState: Bundle?) {
        for (item in StateSavedItems) {
            updateFileTransferProgress(item.uuid, item.progress)
        }
    }

    /**
     * Locks on the adapter instance. A null or empty uuid returns at once. Every displayed file
     * with that id is updated, but nothing is notified, so the caller must refresh. Example:
     * "file:/x" at 100.0 becomes IDLE, and "abc" at 40.0 becomes DOWNLOADING.
     */
    @Synchronized
    fun updateFileTransferProgress(uuid: String?, progress: Double) {
        if (TextUtils.isEmpty(uuid)) {
            return
        }
        LogUtil.d(
            "LcgFilesAdapter",
            "updateFileTransferProgress uuid " + uuid + "  progress " + progress + " "
        )
        val size = mCurrentFiles.size
        if (size > 0) {
            for (i in 0 until size) {
                if (mCurrentFiles.get(i).fileId == uuid) {
                    mCurrentFiles.get(i).progress = progress
                    LogUtil.d(
                        "LcgFilesAdapter",
                        "updateFileTransferProgress " + mCurrentFiles.get(i).name + " uuid " + uuid + "  progress " + progress + " "
                    )
                    // ids starting with "file:" belong to local files being uploaded
                    if (progress >= 100.0) {
                        mCurrentFiles.get(i).status =
                            if (uuid!!.startsWith("file:")) LcgFile.FileStatus.IDLE else LcgFile.FileStatus.ON_SERVER
                    } else {
                        mCurrentFiles.get(i).status =
                            if (uuid!!.startsWith("file:")) LcgFile.FileStatus.UPLOADING else LcgFile.FileStatus.DOWNLOADING
                    }
                }
            }
        }
    }
}
