/*
 * Base Android ViewModel for sync entry screens: it tracks the Lenovo ID login through a broadcast
 * receiver, runs pre-flight checks before a sync and checks the account login state. startAction
 * goes through network, Wi-Fi and cloud-space checks and posts an ActionResult to a per-key
 * LiveData, which callers must first create through getAction. checkAccountLoginState turns
 * service-ticket lookups or the asynchronous login flow into numeric LoginState codes. Subclasses
 * supply the BaseRepository. The receiver is registered at construction and unregistered in
 * onCleared, which also drops every action LiveData.
 */
package com.lenovo.leos.cloud.sync.common.model

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.common.util.lsf.LenovoPsService
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.util.Networks
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.UIv5.ThirdLoginHelper
import com.lenovo.leos.cloud.sync.common.resetVersion
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil
import com.lenovo.leos.cloud.sync.photo.model.PhotoViewModel
import com.lenovo.leos.cloud.sync.photo.util.PhotoAutoBackupUtils
import com.lenovo.lsf.lenovoid.LenovoIDApi
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lifecycle-bound base class: the receiver registered at construction is released in onCleared.
 */
abstract class BaseEntryViewModel(app: Application) : AndroidViewModel(app) {
    companion object {
        const val DEFAULT_ACTION = "DEFAULT_ACTION"
    }

    data class Count(val localNum: String?, val cloudNum: String?)

    /**
     * Holds one LiveData per action key. startAction only posts to keys already present, so a key
     * that was never created through getAction gets no result.
     */
    val actionMap = HashMap<String, MutableLiveData<ActionResult>>()

    /**
     * The declaration order matters: startAction compares steps by ordinal (NETWORK < USERSPACE <
     * FINISH) to decide which checks still run.
     */
    enum class Action {
        NETWORK,
        USERSPACE,
        FINISH
    }

    /**
     * possibleSize carries the space the caller asked for, and availableCloudSpace the free cloud
     * space reported by the repository.
     */
    data class ActionResult(
        val action: Action,
        val result: Boolean,
        val possibleSize: Long = 0L,
        val availableCloudSpace: Long = 0L,  // -1 : invalid
        val networkEnv: Int = 1,
        val key: String? = null,
        val extra: Any? = null
    )

    data class LoginState(
        val resultCode: Int,
        val realmId: String,
        val errMsg: String? = null,
        val lpsust: String? = null,
        val platform: String? = null
    )

    //在onCleared中移除
    private val loginStateReceiver = object : BroadcastReceiver() {
        /**
         * Whatever the action is, the result depends only on the current login check. On logout,
         * the stored user secrets are cleared before observers see false.
         */
        override fun onReceive(context: Context, intent: Intent?) {
            LogUtil.d("BaseEntryViewModel", "action ${intent?.action}")
            if (LsfWrapper.isUserLogin(context))
                loginStatus.postValue(true)
            else {
                // 登出处理 当前不管用户是否登陆
                getRepository().clearUserSecretAnyway()
                loginStatus.postValue(false)
            }
        }
    }

    val loginStatus = MutableLiveData<Boolean>()

    val count by lazy { MutableLiveData<Count>() }

    //登陆用户信息
    val userId = MutableLiveData<Result<String>>()

    //登陆检测结果
    val loginState = MutableLiveData<LoginState>()

    /**
     * This must stay below loginStateReceiver and loginStatus, because property initializers run
     * in declaration order and the registration reads the receiver. A failed registration is only
     * logged.
     */
    init {
        kotlin.runCatching { registerLoginStateReceiver() }.onFailure {
            LogUtil.e("BaseEntryViewModel", "registerLoginStateReceiver $it")
        }
    }

    /**
     * This is a var so it can be replaced. The third-party callback in checkAccountLoginState
     * reads it on the UI thread each time it fires.
     */
    var onThirdLoginListener: LenovoPsService.LsfOnThirdLoginListener = object : LenovoPsService.LsfOnThirdLoginListener {
        override fun chooseThridPlatform(platform: String?) {
            val ctx: Application = app
            // Each platform name maps to a login route: "qq" uses the "qqsns" route and "weibo"
            // uses "sina". Any other value, including null, does nothing.
            when (platform) {
                "wechat" -> {
                    // The WeChat API object is created and registered again on every selection
                    // before the login starts.
                    var iwxapi = WXAPIFactory.createWXAPI(
                        ctx,
                        "YOUR_WECHAT_APP_ID", false
                    )
                    iwxapi.registerApp("YOUR_WECHAT_APP_ID")

                    ThirdLoginHelper.startWeChatLogin(ctx, iwxapi)
                }
                "qq" -> {
                    ThirdLoginHelper.startThirdLogin("qqsns", ctx)
                }
                "weibo" -> {
                    ThirdLoginHelper.startThirdLogin("sina", ctx)
                }
            }
        }
    }

