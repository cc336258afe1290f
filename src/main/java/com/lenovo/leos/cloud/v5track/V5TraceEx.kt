/*
 * Sends app analytics events through the AnalyticsTracker singleton, gated by a user setting, a
 * per-action permission table and a device-level consent check. Each public helper packs its
 * arguments into a ParamMap and calls trackEvent with a one-letter category and an action
 * constant: P for page views, C for clicks, R for performance, S for settings, A for data
 * analysis, T for debug and API for interface calls. trackEvent hands the work to
 * backgroundDeputy, and the block that runs there checks isInitialized and InterOptConfig. It then
 * adds the common fields through addTrackCommon and submits. init must succeed before anything is
 * reported. The Session object keeps a persisted session id that addTrackCommon attaches to every
 * event.
 */
package com.lenovo.leos.cloud.v5track

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Process
import android.text.TextUtils

import com.lenovo.base.lib.LogHelper
import com.lenovo.base.lib.uss.AnonyDeviceInfoHelper
import com.lenovo.base.lib.uss.PsDeviceInfo
import com.lenovo.base.lib.uss.sdac.DeviceDataImpl
import com.lenovo.base.lib.util.HandlerDeputy
import com.lenovo.leos.cloud.lcp.common.track.TrackParamMap
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.common.util.SettingTools
import com.lenovo.leos.cloud.lcp.common.util.SystemPropertiesProxy
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper
import com.lenovo.leos.cloud.sync.UIv5.inter.InterOptConfig
import com.lenovo.lps.reaper.sdk.AnalyticsTracker
import com.lenovo.lps.reaper.sdk.api.DeviceInfo
import com.lenovo.lps.reaper.sdk.api.ParamMap

import java.util.Calendar
import java.util.UUID

import org.json.JSONObject

object V5TraceEx {
    private const val TAG = "V5TraceEx"
    /**
     * Built once when the object is first touched, from the process id and the wall-clock millis,
     * for example "4321@1000"; it stays the same for the rest of this process.
     */
    private val processKey: String =
        Process.myPid().toString() + "@" + System.currentTimeMillis()

    fun getProcessKey(): String {
        return processKey
    }

    /**
     * Its traceName is sent as the origin field of every event; it stays from_nowhere until
     * setSource is called, and later calls overwrite it.
     */
    var startUpOrigin = StartUpOrigin.from_nowhere
    /**
     * Set only by init, and only once the tracker has been given device ids from a source that
     * counts as final; isInitialized needs it true before any event is submitted.
     */
    var isInitTracer = false

    /**
     * Every trackEvent call runs its permission check and submission inside a block given to this
     * deputy, so the checks use the state at the time the block runs, not at call time.
     */
    val backgroundDeputy = HandlerDeputy("trace_bg")

    private val tracker: AnalyticsTracker = AnalyticsTracker.getInstance()

    /**
     * Sent unchanged as app_env with every event that gets the common fields.
     */
    private val app_env: String = "https://pimapi.cloudsync.example"
    /**
     * Sent as app_id alongside app_env; it is a fixed string and is not read from the running
     * context.
     */
    private val packagename: String = "com.lenovo.leos.cloud.sync"

    fun setSource(origin: StartUpOrigin) {
        startUpOrigin = origin
    }

    /**
     * Synchronized so that concurrent calls cannot initialize the tracker twice or interleave
     * enable and disable. It is safe to call again: once isInitTracer is true, a second enabled
     * call only logs and returns.
     */
    @Synchronized
    fun init(context: Context, isBgDataEnable: Boolean) {
        LogHelper.d(TAG, "------init avatar tracker here--isBgDataEnable：$isBgDataEnable")
        // With background data off, reporting is switched off only if the tracker was set up
        // before. isInitTracer is not changed on this path.
        if (!isBgDataEnable) {
            if (isInitTracer) {
                disableReport()
            }
            return
        }
        if (isInitTracer) {
            LogHelper.d(TAG, "------init avatar tracker had done")
            return
        }
        // enableReport runs before the tracker is initialized, so the tracker is already permitted
        // when initialization completes.
        enableReport()
        // Below API 29 (Android 10) the tracker finds its own device id, and initialization always
        // counts as done. From API 29 on, the id and its type are passed in explicitly.
        if (Build.VERSION.SDK_INT < 29) {
            tracker.initialize(context)
            isInitTracer = true
        } else {
            // The first element of the returned pair is passed as the device id and the second as
            // its type, as the log below labels them.
            var deviceInfo = DeviceDataImpl.getDeviceIdAndType(context)
            if (deviceInfo == null) {
                // Fallback ids from PsDeviceInfo still initialize the tracker but leave
                // isInitTracer false. A later init call therefore repeats the whole lookup, and
                // isInitialized stays false in the meantime.
                deviceInfo = PsDeviceInfo.getExtraIdAndType(context)
            } else {
                isInitTracer = true
            }
            tracker.initializeWithDeviceID(context, deviceInfo[0], deviceInfo[1])
            // Read back from the tracker only for the log line, so the ids the tracker actually
            // holds can be compared with the ones that were passed in.
            val deviceSdkInfo: DeviceInfo = tracker.getDeviceInfo(context)
            LogUtil.d(
                TAG, "deviceInfo,isInitTracer =${isInitTracer} deviceInfo = [${deviceInfo[0]},${deviceInfo[1]}]"
                        + ", deviceId = " + deviceSdkInfo.deviceId
                        + ", deviceIdType = " + deviceSdkInfo.deviceIdType
            );
        }
    }

    /**
     * Synchronized on the same lock as init, so a toggle cannot land in the middle of
     * initialization.
     */
    @Synchronized
    fun enableReport() {
        tracker.enableReport()
    }

    @Synchronized
    fun disableReport() {
        tracker.disableReport()
    }

    /**
     * Both conditions must hold: this object has completed init, and the tracker currently permits
     * reporting. A disableReport call is expected to turn the second one false.
     */
    private fun isInitialized(): Boolean {
        return isInitTracer && tracker.isPermitReportData()
    }

    /**
     * CPU time this process has used, in milliseconds; trackEvent sends it, narrowed to Int, as
     * the event value.
     */
    fun getTick(): Long {
        return Process.getElapsedCpuTime()
    }

    /**
     * Mutates the given map in place and returns the same instance. When isNeedConfirm is true,
     * nothing is added and the caller's fields go out alone.
     */
    fun addTrackCommon(param: ParamMap): ParamMap {
        if (!isNeedConfirm()) {
            param.putExtra("app_env", app_env)
            param.putExtra("app_id", packagename)
            param.putExtra("sessionid", Session.sessionId)
            param.putExtra("origin", startUpOrigin.traceName)
            val user_id = LsfWrapper.getUserId()
            param.putExtra("user_id", user_id)
            param.putExtra("lenovoid", LsfWrapper.getUserName())   //Lenovo ID
            // The default user-id type. It is blanked when no user is logged in, and replaced by
            // the alternate type when the boolean setting read below is true.
            var type = "lenovoid"
            // Four device identifiers joined by '#': two PsDeviceInfo ids with slots 0 and 1, the
            // local virtual id, and the Android id. An example shape is "a#b#c#d", and the order
            // must stay fixed for anything that splits on '#'.
            val deviceId =
                "${PsDeviceInfo.getDeviceId(ContextUtil.getContext(), 0)}#" +
                    "${PsDeviceInfo.getDeviceId(ContextUtil.getContext(), 1)}#" +
                    "${AnonyDeviceInfoHelper.getVirtualImeiLocal(ContextUtil.getContext())}#" +
                    "${PsDeviceInfo.getAndroidId(ContextUtil.getContext())}"

            param.putExtra("deviceID", deviceId)
            //获取微信登录标识
            if (!LsfWrapper.isUserLogin()) {
                // A logged-out user is sent with an empty type, even though user_id and the user
                // name were already put above.
                type = ""
            } else if (SettingTools.readBoolean("V54_WE_CHAT_AUTHENTICATE", false)) {
                type = "weixin"
            }
            // Always put, so every enriched event carries this key, empty or not.
            param.putExtra("userid_type", type)
        }
        return param
    }

    /**
     * Same fields as the ParamMap overload, for the TrackParamMap type; a null map is returned as
     * null without touching the consent check.
     */
    fun addTrackCommon(param: TrackParamMap?): TrackParamMap? {
        if (param == null || isNeedConfirm())
            return param
        param.putExtra("app_env", app_env)
        param.putExtra("app_id", packagename)
        param.putExtra("sessionid", Session.sessionId)
        param.putExtra("origin", startUpOrigin.traceName)
        val user_id = LsfWrapper.getUserId()
        param.putExtra("user_id", user_id)
        param.putExtra("lenovoid", LsfWrapper.getUserName())   //Lenovo ID
        var type = "lenovoid"
        val deviceId =
            "${PsDeviceInfo.getDeviceId(ContextUtil.getContext(), 0)}#" +
                "${PsDeviceInfo.getDeviceId(ContextUtil.getContext(), 1)}#" +
                "${AnonyDeviceInfoHelper.getVirtualImeiLocal(ContextUtil.getContext())}#" +
                "${PsDeviceInfo.getAndroidId(ContextUtil.getContext())}"

        param.putExtra("deviceID", deviceId)
        //获取微信登录标识
        if (!LsfWrapper.isUserLogin()) {
            type = ""
        } else if (SettingTools.readBoolean("V54_WE_CHAT_AUTHENTICATE", false)) {
            type = "weixin"
        }
        param.putExtra("userid_type", type)
        return param
    }

