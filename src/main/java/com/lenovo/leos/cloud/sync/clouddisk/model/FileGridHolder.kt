/*
 * Fills one grid cell's views from an LcgFile: checkbox, name, date, size, video badge, icon or
 * thumbnail, server flags and a download progress ring. The views are looked up once when the
 * holder is created, and bindFileInfo refreshes all of them each time the cell is reused.
 * bindFileInfo reads the grid's edit mode first, because the checkbox and name steps depend on it.
 * The progress ring is shown or hidden in updateFileIcon, while its value is set in
 * updateFileTransferProgress.
 */
package com.lenovo.leos.cloud.sync.clouddisk.model

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.clouddisk.controller.FileIcon
import com.lenovo.leos.cloud.sync.clouddisk.utils.ConversionUtils
import com.lenovo.leos.cloud.sync.common.widget.FmGridView
import com.lenovo.leos.cloud.sync.common.widget.RoundProgress
import com.syteza.filemanager.sync.LcgFile
import com.syteza.filemanager.sync.inter.LcgFileType

/*单个文件图标的布局view绑定holder
* */
open class FileGridHolder(gridView: FmGridView, convertView: View, context: Context?) {

    companion object {
        const val TAG = "FileGridHolder"
    }

    private val mGridView = gridView
    private val mRootView = convertView
    /**
     * Any of these views may be null if the layout lacks that id; every use goes through ?. so a
     * missing view is skipped.
     */
    private val checkBox: CheckBox? = convertView.findViewById(R.id.file_checkbox)
    private val ivFile: ImageView? = convertView.findViewById(R.id.file_image)
    private val tvName: TextView? = convertView.findViewById(R.id.file_name)

    private val tvTime: TextView? = convertView.findViewById(R.id.file_time)
    private val tvCount: TextView? = convertView.findViewById(R.id.file_count)
    private val ivFolderServerFlag: ImageView? = convertView.findViewById(R.id.iv_file_on_server_folder)
    private val ivFileServerFlag: ImageView? = convertView.findViewById(R.id.iv_file_on_server_file)

    private val ivFlagVideo: ImageView? = convertView.findViewById(R.id.iv_file_video)
    private var rpDownload: RoundProgress? = convertView.findViewById(R.id.file_grid_progress)

    private var mIsActionMode: Boolean = false  // 当前是否处于编辑模式

    /**
     * Must be non-null by the time a cell is bound, since updateFileIcon dereferences it with !!.
     */
    var mContext: Context? = context

    fun bindFileInfo(file: LcgFile, position: Int){
        // Must be read before the two calls below, which decide the checked and marquee state from
        // it.
        mIsActionMode = mGridView.isInEditMode()
        updateGridCheckbox(mRootView, checkBox, position)
        updateFileName(file, position)
        // Directories get a blank date and size; files show the modified time with month and day
        // not zero-padded.
        tvTime?.text = if (file.isDirectory) {
            ""
        } else {
            ConversionUtils.millisToUTCDate(file.timeModified, "yyyy-M-d")
        }

        tvCount?.text = if (file.isDirectory) {
            ""
        } else {
            ConversionUtils.formatFileSize(mRootView.context, file.size, 1)
        }

        ivFlagVideo?.visibility = if (file.fileType == LcgFileType.VIDEO ){
            View.VISIBLE
        }else{
            View.GONE
        }

        // 图标需要考虑缩略图
        updateFileIcon(file, R.drawable.ic_image)
        // 进度
        updateFileTransferProgress(file)
    }

    /**
     * A TextView only runs its marquee while selected, so the name scrolls only for a checked item
     * in edit mode and is otherwise cut with a trailing ellipsis.
     */
    private fun updateFileName(item: LcgFile, position: Int) {
        tvName?.run {
            text = item.name
            isSelected = mIsActionMode && mGridView.isItemChecked(position)
            ellipsize = if (isSelected) {
                TextUtils.TruncateAt.MARQUEE
            } else {
                TextUtils.TruncateAt.END
            }
        }
    }

    /**
     * Outside edit mode, the checkbox is cleared and the root view's clicked tag is reset to
     * false. Because the box is visible only when checked, INVISIBLE keeps its layout space.
     */
    private fun updateGridCheckbox(convertView: View, checkBox: CheckBox?, position: Int) {
        checkBox?.run {
            if (mIsActionMode) {
                val checked = mGridView.isItemChecked(position)
                LogUtil.d(TAG, "onGetItemView :: $position checked = $checked")
                isChecked = checked
            } else {
                isChecked = false
                convertView.setTag(R.id.gridview_clicked_tag, false)
            }
            visibility = if (isChecked) View.VISIBLE else View.INVISIBLE
        }
    }

    /**
     * Images and videos with a non-empty thumbUrl load that thumbnail center-cropped, showing
     * defaultIconId until it arrives; everything else gets a static icon chosen by getDefaultIcon.
     */
    private fun updateFileIcon(item: LcgFile, defaultIconId: Int) {
        ivFile?.run {
            if ((item.fileType == LcgFileType.IMAGE || item.fileType == LcgFileType.VIDEO) && !TextUtils.isEmpty(item.thumbUrl)) {
                Glide.with(mContext!!)
                        .load(item.thumbUrl)
                        .centerCrop()
                        .placeholder(defaultIconId)
                        .into(this)
            } else {
                Glide.with(mContext!!)
                        .load(getDefaultIcon(item.isDirectory, item.name))
                        .into(this)
            }
        }
        // 文件夹常显服务器标识
        if (item.isDirectory) {

            // Folders always show the folder server flag and never the file flag, whatever their
            // status.
            ivFolderServerFlag?.visibility = View.VISIBLE
            ivFileServerFlag?.visibility = View.GONE

        } else {

            ivFolderServerFlag?.visibility = View.GONE

            // ON_SERVER shows the file flag, WAIT_DOWN and DOWNLOADING show the progress ring
            // instead, and any other status hides both.
            when (item.status) {

                LcgFile.FileStatus.ON_SERVER -> {

                    rpDownload?.visibility = View.GONE
                    ivFileServerFlag?.visibility = View.VISIBLE

                }
                LcgFile.FileStatus.WAIT_DOWN, LcgFile.FileStatus.DOWNLOADING -> {

                    rpDownload?.visibility = View.VISIBLE
                    ivFileServerFlag?.visibility = View.GONE
                }
                else -> {

                    rpDownload?.visibility = View.GONE
                    ivFileServerFlag?.visibility = View.GONE
                }
            }
        }
    }

    private fun getDefaultIcon(isDir: Boolean, name: String): Int {
        return if (isDir) {
            R.drawable.ic_file_dir
        } else {
            // File icons are chosen from the file name alone.
            FileIcon.getIconIdByFileName(name)
        }
    }


    /**
     * update progress
     */
    private fun updateFileTransferProgress(item: LcgFile?){

        // Null items and directories leave the ring untouched; for files the value is set even
        // while updateFileIcon has hidden the ring.
        if (item == null) return
        if (item.isDirectory) return
        rpDownload?.setProgress(item.progress)
    }


}
