/*
 * Keeps a set of sync and backup preferences mirrored in a cloud config record keyed by device id
 * and package name. Each setting change schedules a delayed upload of a JSON snapshot, and bursts
 * of changes collapse into one upload. The first call in a process starts a background download
 * instead, which writes the cloud values into local stores. Uploads stay blocked until that
 * download succeeds or the current user id matches the one saved by an earlier successful
 * download. The flags hasRestored and isRestoring are shared between callers, the restore thread
 * and the deputy handler.
 */
package com.lenovo.leos.cloud.sync.common.util

import android.content.Context
import android.os.Build
import android.text.TextUtils

import com.lenovo.base.lib.uss.PsDeviceInfo
import com.lenovo.base.lib.util.HandlerDeputy
import com.lenovo.leos.cloud.lcp.LcpConfigHub
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine
import com.lenovo.leos.cloud.lcp.common.util.DeviceUtil
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.common.util.SettingTools
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper
import com.lenovo.leos.cloud.sync.UIv5.inter.AmsRouter
import com.lenovo.leos.cloud.sync.common.provider.dao.SelfBackupAppsInfoManager
import com.lenovo.leos.cloud.sync.config.SettingsBridgeInterface
import com.lenovo.leos.cloud.sync.contact.activity.v5.V52BaseLineActivity
import com.lenovo.leos.cloud.sync.settings.util.GlobalBroadcastHelper
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager

import kotlin.text.Charsets

import org.apache.http.client.methods.HttpRequestBase
import org.json.JSONArray
import org.json.JSONObject

object SettingsConfigUtil:SettingsBridgeInterface {
    /**
     * Handler wrapper that runs the delayed upload; asyncBackSettings clears its queue before each
     * handleDelay call.
     */
    private val deputy = HandlerDeputy("SettingsConfig")
    /**
     * Turns true only after a successful download or a matching LAST_ACCOUNT_SYNC, and nothing in
     * this object resets it, so it stays true for the rest of the process even if another user
     * logs in later.
     */
    @Volatile
    private var hasRestored = false
    /**
     * True from just before the restore thread starts until it finishes, so asyncBackSettings does
     * not launch a second restore meanwhile. The early returns in asyncRestoreSettings leave it
     * false, so the next ignored call tries again.
     */
    @Volatile
    private var isRestoring = false
    /**
     * Bridge entry point; the key is passed through unchanged, so the same filtering and
     * restore-first rule apply.
     */
    override fun asyncBackAllSettings(context: Context,key:String?) {
        asyncBackSettings(context,key)
    }

