/*
 * Lists local storage entries (single files, categories and other storage roots) in a one-column
 * list so the user can pick what to upload into a cloud target directory. onCreate reads the
 * target directory, and onCreateView builds the views and calls loadFiles, which asks the view
 * model to load; the observer registered in onViewCreated passes each result to onLoadFilesResult,
 * which refills the adapter and clears the loading flag. Tapping a row marks it as the only
 * selection and opens StorageDetailActivity for that entry with REQUEST_CODE, and an OK result
 * from it finishes the host activity. Upload turns the checked rows into file URIs for
 * startBackupWithSpaceCheck, and a finished BACK task opens the manager page and closes the
 * activity.
 */
package com.lenovo.leos.cloud.sync.clouddisk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.msgcenter.inter.MessageCenter
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.UIv5.util.V5Misc
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.FileInfo
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.IStorage
import com.lenovo.leos.cloud.sync.clouddisk.base.BaseActivity
import com.lenovo.leos.cloud.sync.clouddisk.entry.CategoryEntry
import com.lenovo.leos.cloud.sync.clouddisk.entry.OtherEntry
import com.lenovo.leos.cloud.sync.clouddisk.model.ShortUploadItem
import com.lenovo.leos.cloud.sync.clouddisk.view.EditModeView
import com.lenovo.leos.cloud.sync.clouddisk.view.LUploadAdapter
import com.lenovo.leos.cloud.sync.clouddisk.view.SelectFileView
import com.lenovo.leos.cloud.sync.common.ExternalStorageHelper
import com.lenovo.leos.cloud.sync.common.util.ToastUtil
import com.lenovo.leos.cloud.sync.common.widget.FmGridView
import com.lenovo.leos.cloud.v5track.V5TraceEx
import com.syteza.filemanager.sync.LcgFS
import com.syteza.filemanager.sync.LcgFile
import java.io.File

/**
 * Serves as presenter both for the upload toolbar (SelectFileView) and for the edit mode view, so
 * toolbar and action mode callbacks arrive here.
 */
class LUploadFragment : NStorageDetailFragment(), SelectFileView.Presenter, EditModeView.Presenter {

    /**
     * Must be set before onCreateView reads it. This happens only when arguments exist, which
     * newInstance always provides.
     */
    private lateinit var mTargetDir: LcgFile

    private var listView: FmGridView? = null
    /**
     * Index at which setDefaultSelectedPosition starts looking for an enabled row; -1 means the
     * default selection has already been applied and must not run again.
     */
    private var defaultSelectedPosition: Int = 0
    private var uploadToolbar: SelectFileView? = null

    // Finishing the host activity whenever the edit mode ends
    private val mEditModeView by lazy {
        // Lazy, so listView must already be assigned on first access; the first access comes from
        // a row tap or setDefaultSelectedPosition, both after onCreateView.
        object : EditModeView(listView!!, this@LUploadFragment) {

            override fun onDestroyActionMode(editView: ViewGroup?) {
                this@LUploadFragment.activity?.finish()
            }

            override fun closeActionMode() {
                this@LUploadFragment.activity?.finish()
            }
        }
    }
    /**
     * First accessed in onCreateView just after listView is assigned; touching it earlier would
     * fail on listView!!.
     */
    private val mAdapter by lazy { LUploadAdapter(listView!!) }
    private var loadingBar: View? = null
    private var permissionPage: View? = null
    /**
     * Prevents overlapping loads. loadFiles sets it and onLoadFilesResult clears it for any
     * result, successful or not.
     */
    private var dataLoading = false

    override fun getPnSource(): String? {
        return pageInfo
    }

    override fun getContentView(): AbsListView? {
        return listView
    }

    override val title: Int
        get() = R.string.local_upload_main_title

    /**
     * The lcgFile destination is passed through unchanged; with nothing checked, a toast is shown
     * (if the activity is usable) and no backup starts.
     */
    override fun upload(lcgFile: LcgFile) {
        val files = getChoiceFiles()
        V5TraceEx.clickEventPage(pageInfo ?: "", "Upload", null, null, null)

        if (V5Misc.isNullOrEmpty(files)) {
            if (checkActivity()) {
                ToastUtil.showMessage(activity, R.string.choose_upload_empty)
            }

            return
        }
        startBackupWithSpaceCheck(lcgFile, files)
    }

