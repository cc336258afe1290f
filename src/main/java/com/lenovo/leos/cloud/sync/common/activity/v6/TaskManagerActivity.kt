/*
 * Shows the backup and restore task lists for the photo, app or file holder type named in the
 * intent, as two tabs. Tab clicks, and the initial taskType extra, go through changeTab. It
 * updates the selection and indicator views, then calls switchFragment to show or add the matching
 * TaskManagerFragment and hide the other. The fragments call back through getUUid and
 * isTaskFinish. These pick the restore or backup persistent center by comparing the task type with
 * the TaskType ordinals. Both centers are built lazily on first use, from holdType.
 */
package com.lenovo.leos.cloud.sync.common.activity.v6

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout

import androidx.fragment.app.FragmentTransaction

import com.lenovo.leos.cloud.biz.trans.ISupportPageReport
import com.lenovo.leos.cloud.lcp.TaskCenterManager
import com.lenovo.leos.cloud.lcp.common.TaskParams
import com.lenovo.leos.cloud.lcp.dao.PersistentCenter
import com.lenovo.leos.cloud.lcp.msgcenter.inter.MessageCenter
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.clouddisk.CloudMainActivity
import com.lenovo.leos.cloud.sync.contact.activity.v5.V52BaseActivity

class TaskManagerActivity : V52BaseActivity(), TaskManagerFragment.OnTaskManagerFragmentInteractionListener, ISupportPageReport {
    private val backUUID by lazy {
        intent?.getStringExtra("backUUID")
    }
    private val restoreUUID by lazy {
        intent?.getStringExtra("restoreUUID")
    }
    /**
     * A missing extra or a null intent falls back to the index 5 before the lookup, and the
     * lookup's result may still be null.
     */
    private val holdType: MessageCenter.HolderType? by lazy {
        MessageCenter.HolderType.getValue(
            intent?.getIntExtra("holdType", 5) ?: 5)
    }
    /**
     * Only PHOTO, APP and FILE get a center; any other holdType, null included, leaves this null.
     */
    private val mPersistentCenterRestore: PersistentCenter? by lazy {
        when (holdType) {
            MessageCenter.HolderType.PHOTO -> {
                TaskCenterManager.getCenterInstance(TaskParams.Photo(this).apply {
                    taskType = TaskHolder.TaskType.RESTORE
                })
            }
            MessageCenter.HolderType.APP -> {
                TaskCenterManager.getCenterInstance(TaskParams.App(this).apply {
                    taskType = TaskHolder.TaskType.RESTORE
                })
            }
            MessageCenter.HolderType.FILE -> {
                TaskCenterManager.getCenterInstance(TaskParams.Files(this).apply {
                    taskType = TaskHolder.TaskType.RESTORE
                })
            }
            else -> null
        }
    }
    /**
     * Built the same way as the restore center, but with TaskType.BACK, so both sides share
     * holdType.
     */
    private val mPersistentCenterBack: PersistentCenter? by lazy {
        when (holdType) {
            MessageCenter.HolderType.PHOTO -> {
                TaskCenterManager.getCenterInstance(TaskParams.Photo(this).apply {
                    taskType = TaskHolder.TaskType.BACK
                })
            }
            MessageCenter.HolderType.APP -> {
                TaskCenterManager.getCenterInstance(TaskParams.App(this).apply {
                    taskType = TaskHolder.TaskType.BACK
                })
            }
            MessageCenter.HolderType.FILE -> {
                TaskCenterManager.getCenterInstance(TaskParams.Files(this).apply {
                    taskType = TaskHolder.TaskType.BACK
                })
            }
            else -> null
        }
    }

    /**
     * These tags let switchFragment find fragments already in supportFragmentManager, so it reuses
     * them instead of adding duplicates.
     */
    private val BACK_TAG = "BACK_TAG"
    private val RESTORE_TAG = "RESTORE_TAG"
    /**
     * Any holder type other than the three listed reports an empty page name.
     */
    override fun pageNameReport(): String {
        return when(holdType){
            MessageCenter.HolderType.APP -> {
                "manage_app"
            }
            MessageCenter.HolderType.PHOTO -> {
                "manage_photo"
            }
            MessageCenter.HolderType.FILE -> {
                "manage_LeDrive"
            }
            else ->{
                ""
            }
        }
    }

    /**
     * The !! throws when holdType is null, that is when getValue found no match for the intent's
     * index.
     */
    override val holderType: Int
        get() = holdType!!.Index()

    // Falls back to the UUID built by the matching persistent center when none was passed in the intent
    override fun getUUid(taskType: Int): String? {
        // Any taskType other than the RESTORE ordinal is treated as backup. For example, a RESTORE
        // request with no restoreUUID extra returns mPersistentCenterRestore.buildCenterUUID(), or
        // null if no center exists for the holder type.
        return (if (TaskHolder.TaskType.RESTORE.ordinal == taskType) restoreUUID ?: restoreUUID else backUUID ?: backUUID) ?: (if (TaskHolder.TaskType.RESTORE.ordinal == taskType) mPersistentCenterRestore else mPersistentCenterBack)?.buildCenterUUID()
    }