    private fun registerLoginStateReceiver() {
        var filter = IntentFilter("com.lenovo.lsf.action.LENOVOUSER_STATUS")
        filter.addAction("com.lenovo.lsf.sdk.LENOVOUSER_STATUS")
        LogUtil.d("BaseEntryViewModel", "registerLoginStateReceiver ${loginStateReceiver}")
        getApplication<Application>().registerReceiver(loginStateReceiver, filter)
    }

    /**
     * If a successful id is already held, it is reposted so that new or reset observers are
     * notified again, and the repository is not queried a second time.
     */
    fun queryUserId() {
        if (userId.value is Result.Success) {
            userId.postValue(userId.value)
            return
        }
        viewModelScope.launch {
            var uid = getRepository().getUserId()
            userId.postValue(uid)
        }
    }

    protected abstract fun getRepository(): BaseRepository


    open fun loadData() {}

    /**
     * After this, getAction creates new LiveData objects, and observers still on the old instances
     * get no further results.
     */
    open fun clearCache() {
        actionMap.clear()
        LogUtil.w("BaseEntryViewModel", "$this clear")
    }

    override fun onCleared() {
        super.onCleared()
        // This is guarded because unregisterReceiver throws if the registration in init failed.
        kotlin.runCatching { getApplication<Application>().unregisterReceiver(loginStateReceiver) }
            .onFailure {
                LogUtil.e("BaseEntryViewModel", "unregisterReceiver $it")
            }
        clearCache()
    }

    fun resetVersion(liveData: LiveData<*>) {
        liveData.resetVersion()
    }

    fun startAction(
        desiredSpace: Long, startStep: Action = Action.NETWORK,
        networkEnv: Int = 1,
        key: String = DEFAULT_ACTION,
        extra: Any? = null
    ) {
        // The checks run in order and the first failure ends the coroutine. startStep skips the
        // earlier steps: for example, USERSPACE goes straight to the space query.
        viewModelScope.launch {
            var desiredNetworkEnv = networkEnv
            //1.是否可联网  2.是否可用网络环境允许 3.剩余空间够否
            if (startStep <= Action.NETWORK) {
                var value = getRepository().isServerReachable()
                // An unreachable server posts NETWORK with result false.
                if (!value) {
                    actionMap[key]?.postValue(
                        ActionResult(
                            Action.NETWORK,
                            false,
                            desiredSpace,
                            0,
                            desiredNetworkEnv,
                            key,
                            extra
                        )
                    )
                    return@launch
                } else {
                    var isWIFI = (Networks.isWIFI(getApplication<Application>()))
                    // A reachable server on a non-Wi-Fi connection still stops here, with NETWORK
                    // true, so the caller can decide whether to go on over mobile data.
                    if (!isWIFI) {
                        actionMap[key]?.postValue(
                            ActionResult(
                                Action.NETWORK,
                                true,
                                desiredSpace,
                                0,
                                desiredNetworkEnv,
                                key,
                                extra
                            )
                        )
                        return@launch
                    }
                    // On Wi-Fi, PhotoViewModel replaces the requested network environment with the
                    // photo auto-backup Wi-Fi flag, and other subclasses keep the value passed in.
                    val pushNetworkEnv = if (this@BaseEntryViewModel is PhotoViewModel)
                        PhotoAutoBackupUtils.getNetworkEnvFlagForWifi() else desiredNetworkEnv
                    desiredNetworkEnv = pushNetworkEnv
                }
            }
            if (startStep <= Action.USERSPACE) {
                var resultValue = -1L
                // Only index 1 of the returned array is used, as free space. A negative value
                // leaves resultValue at -1.
                var size = getRepository().queryUserSpace()
                if (size[1] >= 0) {
                    resultValue = size[1]
                }
                // The range check rejects -1, so an unknown space does not block the action. With
                // desiredSpace 500, a free space of 300 fails as USERSPACE false. A free space of
                // 800, or -1, falls through to FINISH.
                if (resultValue in 0..desiredSpace) {
                    actionMap[key]?.postValue(
                        ActionResult(
                            Action.USERSPACE,
                            false,
                            desiredSpace,
                            resultValue,
                            desiredNetworkEnv,
                            key,
                            extra
                        )
                    )
                    return@launch
                }
            }
            // FINISH reports success with the possibly replaced networkEnv, and possibleSize and
            // availableCloudSpace keep their default of 0.
            if (startStep <= Action.FINISH)
                actionMap[key]?.postValue(
                    ActionResult(
                        Action.FINISH,
                        true,
                        networkEnv = desiredNetworkEnv,
                        key = key,
                        extra = extra
                    )
                )
        }

    }

