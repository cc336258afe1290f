/*
 * Shows a bottom panel that lets the user send the items checked in the presenter's list to a
 * cloud folder. The select button gathers the checked FileInfo items and stores them in
 * TempData.mChooseFiles. It then starts NStorageDetailActivity for a result through the attached
 * fragment. The fragment must forward its onActivityResult here, where the returned LcgFile
 * becomes the shown destination. The upload button passes that destination to the presenter. show
 * and hide animate the panel and, when scrollContent is set, move the list's bottom margin to
 * match the panel.
 */
package com.lenovo.leos.cloud.sync.clouddisk.view

import android.app.Activity
import android.content.Intent
import android.util.SparseBooleanArray
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.clouddisk.NStorageDetailActivity
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.FileInfo
import com.lenovo.leos.cloud.sync.clouddisk.utils.TempData
import com.lenovo.leos.cloud.sync.common.util.ToastUtil
import com.syteza.filemanager.sync.LcgFS
import com.syteza.filemanager.sync.LcgFile

/**
 * The root view must contain select_dest_file and its child buttons, or the lookups in init fail;
 * scrollContent turns the list margin changes in show and hide on or off.
 */
class SelectFileView(private val attached: Fragment, private val mPresenter: Presenter, root: View, private val scrollContent: Boolean = true) {

    private val rootView: View
    private var uploadBtn: TextView
    private val dirName: TextView

    /**
     * Holds the current destination, starting at the value from fetchRoot until the user picks a
     * folder or updateSelectDir is called.
     */
    private var lcgFile: LcgFile = LcgFS.diskInstance.fetchRoot()

    init {
        rootView = root.findViewById<View>(R.id.select_dest_file)
        uploadBtn = rootView.findViewById<TextView>(R.id.select_dest_file_upload_btn).also {
            it.setOnClickListener {
                onUploadClick()
            }
        }
        rootView.findViewById<View>(R.id.select_dest_file_select_btn).setOnClickListener {
            goSelectDir()
        }
        rootView.findViewById<TextView>(R.id.select_dest_file_selected_dir).isSelected = true
        dirName = rootView.findViewById<TextView>(R.id.select_dest_file_selected_dir)
        // The panel starts hidden, and only show makes it visible.
        rootView.visibility = View.GONE
        updateSelectDir(lcgFile)
    }

    interface Presenter {
        fun upload(target: LcgFile)
        fun getContentView(): AbsListView?
        fun getPnSource(): String?
    }

    private fun onUploadClick() {
        mPresenter.upload(lcgFile)
    }

    /**
     * Returns an empty list when the presenter has no list or its adapter is not an ArrayAdapter.
     * Otherwise it keeps each checked item that is a FileInfo, in adapter order. For example, with
     * three rows and rows 0 and 2 checked, the result holds those two FileInfo items.
     */
    private fun getChoices(): MutableList<FileInfo> {
        val fileNames = mutableListOf<FileInfo>()
        if (mPresenter.getContentView() == null) {
            return fileNames
        }
        val sbArray: SparseBooleanArray = mPresenter.getContentView()!!.checkedItemPositions
        val adapter = mPresenter.getContentView()!!.getAdapter() as?  ArrayAdapter<*>
        if (adapter == null) {
            return fileNames
        }
        val cnt = adapter.count
        // With an empty adapter the range 0..-1 is empty, and positions missing from the
        // SparseBooleanArray read as false.
        for (i in 0..cnt-1) {
            if (sbArray.get(i)) {
                val t = adapter.getItem(i)
                val file: FileInfo? = t as? FileInfo
                LogUtil.i(TAG, "upload.filePath: ${file?.filePath}")
                if (file != null)
                    fileNames += file
            }
        }
        return fileNames
    }

    private fun goSelectDir() {
        val fileInfos = getChoices()
        // With nothing selected, a toast is shown and no activity is started.
        if (fileInfos.isEmpty()) {
            ToastUtil.showMessage(attached.activity, R.string.choose_upload_empty)
            return
        }
        // Clearing first replaces any earlier selection, so the list passed on holds only this
        // pick.
        TempData.mChooseFiles.clear()
        TempData.mChooseFiles.addAll(fileInfos)
        val intent = Intent(attached.activity, NStorageDetailActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        intent.putExtra("com.syteza.filemanager.select_mode", true)
        intent.putExtra("KEY_EXTRA", mPresenter.getPnSource())
        // 选择文件立即上传
        intent.putExtra("com.syteza.filemanager.upload_immediately", true)
        // The activity is started from the fragment, so the result reaches the fragment's
        // onActivityResult, and REQUEST_CODE lets onActivityResult here recognise it.
        attached.startActivityForResult(intent, REQUEST_CODE)
    }

    fun updateSelectDir(lcgFile: LcgFile?) {
        // A null argument falls back to fetchRoot, so lcgFile is never null. A fileId of "-1" is
        // labelled with the cloud_disk string instead of the file's name.
        this.lcgFile = lcgFile ?: LcgFS.diskInstance.fetchRoot()
        dirName.text = if (this.lcgFile.fileId == "-1") {
            attached.getString(R.string.cloud_disk)
        } else {
            this.lcgFile.name
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes, a cancelled pick or a missing intent leave the current destination
        // unchanged.
        if (requestCode != REQUEST_CODE || resultCode != Activity.RESULT_OK || data == null) {
            return
        }
        val lcgFile = data.getParcelableExtra<LcgFile>("com.syteza.filemanager.begin_path")
        if (lcgFile == null) {
            LogUtil.e(TAG, "select file failed")
            return
        }

        updateSelectDir(lcgFile)
    }

    fun show() {
        // Any running show or hide animation is cleared first, so a quick show after hide, or the
        // reverse, starts from the new animation.
        rootView.clearAnimation()
        val anim = AnimationUtils.loadAnimation(attached.activity, R.anim.pop_enter_anim_default_duration)
        anim.setAnimationListener(object: Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
            }

            // The margin is set only after the animation ends, once the panel is visible and its
            // height has been measured.
            override fun onAnimationEnd(animation: Animation?) {
                if (scrollContent) {
                    (mPresenter.getContentView()?.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                        it.bottomMargin = rootView.height
                    }
                    mPresenter.getContentView()?.apply {
                        // Assigning layoutParams to itself requests a new layout, so the changed
                        // margin takes effect.
                        layoutParams = layoutParams
                    }
                }
            }

            override fun onAnimationStart(animation: Animation?) {
                // The panel is made visible when the animation starts, because a GONE view would
                // not show the enter animation.
                rootView.visibility = View.VISIBLE
            }
        })
        rootView.startAnimation(anim)
    }

    fun hide() {
        LogUtil.d(TAG, "hide height ${this.rootView.height}")
        rootView.clearAnimation()
        val anim = AnimationUtils.loadAnimation(attached.activity, R.anim.pop_exit_anim_default_duration)
        anim.setAnimationListener(object: Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                // The panel becomes GONE only after the exit animation has played.
                rootView.visibility = View.GONE
                if (scrollContent) {
                    (mPresenter.getContentView()?.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                        it.bottomMargin = 0
                    }
                    mPresenter.getContentView()?.apply {
                        layoutParams = layoutParams
                    }
                }
            }
        })
        rootView.startAnimation(anim)
    }

    fun setEnable(enable: Boolean) {
        uploadBtn?.setEnabled(enable)
    }

    companion object {
        const val TAG: String = "SelectFileView"
        const val REQUEST_CODE = 132
    }
}
