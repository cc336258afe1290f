/*
 * Collects what the main screen shows: the user's name, nickname, avatar and cloud space; backup
 * differences and local and cloud counts for contacts, SMS and call logs; and the cards for ads,
 * app restore, installable APK files, hot photos, the time album and membership expiry. Suspend
 * loaders move their work to Dispatchers.IO (checkAccount uses Default) and return plain values.
 * Several of them catch failures and return 0, -1, null or an empty card instead. Callback-based
 * lookups return a LiveData that is filled later. Stored settings are shared state: the WeChat
 * flag picks where the name and avatar come from, and the WeChat token check rewrites the stored
 * tokens.
 */
package com.lenovo.leos.cloud.sync.UIv5.repository

import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import android.text.TextUtils
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.lenovo.base.lib.LogHelper
import com.lenovo.base.lib.img.LaxImage
import com.lenovo.base.lib.util.JavaTypeUtils
import com.lenovo.base.lib.util.Tool
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.common.util.SettingTools
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager.CloudAppManagerImpl
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppGroupInfo
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppInfo
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.CalllogUtils
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.service.CalllogPrepareService
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskResult
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UserSpaceUtil
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.ContactSyncTask
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil as ContactUtil4Sync
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.TimePhotoInfo
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.service.SmsPrepareService
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.AppInstallInfo
import com.lenovo.leos.cloud.sync.UIv5.ThirdLoginHelper
import com.lenovo.leos.cloud.sync.UIv5.V5MainData
import com.lenovo.leos.cloud.sync.UIv5.inter.AmsAgent
import com.lenovo.leos.cloud.sync.UIv5.inter.AmsInteraction
import com.lenovo.leos.cloud.sync.UIv5.inter.InterAdData
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.AdcardData
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.AppInstallData
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.AppRestoreData
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.BackupInfoData
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.PhotoBackupData
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.PhotoTimeInfoData
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.VipExpiredData
import com.lenovo.leos.cloud.sync.UIv5.util.AccountWarningHelper
import com.lenovo.leos.cloud.sync.UIv5.util.MainBackupHelper
import com.lenovo.leos.cloud.sync.UIv5.util.V5Misc
import com.lenovo.leos.cloud.sync.UIv5.util.VipExpiredHelper
import com.lenovo.leos.cloud.sync.calllog.util.CalllogUtil
import com.lenovo.leos.cloud.sync.combine.service.entity.ContactSimpleInfo
import com.lenovo.leos.cloud.sync.common.model.BaseRepository
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil
import com.lenovo.leos.cloud.sync.common.util.TextUtil
import com.lenovo.leos.cloud.sync.common.util.UserSpace
import com.lenovo.leos.cloud.sync.contact.service.ContactPrepareService
import com.lenovo.leos.cloud.sync.contact.util.ContactUtil
import com.lenovo.leos.cloud.sync.photo.task.TaskFactory
import com.lenovo.leos.cloud.sync.photo.util.HotPhotosQueryHelper
import com.lenovo.leos.cloud.sync.zuiguide.util.QuerySelfBackupAppHelper
import com.lenovo.leos.cloud.v5track.V5TraceEx
import com.lenovo.lsf.lenovoid.LenovoIDApi
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.apache.http.HttpResponse
import org.apache.http.client.methods.HttpGet
import org.apache.http.client.methods.HttpUriRequest
import org.apache.http.impl.client.DefaultHttpClient
import org.apache.http.util.EntityUtils
import org.json.JSONObject

/**
 * Keeps only the application context, so it does not hold on to any activity. CloudAppManagerImpl
 * instances are created inside each call rather than kept as fields.
 */
