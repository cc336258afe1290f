/*
 * Lists which permission groups among REQUIRED_PERMISSIONS still lack a grant (contacts, SMS, call
 * log, storage), with one button that requests all of them. Each time the activity resumes it
 * rechecks the grants. Once no listed group is missing, it opens V52BaseLineActivity with "skip"
 * true and the caller's extras, then finishes. A back press also opens that activity before
 * closing. needShow lets callers decide beforehand whether to open this screen at all.
 */
package com.lenovo.leos.cloud.sync.UIv5.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.lenovo.base.lib.permission.PermissionM
import com.lenovo.leos.cloud.biz.trans.ISupportPageReport
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.view.PermissionTextView
import com.lenovo.leos.cloud.sync.contact.activity.v5.V52BaseLineActivity
import com.lenovo.leos.cloud.sync.zuiguide.util.XUIUtil
import com.lenovo.leos.cloud.v5track.V5TraceEx

@Deprecated(message = "V6.1版本弃用")
class PermissionDisplayActivity : Activity(), View.OnClickListener, ISupportPageReport {
    val TAG = "PermissionDisplayActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v5_activity_permissiondisplay)
        findViewById<TextView>(R.id.go_btn).setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        XUIUtil.setNavbarColor(this)
        // False means no group line is left to show, so the user moves on to the next screen and
        // this one closes.
        if (refreshPermission() == false){
            cloudDataFirstCheck()
            finish()
        }
    }

    override fun onBackPressed() {
        cloudDataFirstCheck()
        super.onBackPressed()
    }

    private fun cloudDataFirstCheck() {
        var intent = Intent(this@PermissionDisplayActivity, V52BaseLineActivity::class.java)
        intent.putExtra("skip",true)
        // Copies the caller's extras so the next screen receives the same data this activity was
        // started with.
        if (getIntent() != null && getIntent().extras != null) {
            intent.putExtras(getIntent())
        }
        startActivity(intent)
    }

    override fun onClick(v: View) {
        when(v.id){
            R.id.go_btn ->{
                showPermissionDialog()
                V5TraceEx.clickEvent("__Page__","Access_permission","Accredit",null,null, null )
            }
        }
    }

    // Shows only the permission groups that still miss a grant; returns whether any is missing
    fun refreshPermission(): Boolean{
        var contain = false
        var needConnect = false
        var needSms = false
        var needCallLog = false
        var needStorage = false
        var needShow = false
        for(permission in REQUIRED_PERMISSIONS){
            if( PermissionM.isGranted(this, permission) ){
                continue
            }
            contain = true
            // Each flag is set at most once; a missing permission that none of the four groups
            // contains sets only contain.
            if(needConnect == false && PermissionM.containsPermission(PermissionM.CONTACTS_PERMISSIONS, permission)){
                needConnect = true
            }
            if(needSms == false && PermissionM.containsPermission(PermissionM.SMS_PERMISSIONS, permission)){
                needSms = true
            }
            if(needCallLog == false && PermissionM.containsPermission(PermissionM.CALLLOG_PERMISSIONS, permission)){
                needCallLog = true
            }
            if(needStorage == false && PermissionM.containsPermission(PermissionM.STORAGE_PERMISSIONS, permission)){
                needStorage = true
            }
        }
        if( contain ){
            // If only permissions outside the four groups are missing, needShow stays false and
            // the method returns false.
            needShow = needConnect || needSms || needCallLog || needStorage
        }
        var visibility = View.VISIBLE
        // When nothing is shown, the line views keep their layout visibility untouched.
        if( needShow ){
            
            visibility = if( needConnect ) View.VISIBLE else View.GONE
            findViewById<PermissionTextView>(R.id.contact_line).visibility = visibility
            
            visibility = if( needSms ) View.VISIBLE else View.GONE
            findViewById<PermissionTextView>(R.id.sms_line).visibility = visibility
            
            visibility = if( needCallLog ) View.VISIBLE else View.GONE
            findViewById<PermissionTextView>(R.id.calllog_line).visibility = visibility
            
            visibility = if( needStorage ) View.VISIBLE else View.GONE
            findViewById<PermissionTextView>(R.id.storage_line).visibility = visibility
        }
        return needShow
    }

    fun showPermissionDialog(){
        // Both callbacks are empty. The screen is refreshed by the check in onResume when the
        // activity resumes.
        PermissionM.checkGranted_OrRequest(this, object: PermissionM.PermissionCallBack{
            override fun onDenied() {
                
            }

            override fun onGranted() {
            }
            
        }, *REQUIRED_PERMISSIONS)
    }

    companion object{
        val REQUIRED_PERMISSIONS = arrayOf(
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_SMS,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
        )

        /**
         * True if any permission in REQUIRED_PERMISSIONS is not granted, even one outside the four
         * groups, so it can be true while refreshPermission returns false.
         */
        fun needShow(context: Context): Boolean {
            return !PermissionM.isAllGranted(context, *REQUIRED_PERMISSIONS)
        }
    }

    override fun pageNameReport(): String? {
        return "Access_permission"
    }
}
