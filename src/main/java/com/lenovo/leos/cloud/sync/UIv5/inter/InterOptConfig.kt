/*
 * Loads a client option config from a cached JSON string, refreshes it over HTTP when V5ConfEx
 * allows, and answers card-ordering and report-filtering queries from it. fetch() always reads the
 * cache first and then may fetch remotely; both steps hold the object's lock and replace the
 * shared response. Until a response has the needed section, queries fall back: canReport gives
 * true, canApiReport gives false, and card order comes from the built-in CardsPriority. A
 * successful remote fetch saves its data JSON so the next readCache starts from it.
 */
package com.lenovo.leos.cloud.sync.UIv5.inter

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lenovo.base.lib.LogHelper
import com.lenovo.base.lib.ex.StringEx
import com.lenovo.base.lib.net.IInteraction
import com.lenovo.leos.cloud.sync.UIv5.V5ConfEx
import org.json.JSONObject

object InterOptConfig : AmsInteraction() {
    private var response: Response? = null
    private var request: Request = Request()

    fun fetch() {
        readCache()
        if (V5ConfEx.wantFetchOptCfg())
            fetchRemote()
    }

    /**
     * A missing response or report section lets every action through; otherwise only actions
     * listed in filterout are blocked.
     */
    fun canReport(action : String) = response?.reportCfg?.canReport(action) ?: true
    fun canApiReport(action : String) = response?.reportCfg?.canApiReport(action) ?: false

    private val defCardsPriority = CardsPriority()      // default confs
    fun sortedCards() : List<V5Card>                    // "default" is OK
        = (response?.cardsPriority ?:defCardsPriority).sorted()
    fun cardTypeOrder(cardType: CardType)               // "default" is OK
        = (response?.cardsPriority ?: defCardsPriority).cardTypeOrder(cardType)

    enum class CardType {
        main_header,
        userinfo,
        mainentry,
        authority,
        alldone,
        renewals,
        needinst,
        taskrate,
        apprevert,
        spacequota,
        ctupdate,
        ctmerge,
        advert,
        critical,
        datasy,
        photo,
        photoTime,
        packages,
    }

    /**
     * Maps card names to order numbers, where lower sorts first; main_header at Int.MIN_VALUE
     * leads the defaults.
     */
    class CardsPriority {
        val _mapProps
        = mutableMapOf( "main_header" to Int.MIN_VALUE, "userinfo" to -666, "mainentry" to -99, "datasy" to -1,
                        "authority" to 2, "alldone" to 3, "renewals" to 11, "needinst" to 6, "taskrate" to 7,
                        "apprevert" to 5, "spacequota" to 8, "ctupdate" to 9, "ctmerge" to 10, "advert" to 12,
                        "critical" to 4, "photo" to 1, "photoTime" to 0, "packages" to 13)
        /**
         * These delegates read and write the same map entries; main_header, userinfo, mainentry,
         * photoTime and packages have no property and are reached only through the map.
         */
        var authority by _mapProps
        var alldone by _mapProps
        var renewals by _mapProps
        var needinst by _mapProps
        var taskrate by _mapProps
        var apprevert by _mapProps
        var spacequota by _mapProps
        var ctupdate by _mapProps
        var ctmerge by _mapProps
        var advert by _mapProps
        val critical by _mapProps
        var datasy by _mapProps
        var photo by _mapProps
        private val cards = mutableListOf<V5Card>()
        fun sorted() : List<V5Card> {
            // The list is built once, so later changes to _mapProps are not reflected. Keys that
            // are not CardType names are skipped.
            if (cards.size == 0){
                // With the defaults, the order starts main_header, userinfo, mainentry, datasy,
                // photoTime, photo and authority.
                _mapProps.forEach { entry -> CardType.values().firstOrNull { it.name == entry.key }?.let { cards.add(V5Card(it, entry.value)) } }
                if (cards.size > 1)
                    // sortBy is stable, so equal order numbers keep the map's insertion order.
                    cards.sortBy { it.orderNum }
            }
            return cards
        }
        /**
         * The 999 fallback puts a type with no entry after every default, the highest of which is
         * 13.
         */
        fun cardTypeOrder(cardType: CardType) = _mapProps[cardType.name] ?: 999
    }
    class V5Card(val cardType : CardType, val orderNum : Int) { }