    /**
     * Delay for each scheduled upload. Pending work is cleared before each post, so a burst of
     * changes that each arrive within DELTA of the last gives one upload, DELTA after the final
     * change.
     */
    private const val DELTA:Long=100L
    /**
     * Also generates a Java overload without key, which acts as a null key and so, once restored,
     * always schedules an upload.
     */
    @JvmOverloads
    fun asyncBackSettings(context: Context,key:String?=null){
        // Uploads start only after hasRestored is set, by a successful download or by a restore
        // already recorded for this user, so local values are never sent before the cloud copy
        // has been read. A null or empty key, or
        // one in this list, schedules an upload. Other keys are ignored. Before any restore, every
        // call starts a restore instead, whatever its key, unless one is already running.
        if(hasRestored && (TextUtils.isEmpty(key) ||"CONTACT_IS_AUTO_SYNC"==key
                        || "CONTACT_SYNC_PORTRAIT_ON_WIFI"==key
                        || "SMS_IS_AUTO_SYNC"==key
                        ||"CALLLOG_IS_AUTO_SYNC"==key
                        ||"CALENDAR_IS_AUTO_SYNC"==key
                        ||"PHOTO_IS_AUTO_SYNC"==key
                        || "PHOTO_IS_AUTO_SYNC_WLAN"==key
                        || "PHOTO_CAMERA_IS_AUTO_SYNC"==key
                        ||"PHOTO_IS_AUTO_WEIXIN_SYNC"==key
                        || "PHOTO_OTHER_IS_AUTO_SYNC"==key
                        ||"PHOTO_OTHER_IS_AUTO_SYNC_LAST"==key
                        ||"APP_IS_AUTO_SYNC"==key
                        ||"WIFI_IS_AUTO_SYNC"==key
                        ||"lbs_bgenabled"==key
                        ||"LAST_CALLLOG_AUTO_BACKUP_TIME"==key
                        || "LAST_SMS_AUTO_BACKUP_TIME"==key
                        ||"photo_last_backup_time"==key
                        || "app_last_backup_time"==key
                        ||"LAST_AUTO_CHECK_TIME"==key
                        ||"CONTACT_SIM_HAS_AUTO_IMPORT_FLAG"==key
                        || "LAST_CONTACT_AUTO_BACKUP_TIME"==key
                        || "LAST_CALENDAR_AUTO_BACKUP_TIME"==key
                        ||"LAST_WIFI_AUTO_BACKUP_TIME"==key
                        ||"LAST_APP_AUTO_BACKUP_TIME"==key
                        || "LAST_DESKTOP_AUTO_BACKUP_TIME"==key
                        || "LAST_CONTACTS_OPERATE_RESULT"==key
                        ||"LAST_SMS_OPERATE_RESULT"==key
                        ||"LAST_CALLLOG_OPERATE_RESULT"==key
                        || "LAST_APP_OPERATE_RESULT"==key
                        ||"IS_SIM_IMPORT"==key
                        || "IS_SHOW_BACKUP_TIP"==key
                        || "last_desktop_operate_time"==key
                        || "last_desktop_operate_is_backup"==key
                        ||"lbs_lastbacktime"==key
                        || "lbs_lastrestoretime"==key
                        ||"lbs_user_enable_status"==key)){
            LogUtil.d("SettingsConfigUtil","asyncBackSettings key = $key")
            // Clears every pending callback and message on this handler, not only an earlier
            // upload, before posting a fresh one. Example: calls at times 0, 60 and 120 with DELTA
            // 100 leave a single upload that fires near 220.
            deputy.handler().removeCallbacksAndMessages(null)
            // Coalesce consecutive setting changes into a single delayed upload.
            deputy.handleDelay(DELTA){
                // Values are read when the delay fires, not when the call was made, so the upload
                // carries the latest state of the whole burst.
                val info = collectSettingsInfo(context)
                upLoadInfo(info)
            }
        }else{
            LogUtil.d("SettingsConfigUtil","ignore")
            // Both flags are checked so that a restore that has finished or is still in flight is
            // not started again.
            if(!hasRestored && !isRestoring){
                asyncRestoreSettings(context)
            }
        }
    }
    /**
     * Shared gate for both network paths; restore and upload return quietly when it is false.
     */
    private fun canDo():Boolean{
       return BackgroundDataTools.canConnectInternet()
    }
    /**
     * Runs the download and apply steps on a new plain thread, so callers are not blocked by the
     * network. With no connection or no device info it returns before touching isRestoring, so a
     * later asyncBackSettings call retries.
     */
    fun asyncRestoreSettings(context: Context){
        if(!canDo()){
            LogUtil.d("SettingsConfigUtil","asyncRestoreSettings ignored")
            return
        }
        // The result is only null-checked and logged; null aborts the restore before any flag
        // changes.
        val getImeiAndType = PsDeviceInfo.getImeiAndType(ContextUtil.getContext())
        if(getImeiAndType == null)
            return
        LogUtil.d("SettingsConfigUtil","asyncRestoreSettings $getImeiAndType")
        // Set before start() so calls made while the thread spins up already see a restore in
        // progress.
        isRestoring = true
        Thread(Runnable {
            // Holds the user id that downLoadInfo saved after its last successful download; if it
            // is empty or differs from the current id, the download runs.
            var accountSync = SyncSwitcherManager.readString("LAST_ACCOUNT_SYNC", "")
            var thisAccount = LsfWrapper.getUserId()
            // A restore already recorded for this user id is skipped. hasRestored is set on this
            // path as well.
            if(!TextUtils.isEmpty(accountSync) && accountSync==thisAccount){
                LogUtil.d("SettingsConfigUtil","asyncRestoreSettings ignore")
                hasRestored = true
                isRestoring = false
                return@Runnable
            }
            // downLoadInfo gives null on logout, failure or a false result. convertToSetting then
            // does nothing and hasRestored stays false, so uploads remain blocked until a later
            // attempt succeeds.
            val downLoadInfo = downLoadInfo()
            convertToSetting(context,downLoadInfo)
            // Cleared whatever the outcome, which lets the next ignored asyncBackSettings call
            // start another attempt while hasRestored is still false.
            isRestoring = false
        }).start()
    }
    /**
     * Posts the snapshot for this device and package. Logged-out users, a missing connection and
     * any exception all end quietly. The response is only logged, so a failed upload is not
     * repeated until a later call schedules one.
     */
    private fun upLoadInfo(info:String?){
        if(!canDo()){
            LogUtil.d("SettingsConfigUtil","upLoadInfo ignored")
            return
        }
        if(LsfWrapper.isUserLogin()){
            try {
                val json = JSONObject()
                json.put("deviceId",DeviceUtil.getDeviceId())
                json.put("pkg",ContextUtil.getContext().getPackageName())
                json.put("deviceName",DeviceUtil.getDeviceDisplayNme())
                json.put("model",Build.MODEL)
                json.put("make",Build.MANUFACTURER)
                // The snapshot is put as a string, so content is JSON text inside the JSON body.
                // downLoadInfo likewise reads data with optString, and convertToSetting parses
                // that text.
                json.put("content",info)
                LogUtil.d("SettingsConfigUtil","upLoadInfo request $json")
                // A null host list throws here; the catch below swallows it and nothing is sent.
                val apihosts = AmsRouter.apiHostList()!!.toTypedArray()
                val lineUri = "/zuibakapi/v1/cloudConfig"
                val httpret =
                        HttpRequestMachine().postForText(object:BizURIRoller(apihosts,lineUri,LcpConfigHub.init().getLenovoId(),"contact.cloud.example"){
                            // Adds the JSON content type after the base authorization headers,
                            // matching the UTF-8 JSON bytes sent as the body.
                            override fun wrapReqAuthorization(request: HttpRequestBase?){
                                super.wrapReqAuthorization(request)
                                request?.let {
                                    request.setHeader("Content-type", "application/json; charset=utf-8")
                                }
                            }
                        }  ,json.toString().toByteArray(Charsets.UTF_8))
                LogUtil.d("SettingsConfigUtil","upLoadInfo result $httpret")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    /**
     * GETs the record for this deviceId and pkg and returns its data string only when the response
     * has result true, else null. Success is recorded before the data is parsed. The user id goes
     * to LAST_ACCOUNT_SYNC and hasRestored turns true, so uploads are unblocked even if
     * convertToSetting later fails on the payload.
     */
    private fun downLoadInfo():String?{
        if(LsfWrapper.isUserLogin()){
            try {
                val lineUri = "/zuibakapi/v1/cloudConfig?deviceId=${DeviceUtil.getDeviceId()}&pkg=${ContextUtil.getContext().getPackageName()}"
                LogUtil.d("SettingsConfigUtil","downLoadInfo request $lineUri")
                // As in upLoadInfo, a null host list throws and ends in the catch, giving null.
                val apihosts = AmsRouter.apiHostList()!!.toTypedArray()
                val httpret =
                        HttpRequestMachine().getForText(BizURIRoller(apihosts,lineUri,LcpConfigHub.init().getLenovoId(),"contact.cloud.example"))
                LogUtil.d("SettingsConfigUtil","downLoadInfo result $httpret")
                // A response that is not a JSON object throws here and is caught, so the method
                // returns null.
                val json = JSONObject(httpret)
                if(json.optBoolean("result",false)){
                    SyncSwitcherManager.saveString("LAST_ACCOUNT_SYNC",LsfWrapper.getUserId())
                    hasRestored = true
                    return json.optString("data")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }else{
            LogUtil.d("SettingsConfigUtil","logout when downLoadInfo")
        }
        return null
    }

    /**
     * Builds the upload snapshot from two stores, SyncSwitcherManager and SettingTools, reading
     * unset values as false, 0 or empty. These keys are the trigger keys in asyncBackSettings and
     * are read back by convertToSetting from the same store with the same type, so a new setting
     * needs all three places changed. The others and DESKTOP entries are not trigger keys, so a
     * change to them alone schedules an upload only through a null or empty key.
     */
    private fun collectSettingsInfo(context: Context): String {
        val json = JSONObject()

        json.put("CONTACT_IS_AUTO_SYNC",SyncSwitcherManager.readBoolean("CONTACT_IS_AUTO_SYNC",false))
        json.put("CONTACT_SYNC_PORTRAIT_ON_WIFI",SyncSwitcherManager.readBoolean("CONTACT_SYNC_PORTRAIT_ON_WIFI",false))
        json.put("SMS_IS_AUTO_SYNC",SyncSwitcherManager.readBoolean("SMS_IS_AUTO_SYNC",false))
        json.put("CALLLOG_IS_AUTO_SYNC",SyncSwitcherManager.readBoolean("CALLLOG_IS_AUTO_SYNC",false))
        json.put("CALENDAR_IS_AUTO_SYNC",SyncSwitcherManager.readBoolean("CALENDAR_IS_AUTO_SYNC",false))
        json.put("PHOTO_IS_AUTO_SYNC",SyncSwitcherManager.readBoolean("PHOTO_IS_AUTO_SYNC",false))
        json.put("PHOTO_IS_AUTO_SYNC_WLAN",SyncSwitcherManager.readBoolean("PHOTO_IS_AUTO_SYNC_WLAN",false))
        json.put("PHOTO_CAMERA_IS_AUTO_SYNC",SyncSwitcherManager.readBoolean("PHOTO_CAMERA_IS_AUTO_SYNC",false))
        json.put("PHOTO_IS_AUTO_WEIXIN_SYNC",SyncSwitcherManager.readBoolean("PHOTO_IS_AUTO_WEIXIN_SYNC",false))
        json.put("PHOTO_OTHER_IS_AUTO_SYNC",SyncSwitcherManager.readString("PHOTO_OTHER_IS_AUTO_SYNC",""))
        json.put("PHOTO_OTHER_IS_AUTO_SYNC_LAST",SyncSwitcherManager.readString("PHOTO_OTHER_IS_AUTO_SYNC_LAST",""))
        json.put("APP_IS_AUTO_SYNC",SyncSwitcherManager.readBoolean("APP_IS_AUTO_SYNC",false))
        json.put("WIFI_IS_AUTO_SYNC",SyncSwitcherManager.readBoolean("WIFI_IS_AUTO_SYNC",false))
        json.put("lbs_bgenabled",SettingTools.readBoolean("lbs_bgenabled",false))
        json.put("LAST_CALLLOG_AUTO_BACKUP_TIME",SyncSwitcherManager.readLong("LAST_CALLLOG_AUTO_BACKUP_TIME",0))
        json.put("LAST_SMS_AUTO_BACKUP_TIME",SyncSwitcherManager.readLong("LAST_SMS_AUTO_BACKUP_TIME",0))
        json.put("photo_last_backup_time",SettingTools.readLong("photo_last_backup_time",0))
        json.put("app_last_backup_time",SettingTools.readLong("app_last_backup_time",0))
        json.put("LAST_AUTO_CHECK_TIME",SettingTools.readLong("LAST_AUTO_CHECK_TIME",0))
        json.put("CONTACT_SIM_HAS_AUTO_IMPORT_FLAG",SettingTools.readBoolean("CONTACT_SIM_HAS_AUTO_IMPORT_FLAG",false))
        json.put("LAST_CONTACT_AUTO_BACKUP_TIME",SyncSwitcherManager.readLong("LAST_CONTACT_AUTO_BACKUP_TIME",0))
        json.put("LAST_CALENDAR_AUTO_BACKUP_TIME",SyncSwitcherManager.readLong("LAST_CALENDAR_AUTO_BACKUP_TIME",0))
        json.put("LAST_WIFI_AUTO_BACKUP_TIME",SyncSwitcherManager.readLong("LAST_WIFI_AUTO_BACKUP_TIME",0))
        json.put("LAST_APP_AUTO_BACKUP_TIME",SettingTools.readLong("LAST_APP_AUTO_BACKUP_TIME",0))
        json.put("LAST_DESKTOP_AUTO_BACKUP_TIME",SyncSwitcherManager.readLong("LAST_DESKTOP_AUTO_BACKUP_TIME",0))
        json.put("LAST_CONTACTS_OPERATE_RESULT",SyncSwitcherManager.readBoolean("LAST_CONTACTS_OPERATE_RESULT",false))
        json.put("LAST_SMS_OPERATE_RESULT",SyncSwitcherManager.readBoolean("LAST_SMS_OPERATE_RESULT",false))
        json.put("LAST_CALLLOG_OPERATE_RESULT",SyncSwitcherManager.readBoolean("LAST_CALLLOG_OPERATE_RESULT",false))
        json.put("LAST_APP_OPERATE_RESULT",SyncSwitcherManager.readBoolean("LAST_APP_OPERATE_RESULT",false))
        json.put("IS_SIM_IMPORT",SettingTools.readBoolean("IS_SIM_IMPORT",false))
        json.put("IS_SHOW_BACKUP_TIP",SettingTools.readBoolean("IS_SHOW_BACKUP_TIP",false))
        json.put("last_desktop_operate_time",SyncSwitcherManager.readLong("last_desktop_operate_time",0))
        json.put("last_desktop_operate_is_backup",SyncSwitcherManager.readBoolean("last_desktop_operate_is_backup",false))
        json.put("lbs_lastbacktime",SettingTools.readLong("lbs_lastbacktime",0))
        json.put("lbs_lastrestoretime",SettingTools.readLong("lbs_lastrestoretime",0))
        json.put("lbs_user_enable_status",SettingTools.readString("lbs_user_enable_status", ""))
        // Per-app self backup toggles, one {pkgName: status} object each
        val all = SelfBackupAppsInfoManager.getAll(context.applicationContext)
        val other = JSONArray()
        // The array is stored by reference, so entries added below still appear in the output. A
        // null list from getAll leaves it empty.
        json.put("others",other)
        all?.forEach {
            val app = JSONObject()
            // convertToSetting reads this value back with optInt and treats only 1 as on.
            app.put(it.pkgName, it.getAutoBackupToggleStatus())
            other.put(app)
        }
        // Comes from GlobalBroadcastHelper rather than either store and is applied back through
        // its setAutoBackup.
        json.put("DESKTOP", GlobalBroadcastHelper.isAutoBackup(context.applicationContext))
        return json.toString()
    }

    /**
     * Writes each key found in the downloaded text back to its local store; absent keys keep their
     * local value. The fallback given to each opt call is the current local value, so a key
     * holding an unusable value rewrites what is already there. For example, SMS_IS_AUTO_SYNC sent
     * as 5 with local true saves true. A null info does nothing, and an exception stops the pass
     * with earlier keys already saved.
     */
    private fun convertToSetting(context: Context, info: String?) {
        // When isNeedSync reports true for PHOTO_STATE_SYNC, PHOTO_IS_AUTO_SYNC and
        // PHOTO_IS_AUTO_SYNC_WLAN keep their local values.
        val syncKey = SyncSwitcherManager.isNeedSync("PHOTO_STATE_SYNC")
        LogUtil.d("SettingsConfigUtil","syncKey $syncKey")
        if(info is String){
            try {
                val json = JSONObject(info)
                // The contact switch is restored only when V52BaseLineActivity.isBuildBaseLine
                // returns true for this context.
                if(json.has("CONTACT_IS_AUTO_SYNC") && V52BaseLineActivity.isBuildBaseLine(context))
                    SyncSwitcherManager.saveBoolean("CONTACT_IS_AUTO_SYNC",json.optBoolean("CONTACT_IS_AUTO_SYNC",SyncSwitcherManager.readBoolean("CONTACT_IS_AUTO_SYNC",false)),true)
                if(json.has("CONTACT_SYNC_PORTRAIT_ON_WIFI"))
                    SyncSwitcherManager.saveBoolean("CONTACT_SYNC_PORTRAIT_ON_WIFI",json.optBoolean("CONTACT_SYNC_PORTRAIT_ON_WIFI",
                            SyncSwitcherManager.readBoolean("CONTACT_SYNC_PORTRAIT_ON_WIFI",false)),true)
                if(json.has("SMS_IS_AUTO_SYNC")) SyncSwitcherManager.saveBoolean("SMS_IS_AUTO_SYNC",json.optBoolean("SMS_IS_AUTO_SYNC",SyncSwitcherManager.readBoolean("SMS_IS_AUTO_SYNC",false)),true)
                if(json.has("CALLLOG_IS_AUTO_SYNC")) SyncSwitcherManager.saveBoolean("CALLLOG_IS_AUTO_SYNC",json.optBoolean("CALLLOG_IS_AUTO_SYNC",SyncSwitcherManager.readBoolean("CALLLOG_IS_AUTO_SYNC",false)),true)
                if(json.has("CALENDAR_IS_AUTO_SYNC")) SyncSwitcherManager.saveBoolean("CALENDAR_IS_AUTO_SYNC",json.optBoolean("CALENDAR_IS_AUTO_SYNC",SyncSwitcherManager.readBoolean("CALENDAR_IS_AUTO_SYNC",false)),true)
                if(json.has("PHOTO_IS_AUTO_SYNC") && !syncKey) SyncSwitcherManager.saveBoolean("PHOTO_IS_AUTO_SYNC",json.optBoolean("PHOTO_IS_AUTO_SYNC",SyncSwitcherManager.readBoolean("PHOTO_IS_AUTO_SYNC",false)),true)
                if(json.has("PHOTO_IS_AUTO_SYNC_WLAN") && !syncKey)SyncSwitcherManager.saveBoolean("PHOTO_IS_AUTO_SYNC_WLAN",json.optBoolean("PHOTO_IS_AUTO_SYNC_WLAN",SyncSwitcherManager.readBoolean("PHOTO_IS_AUTO_SYNC_WLAN",false)),true)
                if(json.has("PHOTO_CAMERA_IS_AUTO_SYNC")) SyncSwitcherManager.saveBoolean("PHOTO_CAMERA_IS_AUTO_SYNC",json.optBoolean("PHOTO_CAMERA_IS_AUTO_SYNC",SyncSwitcherManager.readBoolean("PHOTO_CAMERA_IS_AUTO_SYNC",false)),true)
                if(json.has("PHOTO_IS_AUTO_WEIXIN_SYNC")) SyncSwitcherManager.saveBoolean("PHOTO_IS_AUTO_WEIXIN_SYNC",json.optBoolean("PHOTO_IS_AUTO_WEIXIN_SYNC",SyncSwitcherManager.readBoolean("PHOTO_IS_AUTO_WEIXIN_SYNC",false)),true)
                if(json.has("PHOTO_OTHER_IS_AUTO_SYNC")) SyncSwitcherManager.saveString("PHOTO_OTHER_IS_AUTO_SYNC",json.optString("PHOTO_OTHER_IS_AUTO_SYNC",SyncSwitcherManager.readString("PHOTO_OTHER_IS_AUTO_SYNC","")),true)
                if(json.has("PHOTO_OTHER_IS_AUTO_SYNC_LAST")) SyncSwitcherManager.saveString("PHOTO_OTHER_IS_AUTO_SYNC_LAST",json.optString("PHOTO_OTHER_IS_AUTO_SYNC_LAST",SyncSwitcherManager.readString("PHOTO_OTHER_IS_AUTO_SYNC_LAST","")),true)
                if(json.has("APP_IS_AUTO_SYNC")) SyncSwitcherManager.saveBoolean("APP_IS_AUTO_SYNC",json.optBoolean("APP_IS_AUTO_SYNC",SyncSwitcherManager.readBoolean("APP_IS_AUTO_SYNC",false)),true)
                if(json.has("WIFI_IS_AUTO_SYNC")) SyncSwitcherManager.saveBoolean("WIFI_IS_AUTO_SYNC",json.optBoolean("WIFI_IS_AUTO_SYNC",SyncSwitcherManager.readBoolean("WIFI_IS_AUTO_SYNC",false)),true)
                if(json.has("lbs_bgenabled")) SettingTools.saveBoolean("lbs_bgenabled",json.optBoolean("lbs_bgenabled",SettingTools.readBoolean("lbs_bgenabled",false)),true)
                if(json.has("LAST_CALLLOG_AUTO_BACKUP_TIME")) SyncSwitcherManager.saveLong("LAST_CALLLOG_AUTO_BACKUP_TIME",json.optLong("LAST_CALLLOG_AUTO_BACKUP_TIME",SyncSwitcherManager.readLong("LAST_CALLLOG_AUTO_BACKUP_TIME",0)),true)
                if(json.has("LAST_SMS_AUTO_BACKUP_TIME")) SyncSwitcherManager.saveLong("LAST_SMS_AUTO_BACKUP_TIME",json.optLong("LAST_SMS_AUTO_BACKUP_TIME",SyncSwitcherManager.readLong("LAST_SMS_AUTO_BACKUP_TIME",0)),true)
                if(json.has("photo_last_backup_time")) SettingTools.saveLong("photo_last_backup_time",json.optLong("photo_last_backup_time",SettingTools.readLong("photo_last_backup_time",0)),true)
                if(json.has("app_last_backup_time")) SettingTools.saveLong("app_last_backup_time",json.optLong("app_last_backup_time",SettingTools.readLong("app_last_backup_time",0)),true)
                if(json.has("LAST_AUTO_CHECK_TIME")) SettingTools.saveLong("LAST_AUTO_CHECK_TIME",json.optLong("LAST_AUTO_CHECK_TIME",SettingTools.readLong("LAST_AUTO_CHECK_TIME",0)),true)
                if(json.has("CONTACT_SIM_HAS_AUTO_IMPORT_FLAG")) SettingTools.saveBoolean("CONTACT_SIM_HAS_AUTO_IMPORT_FLAG",json.optBoolean("CONTACT_SIM_HAS_AUTO_IMPORT_FLAG",SettingTools.readBoolean("CONTACT_SIM_HAS_AUTO_IMPORT_FLAG",false)),true)
                if(json.has("LAST_CONTACT_AUTO_BACKUP_TIME")) SyncSwitcherManager.saveLong("LAST_CONTACT_AUTO_BACKUP_TIME",json.optLong("LAST_CONTACT_AUTO_BACKUP_TIME",SyncSwitcherManager.readLong("LAST_CONTACT_AUTO_BACKUP_TIME",0)),true)
                if(json.has("LAST_CALENDAR_AUTO_BACKUP_TIME")) SyncSwitcherManager.saveLong("LAST_CALENDAR_AUTO_BACKUP_TIME",json.optLong("LAST_CALENDAR_AUTO_BACKUP_TIME",SyncSwitcherManager.readLong("LAST_CALENDAR_AUTO_BACKUP_TIME",0)),true)
                if(json.has("LAST_WIFI_AUTO_BACKUP_TIME")) SyncSwitcherManager.saveLong("LAST_WIFI_AUTO_BACKUP_TIME",json.optLong("LAST_WIFI_AUTO_BACKUP_TIME",SyncSwitcherManager.readLong("LAST_WIFI_AUTO_BACKUP_TIME",0)),true)
                if(json.has("LAST_APP_AUTO_BACKUP_TIME")) SettingTools.saveLong("LAST_APP_AUTO_BACKUP_TIME",json.optLong("LAST_APP_AUTO_BACKUP_TIME",SettingTools.readLong("LAST_APP_AUTO_BACKUP_TIME",0)),true)
                if(json.has("LAST_DESKTOP_AUTO_BACKUP_TIME")) SyncSwitcherManager.saveLong("LAST_DESKTOP_AUTO_BACKUP_TIME",json.optLong("LAST_DESKTOP_AUTO_BACKUP_TIME",SyncSwitcherManager.readLong("LAST_DESKTOP_AUTO_BACKUP_TIME",0)),true)
                if(json.has("LAST_CONTACTS_OPERATE_RESULT")) SyncSwitcherManager.saveBoolean("LAST_CONTACTS_OPERATE_RESULT",json.optBoolean("LAST_CONTACTS_OPERATE_RESULT",SyncSwitcherManager.readBoolean("LAST_CONTACTS_OPERATE_RESULT",false)),true)
                if(json.has("LAST_SMS_OPERATE_RESULT")) SyncSwitcherManager.saveBoolean("LAST_SMS_OPERATE_RESULT",json.optBoolean("LAST_SMS_OPERATE_RESULT",SyncSwitcherManager.readBoolean("LAST_SMS_OPERATE_RESULT",false)),true)
                if(json.has("LAST_CALLLOG_OPERATE_RESULT")) SyncSwitcherManager.saveBoolean("LAST_CALLLOG_OPERATE_RESULT",json.optBoolean("LAST_CALLLOG_OPERATE_RESULT",SyncSwitcherManager.readBoolean("LAST_CALLLOG_OPERATE_RESULT",false)),true)
                if(json.has("LAST_APP_OPERATE_RESULT")) SyncSwitcherManager.saveBoolean("LAST_APP_OPERATE_RESULT",json.optBoolean("LAST_APP_OPERATE_RESULT",SyncSwitcherManager.readBoolean("LAST_APP_OPERATE_RESULT",false)),true)
                if(json.has("IS_SIM_IMPORT")) SettingTools.saveBoolean("IS_SIM_IMPORT",json.optBoolean("IS_SIM_IMPORT",SettingTools.readBoolean("IS_SIM_IMPORT",false)),true)
                if(json.has("IS_SHOW_BACKUP_TIP")) SettingTools.saveBoolean("IS_SHOW_BACKUP_TIP",json.optBoolean("IS_SHOW_BACKUP_TIP",SettingTools.readBoolean("IS_SHOW_BACKUP_TIP",false)),true)
                if(json.has("last_desktop_operate_time")) SyncSwitcherManager.saveLong("last_desktop_operate_time",json.optLong("last_desktop_operate_time",SyncSwitcherManager.readLong("last_desktop_operate_time",0)),true)
                if(json.has("last_desktop_operate_is_backup")) SyncSwitcherManager.saveBoolean("last_desktop_operate_is_backup",json.optBoolean("last_desktop_operate_is_backup",SyncSwitcherManager.readBoolean("last_desktop_operate_is_backup",false)),true)
                if(json.has("lbs_lastbacktime")) SettingTools.saveLong("lbs_lastbacktime",json.optLong("lbs_lastbacktime",SettingTools.readLong("lbs_lastbacktime",0)),true)
                if(json.has("lbs_lastrestoretime")) SettingTools.saveLong("lbs_lastrestoretime",json.optLong("lbs_lastrestoretime",SettingTools.readLong("lbs_lastrestoretime",0)),true)
                if(json.has("lbs_user_enable_status")) SettingTools.saveString("lbs_user_enable_status",json.optString("lbs_user_enable_status",SettingTools.readString("lbs_user_enable_status", "")),true)
                val other = json.optJSONArray("others")
                if(other is JSONArray){
                    var len = other.length()
                    for(idx in 0..len){
                        val app = other.optJSONObject(idx)
                        // Entries that are not objects give null and are skipped. An object may
                        // hold several package keys, though collectSettingsInfo writes one per
                        // object.
                        if(app != null){
                            var keys = app.keys()
                            keys?.let {
                                while (keys.hasNext()) {
                                    val key = keys.next()
                                    // Only packages that CommonUtils.canBackup accepts here are
                                    // set; others in the cloud copy are ignored. A missing value
                                    // reads as 0 and so turns the toggle off.
                                    if(CommonUtils.canBackup(context,key)){
                                        SelfBackupAppsInfoManager.setAppSelfBackupToggleStatus(context.applicationContext,key,app.optInt(key,0)==1)
                                    }
                                }
                            }
                        }
                    }
                }
                // Applied only when present, so a cloud copy without DESKTOP leaves the local
                // setting as it is.
                if(json.has("DESKTOP")){
                    val on = json.optBoolean("DESKTOP",false)
                    GlobalBroadcastHelper.setAutoBackup(context.applicationContext,on)
                }
            }catch (e:java.lang.Exception){
                e.printStackTrace()
            }
        }
    }
}