    /**
     * True only on a device that isCTA_ZUI accepts and where the user has not yet set
     * NEVER_SHOW_CONFIRM_DATA_DIALOG. On every other device this is false without reading the
     * setting.
     */
    fun isNeedConfirm(): Boolean {
        if (!isCTA_ZUI()) return false
        val neverShowConfirmDataDialog =
            SettingTools.readBoolean("NEVER_SHOW_CONFIRM_DATA_DIALOG", false)
        LogHelper.d(TAG, "NEVER_SHOW_CONFIRM_DATA_DIALOG: $neverShowConfirmDataDialog")
        return !neverShowConfirmDataDialog
    }

    /**
     * Three system properties are checked in order, and the first match returns true. The product
     * name must contain "cta" in any case, ro.cta.level must be an integer above 0, or
     * persist.sys.lenovo_setup_privacy must be "true" in any case.
     */
    private fun isCTA_ZUI(): Boolean{
        try {
            val ctx = ContextUtil.getContext()
            val name: String? = SystemPropertiesProxy.get(ctx,"ro.product.name")
            // The product name is lowercased first, so "XYZ_CTA" matches as well as "xyz_cta".
            if (name != null && name.lowercase().contains("cta")) {
                return true
            }

            val ctaLevel: String? = SystemPropertiesProxy.get(ctx,"ro.cta.level")
            // A non-numeric level makes Integer.valueOf throw NumberFormatException. The catch
            // below then returns false, so the privacy property is never read.
            if (ctaLevel!=null && !TextUtils.isEmpty(ctaLevel)&&Integer.valueOf(ctaLevel) > 0) {
                return true
            }

            val lenovoSetupPrivacy: String? = SystemPropertiesProxy.get(ctx,"persist.sys.lenovo_setup_privacy")
            LogHelper.w(TAG, "isCTA_ZUI $lenovoSetupPrivacy")

            // The clause before && only rules out null, empty and "false"; the second clause alone
            // decides. The result is true only for "true" in any case, and a value such as "1"
            // gives false.
            return !(lenovoSetupPrivacy == null || lenovoSetupPrivacy.isEmpty() || "false".equals(
                lenovoSetupPrivacy,
                ignoreCase = true
            )) && "true".equals(lenovoSetupPrivacy, ignoreCase = true)
        } catch (ex: Exception) {
            // Any failure while reading properties is logged and treated as a device that needs no
            // confirmation.
            ex.printStackTrace()
            LogHelper.e(TAG, "isCTA_ZUI $ex")
        }
        return false
    }

    /**
     * Logs at call time, then defers the permission check and submission to backgroundDeputy. The
     * passed map is enriched in place there, so callers should not reuse it after this call.
     */
    fun trackEvent(category: String, action: String, param: ParamMap) {
        LogUtil.d("trackEvent category=$category action=$action  param=$param isInitialized=${isInitialized()} ")
        backgroundDeputy.handle {
            // The API category has its own permission table keyed by action. Every other category
            // goes through canReport, so an action disallowed there is dropped silently whatever
            // its category.
            val canReport = if ("API" == category) {
                InterOptConfig.canApiReport(action)
            } else {
                InterOptConfig.canReport(action)
            }
            // Both gates are checked inside the block. An event posted before init completes is
            // dropped, not queued until later.
            if (isInitialized() && canReport) {
                val paramWithCommon = addTrackCommon(param)
                // Label "t" and the process CPU time in ms as the value. toInt keeps the low 32
                // bits, so a CPU time beyond Int.MAX_VALUE ms would wrap to a negative value.
                tracker.trackEvent(category, action, "t", getTick().toInt(), paramWithCommon)
                LogUtil.d("trackEvent comit-category=$category action=$action  param=$paramWithCommon ")
            }
        }
    }

    /**
     * Copies each top-level key of the JSON object into a ParamMap as a string through optString,
     * so nested objects and arrays arrive as their text form. It then goes through the normal
     * trackEvent path.
     */
    fun  trackEvent(category: String, action: String, jo: JSONObject) {
        val map = ParamMap()
        val iterator: Iterator<String> = jo.keys()
        while (iterator.hasNext()) {
            val key = iterator.next()
            map.putExtra(key, jo.optString(key))
        }
        trackEvent(category, action, map)
    }

    /**
     * All entries of exvals are copied into a fresh map before submission, so the caller's map is
     * not the one enriched later.
     */
    fun submit(category: String, action: String, exvals: Map<String, String>) {
        val param = ParamMap()
        param.putExtras(exvals)
        trackEvent(category, action, param)
    }

    /**
     * 仅包含基本信息的模块打开埋点
     * @param pn
     * @param flag
     * @param info
     */
    fun pageViewEvent(pn: String, flag: String, info: String?) {
        // Four arguments bind to the four-parameter overload below, which needs no defaults,
        // rather than to the defaulted seven-parameter one.
        pageViewEvent(pn, flag, info, null)
    }

    /**
     * 包含状态信息的模块打开埋点
     * @param pn
     * @param flag
     * @param info
     * @param status
     */
    fun pageViewEvent(pn: String, flag: String, info: String?, status: String?) {
        // pn and flag are always put; info and status are omitted when null or empty, so the
        // receiver sees a missing key rather than an empty value.
        val param = ParamMap()
        param.putExtra("pn", pn)
        param.putExtra("flag", flag)
        if (!TextUtils.isEmpty(info)) param.putExtra("info", info)
        if (!TextUtils.isEmpty(status)) param.putExtra("status", status)
        trackEvent("P", ACTION.PAGE_VIEW, param)
    }

    /**
     * __PAGEVIEW__ 埋点，额外带 type 字段
     */
    fun pageViewEventV57(pn: String, flag: String, info: String?, status: String?, type: String?) {
        // Same shape as the status overload, plus an optional type field; empty values are skipped
        // field by field.
        val param = ParamMap()
        param.putExtra("pn", pn)
        param.putExtra("flag", flag)
        if (!TextUtils.isEmpty(info)) param.putExtra("info", info)
        if (!TextUtils.isEmpty(status)) param.putExtra("status", status)
        if (!TextUtils.isEmpty(type)) param.putExtra("type", type)
        trackEvent("P", ACTION.PAGE_VIEW, param)
    }

    /**
     * __PAGEVIEW__ 埋点，额外带 proid、mes 字段
     * @param pn, proid, mes, flag, info
     * */
    fun pageViewEventV67(
        pn: String,
        proid: String?,
        mes: String?,
        flag: String?,
        info: String?
    ) {
        val param = ParamMap()
        param.putExtra("pn", pn)
        // flag may be null here and is put without the emptiness check that the other optional
        // fields get.
        param.putExtra("flag", flag)
        if (!TextUtils.isEmpty(info))
            param.putExtra("info", info)
        if (!TextUtils.isEmpty(mes)) param.putExtra("mes", mes)
        if (!TextUtils.isEmpty(proid)) param.putExtra("proid", proid)
        trackEvent("P", ACTION.PAGE_VIEW, param)
    }

    /**
     * 自动登录时的模块打开埋点
     * @param pn
     * @param flag
     * @param info
     * @param login
     * @param from
     */
    fun pageViewEvent(pn: String, flag: String, info: String?, login: String?, from: String) {
        // Used for a five-string call whose last argument is a non-null String, because that
        // overload is more specific than the defaulted one. A null from forces the defaulted
        // overload, where the fifth slot means source.
        val param = ParamMap()
        param.putExtra("pn", pn)
        param.putExtra("flag", flag)
        if (!TextUtils.isEmpty(info)) param.putExtra("info", info)
        if (!TextUtils.isEmpty(login)) param.putExtra("login", login)
        if (!TextUtils.isEmpty(from)) param.putExtra("from", from)
        trackEvent("P", ACTION.PAGE_VIEW, param)
    }


    /**
     * 上下文打开埋点
     *
     * @param pn       模块页面值
     * @param flag
     * @param info
     * @param status   是否是删除页面,1 是  0 否
     * @param source
     * @param login
     * @param from
     */
    fun pageViewEvent(pn: String, flag: String, info: String?, status: String?,
                      source: String? = null, login: String? = null, from: String? = null) {
        // Reached by calls passing four to seven arguments that do not match an overload more
        // exactly. Each optional field is added only when non-empty.
        val param = ParamMap()
        param.putExtra("pn", pn)
        param.putExtra("flag", flag)
        if (!TextUtils.isEmpty(info)) param.putExtra("info", info)
        if (!TextUtils.isEmpty(status)) param.putExtra("status", status)
        if (!TextUtils.isEmpty(source)) param.putExtra("source", source)
        if (!TextUtils.isEmpty(login)) param.putExtra("login", login)
        if (!TextUtils.isEmpty(from)) param.putExtra("from", from)
        trackEvent("P", ACTION.PAGE_VIEW, param)
    }


