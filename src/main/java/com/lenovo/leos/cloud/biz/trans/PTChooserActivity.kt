/*
 * Lets the user pick which local data (contacts, SMS, call log, apps) to move, then hands the
 * choice on to the transfer screen. The four TransferData rows in dataList are the shared state:
 * the restored bundle and PTSession.backupTaskIds set their checked flags, refreshItemCount fills
 * in counts, and the adapter shows them. Each change to checked goes through onChoosen, which
 * keeps btnGo enabled only while some row is checked. Pressing btnGo writes the chosen task IDs to
 * PTSession.backupTaskIds, starts PTTransferActivity and finishes. Permission results switch
 * between the list content and a blank panel with a retry button.
 */
package com.lenovo.leos.cloud.biz.trans

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.lenovo.base.lib.TheApp
import com.lenovo.base.lib.permission.PermissionM
import com.lenovo.base.lib.swiftlist.SwiftListAdapter
import com.lenovo.base.lib.ui.StatusBarUtil
import com.lenovo.leos.cloud.biz.trans.net.PTSession
import com.lenovo.leos.cloud.biz.trans.view.PTLightTitleView
import com.lenovo.leos.cloud.biz.trans.view.VHPTItem
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.calllog.util.CalllogUtil
import com.lenovo.leos.cloud.sync.common.ExternalStorageHelper
import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity
import com.lenovo.leos.cloud.sync.contact.util.ContactUtil
import com.lenovo.leos.cloud.v5track.V5TraceEx

class PTChooserActivity : SyncReaperActivity(), View.OnClickListener {

    /**
     * Maps each TransferData bound to the list onto a VHPTItem row.
     */
    class PTChooserAdapter(ctx: Context) : SwiftListAdapter(ctx) {
        var context: Context = ctx
        override fun registerData2VH() {
            mapData2VH(TransferData::class.java, VHPTItem::class.java)
        }
    }

    private val ptChooserAdapter : PTChooserAdapter by lazy {
        PTChooserAdapter(this)
    }

