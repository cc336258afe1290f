/*
 * Loads two app lists for the more screen, each on the IO dispatcher. getAppSelfRegisterInfos asks
 * the server for package names through getAppNames and querySupportSelfBackupApps, stamps the
 * query time in settings, and turns the names into AppSelfRegisterInfo objects through
 * CommonUtils. refreshAppList instead parses a locally stored whitelist JSON into BackupAppInfo
 * entries, filtered by a block set and by install support. Request and parse failures are caught
 * here and give null or a shorter list.
 */
package com.lenovo.leos.cloud.sync.common.activity.more

import android.app.Application
import android.text.TextUtils

import com.lenovo.leos.cloud.lcp.LcpConfigHub
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.common.util.SettingTools
import com.lenovo.leos.cloud.sync.UIv5.inter.AmsRouter
import com.lenovo.leos.cloud.sync.common.model.BaseRepository
import com.lenovo.leos.cloud.sync.common.util.BackgroundDataTools
import com.lenovo.leos.cloud.sync.common.util.CommonUtils
import com.lenovo.leos.cloud.sync.lebackup.model.BackupAppInfo
import com.lenovo.leos.cloud.sync.lebackup.util.LeBackupConstants
import com.lenovo.leos.cloud.sync.lebackup.util.LeBackupHelper
import com.lenovo.leos.cloud.sync.lebackup.util.LeBackupSettings
import com.lenovo.leos.cloud.sync.zuiguide.util.AppSelfRegisterInfo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

class MoreRespository(private val appContext: Application) : BaseRepository() {

  suspend fun getAppSelfRegisterInfos(mHttpMachine: HttpRequestMachine): ArrayList<AppSelfRegisterInfo>?{
    return withContext(Dispatchers.IO){
      var appNames = getAppNames(mHttpMachine)
      // A failed request (null) and an empty answer both return null without writing the time
      // stamp, so MoreViewModel's once-a-day limit is not restarted.
      if (appNames.isNullOrEmpty()){
        null
      }else{
        // MoreViewModel reads this stamp to decide whether to skip the server.
        SettingTools.saveLong("LAST_TIME_QUERY_SELF_BACKUP_APPS", System.currentTimeMillis())
        CommonUtils.getSupportSelfRegisterAppInfo(appNames) as ArrayList<AppSelfRegisterInfo>
      }
    }
  }
  /**
   * Any exception, including one from the host list lookup in getBizURIRoller, becomes null here.
   */
  private suspend fun getAppNames(mHttpMachine: HttpRequestMachine): ArrayList<String>?{
    return withContext(Dispatchers.IO){
      try {
        querySupportSelfBackupApps(mHttpMachine)
      } catch (e: Exception) {
        e.printStackTrace()
        null
      }
    }
  }

  /**
   * Returns an empty list when background data is disabled or the result flag is false, null when
   * the request or JSON parsing throws, and otherwise the non-empty strings; for example, data
   * ["a","","b"] gives ["a","b"].
   */
  private fun querySupportSelfBackupApps(mHttpMachine: HttpRequestMachine): ArrayList<String>? {
    val datas = arrayListOf<String>()
    if (!BackgroundDataTools.isEnable()) {
      LogUtil.w(TAG, "querySupportSelfBackupApps cancel")
      return datas
    }
    val bizURIRoller = getBizURIRoller("/omsapi/v1/uniconfig/cloudService/homePageTab")
    try {
      val jsonText = mHttpMachine.getForText(bizURIRoller)
      val jsonObject = JSONObject(jsonText)
      val result = jsonObject.optBoolean("result")
      if (result) {
        // A response without a "data" array makes the length call below throw, which the catch
        // turns into null.
        val jsonArray = jsonObject.optJSONArray("data")
        val size = jsonArray.length()
        for (i in 0 until size) {
          val pkg = jsonArray.optString(i)
          if (!TextUtils.isEmpty(pkg)) {
            datas.add(pkg)
          }
        }
      }
    } catch (e: Exception) {
      e.printStackTrace()
      return null
    }
    LogUtil.d(TAG, "querySupportSelfBackupApps-datas.size = ${datas.size}")
    return datas
  }
  /**
   * Builds the request over every API host from AmsRouter with the current lenovoId; the !! throws
   * if the host list is null.
   */
  private fun getBizURIRoller(requestUrl: String): URIRoller {
    val baseUrls = AmsRouter.apiHostList()!!.toTypedArray()
    val lenovoId = LcpConfigHub.init().lenovoId
    return BizURIRoller(baseUrls, requestUrl,
      lenovoId, "contact.cloud.example")
  }
  /**
   * An empty stored string skips parsing and returns an empty list.
   */
  suspend fun refreshAppList(): List<BackupAppInfo> = withContext(Dispatchers.IO) {
    val infoList = mutableListOf<BackupAppInfo>()
    val data = LeBackupSettings.readString("lbs_whitelist_data", "")
    if (!TextUtils.isEmpty(data)) {
      parseWhiteListData(infoList, data)
    }
    infoList
  }

  private fun parseWhiteListData(infoList: MutableList<BackupAppInfo>, data: String) {
    infoList.clear()
    // The user's per-package enable map is read once and shared by every entry in the loop.
    val localSettingMap = LeBackupHelper.getAllPackageUserEnableStatusMap()
    try {
      val jsonObject = JSONObject(data)
      val appArray = jsonObject.getJSONArray("whitelist")
      val count = appArray.length()
      // An exception in any entry, such as a missing key, ends the loop, and entries already added
      // stay in the list.
      for (i in 0 until count) {
        val appObject = appArray.getJSONObject(i)
        parseOneAppObject(infoList, appObject, localSettingMap)
      }
    } catch (e: Exception) {
      LogUtil.w(e)
    }
  }

  private fun parseOneAppObject(infoList: MutableList<BackupAppInfo>,
                                appObject: JSONObject,
                                localSettingMap: Map<String, Boolean>) {
    val pkg = appObject.getString("pkg")
    // Blocked packages are dropped before the more costly install support check.
    if (LeBackupConstants.BLOCK_PN_SET.contains(pkg)) {
      return
    }
    val supported = LeBackupHelper.getAppSupportStatus(appContext, pkg)
    if (supported == null || !supported) {
      //未安装app或安装版本不支持备份
      return
    }
    // Merge entries get only a description, with no title, icon or backupEnabled value set here.
    if (LeBackupHelper.isMergePackageName(pkg)) {//备份卡片
      val info = BackupAppInfo().apply {
        packageName = pkg
        merge = true
      }
      LeBackupHelper.parseLanguageObject(info.descMap, appObject.getJSONObject("description"))
      infoList.add(info)
    } else {//普通app
      val info = BackupAppInfo().apply {
        packageName = pkg
        iconUri = appObject.getString("icon")
      }
      LeBackupHelper.parseLanguageObject(info.titleMap, appObject.getJSONObject("title"))
      LeBackupHelper.parseLanguageObject(info.descMap, appObject.getJSONObject("description"))

      // Passes true as the default; the !! throws on a null status, which ends the whitelist loop
      // in parseWhiteListData.
      info.backupEnabled = LeBackupHelper.getUserEnableStatus(pkg, localSettingMap, true)!!

      infoList.add(info)
    }
  }
  companion object{
    private const val TAG = "MoreRespository"

  }
}
