/*
 * Shows video files of one storage as a two-column grid and persists the chosen sort order between
 * sessions. The sort choice is written to shared preferences by sort() and read back in
 * onActivityCreated. Each grid cell keeps a VideoGridHolder in its tag; binding fills icon, name,
 * info, modified time and upload status, then shows the video's duration. Durations are probed
 * with MediaPlayer on the IO dispatcher and cached by path in mVideoTime. The holder remembers the
 * path it last bound, so a late probe result is not written into a recycled cell.
 */
package com.lenovo.leos.cloud.sync.clouddisk

import android.app.Activity
import android.content.Context
import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.FileInfo
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.IStorage
import com.lenovo.leos.cloud.sync.clouddisk.utils.SortHelper
import com.lenovo.leos.cloud.sync.common.widget.RoundProgress
import com.syteza.filemanager.sync.LcgFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.util.Collections

class VideoFragment : AStorageDetailFragment() {
    companion object {
        private const val TAG: String ="VideoFragment"
        private const val VIDEO_NUM_COLUMNS: Int = 2

        @Throws(IOException::class)
        fun getVideoTime(file: FileInfo): Long {
            val mediaPlayer = MediaPlayer()
            try {
                mediaPlayer.setDataSource(file.filePath)
                mediaPlayer.prepare()
                return mediaPlayer.getDuration().toLong()
            } finally {
                mediaPlayer.release()
            }
        }

        /**
         * Picks the shortest form for the length. For example, 0 or negative gives "00:00", 45
         * gives "00:45", 125 gives "02:05", and 3725 gives "01:02:05" (3725/3600 = 1, 125/60 = 2,
         * 3725%60 = 5).
         */
        fun formatSeconds(seconds: Long): String {
            return if (seconds <= 0) {
                "00:00"
            } else {
                if (seconds < 60)
                    String.format("00:%02d", seconds % 60)
                else if (seconds < 60 * 60)
                    String.format("%02d:%02d", seconds / 60, seconds % 60)
                else
                    String.format("%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60)
            }
        }
    }

    init {
        // Set in init so the MIME pattern is in place before any lifecycle callback runs.
        mShareType = "video/*"
    }
    /**
     * These two keys live in the "Perference.Setting" file: sort() writes them and
     * onActivityCreated reads them back.
     */
    private val SETTING_SORTBY = "setting.video.sortby"
    private val SETTING_DESCORDER = "setting.video.descorder"

    /**
     * Maps a file path to its formatted duration. An empty string records a failed probe, and
     * because updateFileTime treats any present entry as a hit, that file is not probed again.
     */
    var mVideoTime: MutableMap<String, String> = Collections.synchronizedMap(hashMapOf<String, String>())

    override fun getStorageName(): IStorage.Name = IStorage.Name.VIDEO

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val setting = requireActivity().getSharedPreferences("Perference.Setting", Context.MODE_PRIVATE)
        // The stored ordinal indexes SortBy.values(). The current mSortBy is the default, so on a
        // first run the sort stays as it is; mSortBy must therefore be non-null here.
        mSortBy = SortHelper.SortBy.values()[setting.getInt(SETTING_SORTBY, mSortBy!!.ordinal)]
        mDescOrder = setting.getBoolean(SETTING_DESCORDER, mDescOrder)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = super.onCreateView(inflater, container, savedInstanceState)
        // Two columns match the even/odd margin choice in updateFileIconMargin. mFileListView is
        // expected to be set by super.onCreateView.
        mFileListView!!.numColumns = VIDEO_NUM_COLUMNS
        mFileListView!!.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        mFileListView!!.verticalSpacing =
            resources.getDimensionPixelSize(R.dimen.list_video_divider_height)
        mFileListView!!.horizontalSpacing = 0
        return rootView
    }

    override fun sort(by: SortHelper.SortBy, desc: Boolean) {
        // Saves the choice synchronously with commit before delegating, so the next
        // onActivityCreated restores it.
        val setting = mContext.getSharedPreferences("Perference.Setting", Context.MODE_PRIVATE)
        val editor = setting.edit()
        editor.putInt(SETTING_SORTBY, by.ordinal)
        editor.putBoolean(SETTING_DESCORDER, desc)
        editor.commit()
        super.sort(by, desc)

    }

    protected override fun onGetItemView(
        activity: Activity,
        position: Int,
        convertView: View?,
        parent: ViewGroup
    ): View {
        var convertView = convertView
        // A new view gets its holder once, stored in its tag. Recycled views reuse that holder and
        // are simply rebound.
        if (convertView == null) {
            convertView = activity.layoutInflater.inflate(R.layout.item_video_grid, parent, false)
            convertView!!.setTag(VideoGridHolder(convertView))
        }
        val holder = convertView.getTag() as VideoGridHolder
        val files = mCurrentFiles
        // When the position is outside the current list, the cell is returned unchanged and keeps
        // whatever it showed before.
        if (files != null && !files.isEmpty() && position < files.size) {
            val file = files[position]
            holder.bindFileInfo(file, position)
        }
        return convertView

    }

    override fun getDefaultIcon(isDir: Boolean, path: String): Int {
        return R.drawable.no_video
    }

