/*
 * Shows a web page in a bottom dialog and turns the JSON result the page reports into a payment
 * callback, a toast and dismissal. Callers set the URL, space figures, event type and source page
 * through chained setters before the view exists. onViewCreated passes those values to a
 * WebViewFragment in the container. That fragment's WebCallBack parses the result, notifies the
 * callback found in onAttach or set directly, and closes the dialog unless the code is 2. Space
 * figures, event type and source page survive recreation through the saved state bundle.
 */
package com.lenovo.leos.cloud.sync.common.view.v54

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View

import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.common.Config
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil
import com.lenovo.leos.cloud.sync.common.util.ToastUtil
import com.lenovo.leos.cloud.sync.common.webview.WebViewFragment

import org.json.JSONException
import org.json.JSONObject

class BottomWebViewDialogFragment : BottomNoDraggingDialogFragment() {

    companion object {
        const val TAG = "BottomWebViewDialog"
    }

    /**
     * Defaults to the space caution address from Config, and only setUrl changes it.
     */
    private var mUrl: String = Config.getSpaceCautionUrl()
    private var mNeedSpace = 0L
    private var mAvailableCloudSpace = 0L
    private var mPageFrom = ""
    /**
     * Event types 1 and 2 are the only ones for which quitBackup shows upgrade toasts.
     */
    private var mEventType = 0
    /**
     * These keys must match the ones read back in onViewCreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong("NeedSpace", mNeedSpace)
        outState.putLong("AvailableCloudSpace", mAvailableCloudSpace)
        outState.putString("PageFrom", mPageFrom)
        outState.putInt("EventType", mEventType)
    }

    private var mPayFinishCallBack: PayFinishCallBack? = null
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Prefers the host activity, then the parent fragment. Because this runs on attach, it
        // replaces any callback given earlier to setPayFinishCallBack, with null if neither host
        // implements the interface.
        mPayFinishCallBack = context as? PayFinishCallBack ?: let {
            (parentFragment as? PayFinishCallBack)
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.apply {
            // Outside touches are ignored, and the listener below also swallows back whenever a
            // network is available, so a connected user leaves through the web page's result.
            setCanceledOnTouchOutside(false)
            // Back key is consumed while the network is available
            setOnKeyListener { _, keyCode, _ ->
                keyCode == KeyEvent.KEYCODE_BACK &&
                        NetworksUtil.isNetworkAvailable(this@BottomWebViewDialogFragment.context)
            }
        }
    }



    fun setPayFinishCallBack(payFinishCallBack: PayFinishCallBack?): BottomWebViewDialogFragment{
        mPayFinishCallBack = payFinishCallBack
        return this
    }

    override fun getContentViewLayoutId(): Int {
        return R.layout.dialog_fragment_bottom_wv
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // State is read back before the WebViewFragment is built, so the restored figures reach
        // it.
        if (null != savedInstanceState) {
            mNeedSpace = savedInstanceState.getLong("NeedSpace")
            mAvailableCloudSpace = savedInstanceState.getLong("AvailableCloudSpace")
            mPageFrom = savedInstanceState.getString("PageFrom", "mPageFrom")
            mEventType = savedInstanceState.getInt("EventType")
        }

        // Built anew on every view creation, and replace swaps out any child already in the
        // container.
        val spaceWebViewFragment = WebViewFragment.newInstance()
            .setUrl(mUrl)
            .setSpaceInfo(mNeedSpace, mAvailableCloudSpace)
            .setEventType(mEventType)
            .setPageFrom(mPageFrom)
            .setWebCallBack(object : WebCallBack {
                // Invalid JSON throws JSONException out of this method before any callback, toast
                // or dismissal. An empty string skips straight to dismiss.
                @Throws(JSONException::class)
                override fun quitBackup(jString: String?) {
                    LogUtil.d(TAG, " spaceBuy quitBackup jString : $jString")
                    if (!TextUtils.isEmpty(jString)) {
                        val jsonObject = JSONObject(jString)
                        // optInt yields 0 when resultCode is missing, so such a result takes the
                        // success branch.
                        val code = jsonObject.optInt("resultCode")
                        val info = jsonObject.optString("resultInfo")
                        LogUtil.d(
                            TAG,
                            " spaceBuy quitBackup code : $code info : $info  $mPayFinishCallBack"
                        )
                        run {
                            // The callback hears every parsed result, code 2 included, before the
                            // toast logic. Its extra comes from the fragment arguments.
                            mPayFinishCallBack?.let { callBack ->
                                callBack.onPayFinish(code, info, arguments?.getParcelable("extra"))
                            }
                        }

                        // Example: resultCode 0 with event type 2 shows the success toast and then
                        // dismisses, while the same code with event type 3 dismisses silently.
                        when (code) {
                            1 -> {
                                if (mEventType == 1 || mEventType == 2) {
                                    ToastUtil.showMessage(
                                        context,
                                        resources.getString(R.string.v54_space_upgrade_failed)
                                    )
                                }
                            }
                            // Returns before dismiss, leaving the dialog open.
                            2 -> return
                            0 -> {
                                if (mEventType == 1 || mEventType == 2) {

                                    ToastUtil.showMessage(
                                        context,
                                        resources.getString(R.string.v54_space_upgrade_success)
                                    )
                                }
                            }
                            else -> {
                            }
                        }
                    }
                    dismiss()
                }
            })
        // commitAllowingStateLoss lets the commit go through even after state has been saved.
        childFragmentManager.beginTransaction()
            .replace(R.id.flContainer, spaceWebViewFragment)
            .commitAllowingStateLoss()
    }

    /**
     * Setters return this for chaining and must run before onViewCreated, where the values are
     * read.
     */
    fun setUrl(url: String): BottomWebViewDialogFragment {
        mUrl = url
        return this
    }

    fun setSpaceInfo(needSpace: Long, availableCloudSpace: Long): BottomWebViewDialogFragment {
        mNeedSpace = needSpace
        mAvailableCloudSpace = availableCloudSpace
        return this
    }


    fun setEventType(type: Int): BottomWebViewDialogFragment {
        mEventType = type
        return this
    }

    fun setPageFrom(pageFrom: String): BottomWebViewDialogFragment {
        mPageFrom = pageFrom
        return this
    }
}
