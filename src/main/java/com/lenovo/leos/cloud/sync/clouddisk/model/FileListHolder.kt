/*
 * Binds one file entry, given as an LcgFile, to the child views of a reused list or grid row. The
 * constructor looks up the row's views once, and bindFileInfo refreshes them all on each bind.
 * bindFileInfo first reads the grid's edit mode into mIsActionMode, and the checkbox, name
 * highlight and status updates all depend on that value. Grid position is used only to ask
 * FmGridView whether the row is checked. Subclasses can override the open update methods to change
 * how size, status, time or icon are shown.
 */
package com.lenovo.leos.cloud.sync.clouddisk.model

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.clouddisk.controller.FileIcon
import com.lenovo.leos.cloud.sync.clouddisk.utils.ConversionUtils
import com.lenovo.leos.cloud.sync.common.widget.FileStatusView
import com.lenovo.leos.cloud.sync.common.widget.FmGridView
import com.syteza.filemanager.sync.LcgFile
import com.syteza.filemanager.sync.inter.LcgFileType

open class FileListHolder(var mGridView: FmGridView, convertView: View, context: Context) {

    var mRootView: View
    var checkBox: CheckBox? = null
    var fileStatusView: FileStatusView? = null
    var fileIcon: ImageView? = null
    var fileName: TextView? = null
    var fileComment: TextView? = null
    var modifiedTime: TextView? = null
    var mContext: Context
    var mIsActionMode: Boolean = false
    var filePath: String? = null
    var installedStatus: TextView? = null
    var fileInfo: TextView? = null
    var dirArrow: ImageView? = null
    var fileUp: ImageView? = null
    var fileDown: ImageView? = null
    val lineDivider: View?
    var ivFolderServerFlag: ImageView? = null

    var contentChanged: Boolean = false


    /**
     * findViewById returns null when the layout has no view with that id, so these fields are
     * nullable and every update reaches them through safe calls.
     */
    init {
        mContext = context
        mRootView = convertView
        fileIcon = convertView.findViewById(R.id.file_icon)
        fileName = convertView.findViewById(R.id.file_name)
        fileComment = convertView.findViewById(R.id.file_comment)
        modifiedTime = convertView.findViewById(R.id.file_modified_time)
        fileInfo = convertView.findViewById(R.id.file_info)
        dirArrow = convertView.findViewById(R.id.file_list_arrow)
        fileUp = convertView.findViewById(R.id.file_list_up)
        fileDown = convertView.findViewById(R.id.file_list_down)
        checkBox = convertView.findViewById(R.id.file_checkbox)
        fileStatusView = convertView.findViewById(R.id.file_list_status)
        installedStatus = convertView.findViewById(R.id.file_installed_status)
        lineDivider = convertView.findViewById(R.id.file_item_line)
    }

    /**
     * Order matters: mIsActionMode must be refreshed before the checkbox, name and status updates
     * read it. Otherwise a recycled row would show the previous bind's mode.
     */
    fun bindFileInfo(file: LcgFile?, position: Int, isLocalFile: Boolean = false) {
        mIsActionMode = mGridView.isInEditMode
        updateDivider(lineDivider)
        updateFileCheckbox(checkBox, position)
        updateFileIcon(file, R.drawable.ic_image)
        updateFileName(fileName, file, position)
        updateFileInfo(fileInfo, file)
        updateFileModifiedTime(modifiedTime, file)
        updateFileStatusView(fileStatusView, file, isLocalFile)
        updateFileTransferProgress(fileStatusView, file)
    }

    private fun updateFileName(fileName: TextView?, file: LcgFile?, position: Int) {
        fileName?.text = file?.name
        // The name is highlighted only in edit mode and only for rows the grid reports as checked,
        // so leaving edit mode clears any earlier highlight.
        fileName?.isSelected = mIsActionMode && mGridView.isItemChecked(position)
    }

    private fun updateFileTransferProgress(fileStatusView: FileStatusView?, file: LcgFile?) {
        // Only non-directory files push their progress value into the status view's progress bar.
        if (file == null || file.isDirectory) return
        val progress = fileStatusView?.progressView
        progress?.progress = file.progress
    }

