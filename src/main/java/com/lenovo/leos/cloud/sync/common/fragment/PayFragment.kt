/*
 * Shows a storage-upgrade offer. It reads the task type and required space from its arguments,
 * then starts a background fetch of the user's package info and the list of VIP plans. On success
 * it shows up to three plans large enough to cover the shortfall; on failure it shows an error
 * state. The fetch writes vipLevel, usedspace, totalspace, vipInfos and requiredSpace, which the
 * main thread reads afterwards. Picking a plan fills up to four period tabs from its details, and
 * picking a tab shows that tab's price. The first plan and the first tab are selected
 * automatically.
 */
package com.lenovo.leos.cloud.sync.common.fragment

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.AnimationDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UserSpaceUtil
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.common.util.StringUtils
import com.lenovo.leos.cloud.v5track.V5TraceEx
import com.syteza.cloudservice.sync.album.AlbumUtils
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

@Deprecated("使用H5代替")
class PayFragment: Fragment() {

    /**
     * Only the Int value is kept, in type. Any value other than BACKUP or RESTORE falls into the
     * else branches, which use the recycle-restore strings.
     */
    enum class EventType(val value: Int){
        BACKUP(0), RESTORE(1), RESTORE_RB(2);
    }

    /**
     * Holds the raw Int from the arguments, so checks compare it against EventType values rather
     * than enum constants.
     */
    private var type: Int = EventType.BACKUP.value
    // 所需容量的值(暂时不支持多个任务，先只取值一个数值), -1: 未知的需求
    private var requiredSpace: Long = -1

    // 页面入口类型
    private var pageFrom: String = ""
    // 页面显示时的需求类型
    private var pageType: String = ""

    private var vipLevel = 0        // 当前会员级别
    private var usedspace = 0.0     // 已用空间
    private var totalspace = 0.0    // 总的空间数值

    // 服务端返回的 VIP 数据包，用于供用户选择
    private val vipInfos = ArrayList<VipInfo>()
    /**
     * Set only by updateVipInfoCheckedState; the positive button reads it to report which plan and
     * detail were chosen.
     */
    private var selectedVip: VipInfo? = null

    /**
     * Kept so onDestroyView can cancel the fetch.
     */
    private var asyncTask: AsyncTask<Void, Void, Boolean>? = null
    private var mOnPayResultCallBack: OnPayResultCallBack? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 通过参数传递过来的参数
        type = arguments?.getInt("type") ?: EventType.BACKUP.value
        val space = arguments?.getString("requiredSpace")
        // Only logs a warning. A missing value is still handled: RESTORE works out the shortfall
        // from used minus total space, and BACKUP measures the auto-backup albums in the
        // background.
        if (type != EventType.RESTORE.value && space == null) {
            // 除恢复之外，其他类型必须要显式给参数
            LogUtil.w(TAG, "type ${type} must with param requiredSpace")
        }
        // The argument arrives as a String and is parsed with toLong, so it must hold digits; when
        // absent, -1 marks the size as unknown.
        requiredSpace = space?.toLong() ?: -1