    /**
     * The LiveData for a key is created lazily and stored, so later calls and startAction share
     * the same instance.
     */
    fun getAction(key: String = DEFAULT_ACTION): MutableLiveData<ActionResult> {
        return actionMap.getOrElse(key, {
            MutableLiveData<ActionResult>().apply { actionMap.put(key, this) }
        })
    }

    /**
     * 检测账户登陆状态
     */
    fun checkAccountLoginState(
        rid: String = "contact.cloud.example",
        context: Context = getApplication<Application>()
    ) {
        viewModelScope.launch {
            // For a logged-in user, a cached service ticket is tried first and the server is asked
            // only when the cached one is missing or shorter than 10 characters. The result is 0
            // when a usable ticket is found and 4 otherwise. In this branch the ticket itself is
            // not put into LoginState.
            if (LsfWrapper.isUserLogin(getApplication<Application>())) {
                var lpsust = withContext(Dispatchers.IO) {
                    LsfWrapper.getCachedST(getApplication<Application>(), rid)
                }
                // ST 长度不足视为无效
                if (lpsust == null || lpsust.length < 10) {
                    lpsust = withContext(Dispatchers.IO) {
                        LsfWrapper.getServerST(getApplication<Application>(), rid)
                    }
                    if (lpsust == null || lpsust.length < 10) {
                        loginState.postValue(LoginState(4, rid))
                    } else {
                        loginState.postValue(LoginState(0, rid))
                    }
                } else {
                    loginState.postValue(LoginState(0, rid))
                }
                return@launch
            }
            // For a user who is not logged in, the asynchronous ticket request starts the login
            // flow. Only this call uses the context parameter, and every other call uses the
            // application.
            LsfWrapper.asyncGetST(
                context,
                rid,
                { success, lpsust ->
                    LogUtil.d(
                        "checkAccountLoginState",
                        "getStData onFinished, getStData ok = $success"
                    )

                    // The callback can arrive after the ViewModel is cleared, so it posts nothing
                    // once viewModelScope is no longer active.
                    if (viewModelScope.isActive) {
                        // The ticket strings "cancel" and "USS-0x0001" are checked before the
                        // success flag and give code 2. Success gives code 0 and carries the
                        // ticket.
                        if ("cancel" == lpsust || "USS-0x0001" == lpsust) {
                            loginState.postValue(
                                LoginState(
                                    2,
                                    rid
                                )
                            )
                        } else if (success) {//LSPS返回登陆成功
                            loginState.postValue(LoginState(0, rid, lpsust = lpsust))
                        } else {
                            // On failure, reachability decides the code: 1 when the server cannot
                            // be reached, or 3 with the last error string from the Lenovo ID API.
                            viewModelScope.launch {//LSPS返回登陆失败
                                var serverReachable =
                                    getRepository().isServerReachable()
                                if (!serverReachable) {
                                    loginState.postValue(
                                        LoginState(
                                            1,
                                            rid
                                        )
                                    )
                                } else {
                                    loginState.postValue(
                                        LoginState(
                                            3,
                                            rid,
                                            errMsg = LenovoIDApi.getLastErrorString(
                                                getApplication<Application>()
                                            )
                                        )
                                    )
                                }
                            }
                        }
                    } else {
                        LogUtil.w("checkAccountLoginState", "login callback when scope exit ")
                    }
                },
                false,
                //第三方登陆
                { platform ->
                    LogUtil.d("checkAccountLoginState", "on third click $platform")
                    // Third-party platform choices are sent to the main thread, because the login
                    // handlers start from there.
                    ThreadUtil.runOnUiThread {
                        onThirdLoginListener.chooseThridPlatform(platform)
                    }

                })
        }
    }
}