class MainRepository(private val appContext: Application): BaseRepository() {
    companion object {
        const val TAG = "MainRepository"
    }
    /**
     * A thrown query leaves time at 0, so a failure returns 0. From the result alone, a caller
     * cannot tell this apart from a real value of 0.
     */
    suspend fun queryRestoreAppBackupTime(): Long {
        return withContext(Dispatchers.IO) {
            val manager = CloudAppManagerImpl(HttpRequestMachine())
            var time = 0L
            try {
                time = manager.queryRestoreAppBackupTime()
                // Stored only when the query succeeds, so a failed lookup keeps the last saved time.
                SettingTools.saveLong("LAST_APP_AUTO_BACKUP_TIME", time)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return@withContext time
        }
    }

    /**
     * Both branches write through setValue (data.value is the same call), which LiveData only
     * allows on the main thread. The result is true only when the helper reports a non-null,
     * non-empty list.
     */
    fun querySupportSelfBackupApps(): LiveData<Boolean> {
        val data:MutableLiveData<Boolean> =
            MutableLiveData<Boolean>()
        // When the package com.syteza.cloudservice is installed, the answer is false at once and the
        // helper is never queried.
        if (isOldCloudServiceExist()) {
            data.setValue(false)
        } else {
            QuerySelfBackupAppHelper.querySupportSelfBackupApps(appContext
            ) { strings -> data.value = !V5Misc.isNullOrEmpty(strings) }
        }
        return data
    }

    /**
     * getApplicationInfo throws when the package is not installed. The empty catch turns that, and
     * any other exception, into false.
     */
    private fun isOldCloudServiceExist(): Boolean {
        var result = false
        try {
            appContext.packageManager.getApplicationInfo("com.syteza.cloudservice", 0)
            result = true
        } catch (e: Exception) {
        }

        return result
    }

    /**
     * Only moves the call to the IO dispatcher. The groups of mergeable contacts, or null, come
     * straight from V5MainData.hasMergeContacts.
     */
    suspend fun loadMergeAbleContacts(): List<List<ContactSimpleInfo>>? {
        return withContext(Dispatchers.IO) {
            V5MainData.hasMergeContacts(appContext)
        }
    }

    suspend fun loadUserSpace(): UserSpace {
        return withContext(Dispatchers.IO) {
            val space: UserSpace
            // When no one is logged in, no query is made, and the UserSpace is built from the
            // "not_found" string instead of a server reply.
            if (LsfWrapper.isUserLogin()) {
                space = UserSpace(UserSpaceUtil.queryCloudUserSpace())
            } else {
                space = UserSpace("not_found")
            }
            return@withContext space
        }
    }

    suspend fun loadUserName(): String? {
        return withContext(Dispatchers.IO) {
            var name:String? = null
            // With the WeChat flag set, the name is the WeChat nickname, or "" when no WeChat user
            // info exists. Otherwise it is the account name from LsfWrapper, which may be null.
            if (SettingTools.readBoolean("V54_WE_CHAT_AUTHENTICATE", false)) {
                val weiXinUserInfo = ThirdLoginHelper.getWeiXinUserInfo()
                if (weiXinUserInfo != null) {
                    name = weiXinUserInfo.nickname
                } else {
                    LogUtil.d("MainRepository", "ThirdLoginHelper.getWeiXinUserInfo() != null")
                    name = ""
                }
            } else {
                name = LsfWrapper.getUserName(appContext)
            }
            return@withContext name
        }
    }

    /**
     * getUkiInfo answers through a callback, so the value is sent with postValue, which works from
     * any thread. A null result or a null alias falls back to the v52_no_user_nick_name string
     * resource.
     */
    fun loadUserNickName(): LiveData<String> {
        val data = MutableLiveData<String>()
        LenovoIDApi.getUkiInfo(appContext, {
            val nickName: String? = it?.alias ?: appContext.resources
                .getString(R.string.v52_no_user_nick_name)
            data.postValue(nickName)
        }, "contact.cloud.example")
        return data
    }

    /**
     * Picks the avatar source with the same WeChat flag as loadUserName. In WeChat mode nothing is
     * posted if the info or its headimgurl is empty, or if the image loader returns no drawable.
     * In account mode a null result posts nothing, and a null avatar posts the bundled
     * main_default_icon.
     */
    fun loadAvatarIcon(): LiveData<Bitmap> {
        val data = MutableLiveData<Bitmap>()
        if (SettingTools.readBoolean("V54_WE_CHAT_AUTHENTICATE", false)) {
            val userInfo = ThirdLoginHelper.getWeiXinUserInfo()
            if (userInfo != null && !TextUtils.isEmpty(userInfo.headimgurl)) {
                val builder = LaxImage.ILaxImpl(userInfo
                    .headimgurl, null
                ) { drawable, _ ->
                    if (drawable != null) {
                        data.postValue(drawable.toBitmap())
                    }
                }
                LaxImage.me().load(builder)
            }
        } else {
            LenovoIDApi.getUkiInfo(appContext, {
                if (it != null) {
                    if (it.avatar != null) {
                        data.postValue(it.avatar)
                    } else {
                        data.postValue(
                            BitmapFactory.decodeResource(
                                appContext.resources,
                                R.drawable.main_default_icon))
                    }
                }
            }, "contact.cloud.example")
        }
        return data
    }

    /**
     * Returns null only while a contact snapshot is in progress. In every other case an item is
     * built, even when the difference count could not be computed.
     */
    suspend fun loadContactDiff(): BackupInfoData.BackupItemInfo? =
        withContext(Dispatchers.IO) {
            val user:String? = LsfWrapper.getUserName(appContext)
            val lastSynUser:String? = SettingTools.readString(
                "CONTACT_LAST_SYNC_USER", "")
            val version:Long = SettingTools.readLong(
                "CONTACT_LAST_SYNC_SERVER_VERSION2", -1)
            LogHelper.d("MainRepository", "contact diff-" +
                    "currentUser="+user+",lastSyncUser:" +
                    lastSynUser +
                    ",syncVersion:"+version)
            var cloudDiff:TaskResult? = null
            var localDiff: TaskResult? = null
            var diffCount = 0
            // Differences are counted only when both user names exist, match ignoring case, and
            // the stored server version is at least 1. For example, user "a" with last sync user
            // "A" and version 3 is counted. The default version of -1, used when nothing is
            // stored, skips counting and leaves diffCount at 0.
            if (!(TextUtils.isEmpty(user)
                        || TextUtils.isEmpty(lastSynUser))
                && user.equals(lastSynUser, true)
                && version >= 1){
                if (ContactSyncTask.isDoingSnapshot()) {
                    LogUtil.d(TAG, "###ContactSyncTask.isDoingSnapshot")
                    return@withContext null
                }
                // Cancels the preparation once this coroutine is no longer active
                val prepareService = ContactPrepareService.getInterfaces(true)
                        { !isActive }
                try {
                    localDiff = prepareService.getLocalModifySize(appContext)
                    // The cloud query runs only after the local one succeeds. If the cloud query
                    // throws, diffCount stays 0 but localDiff is kept, so its delete count is
                    // still copied below. Errors are swallowed as well as exceptions.
                    try {
                        cloudDiff = prepareService.getCloudModifySize(appContext)
                        // A null result counts as 0. For example, 2 local changes plus 5 cloud
                        // changes give 7.
                        diffCount = (localDiff?.result ?: 0) + (cloudDiff?.result ?: 0)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } catch (e: Error) {}
                } catch (e: Exception) {
                    e.printStackTrace()
                } catch (e: Error) {}
            }
            val localCount = JavaTypeUtils.convertInteger(
                ContactUtil.doQueryLocalContactNumber(appContext))
            // Stays -1 when logged out. Below, a negative local or cloud count is shown as "0",
            // while diffCount is passed as text.
            var cloudCount:Int = -1
            if (LsfWrapper.isUserLogin()) {
                cloudCount = ContactUtil4Sync.doQueryCloudContactNumber()
            }
            LogUtil.d(TAG, "contact diff=$diffCount" +
                    ",local:$localCount,cloud:$cloudCount")
            val info = BackupInfoData.BackupItemInfo(
                diffCount.toString(),
                if (localCount < 0) "0"
                else localCount.toString(),
                if (cloudCount < 0) "0"
                else cloudCount.toString())
            // Each delete count is copied only from a diff result that was actually obtained.
            if (localDiff != null) info.localDel = localDiff.opDelete
            if (cloudDiff != null) info.cloudDel = cloudDiff.opDelete
            return@withContext info
        }

    /**
     * Hands off to MainBackupHelper and returns its LiveData unchanged. backupSms and
     * backupCalllog follow the same pattern.
     */
    fun backupContact(context: Activity): LiveData<BackupInfoData.BackupItemInfo> {
        return MainBackupHelper.backupContact(context)
    }

    /**
     * Unlike contacts, differences are counted whenever an account name exists, with no matching
     * of the last synced user and no version check. A failing getDiffCount leaves the count at 0.
     */
    suspend fun loadSmsDiff(): BackupInfoData.BackupItemInfo =
        withContext(Dispatchers.IO) {
            var diffCount:Int = 0
            if (!TextUtils.isEmpty(LsfWrapper.getUserName(appContext))){
                val prepareService = SmsPrepareService.getInterfaces(true)
                try {
                    diffCount = prepareService.getDiffCount(appContext)
                } catch (e: Exception) {
                    LogUtil.w(e)
                } catch (e: Error) {
                    LogUtil.w(e)
                }
            }
            val localCount = SmsUtil.doQueryLocalSmsNumber()
            var cloudCount = -1
            if (LsfWrapper.isUserLogin()) {
                cloudCount = SmsUtil.doQuerySmsCloudCount()
            }
            LogUtil.d(TAG,"sms diff="
                    +diffCount+",local:"
                    +localCount+",cloud:"
                    +cloudCount)
            // Unlike the contact and call log items, a cloud count of -1 from a logged-out state
            // is passed through here without being clamped.
            return@withContext BackupInfoData.BackupItemInfo(
                diffCount,
                localCount.toInt(),
                cloudCount
            )
        }

    fun backupSms(context: Activity): LiveData<BackupInfoData.BackupItemInfo> {
        return MainBackupHelper.backupSms(context)
    }

    /**
     * Works like loadSmsDiff, except that the local count arrives as a string and is converted
     * with JavaTypeUtils.convertInteger, and a negative cloud count is clamped to 0.
     */
    suspend fun loadCalllogDiff(): BackupInfoData.BackupItemInfo =
        withContext(Dispatchers.IO) {
            var diffCount:Int = 0
            if (!TextUtils.isEmpty(LsfWrapper.getUserName(appContext))){
                val prepareService = CalllogPrepareService.getInterfaces(true)
                try {
                    diffCount  = prepareService.getDiffCount(appContext)
                } catch (e: Exception) {
                    LogUtil.w(e)
                } catch (e: Error) {
                    LogUtil.w(e)
                }
            }
            val localCount:String? = CalllogUtil
                .doQueryLocalCalllogNumber(appContext)
            var cloudCount = -1
            if (LsfWrapper.isUserLogin()) {
                cloudCount = CalllogUtils.doQueryCloudCalllogNumber()
            }
            LogUtil.d(TAG,"calllog diff="
                    +diffCount+",local:"
                    +localCount+",cloud:"
                    +cloudCount)
            return@withContext BackupInfoData.BackupItemInfo(
                diffCount,
                JavaTypeUtils.convertInteger(localCount),
                if (cloudCount < 0) 0 else cloudCount
            )
        }

    fun backupCalllog(context: Activity): LiveData<BackupInfoData.BackupItemInfo> {
        return MainBackupHelper.backupCalllog(context)
    }

    /**
     * Requests one ad synchronously, sending the screen width and height in pixels. A card is
     * returned only for an InterAdData.Response that reports HTTP success and carries page data;
     * every other outcome, including an exception, returns null. The finally block reports
     * End_reqad in every case, with success as 1 or 0, the image URL, the error message and the
     * elapsed milliseconds.
     */
    suspend fun loadAdData(): AdcardData? =
        withContext(Dispatchers.IO) {
            var cardData: AdcardData? = null
            var isSuccess = false
            var errorMsg: String? = null
            var loadTime: Long = 0
            var adUrl:String? = null
            try {
                val displaySize = Tool.getDisplaySize(appContext)
                val screenWidthPx = displaySize.x
                val heightPx = displaySize.y
                val start:Long = SystemClock.elapsedRealtime()
                V5TraceEx.performanceEvent("Mainpage","Start_reqad",null,null,null)
                val result: AmsInteraction.AmsResponse? = AmsAgent.dealWithSync(
                    InterAdData.Request(
                        appContext, "21",
                        "homepage_flow", screenWidthPx, heightPx)
                )
                LogHelper.d(TAG, "Ad-loadAdData=" + (result == null))
                // elapsedRealtime is not affected by wall-clock changes. If the request throws,
                // loadTime stays 0 in the report.
                loadTime = SystemClock.elapsedRealtime() - start
                if (result is InterAdData.Response) {
                    isSuccess = result.isHttpSuccess
                    LogHelper.d(TAG, "Ad---loadAdData-Response-isSuccess="+ isSuccess)
                    if (isSuccess) {
                        val adPageData = result.adPageData
                        if (adPageData != null) {
                            cardData = AdcardData.newData().apply {
                                this.adInfo = adPageData
                                adUrl = adPageData.imgUrl
                            }
                        }
                    } else {
                        // The envelope message is preferred. When it is null or only whitespace,
                        // the HTTP result code is used as text, so a code of 404 reports "404".
                        errorMsg = result.envelop.msg
                        errorMsg = if (!TextUtil.isNullOrEmptyWithTrim(errorMsg))
                            errorMsg
                        else
                            "" + result.httpResult.code
                    }
                }
            } catch (e: Exception) {
                LogUtil.e(TAG, "loadAdData $e")
            }finally {
                V5TraceEx.performanceEvent("Mainpage","End_reqad",null,null,null,
                    (if (isSuccess) 1 else 0).toString(), adUrl, errorMsg, loadTime.toString())
            }
            return@withContext cardData
        }

    /**
     * Keeps only cloud-listed apps for which LocalAppUtils.tryToLoad returns null, that is, apps
     * not found on the device. A failed query gives null. A successful query with nothing missing
     * gives a card with an empty list. If newData returns null, the result is also null.
     */
    suspend fun loadAppRestoreData(): AppRestoreData? =
        withContext(Dispatchers.IO) {
            var cardData: AppRestoreData? = null
            val manager = CloudAppManagerImpl(HttpRequestMachine())
            var restoreappinfo = ArrayList<CloudAppInfo>()
            var appList:List<CloudAppGroupInfo>? = null
            try {
                appList = manager.queryRestoreAppListV4(true)
            } catch (e: Exception) {
                LogUtil.e(TAG, "loadAppRestoreData "+e)
                e.printStackTrace()
            }
            if (appList != null) {
                for (appGroup in appList) {
                    val appInfoList = appGroup.appList
                    if ( appInfoList != null){
                        for (appInfo in appInfoList) {
                            // Null entries in a group's list are skipped, as are groups whose
                            // appList is null.
                            if ((appInfo != null) &&
                                (LocalAppUtils.tryToLoad(appContext,appInfo.packageName) == null)) {
                                restoreappinfo.add(appInfo)
                            }
                        }
                    }
                }
                AppRestoreData.newData()?.let {
                    it.appInfos = restoreappinfo
                    cardData = it
                }
            } else {
                LogHelper.d(TAG, "app---restoreAdData-Response.appRestoreInfos is null")
            }
            return@withContext cardData
        }

    /**
     * Walks every directory from getAllAppDirList and collects APK files whose package is not
     * installed. Both branches return a new card; appInfos is assigned only when at least one file
     * was found.
     */
    suspend fun loadAppNeedInstall(): AppInstallData =
        withContext(Dispatchers.IO) {
            val cardData: AppInstallData
            val appNeedInstall = ArrayList<AppInstallInfo>()
            val dirs = LocalAppUtils.getAllAppDirList()
            for (file in dirs) {
                fileIsFolder(file, appNeedInstall)
            }
            if (appNeedInstall.isEmpty()) {
                cardData = AppInstallData.newData()
            } else {
                cardData = AppInstallData.newData().apply {
                    this.appInfos = appNeedInstall
                }
            }
            return@withContext cardData
        }

    /**
     * Recurses once per directory level. listFiles returns null for a directory that cannot be
     * read, and that directory is skipped, as are entries that are neither files nor directories.
     */
    private fun fileIsFolder(file: File, appDownload: ArrayList<AppInstallInfo>) {
        if (file.isFile) {
            addDownLoadApp(file, appDownload)
        } else if (file.isDirectory) {
            val childFile = file.listFiles()
            if (childFile != null && childFile.isNotEmpty()) {
                for (f in childFile) {
                    fileIsFolder(f, appDownload)
                }
            }
        }
    }

    /**
     * The type is the text after the last dot, compared case-sensitively. For example, "/d/a.apk"
     * gives "apk", while "a.APK" is skipped. A path with no dot gives index -1, so the whole path
     * becomes the type and never matches.
     */
    private fun addDownLoadApp(
        file: File, appDownload: ArrayList<AppInstallInfo>) {
        val apkPath = file.absolutePath
        val index = apkPath.lastIndexOf(".")
        val apkType = apkPath.substring(index + 1)
        val pm = appContext.packageManager
        //这里只简单的筛选了下apk文件
        if ("apk" == apkType) {
            // getPackageArchiveInfo returns null for a file it cannot parse as a package, and such
            // a file is skipped.
            val info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES)
            if (info != null) {
                // An APK whose package is already installed is left out, so the list holds only
                // packages missing from the device.
                val appInfo = LocalAppUtils.tryToLoad(appContext,info.packageName)
                if (appInfo == null) {
                    val down = AppInstallInfo()
                    //这两项为关键的安装数据，必须设置
                    val applicationInfo = info.applicationInfo
                    applicationInfo.sourceDir = file.absolutePath
                    applicationInfo.publicSourceDir = file.absolutePath
                    // The label, and the icon below, are read only after both source paths point
                    // at the archive, so PackageManager loads their resources from the uninstalled
                    // APK file.
                    down.appname = pm.getApplicationLabel(applicationInfo).toString()
                    down.pkgname = info.packageName
                    down.vername = info.versionName
                    down.vercode = info.versionCode
                    down.icon = applicationInfo.loadIcon(pm)
                    appDownload.add(down)
                }
            }
        }
    }