    /**
     * Filled by Gson from the reportcfg JSON; each filterout entry blocks canReport, and entries
     * prefixed "open:" also enable canApiReport.
     */
    class ReportCfg {
        var filterout : ArrayList<String>?=null
        fun canReport(action : String)  = !(filterout?.contains(action) ?: false)

        @Volatile
        private var openTrace : ArrayList<String>?=null
        private fun initOpenApiTrace() {
            if (openTrace == null) {
                synchronized(this) {
                    if (openTrace != null) return@synchronized
                    val trace = ArrayList<String>()
                    filterout?.forEach { s ->
                        if (s.startsWith("open:", true)) {
                            // For example, "OPEN:login" yields "login", because the prefix match
                            // ignores case.
                            val onlyEvent = s.substringAfter(":")
                            trace.add(onlyEvent)
                        }
                    }
                    openTrace = trace
                }
            }
        }
        fun canApiReport(action : String) : Boolean {
            initOpenApiTrace()
            // This is a substring match, so the action "user_login_ok" passes when the trace holds
            // "login".
            openTrace?.forEach { unique -> if (action.contains(unique)) return true }
            return false
        }
    }

    class Request : AmsInteraction.AmsRequest_GET() {
        override fun getApiPath(): String = "/omsapi/v1/uniconfig/client"
        override fun getRestParams(): String? = null
        override fun <Resp : IInteraction.InterResponse> layResponse(): Resp {
            return Response(this) as Resp
        }
    }
    class Response(request : AmsRequest) : AmsInteraction.AmsResponse(request) {
        var cardsPriority : CardsPriority?=null
        var reportCfg : ReportCfg?=null

        /**
         * A missing section leaves its field null, so the queries fall back to their defaults.
         */
        override fun fromDataJson(dataJson : JSONObject?) {
            if (dataJson == null) return

            dataJson.optJSONObject("cardspriority")?.let {
                val jCfg = it.toString()
                if (!TextUtils.isEmpty(jCfg)) {
                    val typeToken = object : TypeToken<Map<String, Int>>() {}.type
                    val intMap = Gson().fromJson<MutableMap<String, Int>>(jCfg, typeToken)
                    // Starts from the defaults and overwrites only the keys received, so
                    // {"advert":0} moves advert to 0 and every other order stays.
                    cardsPriority = CardsPriority()
                    intMap.forEach { (k, v) -> cardsPriority!!._mapProps[k] = v }
                }
            }

            dataJson.optJSONObject("reportcfg")?.let {
                val jCfg = it.toString()
                if (!TextUtils.isEmpty(jCfg)) {
                    reportCfg = Gson().fromJson<ReportCfg>(jCfg, ReportCfg::class.java)
                }
            }
        }
    }

    private fun fetchRemote() {
        synchronized(this) {    // readCache() put in too
        try {
            // A failed or empty fetch keeps the earlier response, usually the cached one;
            // exceptions are only logged.
            val response = amsHTTP(request) as Response?
            if (response?.dataJson != null) {
                this.response = response
                V5ConfEx.saveOptCfg(response.dataJson.toString())
            }
        } catch (ex: Exception) {
            LogHelper.w("can't fetch optcfg", ex)
        }
        } //synchronized
    }
    private fun readCache() {
        synchronized(this) {    // fetchRemote() called in too
        val cache = V5ConfEx.getOptCfg()
        if (!StringEx.isEmptyOrNull(cache)) {
            // If parsing throws, the exception is swallowed and this possibly unfilled Response
            // stays in place.
            response = Response(request)
            try {
                response!!.parseFromDataJson(JSONObject(cache))
            } catch (e: Exception) {
            }
        }
        } //synchronized
    }
}