    /**
     * 页面替换埋点
     */
    fun pageReplacement(pn: String, flag: String?, info: String?) {
        // Category P with the REPLACEMENT action; only pn is required, and flag and info are
        // skipped when empty.
        val param = ParamMap()
        param.putExtra("pn", pn)
        if (!TextUtils.isEmpty(flag)) param.putExtra("flag", flag)
        if (!TextUtils.isEmpty(info)) param.putExtra("info", info)
        trackEvent("P", ACTION.REPLACEMENT, param)
    }


    /**
     * @param pn   contact值  photo值 sms值
     * @param pid  group名字
     * @param id
     * @param info
     */
    fun contentShowEvent(pn: String, pid: String?, id: String?, info: String?) {
        // No action is passed, so contentShowEventBase falls back to ACTION.CONTENT.
        contentShowEventBase(null, pn, null, pid, id, null, info, null)
    }


    /**
     * @param action 事件名称
     * @param pn   contact值  photo值 sms值
     * @param pid  group名字
     * @param id
     * @param info
     */
    fun contentShowEventApp(action: String, pn: String, pid: String?, id: String?, info: String?) {
        // The caller's action replaces ACTION.CONTENT; an empty action would still fall back to it
        // inside contentShowEventBase.
        contentShowEventBase(action, pn, null, pid, id, null, info, null)
    }

    /**
     * 异常弹层事件
     * @param pn  弹层名称
     * @param type 弹层类型
     * @param flag  内容值
     * @param info 状态值
     */
    fun windowShowEvent(pn: String?, type: String?, flag: String?, info: String? = null) {
        // pn is put even when null; type, flag and info are skipped when empty. The event goes out
        // as a P-category WINDOW action, unlike the C-category clickEventWindow.
        val param = ParamMap()
        param.putExtra("pn", pn)
        if (!TextUtils.isEmpty(type)) param.putExtra("type", type)
        if (!TextUtils.isEmpty(flag)) param.putExtra("flag", flag)
        if (!TextUtils.isEmpty(info)) param.putExtra("info", info)
        trackEvent(
            "P",
            ACTION.WINDOW,
            param
        )
    }


    /**
     * @param pn   photo值
     * @param pid  group名字
     * @param id
     * @param info
     */
    fun contentShowEvent(
        action: String,
        pn: String,
        pid: String?,
        id: String?,
        info: String?,
        tab: String?
    ) {
        LogUtil.d("contentShowPhotoEvent __CONTENT__ action=$action pn=$pn pid=$pid id=$id info=$info tab=$tab")
        // The action argument only reaches the log line. contentShowEventBase receives null and so
        // reports ACTION.CONTENT, with tab included when non-empty.
        contentShowEventBase(null, pn, null, pid, id, null, info, tab)
    }


    /**
     * @param action 事件名称
     * @param pn   photo值
     * @param type   push值
     * @param flag
     * @param info
     */
    fun  contentShowEvent(
        action: String, pn: String,
        type: String?, flag: String?, info: String?
    ) {
        // Passes type and flag but no pid, id or tab; the caller's action is used unless it is
        // empty.
        contentShowEventBase(action, pn, type, null, null, flag, info, null)
    }


    /**
     * @param pn  photo 值
     * @param pid  group名字
     * @param id
     * @param info
     * @param tab  组的 日和月
     */
    fun contentShowEventWithTab(
        pn: String,
        pid: String?,
        id: String?,
        info: String?,
        tab: String?
    ) {
        // Same fields as the four-field contentShowEvent, plus tab, and always reported as
        // ACTION.CONTENT.
        contentShowEventBase(null, pn, null, pid, id, null, info, tab)
    }


    /**
     * All content-show overloads end here. pn is always sent and each other field only when
     * non-empty, for example type "" and pid "G1" give only pn and pid. A null or empty action
     * becomes ACTION.CONTENT.
     */
    fun contentShowEventBase(
        action: String? = null, pn: String, type: String? = null, pid: String? = null,
        id: String? = null, flag: String? = null, info: String? = null, tab: String? = null
    ) {
        LogUtil.d("contentShowEventBase __CONTENT__ action=${action} pn=${pn} type=${type} pid=${pid} " +
            "id=${id} flag=${flag} info=${info} tab=${tab}")
        val param = ParamMap()
        param.putExtra("pn", pn)
        if (!TextUtils.isEmpty(type)) param.putExtra("type", type)
        if (!TextUtils.isEmpty(pid)) param.putExtra("pid", pid)
        if (!TextUtils.isEmpty(id)) param.putExtra("id", id)
        if (!TextUtils.isEmpty(flag)) param.putExtra("flag", flag)
        if (!TextUtils.isEmpty(info)) param.putExtra("info", info)
        if (!TextUtils.isEmpty(tab)) param.putExtra("tab", tab)
        // The !! below cannot fail, because an empty or null name has just been replaced by a
        // constant.
        var actionName = action
        if (TextUtils.isEmpty(actionName)) {
            actionName = ACTION.CONTENT
        }
        trackEvent(
            "P",
            actionName!!,
            param
        )

    }

    /**
     * 点击事件，无id/type等，仅pn
     *
     * @param source
     * @param cn
     * @param flag
     * @param info
     * @param tab    照片tab的参数，其余都为null或空字符串
     */
    fun clickEventPage(source: String, cn: String, flag: String?, info: String?, tab: String?) {
        // Clicks use category C with ACTION.PAGE; source is always put, and cn is put only when
        // non-empty even though its type is non-null.
        val param = ParamMap()
        param.putExtra("source", source)
        if (!TextUtils.isEmpty(cn)) param.putExtra("cn", cn)
        if (!TextUtils.isEmpty(flag)) param.putExtra("flag", flag)
        if (!TextUtils.isEmpty(info)) param.putExtra("info", info)
        if (!TextUtils.isEmpty(tab)) param.putExtra("tab", tab)
        trackEvent(
            "C",
            ACTION.PAGE,
            param
        )
    }

    /**
     * Same as the five-field page click, with an optional content field in addition.
     */
    fun clickEventPage(
        source: String, cn: String, flag: String?, info: String?,
        content: String?, tab: String?
    ) {
        val param = ParamMap()
        param.putExtra("source", source)
        if (!TextUtils.isEmpty(cn)) param.putExtra("cn", cn)
        if (!TextUtils.isEmpty(flag)) param.putExtra("flag", flag)
        if (!TextUtils.isEmpty(info)) param.putExtra("info", info)
        if (!TextUtils.isEmpty(content)) param.putExtra("content", content)
        if (!TextUtils.isEmpty(tab)) param.putExtra("tab", tab)
        trackEvent(
            "C",
            ACTION.PAGE,
            param
        )
    }

    /**
     * 登录相关的点击事件
     *
     * @param source
     * @param cn
     * @param login
     * @param from
     */
    fun clickEventPage(source: String, cn: String, login: String?, from: String?) {
        // Page click for login flows, with login and from in place of flag, info and tab.
        val param = ParamMap()
        param.putExtra("source", source)
        if (!TextUtils.isEmpty(cn)) param.putExtra("cn", cn)
        if (!TextUtils.isEmpty(login)) param.putExtra("login", login)
        if (!TextUtils.isEmpty(from)) param.putExtra("from", from)
        trackEvent(
            "C",
            ACTION.PAGE,
            param
        )
    }


    /**
     * 组的点击事件
     *
     * @param source
     * @param pid
     * @param cn
     * @param flag
     * @param info
     */
    fun clickEventGroup(source: String, pid: String, cn: String?, flag: String?, info: String?) {
        // source, pid and cn are put unconditionally, so a null cn still goes through putExtra.
        // Only flag and info are filtered for emptiness.
        val param = ParamMap()
        param.putExtra("source", source)
        param.putExtra("pid", pid)
        param.putExtra("cn", cn)
        if (!TextUtils.isEmpty(flag)) param.putExtra("flag", flag)
        if (!TextUtils.isEmpty(info)) param.putExtra("info", info)
        trackEvent(
            "C",
            ACTION.GROUP,
            param
        )
    }


    /**
     * 点击事件在列表
     *
     * @param source
     * @param cn
     */
    fun clickEventList(source: String, cn: String) {
        // Minimal list click: both fields put as given, with no emptiness checks.
        val param = ParamMap()
        param.putExtra("source", source)
        param.putExtra("cn", cn)
        trackEvent(
            "C",
            ACTION.LIST,
            param
        )
    }


