/*
 * Shows the device's local contacts, grouped by source, in a read-only list with three tabs
 * (phone, SIM 1, SIM 2) and a sliding indicator under them. During creation it adds the list
 * header, attaches the adapter, starts loading and shows a loading panel. All contacts load on a
 * worker thread through the manager; back on the UI thread, the activity picks the first non-empty
 * source and reveals the list. Both the initial load and tab clicks set mCurCheckState and then
 * call switchCheckState, which gives the matching list to the adapter and moves the slider.
 */
package com.lenovo.leos.cloud.sync.contact.activity.v5

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil
import com.lenovo.leos.cloud.sync.contact.local.manager.impl.LocalContactMeanagerImpl
import com.lenovo.leos.cloud.sync.contact.local.manager.vo.LocalSimpleContact

class LocalContactArrayActivity : BaseActivity(), View.OnClickListener {
    /**
     * Created in initManager; its contact lists are read only after initAllLocalContact has
     * returned on the worker thread.
     */
    private var mLocalContactManager: LocalContactMeanagerImpl? = null

    /**
     * One of the CHECK_STATE_* values, or 0 before anything is chosen; 0 falls into
     * switchCheckState's else branch, the phone list.
     */
    private var mCurCheckState = 0

    private var mLastCheckState = 0

    private var mAdapter: CheckContactListAdapter? = null
    /**
     * Built once by initArrayHeader and reused on later calls.
     */
    var headerView: TextView? = null

    /**
     * Remembers the selected tab so that selecting another one clears it first, keeping a single
     * tab selected.
     */
    private var oldSelectedTab: View? = null

