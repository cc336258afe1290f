/*
 * Turns file actions on LcgFile objects into dialogs shown inside a host fragment, and stages copy
 * or cut selections in LcgFilesClipboard. Each public action checks its input, then passes an
 * OPERATION_* code, the files and sometimes a prompt string to
 * LcgFileOperationDialogFragment.newInstance. Most dialogs go through showDialog, which keeps at
 * most one dialog under DIALOG_TAG in the host's child fragment manager. Paste needs an earlier
 * copy or cut to have filled the clipboard, and tryPaste records the target directory so a later
 * paste() with no argument can reuse it. Paste failures go to the host when it implements
 * OperationCallback and are logged otherwise.
 */
package com.lenovo.leos.cloud.sync.clouddisk.controller

import androidx.annotation.IntDef
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.util.V5Misc
import com.lenovo.leos.cloud.sync.clouddisk.NStorageDetailFragment
import com.syteza.filemanager.sync.LcgFile

class LcgFileOperations(
        private val mHostFragment: Fragment
) {
    /**
     * Calls show directly instead of going through showDialog, so a dialog already under
     * DIALOG_TAG is not removed first; no file is passed to the dialog.
     */
    fun spaceConfirmDialog() {
        LcgFileOperationDialogFragment.newInstance(
                OPERATION_NO_SPACE_CONFIRM,
                null)
                .show(mHostFragmentManager, DIALOG_TAG)
    }

    companion object {

        const val TAG = "LcgFileOperations"

        const val DIALOG_TAG = "LcgFileOperationDialog"

        const val REQUEST_NEW_FOLDER = 32

        const val REQUEST_RENAME = 42

        const val REQUEST_RENAME_CONFIRM = 52

        const val REQUEST_SHOW_DETAILS = 62

        const val REQUEST_DELETE_CONFIRM = 82

        /**
         * These codes tell the dialog fragment which action to run, and tryPaste and paste pass
         * them back as the action argument of OperationCallback.onError.
         */
        const val OPERATION_UNKNOWN = -1

        const val OPERATION_DELETE_CONFIRM = 10

        const val OPERATION_DELETE = 11

        const val OPERATION_COPY = 12

        const val OPERATION_CUT = 13

        const val OPERATION_PASTE = 14

        const val OPERATION_NEWFOLDER = 15

        const val OPERATION_RENAME = 16

        const val OPERATION_RENAME_CONFIRM = 17

        const val OPERATION_SHOW_DETAILS = 18

        const val OPERATION_NO_SPACE_CONFIRM = 19

        const val OPERATION_TRY_PASTE = 21

        const val OPERATION_TRY_NEWFOLDER = 22

        const val OPERATION_TRY_RENAME_CONFIRM = 23

        /**
         * Sets a static flag on NStorageDetailFragment; nothing in this class resets it.
         */
        fun notifyDataChanged(){
            NStorageDetailFragment.sDataChanged = true
        }
    }

    /**
     * Uses the child manager, so the dialogs are attached to the host fragment rather than to its
     * activity.
     */
    private val mHostFragmentManager:FragmentManager = mHostFragment.childFragmentManager

    /**
     * Removes any earlier dialog under the shared tag so two never stack. The removal allows state
     * loss, so it does not throw if the host's state is already saved, and it is queued before the
     * new show.
     */
    private fun showDialog(dialog :DialogFragment){
        val old = mHostFragmentManager.findFragmentByTag(DIALOG_TAG)
        if (old != null) {
            mHostFragmentManager.beginTransaction().remove(old).commitAllowingStateLoss()
        }
        dialog.show(mHostFragmentManager, DIALOG_TAG)
    }
    /**
     * Returns false, and leaves the clipboard alone, when the selection is null or empty.
     */
    fun cut(paths: Collection<LcgFile>?) : Boolean{
        return addToClipboard(paths, LcgFilesClipboard.Type.CUT)
    }

    fun clearClipboard() {
        LcgFilesClipboard.getClipboard()?.clearClipboard()
    }

    fun copy(paths: Collection<LcgFile>?) : Boolean{
        return addToClipboard(paths, LcgFilesClipboard.Type.COPY)
    }

    /**
     * Checks the target first, then the clipboard. Either failure reports OPERATION_TRY_PASTE with
     * no files, an empty error string and no list refresh, and then returns before anything is
     * stored.
     */
    fun tryPaste(targetDir: LcgFile?) {
        if (targetDir == null || !targetDir.isDirectory) {
            if (mHostFragment is OperationCallback){
                mHostFragment.onError(OPERATION_TRY_PASTE, null, "", false)
            }else{
                LogUtil.w(TAG, "tryPaste targetDir==null ${mHostFragment} do not impl ${OperationCallback::class}")
            }
            return
        }
        val clipboard = LcgFilesClipboard.getClipboard()
        if (clipboard == null) {
            if (mHostFragment is OperationCallback){
                mHostFragment.onError(OPERATION_TRY_PASTE, null, "", false)
            }else{
                LogUtil.w(TAG,"tryPaste clipboard=null ${mHostFragment} do not impl ${OperationCallback::class}")
            }
            return
        }
        // Stored so that paste() called with no argument pastes into this directory.
        clipboard.targetFile=targetDir
        showDialog(LcgFileOperationDialogFragment.newInstance(OPERATION_TRY_PASTE, targetDir))
    }

    /**
     * An explicit targetFile wins over the stored one; for example, tryPaste(dirA) and then
     * paste() pastes into dirA, while paste(dirB) pastes into dirB. With no clipboard and no
     * argument, the target check runs first and reports the error.
     */
    fun paste(targetFile: LcgFile? = null) {
        val clipboard = LcgFilesClipboard.getClipboard()
        var targetDir = targetFile ?:  clipboard?.targetFile
        if (targetDir == null || !targetDir.isDirectory) {
            if (mHostFragment is OperationCallback){
                mHostFragment.onError(OPERATION_PASTE, null, "", false)
            }else{
                LogUtil.w(TAG,"paste targetDir==null ${mHostFragment} do not impl ${OperationCallback::class}")
            }
            return
        }

        if (clipboard==null) {
            if (mHostFragment is OperationCallback){
                mHostFragment.onError(OPERATION_PASTE, null, "", false)
            }else{
                LogUtil.w(TAG,"paste clipboard=null ${mHostFragment} do not impl ${OperationCallback::class}")
            }
            return
        }

        showDialog(LcgFileOperationDialogFragment.newInstance(OPERATION_PASTE, targetDir))
    }


    /**
     * Fills the clipboard returned by getCleanClipboard(type) with every file, one at a time.
     */
    private fun addToClipboard(paths: Collection<LcgFile>?, type: LcgFilesClipboard.Type):Boolean {
        if (paths == null || paths.isEmpty()) {
            return false
        }
        val clipboard = LcgFilesClipboard.getCleanClipboard(type)
        for(f in paths) {
            clipboard.addFilePath(f)
        }

        return true
    }


    fun showDetails(fileInfo: LcgFile?) {
        if (fileInfo == null) {
            return
        }

        showDialog(LcgFileOperationDialogFragment.newInstance(OPERATION_SHOW_DETAILS, fileInfo))
    }

    /**
     * Unlike newFolderEdit, this passes lcgFile without checking that it is a directory.
     */
    fun tryNewFolder(lcgFile: LcgFile) {
        LogUtil.d(TAG, "NewFolder ${lcgFile.absolutePath} ${lcgFile.getName()}")
        showDialog(LcgFileOperationDialogFragment.newInstance(OPERATION_TRY_NEWFOLDER, lcgFile))
    }

    /**
     * Returns false without a dialog when baseFile is null or not a directory; otherwise it sends
     * a one-item list plus initPrompt to the dialog.
     */
    fun newFolderEdit(baseFile: LcgFile?, initPrompt: String?): Boolean {
        if (baseFile == null || !baseFile.isDirectory) {
            LogUtil.e(TAG, "baseFile ${baseFile?.getName()} is null or file")
            return false
        }
        val files = ArrayList<LcgFile>()
        files.add(baseFile)
        showDialog(LcgFileOperationDialogFragment.newInstance(OPERATION_NEWFOLDER, files, initPrompt))
        return true
    }


    fun rename(lcgFile: LcgFile) {
        LogUtil.d(TAG, "rename ${lcgFile.absolutePath} ${lcgFile.getName()}")
        showDialog(LcgFileOperationDialogFragment.newInstance(OPERATION_TRY_RENAME_CONFIRM, lcgFile))
    }


    /**
     * Puts the new file at index 0 and the original at index 1; the dialog receives them in that
     * order.
     */
    fun renameConfirm(newFile: LcgFile?, originalFile: LcgFile?) {
        if (newFile == null || originalFile==null) {
            LogUtil.e(TAG, "renameConfirm error")
            return
        }
        val files = ArrayList<LcgFile>()
        files.add(newFile)
        files.add(originalFile)
        showDialog(LcgFileOperationDialogFragment.newInstance(OPERATION_RENAME_CONFIRM, files, null))
        return
    }

    /**
     * Accepts files as well as directories and returns false only for a null baseFile.
     */
    fun renameEdit(baseFile: LcgFile?, initPrompt: String?): Boolean {
        if (baseFile == null) {
            return false
        }
        val files = ArrayList<LcgFile>()
        files.add(baseFile)
        showDialog(LcgFileOperationDialogFragment.newInstance(OPERATION_RENAME, files, initPrompt))
        return true
    }


    /**
     * Returns false with no dialog for null or empty input; otherwise it builds a title and shows
     * the delete confirmation.
     */
    fun delete(lcgFiles: Collection<LcgFile>?,
               titleSpec: String? = null, contentSpec: String? = null): Boolean {
        if (V5Misc.isNullOrEmpty(lcgFiles)) {
            LogUtil.d(TAG, "delete empty")
            return false
        }

        var title = titleSpec ?: mHostFragment.getString(R.string.delete_file)
        // A titleSpec always wins. Otherwise one root file gives delete_dir, one other file gives
        // delete_file, and three files give delete_items formatted with 3.
        if (lcgFiles!!.size == 1) {
            if (lcgFiles.first().isRootFile) {
                title = titleSpec ?: mHostFragment.getString(R.string.delete_dir)
            }
        } else {
            title = titleSpec ?: mHostFragment.getString(R.string.delete_items, lcgFiles.size)
        }
        // title and optional content are passed to the dialog joined by '&'
        var content = if (contentSpec == null) "" else "&" + contentSpec
        title += content

        val files = ArrayList<LcgFile>()
        files.addAll(lcgFiles!!)
        showDialog(LcgFileOperationDialogFragment.newInstance(OPERATION_DELETE_CONFIRM, files, title))
        return true
    }

    /**
     * Goes straight to OPERATION_DELETE with no confirmation title. The input is first copied into
     * an ArrayList, the same list form the other multi-file calls pass.
     */
    fun deleteAnyway(lcgFiles: Collection<LcgFile>?) {
        if (V5Misc.isNullOrEmpty(lcgFiles)) {
            LogUtil.d(TAG, "delete empty")
            return
        }
        val files = if (lcgFiles==null) null else {
            val files=ArrayList<LcgFile>()
            for (file in lcgFiles) {
                files.add(file)
            }
            files
        }
        showDialog(LcgFileOperationDialogFragment.newInstance(OPERATION_DELETE, files, null))
    }

    /**
     * A host implements this to receive results; this class itself calls only onError.
     */
    interface OperationCallback{
        fun onComplete(action:Int, lcgFile: Collection<LcgFile>?, invalidateListView: Boolean)
        fun onError(action:Int, lcgFile: Collection<LcgFile>?, error:String?, invalidateListView: Boolean)
    }


    /**
     * Lists eight of the codes for lint checks on annotated Int parameters; with SOURCE retention
     * the annotation is gone after compilation.
     */
    @IntDef(OPERATION_RENAME_CONFIRM,OPERATION_UNKNOWN,
            OPERATION_DELETE_CONFIRM, OPERATION_DELETE, OPERATION_COPY, OPERATION_CUT, OPERATION_PASTE, OPERATION_RENAME)
    @Retention(AnnotationRetention.SOURCE)
    annotation class OpType
}
