/*
 * Sends the analytics events of the transfer flow. Page resume and pause go straight to
 * TrackServiceImpl. Every other helper builds lists of key/value pairs and passes them to trackEx.
 * trackEx assembles a ParamMap on V5TraceEx.backgroundDeputy and sends it through AnalyticsTracker
 * under one of three categories: C for button clicks, P for custom page views and R for results.
 * Booleans are sent as "1" or "0" through boolStr.
 */
package com.lenovo.leos.cloud.biz.trans

import android.os.Process
import android.text.TextUtils
import com.lenovo.leos.cloud.lcp.common.track.TrackServiceImpl
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.v5track.V5TraceEx
import com.lenovo.lps.reaper.sdk.AnalyticsTracker
import com.lenovo.lps.reaper.sdk.api.ParamMap

object PTTracer {

    fun pageResume(pageName: String) {
        TrackServiceImpl.getInstance(). trackPageResume(pageName)
    }

    fun pagePause(pageName: String) {
        TrackServiceImpl.getInstance(). trackPagePause(pageName)
    }

    /**
     * A null transferId is allowed, because trackEx drops any pair whose value is null or empty,
     * so the chphsid extra is simply left out.
     */
    fun clickBtn( btnName:String,  pageName: String, transferId: String? = null ) {
        trackEx(C, btnName, null, listOf( PAGE_NAME to pageName, CHPHSID to transferId)) ;
    }

    fun clickStartTrans(
        transferId: String, chosenContact: Boolean, chosenSms: Boolean,
        chosenCalllog: Boolean,
        appCount: Int
    ) {
        // Every field goes in as an extra and none takes a numbered slot. For example, appCount 3
        // with only SMS chosen gives appnum "3", sms "1", contacts "0" and callRecords "0".
        trackEx(C, "startUpload", null, listOf( PAGE_NAME to "uploadSelect", CHPHSID to transferId,
                "appnum" to "$appCount",
                "sms" to boolStr(chosenSms),
                "contacts" to boolStr(chosenContact),
                "callRecords" to boolStr( chosenCalllog)))
    }

    fun customPageResume(pageName: String, transferId: String? = null) {
        trackEx(P, "pageview",null, listOf( PAGE_NAME to pageName, CHPHSID to transferId));
    }

    fun codeScan(result: Boolean, err: String, retry: Boolean, timeCost: Long, transferId: String) {
        // An empty err drops the "rm" extra, so a successful scan with "" reports only rc "1".
        trackEx(R, "scanCode", null,
            listOf( PAGE_NAME to "scan","rc" to boolStr(result),
                "rm" to err,
                RETRY to boolStr(retry),
                TIME_COST to "$timeCost",
                CHPHSID to transferId))
    }

    fun backupResult(
        transferId: String,
        succ: Boolean,
        err: String,
        retry: Boolean,
        timeCost: Long,
        upSize: Long,
        upContact: Boolean,
        upSms: Boolean,
        upCalllog: Boolean,
        upAppCount: Int
    ) {
        // timeCost and upSize are sent as plain decimal strings, with the unit the caller used,
        // and so are appnum and the three "1"/"0" flags.
        trackEx(R, "uploaded", null,
            listOf( PAGE_NAME to "upload","rc" to boolStr(succ),
                "rm" to err,
                RETRY to boolStr(retry),
                TIME_COST to "$timeCost",
                "size" to "$upSize",
                CHPHSID to transferId,
                "appnum" to "$upAppCount",
                "sms" to boolStr(upSms),
                "contacts" to boolStr(upContact),
                "callRecords" to boolStr(upCalllog)))

    }

    fun loginStat(pageName: String, isLogin: Boolean,lenovoId: String?, userId: String?, transferId: String?){
        // This is the only helper here that fills numbered slots. isLogin goes in slot 1, lenovoid
        // in slot 2 and userid in slot 3. A null lenovoId is skipped but userid still lands in
        // slot 3.
        trackEx(R, "loginDetecte",
            listOf("isLogin" to boolStr(isLogin),
                "lenovoid" to lenovoId,
                "userid" to userId),
            listOf( PAGE_NAME to pageName, CHPHSID to transferId));

    }

    fun trackEvent() {
    }


    /**
     * Only the log line runs on the caller's thread. Building the params and sending them happen
     * later on the background handler, so the event is sent asynchronously.
     */
    fun trackEx(category:String, action:String, fixParms:List<Pair<String,String?>>?, exParams:List<Pair<String,String?>>?){
        LogUtil. d("PTTracer", "trackEx " + category +"   "+ action);
        V5TraceEx.backgroundDeputy.handle(Runnable {
            val params = ParamMap() ;
            // Common fields are added before the event-specific slots and extras.
            V5TraceEx.addTrackCommon(params);
            var i =0;
            // every entry takes a slot; only the first five slots are reported
            fixParms?.forEach {
                // The counter moves on for every entry, even ones that are skipped, so slot
                // numbers follow list positions.
                i++
                if(!TextUtils.isEmpty(it.first) && !TextUtils.isEmpty(it.second) && i <= 5){
                    params. put(i, it.first, it.second) ;
                }
            }
            exParams?.forEach {
                // Only the value is checked here; a pair with an empty key and a non-empty value
                // is still added.
                if(!TextUtils.isEmpty(it.second)){
                    params.putExtra(it.first, it.second) ;
                }
            }
            AnalyticsTracker. getInstance(). trackEvent(category, action, params);
        })
    }


    fun getTick(): Int {
        return Process.getElapsedCpuTime().toInt()
    }

    /**
     * The result encodes true as "1" and false as "0".
     */
    private fun boolStr( value:Boolean) : String{
        return if(value) "1" else "0" ;
    }

    /**
     * These are the extra and slot keys shared by the event helpers above.
     */
    private const val PAGE_NAME = "pc"
    private const val RETRY = "retry"
    private const val TIME_COST = "time"
    private const val CHPHSID = "chphsid"

    /**
     * These are the event categories passed to trackEx: C for clicks, P for page views and R for
     * results.
     */
    private const val C = "C"
    private const val P = "P"
    private const val R = "R"
}