    /**
     * Returns a card only when the helper finds a hot-photos tip entry, and null otherwise.
     */
    suspend fun loadHotPhotoEntry(): PhotoBackupData? =
        withContext(Dispatchers.IO) {
            var cardData: PhotoBackupData? = null
            val photoTipEntry = HotPhotosQueryHelper.getInstance()
                .syncGetHotPhotosTipEntry(appContext)
            if (photoTipEntry != null) {
                cardData = PhotoBackupData.newData().apply {
                    this.entry = photoTipEntry
                }
            }
            return@withContext cardData
        }

    suspend fun loadTimeAlbum(): PhotoTimeInfoData? =
        withContext(Dispatchers.IO) {
            var cardData:PhotoTimeInfoData? = null
            val result = TaskFactory.getCloudImageQueryTask(appContext).syncGetTimeAlbum()
            // The map must hold "result" as an Int equal to 0. A missing or non-Int value fails
            // the safe cast, and the method returns null. The "timeAlbums" entry is then cast with
            // a plain as, which throws on anything but a TimePhotoInfo.
            if (result != null && result.get("result") as? Int == 0) {
                val photoInfo = result.get("timeAlbums") as TimePhotoInfo
                cardData = PhotoTimeInfoData.newData()?.apply {
                    this.photoInfo = photoInfo
                }
            }
            return@withContext cardData
        }