    /**
     * 弹层点击事件
     *
     * @param source
     * @param cn
     * @param flag
     * @param type
     * @param info
     * @param mes
     */
    @JvmOverloads
    fun clickEventWindow(source: String, cn: String, flag: String?, type: String?, info: String? = null, mes: String? = null) {
        // @JvmOverloads lets Java call this with four, five or six arguments; info and mes default
        // to null and are then left out of the map.
        val param = ParamMap()
        param.putExtra("source", source)
        param.putExtra("cn", cn)
        if (!TextUtils.isEmpty(flag)) param.putExtra("flag", flag)
        if (!TextUtils.isEmpty(type)) param.putExtra("type", type)
        if (!TextUtils.isEmpty(info)) param.putExtra("info", info)
        if (!TextUtils.isEmpty(mes)) param.putExtra("mes", mes)
        trackEvent(
            "C",
            ACTION.WINDOW,
            param
        )
    }


    /**
     * 购买操作统计
     * @param source
     * @param cn
     * @param flag
     * @param info
     * @param from
     */
    fun clickEventBuy(
        source: String,
        cn: String,
        flag: String?,
        info: String?,
        from: String? = null
    ) {
        // Category C with ACTION.BUY; from defaults to null and is omitted when null or empty.
        val param = ParamMap()
        param.putExtra("source", source)
        param.putExtra("cn", cn)
        if (!TextUtils.isEmpty(flag)) param.putExtra("flag", flag)
        if (!TextUtils.isEmpty(info)) param.putExtra("info", info)
        if (!TextUtils.isEmpty(from)) param.putExtra("from", from)
        trackEvent(
            "C",
            ACTION.BUY,
            param
        )
    }


    /**
     * 点击事件在照片列表点击
     *
     * @param source 源，表示从哪一个入口
     * @param cn     点击的相应元素的值
     * @param flag
     * @param info
     * @param tab
     */
    fun clickEventPhoto(source: String, cn: String, flag: String?, info: String?, tab: String?) {
        // Logged before the map is built, so the raw arguments appear in the log even when the
        // event is later dropped.
        LogUtil.d("clickEventPhoto action=Photo  source=$source cn=$cn  flag = $flag info=$info tab=$tab")
        val param = ParamMap()
        param.putExtra("source", source)
        param.putExtra("cn", cn)
        if (!TextUtils.isEmpty(flag)) param.putExtra("flag", flag)
        if (!TextUtils.isEmpty(info)) param.putExtra("info", info)
        if (!TextUtils.isEmpty(tab)) param.putExtra("tab", tab)
        trackEvent(
            "C",
            ACTION.PHOTO,
            param
        )
    }

    /**
     * 搜索事件
     *
     * @param source
     * @param cn
     * @param flag
     * @param info
     */
    fun clickEventSearch(source: String, cn: String, flag: String?, info: String?) {
        // Category C with ACTION.SEARCH; source and cn are always put, flag and info only when
        // non-empty.
        val param = ParamMap()
        param.putExtra("source", source)
        param.putExtra("cn", cn)
        if (!TextUtils.isEmpty(flag)) param.putExtra("flag", flag)
        if (!TextUtils.isEmpty(info)) param.putExtra("info", info)
        trackEvent(
            "C",
            ACTION.SEARCH,
            param
        )
    }

    /**
     * 按 action 分发点击统计
     *
     * @param action __Page__ ,__Group__,__List__,__WINDOW__,__BUY__,__PHOTO__
     * @param source
     * @param cn
     * @param flag
     * @param info
     * @param tab
     */
    fun clickEvent(
        action: String, source: String, cn: String,
        flag: String?, info: String?, tab: String?
    ) {
        // Matching is case-sensitive string equality against the constants. An action outside
        // these six, such as "__page__", falls through every branch and nothing is reported.
        if (action.equals(ACTION.PAGE)) {
            clickEventPage(source, cn, flag, info, tab)
        } else if (action.equals(ACTION.GROUP)) {
            clickEventGroup(source, cn, flag, info, tab)
        } else if (action.equals(ACTION.LIST)) {
            clickEventList(source, cn)
        } else if (action.equals(ACTION.WINDOW)) {
            clickEventWindow(source, cn, flag, info,null, null)
        } else if (action.equals(ACTION.BUY)) {
            clickEventBuy(source, cn, flag, info, null)
        } else if (action.equals(ACTION.PHOTO)) {
            clickEventPhoto(source, cn, flag, info, tab)
        }
    }

    /**
     * 性能指标，以 __PROPERTY__ 上报；retry 作为 v_time 上报
     */
    @JvmOverloads
    fun performanceEvent(
        source: String? = null,
        cn: String? = null,
        id: String? = null,
        type: String? = null,
        mode: String? = null,
        flag: String? = null,
        info: String? = null,
        mes: String? = null,
        time: String? = null,
        size: String? = null,
        proid: String? = null,
        tab: String? = null,
        retry: String? = null
    ) {
        // Fixes the action to PROPERTY; every field is optional and skipped when empty in
        // buildRparams.
        performanceEventC(
            ACTION.PROPERTY, source, cn, id, type, mode, flag, info,
            mes, time, size, proid, tab, v_time = retry
        )
    }


    /**
     * 性能指标，带 from 字段，以 __PROPERTY__ 上报
     * @param source
     * @param cn
     * @param from
     * @param id
     * @param type
     * @param mode
     * @param flag
     * @param info
     * @param mes
     * @param time
     * @param size
     * @param proid
     * @param tab
     */
    @JvmOverloads
    fun performanceEventF(
        source: String? = null,
        cn: String? = null,
        from: String? = null,
        id: String? = null,
        type: String? = null,
        mode: String? = null,
        flag: String? = null,
        info: String? = null,
        mes: String? = null,
        time: String? = null,
        size: String? = null,
        proid: String? = null,
        tab: String? = null
    ) {
        // Same routing as performanceEvent, with from passed as a named argument so it does not
        // shift the positional fields.
        performanceEventC(
            ACTION.PROPERTY, source, cn, id, type, mode, flag, info,
            mes, time, size, proid, tab, from = from
        )
    }


    /**
     * 性能指标
     *
     * @param action 行为数据标识符，不在支持列表中的不上报
     * @param cn     点击的相应元素的值
     */
    @JvmOverloads
    fun performanceEventC(
        action: String? = null,
        source: String? = null,
        cn: String? = null,
        id: String? = null,
        type: String? = null,
        mode: String? = null,
        flag: String? = null,
        info: String? = null,
        mes: String? = null,
        time: String? = null,
        size: String? = null,
        proid: String? = null,
        tab: String? = null,
        origin: String? = null,
        album: String? = null,
        status: String? = null,
        form: String? = null,
        retry: String? = null,
        from: String? = null,
        v_time: String? = null
    ) {
        // All arguments are logged before filtering, including the ones whose action will not be
        // reported.
        LogUtil.d("performanceEvent action=$action source=$source cn=$cn id=$id type=$type mode=$mode flag=$flag " +
                    "info=$info mes=$mes time=$time size=$size proid=$proid tab=$tab origin=$origin album=$album status=$status " +
                    "form=$form from=$from  v_time=$v_time")
        // Arguments map by position. origin goes into buildRparams' dis slot and is therefore sent
        // under the key dis, while retry keeps its own key.
        val param = buildRparams(
            source, tab, cn, id, type, mode, flag, info,
            mes, time, size, proid, origin, album, status, form, retry, from, v_time
        )
        // Only the eight listed actions are forwarded, all under category R. Any other value,
        // including null, builds the map and then drops it without reporting.
        if (action == ACTION.PROPERTY) {
            trackEvent(
                "R",
                ACTION.PROPERTY,
                param
            )
        } else if (action == ACTION.PHOTOPRO) {
            trackEvent(
                "R",
                ACTION.PHOTOPRO,
                param
            )
        } else if (action == ACTION.APPPRO) {
            trackEvent(
                "R",
                ACTION.APPPRO,
                param
            )
        } else if (action == ACTION.GUSPRO) {
            trackEvent(
                "R",
                ACTION.GUSPRO,
                param
            )
        } else if (action == ACTION.UPDPRO) {
            trackEvent(
                "R",
                ACTION.UPDPRO,
                param
            )
        } else if (action == ACTION.VIDEOPRO) {
            trackEvent(
                "R",
                ACTION.VIDEOPRO,
                param
            )
        } else if (action == ACTION.VIDEOPLAY) {
            trackEvent(
                "R",
                ACTION.VIDEOPLAY,
                param
            )
        } else if (action == ACTION.SCAN_CODE) {
            trackEvent(
                "R",
                ACTION.SCAN_CODE,
                param
            )
        }
    }

    /**
     * 设置点击事件
     *
     * @param source  设置值
     * @param cn     点击的相关元素的值
     */
    fun setting(source: String, cn: String) {
        // Category S with ACTION.SETTING; both fields put as given.
        val param = ParamMap()
        param.putExtra("source", source)
        param.putExtra("cn", cn)
        trackEvent(
            "S",
            ACTION.SETTING,
            param
        )
    }