    /**
     * Caches one cell's child views and binds a FileInfo to them. The duration text is the only
     * part filled asynchronously.
     */
    inner class VideoGridHolder(var convertView: View) {
        var mFileIcon: ImageView = convertView.findViewById(R.id.file_icon)
        var mFileTime: TextView
        var mFileName: TextView
        var mModifiedTime: TextView
        var mFileInfo: TextView
        var mThumbCover: View
        var mFileCheckbox: CheckBox
        var mRoundProgress: RoundProgress
        var mIvOnServer: ImageView
        // The path whose duration this cell shows; a late result for another path is not shown.
        var mTimePath: String? = null

        init {
            mFileTime = convertView.findViewById(R.id.tv_file_time)
            mFileName = convertView.findViewById(R.id.file_name)
            mModifiedTime = convertView.findViewById(R.id.file_modified_time)
            mFileInfo = convertView.findViewById(R.id.file_info)
            mThumbCover = convertView.findViewById(R.id.file_cover)
            mFileCheckbox = convertView.findViewById(R.id.file_checkbox)
            mRoundProgress = convertView.findViewById(R.id.file_grid_progress)
            mIvOnServer = convertView.findViewById(R.id.iv_file_on_server_file)
        }

        fun bindFileInfo(file: FileInfo, position: Int) {
            updateFileIconMargin(position)
            updateGridCheckbox(convertView, mFileCheckbox, mThumbCover, position)
            updateFileIcon(mFileIcon, file, R.drawable.no_video)
            updateFileName(mFileName, file, position)
            updateFileInfo(mFileInfo, file)
            updateFileTime(mFileTime, file)
            updateFileModifiedTime(mModifiedTime, file)
            updateGridFileStatus(file)
        }



        private fun updateFileIconMargin(position: Int) {
            val layoutParams = mFileIcon.layoutParams as ViewGroup.MarginLayoutParams
            // Even positions sit in the left column and odd ones in the right, so each side gets
            // its own margins.
            if (position % 2 == 0) {
                layoutParams.leftMargin = resources.getDimensionPixelOffset(R.dimen.list_video_grid_left_item_margin_left)
                layoutParams.rightMargin = resources.getDimensionPixelOffset(R.dimen.list_video_grid_left_item_margin_right)
            } else {
                layoutParams.leftMargin = resources.getDimensionPixelOffset(R.dimen.list_video_grid_right_item_margin_left)
                layoutParams.rightMargin = resources.getDimensionPixelOffset(R.dimen.list_video_grid_right_item_margin_right)
            }
            mFileIcon.layoutParams = layoutParams
        }


        private fun updateGridFileStatus(file: FileInfo) {
            // Directories have no upload status, so their status views are left as they are.
            if (file.isDir) return

            // A file waiting to upload or uploading shows the progress ring with its percentage.
            // Any other status hides both the ring and the on-server marker.
            if (file.status == LcgFile.FileStatus.WAIT_UP || file.status == LcgFile.FileStatus.UPLOADING) {
                mIvOnServer.visibility = View.GONE
                mRoundProgress.visibility = View.VISIBLE
                mRoundProgress.setMidDrawable(R.drawable.item_icon_progress_mid_upload)
                mRoundProgress.setProgress(file.progress)
            } else {
                mRoundProgress.visibility = View.GONE
                mIvOnServer.visibility = View.GONE

            }

        }

        private fun updateFileTime(mFileTime: TextView, file: FileInfo) {
            // This is recorded before any lookup, so a probe still pending for this cell's
            // previous file sees the mismatch and skips the view.
            mTimePath = file.filePath
            val time = mVideoTime[file.filePath]
            if (time != null) {
                // Trim leading and trailing whitespace/control characters
                val str: CharSequence = time
                var st: Int = 0
                var end: Int = str.length - 1
                var punctSt: Boolean = false

                // Advances st past leading characters at or below 0x20, then moves end back past
                // trailing ones. For example, " 01:05 " ends with st = 1 and end = 5, giving
                // "01:05". For an empty string end is -1, the loop never runs and the result is
                // "".
                while (st <= end) {
                    val punct = str[if (punctSt) end else st].code <= 0x20
                    if (!punctSt) {
                        if (!punct) punctSt = true
                        else st++
                    } else {
                        if (!punct)
                            break
                        end--
                    }

                }
                mFileTime.text = str.subSequence(st, end + 1).toString()

                return
            }

            // Runs only while the fragment's lifecycle is at least STARTED, and the player is
            // prepared on the IO dispatcher. The result is cached so that later binds of the same
            // path take the branch above.
            mFileTime.text = ""
            lifecycleScope.launchWhenStarted {
                try{
                    val d = withContext(Dispatchers.IO) { getVideoTime(file) }
                    // The duration is in milliseconds. For example, 125400 ms gives 125 s, which
                    // is shown as "02:05".
                    val formatted = formatSeconds(d / 1000)

                   // The view is updated only if the cell still shows this file. The cache is
                   // filled either way, so a later bind finds the value.
                   if (mTimePath == file.filePath) mFileTime.text = formatted
                    mVideoTime[file.filePath] = formatted
                }
                catch (e:Exception){
                    LogUtil.e(TAG,e.toString())
                    if (mTimePath == file.filePath) mFileTime.text = ""
                    // The failure is cached as an empty string, so later binds show a blank
                    // without probing again.
                    mVideoTime[file.filePath] = ""
                }

           }
        }

    }

    override fun onListItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        LogUtil.d(TAG, "onListItemClick :: ")
        val file = mCurrentFiles!![position]
       // Before the file opens, the grid's first visible position is stored in posMap under the
       // file's path.
       val posMap = posMap
        posMap[file.filePath] = mFileListView!!.firstVisiblePosition
        doOpenFile(file)

    }


}