    /**
     * The order of this list sets the index used by the saved "CheckedItems" array. Every row
     * starts checked because the initializer sets the field directly and does not call the setter.
     */
    val dataList:List<TransferData> by lazy {
        arrayOf(
            TransferData(R.drawable.main_pager_contact_v52_icon,getString(
                R.string.onekey_module_contact), TransDataType.CONTACT,this),
            TransferData(R.drawable.main_pager_sms_v52_icon,getString(R.string.onekey_module_sms), TransDataType.SMS,this),
            TransferData(R.drawable.main_pager_calllog_v52_icon,getString(R.string.onekey_module_calllog), TransDataType.CALLLOG,this),
            TransferData(R.drawable.main_pager_app_v52_icon,getString(R.string.onekey_module_app), TransDataType.APPS,this)
        ).toList()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores one flag per row in dataList order, for example [true, false, true, true] when
        // only SMS is unchecked.
        val index = ArrayList<Boolean>(dataList.size).apply {
            dataList.forEach {add(it.checked)}
        }.toBooleanArray()
        outState.putBooleanArray("CheckedItems",index)
        // Keeps the page start time across recreation, so the duration reported in onDestroy
        // covers the whole visit.
        outState.putLong("PAGE_START", pageStart)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pt_chooser_layout)
        findViewById<ImageView>(R.id.blank_img).setImageResource(R.drawable.file_no_permission)
        findViewById<TextView>(R.id.blank_info).setText(R.string.pt_chooser_permission_failed_desc)
        findViewById<TextView>(R.id.blank_btn).setText(R.string.v5_permissioncard_now)
        val btnNow = findViewById<TextView>(R.id.blank_btn)
        btnNow.visibility = View.VISIBLE
        pageStart = if(savedInstanceState==null) System.currentTimeMillis() else savedInstanceState.getLong("PAGE_START", System.currentTimeMillis())
        // Reports page entry only on first creation, not when the activity is recreated.
        if(savedInstanceState == null) V5TraceEx.pageReplacement("oldUploadSelect", "2", null)
        StatusBarUtil.setStatusBarColor(window, resources.getColor(R.color.pt_bg_color),true)
        // This must run after setContentView, because each assignment to checked calls onChoosen,
        // which looks up btnGo.
        savedInstanceState?.getBooleanArray("CheckedItems")?.let {
            for (i in it.indices)
                dataList[i].checked = it[i]
        }
        findViewById<PTLightTitleView>(R.id.title_view).setTitleName(getString(R.string.pt_chooser_title))
        findViewById<PTLightTitleView>(R.id.title_view).onTitleBtnClick {
            finish()
        }
        // A selection already held in the session overrides the restored flags. With backupTaskIds
        // [0, 2], only CONTACT and CALLLOG stay checked.
        PTSession.backupTaskIds?.let { tasks ->
            dataList.forEach {
                it.checked = tasks.contains(it.dType.backupTaskID)
            }
        }
        findViewById<ConstraintLayout>(R.id.blank_tab).visibility = View.GONE
    }

    override fun onResume() {
        // Rebinds and recounts on every resume, so counts pick up permissions granted while the
        // activity was away.
        ptChooserAdapter.bindLines(dataList)
        findViewById<ListView>(R.id.choseList).apply {
            adapter = ptChooserAdapter
        }
        refreshItemCount()
        findViewById<TextView>(R.id.btnGo).setOnClickListener(this)
        super.onResume()
    }

    inner class TransferData(val iconres:Int, val title:String,val dType:TransDataType,val context: Context) {
        /**
         * Each assignment, even to the same value, calls onChoosen to update btnGo.
         */
        var checked = true
            set(value) {
                field = value
                onChoosen(this)
            }
        /**
         * Stays 0 until loadCount runs inside refreshItemCount.
         */
        var count = 0
        /**
         * Does something only when context is this activity. It asks for the permission that
         * matches dType, and APPS needs both storage permissions.
         */
        fun requestPermission() {
            when (context) {
                is PTChooserActivity -> {
                    val permissions = when (dType) {
                        TransDataType.SMS -> arrayOf("android.permission.READ_SMS")
                        TransDataType.CALLLOG -> arrayOf("android.permission.READ_CALL_LOG")
                        TransDataType.CONTACT -> arrayOf("android.permission.READ_CONTACTS")
                        TransDataType.APPS -> arrayOf("android.permission.READ_EXTERNAL_STORAGE","android.permission.WRITE_EXTERNAL_STORAGE")
                    }
                    (context).requestPermissions(permissions, false)
                }
            }
        }
        fun isGranted() : Boolean {
            return dType.isGranted(context)
        }
        fun loadCount() {
            count = dType.getCount(context)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A recreation for a configuration change gives null here, so the leave event is sent only
        // when the page really ends. The duration is in milliseconds.
        var pageEnd = if(this.isChangingConfigurations) null else System.currentTimeMillis()
        pageEnd?.let {
            V5TraceEx.pageReplacement("oldUploadSelect", "3", (it - pageStart).toString())
        }
    }
    /**
     * Checking a row enables btnGo at once. Unchecking one scans every row and disables btnGo only
     * if none is still checked.
     */
    fun onChoosen(transData: TransferData) {
        if(transData.checked){
            findViewById<TextView>(R.id.btnGo).isEnabled = true
        }else{
            var unSelectAll = true
            for (item in dataList) {
                if(item.checked){
                    unSelectAll = false
                    break
                }
            }
            findViewById<TextView>(R.id.btnGo).isEnabled = !unSelectAll
        }
    }
    /**
     * Skips checked rows whose count is 0 or less, so an empty type is never sent to the transfer.
     * For example, contacts 12 and SMS 0, both checked, give [0].
     */
    private fun choosenTaskIds(): List<Int> {
        val tasks = ArrayList<Int>()
        dataList.forEach{
            if (it.checked && it.count > 0) {
                tasks.add(it.dType.backupTaskID)
            }
        }
        return tasks
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.btnGo -> clickBtnGo()
            R.id.blank_btn -> clickGrantAgain()
        }
    }

    private fun clickBtnGo(){
        val tasks = choosenTaskIds()
        PTSession.backupTaskIds = tasks.toTypedArray()

        startActivity(Intent().setClass(this, PTTransferActivity::class.java))
        finish()
    }

    /**
     * Clears its own listener so repeated taps cannot stack requests. onPermissionDenied attaches
     * it again.
     */
    private fun clickGrantAgain() {
        findViewById<TextView>(R.id.blank_btn).setOnClickListener(null)
        requestPermissions(arrayOf("android.permission.READ_SMS","android.permission.READ_CALL_LOG","android.permission.READ_CONTACTS"),false)
    }

    private fun onPermissionDenied() {
        findViewById<ConstraintLayout>(R.id.blank_tab).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.pt_chooser_content).visibility = View.GONE
        // Re-attaches the retry listener after one second, so a tap right after a denial is
        // ignored.
        TheApp.getMainHandler().postDelayed({
            findViewById<TextView>(R.id.blank_btn).setOnClickListener(this)
        } ,1000)
    }

    private fun onPermissionGranted() {
        findViewById<ConstraintLayout>(R.id.blank_tab).visibility = View.GONE
        findViewById<LinearLayout>(R.id.pt_chooser_content).visibility = View.VISIBLE
        refreshItemCount()
    }

    /**
     * Grants come in two stages. The first result, for SMS, call log and contacts, chains a
     * request for storage on success. The storage result then decides between denied and granted.
     * Any false result at either stage shows the blank panel.
     */
    override fun onPermissionResult(permissions: Array<String>, grantResults: Array<Boolean>) {
        val contains = permissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE)
        if (contains){
            grantResults.forEach {
                if (!it) {
                    onPermissionDenied()
                    return
                }
            }
            onPermissionGranted()
        } else {
            grantResults.forEach {
                if (!it) {
                    onPermissionDenied()
                    return
                }
            }
            requestPermissions(arrayOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"), false)
        }
    }

    /**
     * Counts for all rows are loaded inside PTSession.deputy.handle. The results are then applied
     * on the UI thread, where any row with a count of 0 or less is unchecked, which also updates
     * btnGo, and the list is redrawn.
     */
    private fun refreshItemCount(){
        PTSession.deputy.handle {
            dataList.forEach {
                it.loadCount()
            }
            runOnUiThread {
                dataList.forEach {
                    if(it.count <= 0) it.checked = false
                }
                ptChooserAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * backupTaskID is the value stored in PTSession.backupTaskIds and matched against it in
     * onCreate, so these numbers must stay unique.
     */
    enum class TransDataType(val backupTaskID:Int) {
        CONTACT(0) {
            override fun getCount(ctx: Context) = ContactUtil.localContactNum(ctx)
            override fun isGranted(ctx: Context) = PermissionM.isAllGranted(ctx, *arrayOf(Manifest.permission.READ_CONTACTS))
        },
        SMS(1) {
            override fun getCount(ctx: Context) = SmsUtil.localSmsNum()
            override fun isGranted(ctx: Context) = PermissionM.isAllGranted(ctx, *arrayOf(Manifest.permission.READ_SMS))
        },
        CALLLOG(2) {
            override fun getCount(ctx: Context) = CalllogUtil.localCalllogNum(ctx)
            override fun isGranted(ctx: Context) = PermissionM.isAllGranted(ctx, *arrayOf(Manifest.permission.READ_CALL_LOG))
        },
        APPS(3) {
            override fun getCount(ctx: Context)  = LocalAppUtils.localAppNum()
            override fun isGranted(ctx: Context) = ExternalStorageHelper.hasStoragePermissions(ctx)
        };
        abstract fun getCount(ctx: Context):Int
        abstract fun isGranted(ctx: Context):Boolean
    }

    /**
     * Stays -1 until onCreate sets it from the clock or from the saved bundle.
     */
    private var pageStart: Long = -1
}