    /**
     * 默认运行通路
     *
     * @param source
     * @param cn
     */
    fun settingRun(source: String, cn: String) {
        // Category S with ACTION.SETTING_RUN; both fields put as given.
        val param = ParamMap()
        param.putExtra("source", source)
        param.putExtra("cn", cn)
        trackEvent(
            "S",
            ACTION.SETTING_RUN,
            param
        )
    }


    /**
     * 调试事件，仅输出日志
     *
     * @param task
     * @param operate
     * @param time
     * @param info
     */
    fun debugEvent(task: String, operate: String, time: String, info: String?) {
        // Writes only to the local log; nothing reaches the tracker.
        LogUtil.d("debugEvent task=$task operate=$operate time=$time info=$info")
    }


    /**
     * 构建性能事件参数
     *
     * @param source
     * @param tab
     * @param cn
     * @param id
     * @param type
     * @param mode
     * @param flag
     * @param info
     * @param mes
     * @param time
     * @param size
     * @param proid
     * @return
     */
    private fun buildRparams(
        source: String?, tab: String?, cn: String?, id: String?, type: String?,
        mode: String?, flag: String?, info: String?, mes: String?, time: String?, size: String?, proid: String?,
        dis: String? = null, album: String? = null, status: String? = null, form: String? = null, retry: String? = null, from: String? = null, v_time: String? = null
    ): ParamMap {
        // Starts with an empty map and adds each argument only when it is non-null and non-empty,
        // so an all-null call produces an empty map.
        val param = ParamMap()
        if (!TextUtils.isEmpty(source)) param.putExtra("source", source)
        if (!TextUtils.isEmpty(cn)) param.putExtra("cn", cn)
        if (!TextUtils.isEmpty(from)) param.putExtra("from", from)
        // For the End_noti click, tab is sent under status instead. The status argument is put
        // later to the same key, so a caller passing both writes status twice.
        if (!TextUtils.isEmpty(tab)) {
            // cn 为 End_noti 时，tab 作为 status 上报
            if (!TextUtils.isEmpty(cn) && "End_noti" == cn) {
                param.putExtra("status", tab)
            } else {
                param.putExtra("tab", tab)
            }
        }
        if (!TextUtils.isEmpty(id)) param.putExtra("id", id)
        if (!TextUtils.isEmpty(type)) param.putExtra("type", type)
        if (!TextUtils.isEmpty(mode)) param.putExtra("mode", mode)
        if (!TextUtils.isEmpty(flag)) param.putExtra("flag", flag)
        if (!TextUtils.isEmpty(info)) param.putExtra("info", info)
        if (!TextUtils.isEmpty(mes)) param.putExtra("mes", mes)
        if (!TextUtils.isEmpty(time)) param.putExtra("time", time)
        if (!TextUtils.isEmpty(size)) param.putExtra("size", size)
        if (!TextUtils.isEmpty(proid)) param.putExtra("proid", proid)
        // dis receives whatever performanceEventC passes as origin.
        if (!TextUtils.isEmpty(dis)) param.putExtra("dis", dis)
        if (!TextUtils.isEmpty(album)) param.putExtra("album", album)
        if (!TextUtils.isEmpty(status)) param.putExtra("status", status)
        if (!TextUtils.isEmpty(form)) param.putExtra("form", form)
        if (!TextUtils.isEmpty(retry)) param.putExtra("retry", retry)
        if (!TextUtils.isEmpty(v_time)) param.putExtra("v_time", v_time)
        return param
    }


    /**
     * 接口事件
     *
     * @param cn
     * @param size
     * @param time
     * @param flag
     * @param proid
     * @param msg
     */
    fun apiEvent(
        apiName: String, cn: String, size: String?, time: String?,
        flag: String?, proid: String, msg: String? = null
    ) {
        // Category API with the API name as action, so trackEvent checks it against
        // InterOptConfig.canApiReport instead of canReport. cn is always put; proid is non-null
        // but still skipped when empty.
        val param = ParamMap()
        param.putExtra("cn", cn)
        if (!TextUtils.isEmpty(size)) param.putExtra("size", size)
        if (!TextUtils.isEmpty(time)) param.putExtra("time", time)
        if (!TextUtils.isEmpty(flag)) param.putExtra("flag", flag)
        if (!TextUtils.isEmpty(proid)) param.putExtra("proid", proid)
        if (!TextUtils.isEmpty(msg)) param.putExtra("msg", msg)
        trackEvent("API", apiName, param)
    }


    /**
     * traceException
     *
     * @param msg
     * @param e
     */
    fun traceException(msg: String, e: Throwable) {
        // Joins up to the first 10 stack frames with spaces. A trace with 3 frames yields three
        // entries, and a trace with 40 yields only the top 10.
        val sb = StringBuffer()
        val ss = e.stackTrace
        var i = 0
        while (i < ss.size && i < 10) {
            sb.append(ss[i])
            sb.append(" ")
            i++
        }
        val param = ParamMap()
        param.putExtra("msg", msg)
        // The class part uses Class.toString, so it carries the "class " prefix. A throwable
        // without a message contributes "null" after the '|'.
        param.putExtra("m", e.javaClass.toString() + "|" + e.message)
        param.putExtra("s", sb.toString())
        trackEvent(
            "T",
            "exception", param
        )
    }


    /**
     * traceDebugPhotoApiResponse
     *
     * @param respStrIn
     */
    fun traceDebugPhotoApiResponse(respStrIn: String?) {
        // A null response is reported as the literal "null". Longer strings are cut to their first
        // 100 characters, so a 250-character body sends characters 0 to 99.
        var respStr = respStrIn ?: "null"
        if (respStr.length > 100) respStr = respStr.substring(0, 100)
        traceDebug(DebugConstants.PHOTOAPI, respStr)
    }


    /**
     * traceDebugPhotoUpload
     *
     * @param msg
     */
    fun traceDebugPhotoUpload(msg: String) {
        // Category T with DebugConstants.PHOTO_UPLOAD as the action; the message is not truncated.
        traceDebug(DebugConstants.PHOTO_UPLOAD, msg)
    }


    /**
     * traceDebug
     *
     * @param msg
     */
    fun traceDebug(action: String, msg: String) {
        // Category T with the caller's action. The action must still pass InterOptConfig.canReport
        // to be sent.
        val param = ParamMap()
        param.putExtra("msg", msg)
        trackEvent("T", action, param)
    }

    /**
     * traceDebug
     *
     * @param content
     * @param taskId 可以不填
     */
    fun traceDebug(action: String, content: String, taskId: String?) {
        // The action doubles as the log tag here.
        LogUtil.d(action, "traceDebug content=${content} taskId=$taskId")
        val param = ParamMap()
        // Newlines become spaces so the content stays on one line; taskId is added only when
        // non-empty.
        param.putExtra("content", content.replace("\n", " "))
        if (!TextUtils.isEmpty(taskId)) {
            param.putExtra("taskId", taskId)
        }
        trackEvent("T", action, param)
    }


    /**
     * data_analysis_event
     *
     * @param action
     * @param info
     */
    fun extraEvent(action: String, info: String, status: String? = null, source: String? = null) {
        // Category A; info is always put, while status and source default to null and are then
        // skipped.
        val param = ParamMap()
        param.putExtra("info", info)
        if (!TextUtils.isEmpty(status)) param.putExtra("status", status)
        if (!TextUtils.isEmpty(source)) param.putExtra("source", source)
        trackEvent("A", action, param)
    }

    /**
     * data_analysis_event
     * @param action
     * @param info
     * @param size
     */
    fun extraEventV52(action: String,info: String,size: String?) {
        // Category A with info and an optional size, which is skipped when null or empty.
        val param = ParamMap()
        param.putExtra("info", info)
        if (!TextUtils.isEmpty(size)) {
            param.putExtra("size", size)
        }
        trackEvent("A", action, param)
    }

    /**
     * Category A with info and type both put unconditionally.
     */
    fun extraEventLoginInfo(action: String, type: String, info: String) {
        val param = ParamMap()
        param.putExtra("info", info)
        param.putExtra("type", type)
        trackEvent("A", action, param)
    }

    /**
     * data_analysis_event
     *
     * @param action
     * @param info
     */
    fun extraEvent(
        action: String, info: String, status: String?,
        source: String?, from: String?, type: String?
    ) {
        // Six-argument form of extraEvent with no defaults; from and type are added when
        // non-empty.
        val param = ParamMap()
        param.putExtra("info", info)
        if (!TextUtils.isEmpty(status)) param.putExtra("status", status)
        if (!TextUtils.isEmpty(source)) param.putExtra("source", source)
        if (!TextUtils.isEmpty(from)) param.putExtra("from", from)
        if (!TextUtils.isEmpty(type)) param.putExtra("type", type)
        trackEvent("A", action, param)
    }


    /**
     * traceDriveSize
     *
     * @param info
     */
    fun traceDriveSize(info: String) {
        // Category A with ACTION.DRIVESIZE and a single info field.
        val param = ParamMap()
        param.putExtra("info", info)
        trackEvent(
            "A",
            ACTION.DRIVESIZE, param
        )
    }