    /**
     * Wraps whatever VipExpiredHelper.fetchRemote returns in a new card. Exceptions from the fetch
     * are not caught here.
     */
    suspend fun loadVipExpiredData(): VipExpiredData =
        withContext(Dispatchers.IO) {
            val data = VipExpiredHelper.fetchRemote()
            return@withContext VipExpiredData.newData().apply { this.data = data }
        }

    /**
     * Exchanges the stored refresh token at the WeChat OAuth refresh endpoint. Returns true when
     * the reply lacks any of access_token, refresh_token or openid. Otherwise it stores all three
     * and returns false. runCatching followed by getOrThrow rethrows every failure, so callers
     * must handle exceptions.
     */
    suspend fun checkWeiChatLoginIsExpire():Boolean =
        withContext(Dispatchers.IO) {
            runCatching {
                var isExpire = false
                // An empty stored token is still sent, and the result then depends on the server's
                // reply.
                val access_refreshToken = SettingTools.readString("V54_WE_CHAT_ACCESS_REFRESH_TOKEN", "")
                LogUtil.d(
                    "MainRepository",
                    "access_refreshToken is " + if (TextUtils.isEmpty(access_refreshToken)) "empty" else "set"
                )
                val url = "https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=YOUR_WECHAT_APP_ID" +
                        "&grant_type=refresh_token&refresh_token=" + access_refreshToken
                // A client is created for each call, and its connection manager is shut down in
                // finally after both success and failure.
                val httpClient: DefaultHttpClient = DefaultHttpClient()
                try {
                val request: HttpUriRequest = HttpGet(url)
                val response: HttpResponse = httpClient.execute(request)
                val code: Int = response.getStatusLine().getStatusCode()
                // Any status other than 200 becomes an exception, which getOrThrow passes on to
                // the caller instead of returning true.
                if (code != 200) {
                    LogUtil.e(
                        "MainRepository",
                        "invalid refresh_token network is error"
                    )
                    throw Exception("invalid refresh_token network is error")
                }

                // The body is decoded as UTF-8. JSONObject throws on text that is not a JSON
                // object, and that failure also reaches the caller.
                val result = EntityUtils.toString(response.getEntity(), "utf-8")
                LogUtil.d("MainRepository", "result received")
                val json = JSONObject(result)
                val accessToken = json.optString("access_token")
                val refresh_token = json.optString("refresh_token")
                val openid = json.optString("openid")
                // The stored tokens are replaced only when all three fields are present. A partial
                // reply leaves the old values in place.
                if (TextUtils.isEmpty(accessToken)
                    || TextUtils.isEmpty(refresh_token)
                    || TextUtils.isEmpty(openid)
                ) {
                    LogUtil.d("MainRepository", "access_token is empty")
                    isExpire = true
                } else {
                    SettingTools.saveString(
                        "V54_WE_CHAT_ACCESS_TOKEN",
                        accessToken
                    )
                    SettingTools.saveString(
                        "V54_WE_CHAT_ACCESS_REFRESH_TOKEN",
                        refresh_token
                    )
                    SettingTools.saveString(
                        "V54_WE_CHAT_OPEN_ID",
                        openid
                    )
                }
                return@runCatching isExpire
                } finally {
                    httpClient.connectionManager.shutdown()
                }
             }.getOrThrow()
        }

    /**
     * Returns null when the network is unavailable, when the helper finds nothing, or when the
     * 3000 ms timeout cancels the block first.
     */
    suspend fun checkAccount():AccountWarningHelper.AcctInfo? =
        withContext(Dispatchers.Default) {
            withTimeoutOrNull(3000L) {
                var acct:AccountWarningHelper.AcctInfo? = null
                val context = appContext
                if (NetworksUtil.isNetworkAvailable(context)) {
                    acct = AccountWarningHelper.syncCheckAccount()
                }
                return@withTimeoutOrNull acct
            }
        }
}