    override fun isTaskFinish(taskType: Int, uuid: String, taskId: Int): Boolean {
        // Because of the != false test, a missing center, or one that is not a TaskHolder, counts
        // as finished. Only an explicit false from the center's isTaskFinish returns false.
        return (if (TaskHolder.TaskType.RESTORE.ordinal == taskType) mPersistentCenterRestore else mPersistentCenterBack)?.let { it as? TaskHolder } ?.isTaskFinish(uuid, taskId) != false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_v6_task_manager)
        setStatusBarWhite()
        findViewById<RelativeLayout>(R.id.task_manager_tab1).setOnClickListener {
            changeTab(it)
        }
        findViewById<RelativeLayout>(R.id.task_manager_tab2).setOnClickListener {
            changeTab(it)
        }
        // The default of -1 matches no ordinal, so anything except the RESTORE ordinal opens the
        // first, backup, tab.
        val taskType = intent?.getIntExtra("taskType", -1) ?: -1
        changeTab(findViewById<RelativeLayout>(if (taskType == TaskHolder.TaskType.RESTORE.ordinal) R.id.task_manager_tab2 else R.id.task_manager_tab1))
        val title = when(holdType){
            MessageCenter.HolderType.APP -> {
                getString(R.string.main_backup_app)
            }
            MessageCenter.HolderType.PHOTO -> {
                getString(R.string.photo_title_v2)
            }
            MessageCenter.HolderType.FILE -> {
                getString(R.string.cloud_disk)
            }
            else ->{
                ""
            }
        }
        // The title is the holder-specific name followed by the task center label; an unknown
        // holder leaves only the label.
        setStartTitle("$title${getString(R.string.v6_task_center)}")
    }

    override fun needRightBtn(): Boolean {
        return false
    }

    override fun getRightText(isChecked: Boolean): String {
        return getString(R.string.v6_edit)
    }

    override fun onBackPressed() {
        // When launched as the root, back opens CloudMainActivity with CLEAR_TOP, which clears
        // activities above an existing instance of it, then finishes this screen.
        if(intent?.getBooleanExtra("rootActivity", false) == true){
            val intent = Intent(this, CloudMainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            finish()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The left toolbar button behaves exactly like the system back press.
     */
    override fun onLeftBtnClick() {
        onBackPressed()
    }

    override fun onRightCheckChange(isChecked: Boolean): Boolean {
        return false
    }

    override fun hideEditBtnIfNeed(needHide: Boolean) {

    }


    /**
     * The early returns make a tap on the tab that is already selected a no-op, so it starts no
     * extra fragment transaction.
     */
    private fun changeTab(tab: View) {
        if (findViewById<RelativeLayout>(R.id.task_manager_tab1).isSelected && tab == findViewById<RelativeLayout>(R.id.task_manager_tab1)) return
        if (findViewById<RelativeLayout>(R.id.task_manager_tab2).isSelected && tab == findViewById<RelativeLayout>(R.id.task_manager_tab2)) return
        tab.isSelected = true
        // The first tab maps to fragment index 0 (backup); any other view maps to 1 (restore).
        if (tab == findViewById<RelativeLayout>(R.id.task_manager_tab1)) {
            findViewById<RelativeLayout>(R.id.task_manager_tab2).isSelected = false
            findViewById<View>(R.id.task_manager_tab1_index).visibility = View.VISIBLE
            findViewById<View>(R.id.task_manager_tab2_index).visibility = View.GONE
            switchFragment(0)
        } else {
            findViewById<RelativeLayout>(R.id.task_manager_tab1).isSelected = false
            findViewById<View>(R.id.task_manager_tab2_index).visibility = View.VISIBLE
            findViewById<View>(R.id.task_manager_tab1_index).visibility = View.GONE
            switchFragment(1)
        }
    }

    /**
     * A fragment already present under its tag, for example one restored by the manager, is shown
     * rather than added again. The other fragment is hidden only if it exists.
     */
    private fun switchFragment(tab: Int){
        val beginTransaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        if(tab == 0){
            val tagFragment = supportFragmentManager.findFragmentByTag(BACK_TAG)
            if(tagFragment != null){
                beginTransaction.show(tagFragment)
            } else {
                beginTransaction.add(R.id.fragment_content, TaskManagerFragment.newInstance(TaskHolder.TaskType.BACK.ordinal),BACK_TAG)
            }
            supportFragmentManager.findFragmentByTag(RESTORE_TAG)?.also {
                beginTransaction.hide(it)
            }
        } else {
            val tagFragment = supportFragmentManager.findFragmentByTag(RESTORE_TAG)
            if(tagFragment != null){
                beginTransaction.show(tagFragment)
            } else {
                beginTransaction.add(R.id.fragment_content, TaskManagerFragment.newInstance(TaskHolder.TaskType.RESTORE.ordinal),RESTORE_TAG)
            }
            supportFragmentManager.findFragmentByTag(BACK_TAG)?.also {
                beginTransaction.hide(it)
            }
        }
        // All the show, add and hide steps are committed together in this one transaction.
        beginTransaction.commit()
    }

}