    override fun onCreateBody(savedInstanceState: Bundle?) {
        setContentView(R.layout.v5_contact_local_array)
        setTitle(R.string.local_contact_array_title)
        setWhiteHeader(Color.BLACK)

        // All three tabs share this listener; onClick tells them apart by their position within
        // their parent.
        findViewById<TextView>(R.id.local_contact_category_phone).apply {
            setOnClickListener(this@LocalContactArrayActivity)
        }

        findViewById<TextView>(R.id.local_contact_category_sim1).apply {
            setOnClickListener(this@LocalContactArrayActivity)
        }

        findViewById<TextView>(R.id.local_contact_category_sim2).apply {
            setOnClickListener(this@LocalContactArrayActivity)
        }

        // Positioning the slider needs the measured widths of the tabs and the slider, so this
        // waits for the first layout pass. The listener then removes itself so that later layouts
        // do not reset the selection to tab 0.
        findViewById<View>(R.id.tab_slider).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                setSelectedTab(0, false)
                findViewById<View>(R.id.tab_slider).viewTreeObserver.removeGlobalOnLayoutListener(this)
            }
        })

        // The header is added before the adapter is set, which ListView on older platform versions
        // requires.
        initArrayHeader()
        mAdapter = CheckContactListAdapter(this)
        findViewById<ListView>(R.id.local_contact_check_list_view).adapter = mAdapter
        // initManager posts its result back to the UI thread, so that result runs only after
        // onCreate finishes; initState therefore always shows the loading panel before
        // initLocalContact hides it.
        initManager()
        initState()

    }

    override fun onClick(v: View?) {
        // Child index 0 is phone, 1 is SIM 1 and 2 is SIM 2; any other index leaves the state
        // unchanged.
        when ((v?.parent as ViewGroup).indexOfChild(v)) {
            0 -> {
                mCurCheckState = CHECK_STATE_PHONE
                mLastCheckState = CHECK_STATE_PHONE
            }

            1 -> {
                mCurCheckState = CHECK_STATE_SIM_1
                mLastCheckState = CHECK_STATE_SIM_1
            }

            2 -> {
                mCurCheckState = CHECK_STATE_SIM_2
                mLastCheckState = CHECK_STATE_SIM_2
            }
        }

        switchCheckState()
    }


    /**
     * Moves the selection to the tab at index and animates the slider's translationX from its
     * current x to a spot centered under that tab. Example: tab.left 360, tab width 360 and slider
     * width 120 give 360 + 180 - 60 = 480.
     */
    private fun setSelectedTab(index: Int, smooth: Boolean) {
        oldSelectedTab?.isSelected = false
        val tab = (findViewById<LinearLayout>(R.id.tabs))
                .getChildAt(index)
        tab.isSelected = true
        oldSelectedTab = tab

        // animate the tab_slider
        val slideAnimSet = AnimatorSet()
        slideAnimSet.play(ObjectAnimator.ofFloat(findViewById<View>(R.id.tab_slider), "translationX", findViewById<View>(R.id.tab_slider).x, ((tab.left + (tab.width / 2)) - (findViewById<View>(R.id.tab_slider).width / 2)).toFloat()))
        // A 1 ms duration amounts to an instant jump; every call in this class passes false.
        slideAnimSet.duration = (if (smooth) 200 else 1).toLong()
        slideAnimSet.start()
    }

    /**
     * Loads contacts off the main thread, then applies the result on the UI thread, where view
     * access is required.
     */
    private fun initManager() {
        mLocalContactManager = LocalContactMeanagerImpl(this)
        ThreadUtil.runOnNewThread {
            mLocalContactManager?.initAllLocalContact()
            runOnUiThread { initLocalContact() }
        }
    }

    /**
     * Only the TextView creation is guarded; addHeaderView runs on every call.
     */
    private fun initArrayHeader() {
        if (headerView == null) {
            headerView = TextView(this)
            headerView!!.text = resources.getString(R.string.local_check_phone_tips)
            headerView!!.setTextColor(Color.parseColor("#b2b2b2"))
            headerView!!.layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    resources.getDimensionPixelSize(R.dimen.contact_array_header))
            headerView!!.setPadding(resources.getDimensionPixelSize(R.dimen.contact_array_header_padding), 0,
                    resources.getDimensionPixelSize(R.dimen.contact_array_header_padding), 0)
            headerView!!.gravity = Gravity.CENTER_VERTICAL
        }

        findViewById<ListView>(R.id.local_contact_check_list_view).addHeaderView(headerView)
    }


    /**
     * Hides the content panel behind the loading panel. The empty view means a list with zero rows
     * shows blank_tab with its message.
     */
    private fun initState() {
        findViewById<LinearLayout>(R.id.local_contact_array).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.app_loading_tab).visibility = View.VISIBLE
        findViewById<ListView>(R.id.local_contact_check_list_view).emptyView = findViewById<RelativeLayout>(R.id.blank_tab)
        findViewById<TextView>(R.id.blank_info).text = resources.getString(R.string.local_check_contact_empty)

    }

    /**
     * Sources are checked from lowest to highest priority, so the last non-empty one wins: phone,
     * then SIM 1, SIM 2, weiXin, google, othor. Example: phone empty, SIM 2 and google non-empty
     * gives CHECK_STATE_SIM_2. If every list is empty, the state stays unchanged (0 on first
     * load), which shows the phone list and so the empty view.
     */
    private fun initLocalContact() {
        if (mLocalContactManager?.othorContactList?.isEmpty() == false) {
            mCurCheckState = CHECK_STATE_OTHER
            mLastCheckState = CHECK_STATE_OTHER
        }

        if (mLocalContactManager?.googleContactList?.isEmpty() == false) {
            mCurCheckState = CHECK_STATE_GOOGLE
            mLastCheckState = CHECK_STATE_GOOGLE
        }

        if (mLocalContactManager?.weiXinContactList?.isEmpty() == false) {
            mCurCheckState = CHECK_STATE_WEIXIN
            mLastCheckState = CHECK_STATE_WEIXIN
        }

        if (mLocalContactManager?.simSecondContactList?.isEmpty() == false) {
            mCurCheckState = CHECK_STATE_SIM_2
            mLastCheckState = CHECK_STATE_SIM_2
        }

        if (mLocalContactManager?.simFirstContactList?.isEmpty() == false) {
            mCurCheckState = CHECK_STATE_SIM_1
            mLastCheckState = CHECK_STATE_SIM_1
        }

        if (mLocalContactManager?.mobilePhoneContactList?.isEmpty() == false) {
            mCurCheckState = CHECK_STATE_PHONE
            mLastCheckState = CHECK_STATE_PHONE
        }


        // The adapter is filled before the content panel is revealed.
        switchCheckState()
        switchToLocalContact()

    }

    private fun switchToLocalContact() {
        findViewById<RelativeLayout>(R.id.app_loading_tab).visibility = View.GONE
        findViewById<LinearLayout>(R.id.local_contact_array).visibility = View.VISIBLE
    }

    /**
     * weiXin, google and othor have no tab, so those branches leave the slider where it is. The
     * else branch covers CHECK_STATE_PHONE and the initial 0.
     */
    private fun switchCheckState() {
        when (mCurCheckState) {
            CHECK_STATE_SIM_1 -> {
                mAdapter?.setData(mLocalContactManager?.simFirstContactList)
                setSelectedTab(1, false)
            }

            CHECK_STATE_SIM_2 -> {
                mAdapter?.setData(mLocalContactManager?.simSecondContactList)
                setSelectedTab(2, false)
            }

            CHECK_STATE_WEIXIN -> mAdapter?.setData(mLocalContactManager?.weiXinContactList)


            CHECK_STATE_GOOGLE -> mAdapter?.setData(mLocalContactManager?.googleContactList)

            CHECK_STATE_OTHER -> mAdapter?.setData(mLocalContactManager?.othorContactList)

            else -> {
                mAdapter?.setData(mLocalContactManager?.mobilePhoneContactList)
                setSelectedTab(0, false)
            }
        }

    }


    /**
     * Read-only list adapter; setData keeps the reference it is given and refreshes the rows.
     */
    inner class CheckContactListAdapter(private val mContext: Context) : BaseAdapter() {
        private var mDataList: List<LocalSimpleContact>? = null

        fun setData(dataList: List<LocalSimpleContact>?) {
            mDataList = dataList
            notifyDataSetChanged()
        }

        override fun getCount(): Int {
            return if (null != mDataList) mDataList!!.size else 0
        }

        override fun getItem(position: Int): LocalSimpleContact? {
            // Returns null for a position outside the list or when no list is set.
            return if (null != mDataList && position >= 0 && position < mDataList!!.size) mDataList!![position] else null
        }

        /**
         * A row's id is its position, so ids are not stable across setData calls.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Standard recycling: a new row is inflated and tagged with a holder, while a recycled row
         * reuses the holder from its tag.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            var realConvertView = convertView
            val dataHolder: DataHolder
            if (convertView == null) {
                realConvertView = LayoutInflater.from(mContext).inflate(R.layout.v4_contact_list_item, null, false)
                dataHolder = createHolder(realConvertView!!)
            } else {
                dataHolder = realConvertView!!.tag as DataHolder

            }

            // Recycled rows still hold the previous contact's text, so both lines are cleared
            // before refilling.
            dataHolder.mMainTV!!.text = ""
            dataHolder.mSecondTV!!.text = ""

            val localSimpleContact = getItem(position)

            if (localSimpleContact != null) {
                if (localSimpleContact.displayName != null) {
                    dataHolder.mMainTV!!.text = localSimpleContact.displayName
                }

                val phoneNum = localSimpleContact.phoneNum
                if (null != phoneNum && phoneNum.size > 0) {
                    // The second line shows only the first number; desc_text appears only when
                    // there are more. Example: ["123", "456"] shows 123 with desc_text visible.
                    if (phoneNum.size > 1) {
                        dataHolder.mDescTV!!.visibility = View.VISIBLE
                    } else {
                        dataHolder.mDescTV!!.visibility = View.GONE
                    }

                    val content = phoneNum.get(0)
                    if (content != null) {
                        dataHolder.mSecondTV!!.text = content
                    }
                } else {
                    dataHolder.mDescTV!!.visibility = View.GONE
                }
            }

            return realConvertView
        }

        private inner class DataHolder {
            internal var mMainTV: TextView? = null

            internal var mSecondTV: TextView? = null

            internal var mDescTV: View? = null
        }

        /**
         * Looks up the row's views once, hides its check box and stores the holder in the row's
         * tag for getView to reuse.
         */
        private fun createHolder(mView: View): DataHolder {
            val holder = DataHolder()
            holder.mMainTV = mView.findViewById<View>(R.id.name_text) as TextView
            holder.mSecondTV = mView.findViewById<View>(R.id.content_text) as TextView
            holder.mDescTV = mView.findViewById(R.id.desc_text)
            val mCheckBox = mView.findViewById<View>(R.id.check_box)
            mCheckBox.visibility = View.GONE
            mView.tag = holder
            return holder
        }
    }

    companion object {


        /**
         * The states are consecutive, 1 to 6; 0 is not among them, so the initial value of
         * mCurCheckState hits switchCheckState's else branch.
         */
        private val CHECK_STATE_PHONE = 1

        private val CHECK_STATE_SIM_1 = CHECK_STATE_PHONE + 1

        private val CHECK_STATE_SIM_2 = CHECK_STATE_SIM_1 + 1

        private val CHECK_STATE_WEIXIN = CHECK_STATE_SIM_2 + 1

        private val CHECK_STATE_GOOGLE = CHECK_STATE_WEIXIN + 1

        private val CHECK_STATE_OTHER = CHECK_STATE_GOOGLE + 1

    }
}