    open fun updateFileInfo(fileInfo: TextView?, file: LcgFile?) {
        if (file == null) return

        // The parent view is hidden or shown along with the size text, so a folder row leaves no
        // empty container where the size would be.
        if (file.isDirectory) {
            fileInfo?.visibility = View.GONE
            (fileInfo?.parent as? View)?.visibility = View.GONE
        } else {
            fileInfo?.visibility = View.VISIBLE
            (fileInfo?.parent as? View)?.visibility = View.VISIBLE
            fileInfo?.text = ConversionUtils.formatFileSize(mRootView.context, file.size, 1)
        }
    }

    open fun updateFileStatusView(fileStatusView: FileStatusView?, file: LcgFile?, isLocalFile: Boolean = false) {
        if (file == null) return

        // Numeric status codes understood by FileStatusView
        if (!mIsActionMode) {
            if (file.isDirectory) {
                fileStatusView?.setFileStatus(0)
            } else {
                // Each status maps to a fixed code for FileStatusView. Any status not listed falls
                // back to 6, the same code as ON_SERVER.
                when (file.status) {
                    LcgFile.FileStatus.WAIT_UP -> fileStatusView?.setFileStatus(1)
                    LcgFile.FileStatus.WAIT_DOWN -> fileStatusView?.setFileStatus(2)
                    LcgFile.FileStatus.UPLOADING -> fileStatusView?.setFileStatus(4)
                    LcgFile.FileStatus.DOWNLOADING -> fileStatusView?.setFileStatus(5)
                    LcgFile.FileStatus.ON_SERVER -> fileStatusView?.setFileStatus(6)
                    else -> fileStatusView?.setFileStatus(6)
                }
            }
        } else {
            // In edit mode, every row, file or directory, gets code 3, whatever its transfer
            // status.
            fileStatusView?.setFileStatus(3)
        }
        // This runs in both modes, so the folder flag follows the directory check even while
        // editing.
        if (file.isDirectory) {
            ivFolderServerFlag?.visibility = View.VISIBLE
        } else {
            ivFolderServerFlag?.visibility = View.GONE
        }
    }

    protected fun updateFileCheckbox(checkBox: CheckBox?, position: Int) {
        // Leaving edit mode both unchecks and hides the box, so a reused row does not carry an old
        // check into the next edit session.
        if (mIsActionMode) {
            checkBox?.visibility = View.VISIBLE
            checkBox?.isChecked = mGridView.isItemChecked(position)
        } else {
            checkBox?.isChecked = false
            checkBox?.visibility = View.GONE
        }
    }

    fun updateDivider(divider: View?) {
        divider?.visibility = View.VISIBLE
    }

    open fun updateFileModifiedTime(modifiedTime: TextView?, file: LcgFile?) {
        // A missing file clears and hides the time. The other updates instead return early and
        // leave whatever the reused row last showed.
        if (file == null) {
            modifiedTime?.text = ""
            modifiedTime?.visibility = View.GONE
        } else {
            modifiedTime?.visibility = View.VISIBLE
            modifiedTime?.text = ConversionUtils.millisToUTCDate(file.timeModified)
        }
    }

    open fun updateFileIcon(file: LcgFile?,defaultIcon: Int) {
        if (fileIcon == null || file == null) return

        // A remote thumbnail is loaded only for images or videos with a non-empty thumbUrl, and
        // defaultIcon is shown while it loads. Every other case loads a bundled drawable id chosen
        // by getDefaultIcon. fileIcon was checked for null just above.
        if ((file.fileType == LcgFileType.IMAGE || file.fileType == LcgFileType.VIDEO) && !TextUtils.isEmpty(file.thumbUrl)) {
            Glide.with(mContext).load(file.thumbUrl).centerCrop().placeholder(defaultIcon).into(fileIcon!!)
        } else {
            Glide.with(mContext).load(getDefaultIcon(file.isDirectory, file.name)).into(fileIcon!!)
        }
    }

    /**
     * Directories always get the folder drawable. For a file, the icon is looked up from its name,
     * for example "a.pdf", by FileIcon.
     */
    protected fun getDefaultIcon(isDir: Boolean, name: String): Int {
        return if (isDir){
            R.drawable.ic_file_dir
        } else {
            FileIcon.getIconIdByFileName(name)
        }
    }



}