    /**
     * An empty granted array also counts as all granted, so it triggers a refresh too.
     */
    override fun onPermissionResult(array: Array<String>, granted: Array<Boolean>) {
        super.onPermissionResult(array, granted)
        //所有的权限都获取到,主动刷新一次数据
        if (!granted.any { !it }) {
            disPlay()
        }
    }

    /**
     * Only BACK tasks navigate to the manager page and close the host; other task types get only
     * the superclass handling.
     */
    override fun onActionDone(taskType: TaskHolder.TaskType) {
        super.onActionDone(taskType)
        if (checkActivity() && taskType == TaskHolder.TaskType.BACK) {
            goManagerPage(MessageCenter.HolderType.FILE, taskType)
            activity!!.finish()
        }
    }

    /**
     * While selecting, the up arrow is hidden, the listener is told edit mode is on, the keyboard
     * is hidden and the upload toolbar is shown.
     */
    override fun onCreateActionMode(editView: ViewGroup?, editViewHeight: Int) {
        if (checkActivity()) {
            (activity as BaseActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        }
        if (mIFragmentInteractionListener != null) {
            mIFragmentInteractionListener!!.setEditMode(true)
        }

        hideInputMethod()
        if (uploadToolbar != null) {
            uploadToolbar!!.show()
        }
    }

    override fun updateBottomToolBar() {
        // With no list view the count is 0, which disables the toolbar.
        val count = if ((listView != null)) listView!!.checkedItemCount else 0
        if (uploadToolbar != null) {
            uploadToolbar!!.setEnable(count > 0)
        }
    }

    /**
     * Reverses onCreateActionMode. Unlike that method, it casts activity without checking it
     * first.
     */
    override fun onDestroyActionMode(editView: ViewGroup?) {
        (activity as BaseActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        if (mIFragmentInteractionListener != null) {
            mIFragmentInteractionListener!!.setEditMode(false)
        }
        if (uploadToolbar != null) {
            uploadToolbar!!.hide()
        }
    }

    override fun onContentDataChanged() {
        // Reload requests here are dropped while a load is still running, because of the
        // dataLoading guard.
        loadFiles()
    }

    override fun trackPageStart() {
        V5TraceEx.pageViewEventV57(pageInfo ?: "", "2", "0", null, null)
    }

    override fun trackPageEnd() {
        V5TraceEx.pageViewEventV57(pageInfo ?: "", "3", cost, null, null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The toolbar receives the result first, because it may have launched its own activity;
        // then an OK result for REQUEST_CODE closes the host.
        super.onActivityResult(requestCode, resultCode, data)
        if (uploadToolbar != null) {
            uploadToolbar!!.onActivityResult(requestCode, resultCode, data)
        }

        if ((requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK)) {
            activity?.finish()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A missing "target_dir" falls back to the disk root; with no arguments at all,
            // mTargetDir stays unset.
            mTargetDir = it.getParcelable<LcgFile>("target_dir") ?: LcgFS.diskInstance.fetchRoot()
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bound to the view lifecycle, so results stop arriving once the view is destroyed and
        // resume for a recreated view.
        viewModel.localEntry.observe(
            viewLifecycleOwner,
            { result -> onLoadFilesResult(result) }
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_local_upload, container, false) ?: return null

        loadingBar = view.findViewById(R.id.loadingBar_layout)
        permissionPage = view.findViewById(R.id.file_no_permision_layout)
        // The button on the permission page starts the permission flow through showPermissionView.
        permissionPage?.findViewById<View>(R.id.get_file_permission)?.setOnClickListener {
                showPermissionView()
        }
        uploadToolbar = SelectFileView(this, this, view)
        // Shows the chosen target directory, which requires mTargetDir to be initialized by
        // onCreate.
        uploadToolbar?.updateSelectDir(mTargetDir)
        listView = view.findViewById(R.id.local_upload_listview)
        listView!!.adapter = mAdapter
        listView!!.numColumns = 1
        mAdapter.setOnItemClickListener(object : LUploadAdapter.OnItemClickListener {
            // Checkbox clicks are ignored; selection happens only through onItemClick below.
            override fun onCheckBoxClick(position: Int, isChecked: Boolean) {
            }

            override fun onItemClick(view: View, position: Int) {
                // Clearing all choices before checking the tapped position keeps at most one row
                // selected. Then the tag-based navigation runs.
                listView?.clearChoices() // 单选
                mEditModeView.onItemCheckedStateChanged(listView!!, position, position.toLong())
                this@LUploadFragment.onItemClick(view)
            }
        })
        loadFiles()
        return view
    }


    override fun onResume() {
        super.onResume()
        // Rechecked on every resume so the permission page reflects permissions granted or revoked
        // outside this screen.
        val result = ExternalStorageHelper.hasStoragePermissions(activity)
        showPermission(result)

    }

    override fun disPlay() {
        loadFiles()
    }

    /**
     * Skips disabled rows by advancing the index. Example: rows 0 and 1 disabled and row 2 enabled
     * starts the action mode at 2, then -1 stops any rerun. Requires mIFragmentInteractionListener
     * to be non-null.
     */
    private fun setDefaultSelectedPosition() {
        if (defaultSelectedPosition >= 0 && !mAdapter.isEmpty) {
            while (!mAdapter.isEnabled(defaultSelectedPosition)) {
                defaultSelectedPosition++
            }
            mEditModeView.onCreateActionMode(mIFragmentInteractionListener!!.getEditView(), defaultSelectedPosition, true)
            defaultSelectedPosition = -1
        }
    }

    /**
     * For each checked row, a local item with a path gives one file URI. Otherwise a category with
     * files gives one URI per file, or else an other entry with positive capacity gives its root
     * path. Example: a checked local /a.jpg plus a checked category of 3 files yields 4 URIs.
     */
    private fun getChoiceFiles(): Collection<Uri> {
        val sparseArray = listView?.checkedItemPositions ?: return emptyList()
        val list = ArrayList<Uri>()
        val count = mAdapter.count
        for (i in 0 until count) {
            // Positions missing from the sparse array read as false and are skipped.
            if (!sparseArray[i]) {
                continue
            }
            val logicalItem = mAdapter.getItem(i) as? ShortUploadItem ?: continue
            if (logicalItem.isLocal) {
                val localFile = logicalItem.localFile
                if (localFile != null && localFile.filePath != null) {
                    list.add(Uri.fromFile(File(localFile.filePath)))
                    continue
                }
            }

            val categoryEntry = logicalItem.categoryEntry
            val otherEntry = logicalItem.otherEntry

            if (categoryEntry != null && !V5Misc.isNullOrEmpty(categoryEntry.fileInfos)) {
                LogUtil.d(TAG, categoryEntry.storageName.toString() + " contains " + categoryEntry.fileInfos.size)
                for (fileInfo in categoryEntry.fileInfos) {
                    list.add(Uri.fromFile(File(fileInfo.filePath)))
                }
            } else {
                if (otherEntry != null && otherEntry.mTotalCapacity > 0) {
                    val rootPath = otherEntry.rootPath
                    if (rootPath != null) {
                        list.add(Uri.fromFile(File(rootPath)))
                    }
                }
            }
        }
        LogUtil.d(TAG, "find " + list.size)
        return list
    }


    private fun onItemClick(view: View) {
        // The adapter must store a FileInfo, CategoryEntry or OtherEntry under this tag id; any
        // other value, including null, throws.
        val tag = view.getTag(R.id.gridview_clicked_tag)
        when (tag) {
            is FileInfo -> {
                scan(tag as FileInfo)
            }
            is CategoryEntry -> {
                scanCategory(tag as CategoryEntry)
            }
            is OtherEntry -> {
                scanOtherEntry(tag as OtherEntry)
            }
            else -> {
                throw RuntimeException("LUploadFragment adapter need keep item in view tag")
            }
        }
    }


    /**
     * Opens the detail page on EMMC storage at the file's own path, with upload, backup and select
     * mode flags, the target directory and the entry name.
     */
    private fun scan(file: FileInfo) {
        LogUtil.d(TAG, "scan " + file.fileName)
        V5TraceEx.clickEventPage(pageInfo ?: "", "Quick", null, file.entryName, null)
        if (checkActivity()) {
            val schemaIntent = Intent(activity, StorageDetailActivity::class.java)
            schemaIntent.putExtra("com.syteza.filemanager.storage_name", IStorage.Name.EMMC)
            schemaIntent.putExtra("com.syteza.filemanager.begin_path", file.filePath)
            schemaIntent.putExtra("com.syteza.filemanager.need_upload", true)
            schemaIntent.putExtra("com.syteza.filemanager.target_dir", mTargetDir)
            schemaIntent.putExtra("com.syteza.filemanager.need_backup", true)
            schemaIntent.putExtra("KEY_EXTRA", file.entryName)
            schemaIntent.putExtra("com.syteza.filemanager.select_mode", true)
            startActivityForResult(schemaIntent, REQUEST_CODE)

        } else {
            LogUtil.e(TAG, "scan " + file.fileName + " when activity finish")
        }
    }

    /**
     * Like scan, but uses the category's storage and has no begin path or backup flag.
     */
    private fun scanCategory(entry: CategoryEntry) {
        LogUtil.d(TAG, "scanCategory " + entry.storageName)
        V5TraceEx.clickEventPage(pageInfo ?: "", "Quick", null, entry.storageName.name, null)
        if (checkActivity()) {
            val schemaIntent = Intent(activity, StorageDetailActivity::class.java)
            schemaIntent.putExtra("com.syteza.filemanager.storage_name", entry.storageName)
            schemaIntent.putExtra("com.syteza.filemanager.need_upload", true)
            schemaIntent.putExtra("com.syteza.filemanager.target_dir", mTargetDir)
            schemaIntent.putExtra("com.syteza.filemanager.select_mode", true)
            startActivityForResult(schemaIntent, REQUEST_CODE);
        } else {
            LogUtil.e(TAG, "scanCategory " + entry.storageName + " when activity finish")
        }
    }

    /**
     * Same extras as scanCategory, taken from the other storage entry.
     */
    private fun scanOtherEntry(entry: OtherEntry) {
        LogUtil.d(TAG, "scanOtherEntry " + entry.storageName)
        V5TraceEx.clickEventPage(pageInfo ?: "", "Quick", null, entry.storageName.name, null)
        if (checkActivity()) {
            val schemaIntent = Intent(activity, StorageDetailActivity::class.java)
            schemaIntent.putExtra("com.syteza.filemanager.storage_name", entry.storageName)
            schemaIntent.putExtra("com.syteza.filemanager.need_upload", true)
            schemaIntent.putExtra("com.syteza.filemanager.target_dir", mTargetDir)
            schemaIntent.putExtra("com.syteza.filemanager.select_mode", true)
            startActivityForResult(schemaIntent, REQUEST_CODE);
        } else {
            LogUtil.e(TAG, "scanOtherEntry " + entry.storageName + " when activity finish")
        }
    }

    override fun showLoading(show: Boolean) {
        if (loadingBar != null) {
            loadingBar!!.setVisibility(if ((show)) View.VISIBLE else View.GONE)
        }
    }

    /**
     * true means storage permission is granted and hides the permission page; false logs a
     * failed-authority display event and shows the page.
     */
    private fun showPermission(show: Boolean) {
        if (!show) {
            V5TraceEx.contentShowEvent(pageInfo ?: "", "", "", "Fail_Authority")
        }
        if (permissionPage != null) {
            permissionPage!!.setVisibility(if ((show)) View.GONE else View.VISIBLE)
        }
    }

    private fun onLoadFilesResult(result: Result<List<ShortUploadItem>>) {
        // Only a Success result replaces the rows: update(null) empties the adapter, then addAll
        // adds the new items. Other results leave the old rows but still end the loading state.
        if (result is Result.Success<List<ShortUploadItem>>) {
            mAdapter.update(null)
            mAdapter.addAll(result.data)
        }
        showLoading(false)
        dataLoading = false
    }

    private fun loadFiles() {
        if (dataLoading) {
            LogUtil.d(TAG, "loadFiles dataLoading")
            return
        }
        dataLoading = true
        // The loading bar is not shown when state is being restored from a bundle, but the load
        // still runs.
        showLoading(!mRestoreFromBundle)
        viewModel.loadLocalEntry()
    }

    override val pageInfo: String?
        get() = "LeD_Local"

    companion object {
        const val TAG = "LUploadFragment"

        /**
         * Used for every detail page launch and matched in onActivityResult.
         */
        const val REQUEST_CODE = 0x10

        /**
         * Passing null stores null, which makes onCreate fall back to the disk root as well.
         */
        fun newInstance(targetDir: LcgFile? = LcgFS.diskInstance.fetchRoot()): LUploadFragment {
            val fragment = LUploadFragment()
            val args = Bundle()
            args.putParcelable("target_dir", targetDir)
            fragment.arguments = args
            return fragment
        }
    }

}