    /**
     * traceAlbumBackup
     *
     * @param info
     */
    fun traceAlbumBackup(info: String) {
        // Category A with ACTION.ALBUM_BACKUP and a single info field.
        val param = ParamMap()
        param.putExtra("info", info)
        trackEvent(
            "A",
            ACTION.ALBUM_BACKUP, param
        )
    }


    /**
     * traceExternalEvent
     *
     * @param cn
     * @param info
     * @param id
     */
    @JvmOverloads
    fun traceExternalEvent(cn: String, info: String?, id: String?, origin: String? = null) {
        // Category A with ACTION.EXTERNAL; cn is always sent, and @JvmOverloads lets Java callers
        // leave out origin.
        val param = ParamMap()
        param.putExtra("cn", cn)
        if (!TextUtils.isEmpty(info)) param.putExtra("info", info)
        if (!TextUtils.isEmpty(id)) param.putExtra("id", id)
        if (!TextUtils.isEmpty(origin)) param.putExtra("origin", origin)
        trackEvent(
            "A",
            ACTION.EXTERNAL, param
        )
    }


    /**
     * 统计的权限，每天零点触发一次广播
     */
    fun startReportPermission(context: Context) {
        val alarmManager =
            context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Request code 0 and this action identify the PendingIntent, so every call refers to the
        // same one and FLAG_UPDATE_CURRENT reuses it.
        val broadcast = PendingIntent.getBroadcast(
            context,
            0,
            Intent("com.lenovo.leos.cloud.sync.PERMISSION.TRACK"),
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        // With no PendingIntent there is nothing to schedule, so the method only logs and returns.
        if (broadcast == null) {
            LogUtil.e(TAG, "startReportPermission  can not find alarmIntent")
            return
        }
        // Clears any alarm already set for this PendingIntent, so repeated calls leave one
        // schedule instead of stacking them.
        alarmManager.cancel(broadcast)

        // Midnight of the current day with milliseconds left as they are. Called at 14:30, this
        // time is already past, so AlarmManager fires at once and then about every INTERVAL_DAY,
        // since repeating alarms are inexact.
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        alarmManager.setRepeating(
            AlarmManager.RTC_WAKEUP,
            calendar.timeInMillis, AlarmManager.INTERVAL_DAY, broadcast
        )
    }

    /**
     * 图片统计
     */
    fun picPerformanceEvent(
        pn: String? = null,
        source: String? = null,
        cn: String? = null,
        proid: String? = null,
        id: String? = null,
        mode: String? = null,
        flag: String? = null,
        mes: String? = null,
        time: String? = null,
        size: String? = null
    ) {
        // Category R with action "__PICTURE__", through the same builder as the other file-type
        // helpers.
        performanceEventWithAction("__PICTURE__", pn, source, cn, proid, id, mode, flag, mes, time, size)
    }

    fun audioPerformanceEvent(
        pn: String? = null,
        source: String? = null,
        cn: String? = null,
        proid: String? = null,
        id: String? = null,
        mode: String? = null,
        flag: String? = null,
        mes: String? = null,
        time: String? = null,
        size: String? = null
    ) {
        // Category R with action "__MUSIC__".
        performanceEventWithAction("__MUSIC__", pn, source, cn, proid, id, mode, flag, mes, time, size)
    }

    fun videoPerformanceEvent(
        pn: String? = null,
        source: String? = null,
        cn: String? = null,
        proid: String? = null,
        id: String? = null,
        mode: String? = null,
        flag: String? = null,
        mes: String? = null,
        time: String? = null,
        size: String? = null
    ) {
        // Category R with action "__VIDEO__".
        performanceEventWithAction("__VIDEO__", pn, source, cn, proid, id, mode, flag, mes, time, size)
    }

    fun docPerformanceEvent(
        pn: String? = null,
        source: String? = null,
        cn: String? = null,
        proid: String? = null,
        id: String? = null,
        mode: String? = null,
        flag: String? = null,
        mes: String? = null,
        time: String? = null,
        size: String? = null
    ) {
        // Category R with action "__DOCUMENT__".
        performanceEventWithAction("__DOCUMENT__", pn, source, cn, proid, id, mode, flag, mes, time, size)
    }


    fun apkPerformanceEvent(
        pn: String? = null,
        source: String? = null,
        cn: String? = null,
        proid: String? = null,
        id: String? = null,
        mode: String? = null,
        flag: String? = null,
        mes: String? = null,
        time: String? = null,
        size: String? = null
    ) {
        // Category R with action "__PACKAGE__".
        performanceEventWithAction("__PACKAGE__", pn, source, cn, proid, id, mode, flag, mes, time, size)
    }

    fun zipPerformanceEvent(
        pn: String? = null,
        source: String? = null,
        cn: String? = null,
        proid: String? = null,
        id: String? = null,
        mode: String? = null,
        flag: String? = null,
        mes: String? = null,
        time: String? = null,
        size: String? = null
    ) {
        // Category R with action "__ZIP__".
        performanceEventWithAction("__ZIP__", pn, source, cn, proid, id, mode, flag, mes, time, size)
    }

    /**
     * Shared builder for the file-type performance helpers. Each field is put only when non-empty,
     * and the action string is passed straight to trackEvent under category R.
     */
    private fun performanceEventWithAction(
        action: String,
        pn: String? = null,
        source: String? = null,
        cn: String? = null,
        proid: String? = null,
        id: String? = null,
        mode: String? = null,
        flag: String? = null,
        mes: String? = null,
        time: String? = null,
        size: String? = null,
    ) {
        val param = ParamMap()
        if (!TextUtils.isEmpty(pn)) param.putExtra("pn", pn)
        if (!TextUtils.isEmpty(source)) param.putExtra("source", source)
        if (!TextUtils.isEmpty(cn)) param.putExtra("cn", cn)
        if (!TextUtils.isEmpty(proid)) param.putExtra("proid", proid)
        if (!TextUtils.isEmpty(id)) param.putExtra("id", id)
        if (!TextUtils.isEmpty(mode)) param.putExtra("mode", mode)
        if (!TextUtils.isEmpty(flag)) param.putExtra("flag", flag)
        if (!TextUtils.isEmpty(mes)) param.putExtra("mes", mes)
        if (!TextUtils.isEmpty(time)) param.putExtra("time", time)
        if (!TextUtils.isEmpty(size)) param.putExtra("size", size)
        // Put last and unconditionally, so every event from these helpers carries the same fixed
        // type value.
        param.putExtra("type", "LeDrive")
        trackEvent("R", action, param)
    }

    /**
     * 登录相关事件，__LOGIN__
     *
     * @param info
     */
    fun reportLoginEvent(info: String) {
        // Category A with ACTION.LOGIN and the info string.
        otherEvent(ACTION.LOGIN, info)
    }


    /**
     * 其他信息的操作事件
     *
     * @param action
     * @param info
     */
    private fun otherEvent(action: String, info: String?) {
        // Unlike the TextUtils.isEmpty checks elsewhere, only null skips info, so an empty string
        // is still put, through the indexed put with slot 0.
        val param = ParamMap()
        if (info != null) {
            param.put(0, "info", info)
        }
        trackEvent("A", action, param)
    }


    /**
     * 相册加载start埋点，info为page_index，size为图片数
     * @param cn
     * @param id
     * @param size
     */
    fun photoLoadStart(cn: String, id: Long, size: Long) {
        // Arguments by position: source is the album page constant, info is the page index, size
        // is the item count, and all other slots are null. Page 2 with 30 items therefore sends
        // info "2" and size "30" under PHOTOPRO.
        V5TraceEx.performanceEventC(
            ACTION.PHOTOPRO,
            PNConstants.PHONE_ALBUM,
            cn,
            null,
            null,
            null,
            null,
            id.toString(),
            null,
            null,
            size.toString()
            ,null
            ,null
            ,null
            ,null
            ,null
            ,null
            ,null
            ,null)
    }

    /**
     * 相册加载end埋点，mode/flag为加载成功或失败，info为page_index，time为耗时，size为图片数
     * @param cn
     * @param succ
     * @param id
     * @param size
     * @param startTime
     * @param mes
     *
     */
    fun photoLoadEnd(cn: String, succ: Boolean, id: Long, size: Long, startTime: Long, mes: String?) {
        // mode and flag are both "1" on success and "0" on failure. time is the elapsed wall-clock
        // millis, so a startTime taken 1500 ms earlier sends "1500". info carries the page index
        // and size the item count.
        V5TraceEx.performanceEventC(
            ACTION.PHOTOPRO,
            PNConstants.PHONE_ALBUM,
            cn,
            null,
            null,
            if (succ) "1" else "0",
            if (succ) "1" else "0",
            id.toString(),
            mes,
            (System.currentTimeMillis() - startTime).toString(), size.toString()
            ,null
            ,null
            ,null
            ,null
            ,null
            ,null
            ,null
            ,null)
    }

    /**
     * Each constant's traceName is the origin value attached to events; the Kotlin constant names
     * themselves are never sent.
     */
    enum class StartUpOrigin(val traceName: String) {
        from_icon("icon"),
        from_notification("noti"),
        from_network_switch("swn"),
        from_charge("CHG"),
        from_zui("zui"),
        from_Guide("BOOT"),
        from_setting("setting"),
        from_nowhere("nowhere"),
        from_addressbook_l("addressbook_L"),
        from_lestore("lestore"),
        from_userrecall("userrecall"),
        /**
         * Sent as origin "Restore_fs" after setSource is called with this value.
         */
        from_recover("Restore_fs")//从覆盖恢复拉起后的启动方式
    }

    /**
     * Keeps a session id and the time the UI was last closed, both persisted through SettingTools,
     * so they outlive process restarts.
     */
    object Session {
        private val LEAVE_TIME = "com.lenovo.sync.gui.leavetime"
        private val SESSION_ID = "com.lenovo.sync.gui.sessionid"

        /**
         * 360 × 60 × 1000 = 21,600,000 ms; open starts a new session once the app has been closed
         * this long.
         */
        val INACTIVE_TIME =
            (360 * 60 * 1000).toLong() //退到后台超时时间，6个小时

        /**
         * Loaded lazily from settings the first time it is read while 0; the setter writes every
         * value through to storage. A stored 0 is read again on every access.
         */
        private var lastCloseTime: Long = 0
            get() {
                if (field == 0L) {
                    field = SettingTools.readLong(LEAVE_TIME, 0L)
                }
                return field
            }
            set(value) {
                field = value
                SettingTools.saveLong(LEAVE_TIME, value)
            }

        /**
         * Lazy: an empty field is first filled from storage, and a new UUID-based id is made only
         * when storage is empty too. The private setter lets only this object change it.
         */
        var sessionId: String = ""
            get() {
                if(TextUtils.isEmpty(field)){
                    // Assigns through the private setter, which stores into the backing field, so
                    // the check below sees the stored value.
                    sessionId = SettingTools.readString(SESSION_ID, "")!!
                    //如果为空， 改变sessionId
                    if (TextUtils.isEmpty(field)) {
                        field = newSession()
                    }
                }
                return field
            }
            private set


        /**
         * Returns a new id when at least INACTIVE_TIME has passed since close. If close was never
         * recorded, lastCloseTime is 0, the gap is the whole epoch time, and a new session starts.
         */
        fun open(): String {
            val time = System.currentTimeMillis()
            // 距离后台时间大于一个值,就重新计算,否则就使用之前的值
            return if (time - lastCloseTime >= INACTIVE_TIME) {
                // The inner return exits open directly with the new id.
                return newSession()
            } else sessionId
        }


        /**
         * Records the close time, and the setter persists it so the next open can measure the gap.
         */
        fun close() {
            lastCloseTime = System.currentTimeMillis()
        }


        /**
         * The id is a random UUID plus "@" and the creation millis. It is saved right away, so a
         * restarted process keeps the same session until open replaces it.
         */
        private fun newSession(): String {
            sessionId = UUID.randomUUID().toString() + "@" + System.currentTimeMillis()
            SettingTools.saveString(SESSION_ID, sessionId)
            return sessionId
        }

    }


    /**
     * 埋点事件 action
     */
    object ACTION {
        /**
         * Values are sent to the tracker as the action string. clickEvent and performanceEventC
         * compare them case-sensitively, so "__Page__" and "__PAGE__" are different actions.
         */
        const val BUY = "__BUY__"
        const val CONTENT = "__CONTENT__"
        const val CONTENT_APP65 = "__CONTENT_APP6.5__"
        const val DEVICEID = "__DEVICEID__"
        const val EXTERNAL = "__EXTERNAL__"
        const val GROUP = "__Group__"
        const val LIST = "__List__"
        const val PAGE = "__Page__"
        const val COSETTING = "__COSETTING__"
        const val SEARCH = "__SEARCH__"
        const val SETTING = "__Setting__"
        const val SETTING_RUN = "__Run__"
        const val SAFE_LOCK = "__SafeLock__"
        const val RESULT_SAFE_LOCK = "__ResultSafeLock__"
        const val PAGE_VIEW = "__PAGEVIEW__"
        /**
         * performanceEvent and performanceEventF always report under this action with category R.
         */
        const val PROPERTY = "__PROPERTY__"
        const val REPLACEMENT = "Replacement"
        const val RESULT_AUTH = "__ResultAuth__"
        const val WINDOW = "__WINDOW__"
        const val PHOTO = "__PHOTO__"

        //其他事件
        const val AWAKE = "__AWAKE__"
        const val WAKE = "__WAKE__"
        const val LOGIN = "__LOGIN__"
        const val LOGIN_INFO = "__LOGININFO__"//登录相关重要信息
        const val PERMISSION = "__PERMISSION__"

        //彩票
        const val LOTTERY = "__LOTTERY__"

        //性能统计
        const val APPPRO = "__APPPRO__"
        /**
         * These performance actions, with APPPRO and PROPERTY, are the only values that
         * performanceEventC forwards.
         */
        const val GUSPRO = "__GUSPRO__"
        const val PHOTOPRO = "__PHOTOPRO__"
        const val UPDPRO = "__UPDPRO__"
        const val VIDEOPRO = "__VIDEOPRO__"
        const val VIDEOPLAY = "__VIDEOPLAY__"
        const val SCAN_CODE = "scanCode"

        //用户空间
        const val DRIVESIZE = "__DriveSize__"
        const val ALBUM_BACKUP = "__AlbumBackup__"

    }

    /**
     * Values passed as the pn field; photoLoadStart and photoLoadEnd use PHONE_ALBUM as the source
     * instead.
     */
    object PNConstants {
        const val ZLAYOUT = "Zlayout" //单机模块版
        const val RE_ZLAYOUT = "Re_Zlayout" //Zlayout列表回流
        const val ZSYSTEMSET = "ZsystemSet"
        const val ONE_SWITCH = "OneSwitch" //一键备份换机开关页面
        const val MAIN_PAGE = "Mainpage" //主界面
        const val MANAGE_APP = "manage_app" //单机app列表管理
        const val MANAGE_PHOTO = "manage_photo" //单机相册管理
        const val SAFE_LOCK_SET = "SafeLockSet" //相册加密管理模块
        const val PHONE_ALBUM = "PhotoAlbum" //双机相册备份/恢复/同步
        const val PHONE_ALBUM_L = "PhotoAlbum_L" //双机相册恢复
        const val PHONE_ALBUM_N = "PhotoAlbum_N" //双机相册备份
        const val PHOTORECYLE = "PhotoRecybin" //PhotoRecybin
        const val SMS = "Message" //双机短信备份/恢复/同步
        const val SMS_L = "Message_L" //双机短信恢复
        const val SMS_N = "Message_N" //双机短信备份
        const val ADDRESS_BOOK = "Addressbook" //双机联系人备份/恢复/同步
        const val ADDRESS_BOOK_L = "Addressbook_L" //双机联系人恢复
        const val ADDRESS_BOOK_N = "Addressbook_N" //双机联系人备份
        const val CALLLOGS = "calllogs" //双机通话记录备份/恢复/同步
        const val CALLLOGS_L = "calllogs_L" //双机通话记录恢复
        const val CALLLOGS_N = "calllogs_N" //双机通话记录备份
        const val SDCARD = "SDcard" //双机备份到SD卡首页
        const val APP = "App" //三机应用包备份/恢复
        const val APP_LIST = "AppList" //三机应用包单个应用恢复
        const val VIDEO_LIST = "Video_list" //三机我的视频备份/恢复
        const val VIDEO_DETAIL = "Video_detail" //三机视频列表页入口
        const val MORE = "More"
        const val ENTRY_ZONE = "Entry_zone" //三机入口界面
        const val L_ADDRESS_BOOK = "L-Addressbook"
        const val N_ADDRESS_BOOK = "N-Addressbook"

        const val PAGE_START = "Pagestart" //启动页埋点
        const val APP_ADD = "App_add"
        const val APP_RECOVERY = "AppRecovery" //应用包恢复

        const val SYSTEMSET = "systemset" //系统设置

        const val LOADING = "Loading" //自动登录加载页面
        const val FULL_BACKUP = "FullBackup" //一键备份
        const val FULL_RECOVER = "FullRecovery" //一键恢复

        const val HEAD_HOT = "HeadHot" //头像热区
        const val NET_EXCEPTION = "ExceptionDefault" //异常兜底
        const val LINK_MAN = "LinkMan" //联系人

        const val TASK_MANAGE = "Task_Manage"

        //首次登录
        const val WEL_LOGIN = "Wel_Login"

        //三机数据模块
        const val MANAGE_FILE = "manage_LeDrive" //单击ledrive管理的点
        const val HF_PHOTO = "HF_Photo" //单机HF_Photo
        const val FIRST_APP = "FirstAppRestore" //第一次使用应用点


        //检测授权
        const val ACCESS_PERMISSION = "Access_permission"


        //功能更多改版埋点
        const val MOREDATA = "moreData" //新更多页面
        const val DEVICEMANAGEMENT = "deviceManagement" //我的手机
        const val SETTING = "Setting" //设置
        const val RECONNECT = "Reconnect" //重连埋点
        const val STARTSYNC = "StartSync" //云相册界面入口
        const val UPPHOTO = "UpPhoto" //云相册界面替换入口

        const val REAPP = "Reapp"


        //CTA增加的点
        const val ABOUT = "About" //关于
        const val ZUI_SYNCSETTING = "ZuiSyncSettingActivity" //ZUI过来的同步设置页面

        const val SAFE_LOCK = "SafeLock"

        const val BASE_LINE = "EsbaseLine"

        //账号授权
        const val REMIND_ACCOUNT = "Remind_account" //三方APP登录,选择账号提示
        const val WECHAT_REMIND_ACCOUNT = "WECHAT_Remind_account" //微信三方登录选择账号提示
        const val ACCOUNTAUTH_START = "AccountAuth_start" //进入账号授权
        const val ACCOUNTAUTH_NULL = "AccountAuth_null" //本地无账号
        const val ACCOUNTAUTH_MAN = "AccountAuth_man" //手动授权
        const val ACCOUNTAUTH_FAIL = "AccountAuth_fail" //失败

        const val ADDRESSBOOK_DIFFER = "Addressbook_differ"
    }

    /**
     * Values for the pid field of content and group events.
     */
    object PIDConstants {
        const val GROUP = "Group"
        const val ITEM = "Item"

        const val TIMEALBUM = "TimeAlbum"
        const val ALBUM = "Album"
        const val NUM = "Num" //数量

        const val RECOMMEND = "Recommend" //应用-替换使用

        const val APP = "App" //应用
    }


    /**
     * Values for the cn field. BACK_UP and RESTORE are compared by buildRparams only through the
     * literal End_noti, so none of these change how fields are routed.
     */
    object CNConstants {
        const val ABOUT = "About" //关于
        const val AUTO_BACKUP = "Auto_Backup" //自动备份
        const val CHANGE_PHONE = "Change_phone" //换机换机记录
        const val OPERATE = "Operate" //操作换机记录
        const val SEE_LOCAL = "SeeLocal" //查看本地换机记录
        const val SEE_ONLINE = "SeeOnline" //查看云端换机记录
        const val PERSON_INFO = "PersonInfo" //个人信息
        const val ACCREDIT = "Accredit" //账户授权
        const val ALBUM_ENTRY_L = "Lalbum_Entry" //相册入口
        const val CHANGE_ACCOUNT = "Change_account" //点击切换账户
        const val HOME_PAGE = "Homepage" //返回个人主页面
        const val Click = "Click" //点击
        const val RETURN = "Return" //点击返回
        const val QUIT = "quit" //点击退出


        //首次使用，设备类型
        const val OLD_PHONE = "Old_phone"
        const val NEW_PHONE = "New_phone"

        const val BACK_UP = "Backup"
        const val RESTORE = "Restore"
        const val RECYCLE_BIN = "Recyclebin"
        const val DELETE_CONTACT = "D_Contact"

        const val IMPORT_SIM = "ImportSIM" //导入SIM卡

        const val CONTINUE = "Continue" //继续
        const val IGNORE = "Ignore" //忽略


        // 系统设置
        const val OPERATE_LOG = "SeeOperateLog" //查看日志
        const val NO_DETELE = "No_Detele" //不删除
        const val Y_DELETE = "Y_Delete"
        const val CONTINUE_DL = "Continue_dl" //继续下载
        const val IMM_BACKUP = "Immed_Backup" //立即备份
        const val BATCH_PROCESS = "Batch_Process" //批量处理
        const val SPACE_PROCESS = "SpaceProgressBar" //空间进度条
        const val SPACE_UPGRADE = "SpaceUpgrade" //空间升级

        //pcs
        const val CHANGE_UPLOAD_ALBUM = "Change" //上传照片到更改相册
        const val CONFIRM_DELETE = "Confirm_Delete" //确认删除点
        const val CONFIRM_RECOVER = "Confirm_Recover" //确认恢复点
        const val CLOUD_TAB = "N_tab" //点击云端 tab
        const val LOCAL_TAB = "C_tab" //点击本地 tab
        const val RECYCLE = "Recyclebin" //点击回收站入口


        const val CHECKUPDATE = "Check_update" //检测升级
        const val CONFIRM = "Confirm" //确认


        const val Help = "Help" //帮助
        const val SET_MORE_FUNCTION = "Sec_Function" //管理我的数据
        const val SAFE_LOCK = "SafeLock" //安全锁
        const val SETTING = "Setting" //设置
        const val UPGRADE = "Upgrade" //检查更新
        const val VIP = "Vip" //会员
        const val SMS = "Message" //短信
        const val RECOVER = "Recover" //恢复

        const val PHOTO = "Photo" //照片
        const val PHOTO_DETAIL = "Details" //照片详情页
        const val MANAUTH = "ManAuth" //手动授权

        const val STARTSYNC = "StartSync" //云相册界面入口


        const val START_API = "Start_api"
        const val END_API = "End_api"
        const val END_BACK = "End_Back"
        const val START_BACK = "Start_Back"
        const val START_DL = "Start_dl"
        const val END_DL = "End_dl"
        const val START_DE = "Start_de"
        const val END_DE = "End_de"
        const val START_RECOVER = "Start_recover"
        const val END_RECOVER = "End_recover"
        const val START_SERREQ = "Start_sireq"
        const val END_SERREQ = "End_sireq"
        const val START_SYNC = "Start_Sync"
        const val END_SYNC = "End_Sync"
        const val START_REQPV = "Start_reqpv"
        const val END_REQPV = "End_reqpv"
        const val START_REQAD = "Start_reqad"
        const val END_REQAD = "End_reqad"

        const val CTRY = "C_Try"
        const val GO_BACKUP = "Go_Backup" //点击立刻备份

        const val PR_VIEW_CONTACT = "Cg_Contact"

        const val CLICKPHOTO = "Click_Photo" // 点击照片
        const val CLICKVIDEO = "Click_Video" // 点击视频
        const val DELETE = "Delete"

        const val CLOSE = "Close" //点击退出
        const val MINIMIZE = "Minimize" //点击缩小
        const val PAUSE = "Pause" //点击暂停



        const val DETAIL = "Detail"
        // 云相册模块
        const val ALBUM_DELETE = "DP_Album"
        const val MORE_TIMEALBUM = "More_TimeAlbum"
        const val MORE_FOLDER = "More_Folder"

        // 本地相册模块
        const val COMBINE = "Combine"
        const val IGNORE_MERGE = "Ignore_merge"

        const val SPHOTO = "Sphoto"

        const val DEFAULT_DOWNLOAD_PATH = "SeeDownloadPath" //查看默认下载路径

        const val CLOSE_UP = "close_up" //点击关闭

        const val ADVERT = "Advert"
        const val AVATAR = "Avatar"
        const val CABSTRACT = "Cabstract"
        const val CALLLOGS = "calllogs"
        const val CANCEL = "Cancel"
        const val CINFO = "Cinfo"
        const val CLICK = "click"
        const val DOWN = "Down"
        const val END_INSTALL = "End_install"
        const val END_PALY = "End_play"
        const val EXPRESS_INSTALL = "Express_install"
        const val FEED_BACK = "Feedback" //意见反馈
        const val IMM_SYNC = "ImmedSync"
        const val INSTALL = "Install"
        const val INSTALL_ALL = "InstallALL"
        const val LOGIN = "Login"
        const val LOTTERY = "Lottery"
        const val MANAGE_APP = "manage_app"
        const val NEWVERSION = "Go_New"
        const val NEXT = "next"
        const val NO_UPGRADE = "No_upgrade"
        const val OLDVERSION = "Go_Old"
        const val RECOMMEND = "Recommend"
        const val RE_ZLAYOUT = "Re_Zlayout"
        const val SELECT = "Select"
        const val SMARTAUTH = "SmartAuth"
        const val START_INSTALL = "Start_install"
        const val START_PLAY = "Start_play"
        const val SUBMIT = "Submit"
        const val SYNC_SETTING = "CoSetting"
        const val UP = "Up"
        const val UPNEW = "Upnew"
        const val UP_ICON = "up_icon"
        const val ZLAYOUT = "Zlayout"
    }

    /**
     * Int position codes; -1 is unknown, and values 1 to 4 have no constant here.
     */
    object PhotoPosition {
        const val UNKNOWN = -1            //未知
        const val GENERAL = 0            //通用
        const val CLOUD_ALL = 5            //云相册全部
        const val CLOUD_ALBUM = 6        //云相册相册页
        const val LOCAL_UNBACKUP = 7        //本地相册未备份
        const val LOCAL_ALL = 8        //本地全部
    }

    /**
     * Actions used by the T-category debug helpers; they still pass through
     * InterOptConfig.canReport before anything is sent.
     */
    object DebugConstants {
        const val PHOTO_UPLOAD = "PHOTO_UPLOAD"
        const val PHOTOAPI = "PHOTOAPI"
    }
}