        pageFrom = arguments?.getString("pageFrom") ?: ""
        pageType = arguments?.getString("pageType") ?: ""
    }

    /**
     * init starts the fetch right away, so the returned view must already hold every id that
     * showContent and showNetError look up.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.pay_fragment, container, false)
        init(rootView)
        return rootView
    }

    /**
     * Sets the title and cancel text by type, hides the content and animates the loading image,
     * wires both buttons, then launches the fetch, whose result picks showContent or showNetError.
     */
    private fun init(rootView: View) {
        //标题
        val title: TextView = rootView.findViewById(R.id.pay_dialog_title)
        title.text = when (type) {
            EventType.BACKUP.value -> getString(R.string.space_full)
            EventType.RESTORE.value -> getString(R.string.v62_pay_dialog_restore_title)
            else -> getString(R.string.photo_recycle_space_full)
        }

        // loading
        rootView.findViewById<View>(R.id.content).visibility = View.INVISIBLE
        val view0: ImageView = rootView.findViewById(R.id.loading)
        val anim = view0.getDrawable()
        // The animation starts only when the layout's drawable is an AnimationDrawable; any other
        // drawable is just shown as is.
        if (anim is AnimationDrawable) {
            anim.start()
        }
        view0.visibility = View.VISIBLE

        // 取消
        val cancel: TextView = rootView.findViewById(R.id.btn_negative)
        cancel.text = when (type) {
            EventType.BACKUP.value -> getString(R.string.cloud_pictrue_continue_backup)
            EventType.RESTORE.value -> getString(R.string.full_restore_dialog_wifi_model_cancel)
            else -> getString(R.string.cloud_pictrue_continue_recycle_restore)
        }
        // Reports PAY_QUIT with "quit" to the host; if setOnPayResultCallBack was never called,
        // the tap does nothing.
        cancel.setOnClickListener(View.OnClickListener {
            mOnPayResultCallBack?.onFinish(PAY_QUIT, "quit")
        })

        // 扩容
        val upSpace: TextView = rootView.findViewById(R.id.btn_positive)
        upSpace.text = getString(R.string.v5_up_space)
        // Only sends a tracking event with the selected plan id and its selected detail id; before
        // any plan is selected, selectedVip is null and nothing is sent.
        upSpace.setOnClickListener {
            selectedVip?.let {
                V5TraceEx.clickEventBuy(it.id,
                    "Operate", it.selectedDetails?.id?.toString(),
                    "up", pageType);
            }
        }

        rootView.findViewById<View>(R.id.network_error).visibility = View.GONE
        // 开启异步任务信息
        asyncTask = object : AsyncTask<Void, Void, Boolean>() {

            // Runs on the main thread before doInBackground, so the list starts empty before the
            // background fill.
            override fun onPreExecute() {
                super.onPreExecute()
                vipInfos.clear()
            }

            override fun doInBackground(vararg voids: Void?): Boolean {
                try {
                    var space = requiredSpace
                    // For BACKUP with no size passed in, measures the auto-backup albums and
                    // writes the result back to requiredSpace so the later subtitle and shortfall
                    // use it.
                    if (type == EventType.BACKUP.value && space == -1L) {
                        val albums = AlbumUtils.getAutoBackupChoosers()
                        space = AlbumUtils.checkAutoBackupSize(albums)
                        requiredSpace = space
                    }
                    val response = UserSpaceUtil.httpQueryUserPackageInfo()
                    val obj = JSONObject(response)
                    // Only code 0 counts as success. Any other code logs the server message and
                    // returns false. A missing user or viplist also returns false, and both lead
                    // to the error view.
                    when (obj.optInt("code")) {
                        0 -> {
                            val data = obj.getJSONObject("data")
                            val user = data.optJSONObject("user") ?: return false
                            vipLevel = user.optInt("viplevel")
                            usedspace = user.optDouble("usedSize")
                            totalspace = user.optDouble("totalSize")

                            val viplist = data.optJSONArray("viplist") ?: return false
                            // Each entry becomes one VipInfo with its list of VipInfoDetail. The
                            // details are reversed once read, so the last one from the server
                            // becomes the first tab and is auto-selected.
                            for (i in 0 until viplist.length()) {
                                val item = viplist.getJSONObject(i)
                                //基础信息
                                val vipInfo = VipInfo(item.optString("id"),
                                    item.optString("space"), item.optInt("viplevel"),
                                    item.optString("viplevelName")
                                )
                                vipInfo.icon = item.optString("icon")
                                vipInfos.add(vipInfo)

                                val details = item.optJSONArray("detail")
                                if (details != null) {
                                    for (j in 0 until details.length()) {
                                        val detailItem = details.getJSONObject(j)
                                        val detail = VipInfoDetail(detailItem.optInt("id"),
                                            detailItem.optString("name"),
                                            detailItem.optLong("oldPrice"),
                                            detailItem.optLong("price"),
                                            detailItem.optLong("period"),
                                            detailItem.optLong("unitPrice")
                                        )
                                        detail.expired = detailItem.optString("expired")
                                        vipInfo.add(detail)
                                    }
                                    // 倒序排列
                                    vipInfo.details.reverse()
                                }
                            }
                            return true
                        }
                        else -> {
                            LogUtil.w(TAG, "async Error ${obj.optString("message")}")
                            return false
                        }
                    }
                } catch (ex: Exception) {
                    // Any failure, such as a network error, malformed JSON or a missing data
                    // object, is logged and turned into false.
                    LogUtil.e(TAG, "async Error $ex")
                    return false
                }
            }

            // Runs on the main thread. After cancel(true) in onDestroyView, AsyncTask skips this
            // method, so a destroyed view is not touched.
            override fun onPostExecute(success: Boolean?) {
                super.onPostExecute(success)
                if (success == true) {
                    showContent()
                } else {
                    showNetError()
                }
            }
        }.execute()
    }

    private fun showContent() {
        // The view can already be gone when results arrive; in that case nothing is updated.
        val rootView = view ?: return

        rootView.findViewById<View>(R.id.network_error).visibility = View.GONE
        rootView.findViewById<View>(R.id.content).visibility = View.VISIBLE
        rootView.findViewById<ImageView>(R.id.loading).visibility = View.GONE

        //副标题
        val subTitle: TextView = rootView.findViewById(R.id.pay_dialog_sub_title)
        // BACKUP and the else branch show the required size and the remaining space (total minus
        // used); RESTORE shows total and used.
        subTitle.text = when (type) {
            EventType.BACKUP.value -> {
                val required = StringUtils.formatFileSize(requiredSpace)
                val rest = StringUtils.formatFileSize((totalspace - usedspace).toLong())
                getString(R.string.v62_pay_dialog_backup_sub_title, required, rest)
            }
            EventType.RESTORE.value -> {
                getString(R.string.v62_pay_dialog_restore_sub_title,
                    StringUtils.formatFileSize(totalspace.toLong()),
                    StringUtils.formatFileSize(usedspace.toLong()))
            }
            else -> {
                val required = StringUtils.formatFileSize(requiredSpace)
                val rest = StringUtils.formatFileSize((totalspace - usedspace).toLong())
                getString(R.string.v62_pay_dialog_recycle_sub_title, required, rest)
            }
        }

        val views = arrayOf<View>(
            rootView.findViewById(R.id.pay_dialog_vip_1),
            rootView.findViewById(R.id.pay_dialog_vip_2),
            rootView.findViewById(R.id.pay_dialog_vip_3)
        )
        // 还缺少的空间
        val required = if (type != EventType.RESTORE.value) {
            // Shortfall is requiredSpace minus free space. For example, 5 GiB required with 10 GiB
            // total and 8 GiB used gives 3 GiB. The value is compared in bytes against each plan's
            // space.
            requiredSpace - totalspace + usedspace
        } else {
            // For restore, the shortfall is how far usage exceeds the quota; it is negative while
            // under quota, so every plan passes the size test.
            usedspace - totalspace
        }

        var index = 0
        var checked = true
        for (vip in vipInfos) {
            val mode = try {
                // space is a count of gigabytes, turned into bytes: "20" gives 20 × 1024³. A
                // non-numeric value counts as 0, so that plan passes only when the shortfall is
                // negative.
                vip.space.toLong() * 1024 * 1024 * 1024
            } catch (ex: Exception) {
                0L
            }
            if (mode > required) {
                // A plan must exceed the shortfall. A user who is already a VIP never sees plans
                // at or below their current level, while vipLevel 0 shows every plan that passes.
                if (vipLevel != 0 && vip.vipLevel <= vipLevel) {
                    continue
                }
                // The first plan shown is passed checked=true, which selects it and fills its
                // tabs.
                displayVipLevel(views[index++], vip, checked)
                checked = false
            }
        }
        // Slots past the last filled one are hidden.
        for (i in views.indices) {
            if (i >= index) {
                views[i].visibility = View.GONE
            }
        }
    }

    private fun displayVipLevel(view: View, vip: VipInfo, checked: Boolean) {
        view.visibility = View.VISIBLE

        val icon: ImageView = view.findViewById(R.id.pay_dialog_vip_icon)
        // The local drawable picked by level is only the fallback image, used when the remote icon
        // is missing or fails to load.
        val resId = when (vip.vipLevel) {
            1 -> R.drawable.v62_vip20
            2 -> R.drawable.v62_vip200
            else -> R.drawable.v62_vip1t
        }

        // Loads vip.icon in the background; a null URL goes straight to the fallback drawable.
        InnerImageLoadTask(activity!!, icon, resId).execute(vip.icon)
        view.findViewById<TextView>(R.id.pay_dialog_vip_space).text = "+${vip.space}G"
        view.findViewById<TextView>(R.id.pay_dialog_vip_name).text = vip.vipName
        // The tag links the view to its plan, for the click handler and for selection matching in
        // updateVipInfoCheckedState.
        view.tag = vip

        if (checked) {
            updateVipInfoCheckedState(vip)
        }
        view.setOnClickListener { updateVipInfoCheckedState(it.tag as? VipInfo) }
    }

    private fun displayPrice(detail: VipInfoDetail) {
        val rootView = view ?: return

        // price is divided by 100, so 1990 shows as ￥19.9.
        rootView.findViewById<TextView>(R.id.pay_dialog_price).text = "￥" + detail.price / 100.0f
        rootView.findViewById<View>(R.id.pay_dialog_delta_price).visibility = if (vipLevel > 0) {
            View.VISIBLE
        } else {
            View.GONE
        }
        // period 1 is the "forever" option. Other periods show the expiry and the unit price.
        // Period 1 shows the expiry for existing VIPs and the unit price otherwise.
        rootView.findViewById<TextView>(R.id.pay_dialog_level_desc).text = if (detail.period != 1L) {
            getString(R.string.v62_pay_dialog_pay_desc, detail.expired.toString(), (detail.unitprice / 100.0f).toString())
        } else {
            if (vipLevel > 0) {
                getString(R.string.v62_pay_dialog_vip_auto_pay_desc, detail.expired.toString())
            } else {
                getString(R.string.v62_pay_dialog_auto_pay_desc, (detail.unitprice / 100.0f).toString())
            }
        }
    }

    /**
     * The error state keeps only the negative button: it is relabelled cancel and restyled, while
     * the positive button and its spacer are hidden.
     */
    private fun showNetError() {
        view?.findViewById<View>(R.id.network_error)?.visibility = View.VISIBLE
        view?.findViewById<View>(R.id.content)?.visibility = View.INVISIBLE
        view?.findViewById<ImageView>(R.id.loading)?.visibility = View.GONE

        view?.findViewById<TextView>(R.id.btn_negative)?.apply {
            text = getString(R.string.cancel)
            setBackgroundResource(R.drawable.v5_radius_btn_bg_white_selector)
        }
        view?.findViewById<View>(R.id.btn_weight)?.visibility = View.GONE
        view?.findViewById<TextView>(R.id.btn_positive)?.visibility = View.GONE
    }

    private fun updateVipInfoCheckedState(vipInfo: VipInfo?) {
        if (vipInfo == null) return
        // Choosing the selected plan again returns early, so the tracking event is not repeated
        // and the tabs are not reset.
        if (vipInfo == selectedVip) return
        val rootView = view ?: return

        val views = arrayOf<View>(
            rootView.findViewById(R.id.pay_dialog_vip_1),
            rootView.findViewById(R.id.pay_dialog_vip_2),
            rootView.findViewById(R.id.pay_dialog_vip_3)
        )
        var index = 0
        while (index < views.size) {
            // Compares by tag equality. VipInfo is a data class, so equality uses only id, space,
            // vipLevel and vipName.
            views[index].isSelected = views[index].tag == vipInfo
            index++
        }
        // Set before the tabs are filled, because updateVipInfoDetailCheckedState stores the first
        // detail on selectedVip.
        selectedVip = vipInfo
        // 打点
        V5TraceEx.contentShowEvent(pageFrom, "vip", vipInfo.id, pageType);

        // 期限
        val texts = arrayOf<TextView>(
            rootView.findViewById(R.id.pay_dialog_vip_deadline_forever),
            rootView.findViewById(R.id.pay_dialog_vip_deadline_year),
            rootView.findViewById(R.id.pay_dialog_vip_deadline_half_year),
            rootView.findViewById(R.id.pay_dialog_vip_deadline_three_year)
        )
        // Only the first detail is auto-selected; the rest wait for a click.
        var checked = true
        index = 0
        for (detail in vipInfo.details) {
            texts[index].visibility = View.VISIBLE
            texts[index].text = if (detail.period == 1L) {
                // 永久购买
                if (vipLevel > 0) {
                    getString(R.string.v62_pay_dialog_vip_auto_tab, vipInfo.vipName) + getString(R.string.v62_pay_dialog_forever)
                } else {
                    getString(R.string.v62_pay_dialog_forever)
                }
            } else {
                // 其他时间
                if (vipLevel > 0) {
                    getString(R.string.v62_pay_dialog_vip_auto_tab, vipInfo.vipName)
                } else {
                    getString(R.string.v62_pay_dialog_time, detail.period)
                }
            }
            // The tag holds the detail for the click handler and for the selected-state match.
            texts[index].tag = detail

            texts[index].setOnClickListener { updateVipInfoDetailCheckedState(it.tag as? VipInfoDetail) }

            if (checked) {
                updateVipInfoDetailCheckedState(detail)
            }
            checked = false
            index++
        }
        // Unused tabs are hidden, and their tags are cleared so a detail from a previous plan
        // can't match the selection.
        for (i in texts.indices) {
            if (i >= index) {
                texts[i].visibility = View.GONE
                texts[i].tag = null
            }
        }
    }

    /**
     * Marks the matching tab, shows its price, and records the detail on the current plan for the
     * positive button's tracking event.
     */
    private fun updateVipInfoDetailCheckedState(detail: VipInfoDetail?) {
        if (detail == null) return
        val rootView = view ?: return

        val views = arrayOf<TextView>(
            rootView.findViewById(R.id.pay_dialog_vip_deadline_forever),
            rootView.findViewById(R.id.pay_dialog_vip_deadline_year),
            rootView.findViewById(R.id.pay_dialog_vip_deadline_half_year),
            rootView.findViewById(R.id.pay_dialog_vip_deadline_three_year)
        )
        for (v in views) {
            // VipInfoDetail equality covers only its constructor fields, so expired, discount and
            // level are ignored.
            v.isSelected = v.tag == detail
        }
        displayPrice(detail)
        selectedVip?.selectedDetails = detail
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // cancel(true) may interrupt the running fetch and stops onPostExecute from running
        // against a destroyed view.
        asyncTask?.cancel(true)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Equality and hashCode use only the four constructor values; icon, details and
     * selectedDetails are left out.
     */
    data class VipInfo(val id: String, val space: String,
                       val vipLevel: Int,
                       val vipName: String) {
        var icon: String? = null
        val details = ArrayList<VipInfoDetail>()
        var selectedDetails: VipInfoDetail? = null

        fun add(detail: VipInfoDetail) {
            details.add(detail)
        }
    }

    /**
     * Equality uses only the constructor values; expired, discount and level are set afterwards
     * and take no part in it.
     */
    data class VipInfoDetail(val id: Int,
                             val name: String?,
                             val oldprice: Long,
                             val price: Long,
                             val period: Long,
                             val unitprice: Long) {
        var expired: String? = null // 过期时间
        var discount: String? = null //折扣信息
        var level: String? = null
    }

    interface OnPayResultCallBack {
        fun onFinish(resultCode: Int, resultInfo: String?)
    }

    /**
     * Returns this so it can be chained after newInstance.
     */
    fun setOnPayResultCallBack(cb: OnPayResultCallBack): PayFragment {
        mOnPayResultCallBack = cb
        return this
    }

    /**
     * Decodes a bitmap from the URL in the first parameter. With no URL, or on any error, it
     * decodes the bundled resource resId instead.
     */
    inner class InnerImageLoadTask(val context: Context, val imageView: ImageView, val resId: Int)
        : AsyncTask<String, Void, Bitmap>() {

        override fun doInBackground(vararg params: String?): Bitmap? {
            val param: String? = params.getOrNull(0)
            param?.let {
                try {
                    val url = URL(it)
                    val conn = url.openConnection()
                    try {
                        // The stream is closed by use, and the HTTP connection is disconnected in
                        // finally. decodeStream returns null for data it cannot decode.
                        return conn.getInputStream().use { input -> BitmapFactory.decodeStream(input) }
                    } finally {
                        (conn as? HttpURLConnection)?.disconnect()
                    }
                } catch (ex: Exception) {
                    return BitmapFactory.decodeResource(context.resources, resId)
                }
            }
            return BitmapFactory.decodeResource(context.resources, resId)
        }

        override fun onPostExecute(result: Bitmap?) {
            super.onPostExecute(result)
            // A null bitmap leaves the image the layout already shows.
            result?.let { imageView.setImageBitmap(it) }
        }
    }

    companion object {
        private const val TAG = "PayFragment"

        const val PAY_QUIT = -1001

        /**
         * Expected keys are "type" (Int), "requiredSpace" (a String holding a Long), "pageFrom"
         * and "pageType"; any key that is missing falls back to a default.
         */
        fun newInstance(args: Bundle?): PayFragment {
            val fragment = PayFragment()
            fragment.arguments = args
            return fragment
        }
    }

}
