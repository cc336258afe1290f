/*
 * Holds the more screen's LiveData and fills it from MoreRespository. getAppSelfRegisterInfos_2
 * rebuilds self-register info from locally saved package names when the last server query is under
 * a day old. Otherwise it queries the server, stores each app's toggle status through
 * SelfBackupAppsInfoManager, and posts the result. refreshAppList posts the parsed whitelist to
 * backupInfos.
 */
package com.lenovo.leos.cloud.sync.common.activity.more

import android.app.Application

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.common.util.SettingTools
import com.lenovo.leos.cloud.sync.common.model.BaseEntryViewModel
import com.lenovo.leos.cloud.sync.common.model.BaseRepository
import com.lenovo.leos.cloud.sync.common.provider.dao.SelfBackupAppsInfoManager
import com.lenovo.leos.cloud.sync.common.util.CommonUtils
import com.lenovo.leos.cloud.sync.lebackup.model.BackupAppInfo
import com.lenovo.leos.cloud.sync.zuiguide.util.AppSelfRegisterInfo

import kotlinx.coroutines.launch

class MoreViewModel(val app: Application, private val repository: MoreRespository) : BaseEntryViewModel(app){
  /**
   * This single request machine is reused for every server query made by this view model.
   */
  private val mHttpMachine = HttpRequestMachine()
  val appSelfRegisterInfos = MutableLiveData<List<AppSelfRegisterInfo>>()
  val backupInfos = MutableLiveData<List<BackupAppInfo>>()


  fun getAppSelfRegisterInfos_2(){
    // MoreRespository writes this stamp only after a non-empty server answer; the default of 0
    // sends the first call to the server.
    val lastTime = SettingTools.readLong("LAST_TIME_QUERY_SELF_BACKUP_APPS", 0L)
    // query the server at most once a day, otherwise use the locally stored apps
    if ((System.currentTimeMillis() - lastTime) < 86400000L) {
      LogUtil.d(TAG, " AutoBackupToggle-querySupportSelfBackupApps time limit.")
      val appNames = arrayListOf<String>()
      // This branch reads the local store on the calling thread, not in a coroutine.
      SelfBackupAppsInfoManager.getAll(app).forEach {
        appNames.add(it.pkgName!!)
      }
      appSelfRegisterInfos.postValue(CommonUtils.getSupportSelfRegisterAppInfo(appNames) as ArrayList<AppSelfRegisterInfo>)

    } else {
      viewModelScope.launch {
        val selfRegisterInfos = repository.getAppSelfRegisterInfos(mHttpMachine)
        if (selfRegisterInfos.isNullOrEmpty()){
          LogUtil.d(TAG, " AutoBackupToggle-querySupportSelfBackupApps, QueryTask-onCallBack, appNames is empty.")
        }
        selfRegisterInfos?.forEach {
          // Stored status is -1 for apps that are not self-registered, and 1 or 0 for registered
          // apps whose backup status is on or off.
          var isSupport = -1
          if (it.isSelfRegister) {
            isSupport = if (it.isBackupStatus) 1 else 0
          }
          SelfBackupAppsInfoManager.initAppSelfBackupToggleStatus(app, it.packageName, isSupport)
        }
        // A null result posts nothing, so observers keep their previous value.
        selfRegisterInfos?.let { appSelfRegisterInfos.postValue(it) }
      }
    }
  }


  private var loadingAppList: Boolean = false

  /**
   * Each call starts its own coroutine, so overlapping calls each post their list.
   */
  fun refreshAppList() {
    viewModelScope.launch {
      val infos = repository.refreshAppList()
      backupInfos.postValue(infos)
    }
  }
  companion object{
    private const val TAG = "MoreViewModel"
  }


  override fun getRepository(): BaseRepository {
    return repository
  }
}
