/*
 * Shows a web page in a centred, sized dialog and acts as the WebCallBack that turns the page's
 * JSON result into payment callbacks and dismissal. Chained setters supply the URL, size, space
 * figures, event type and source page. onCreate restores these after recreation, onViewCreated
 * hands them to a WebViewFragment, and onStart sizes the window. quitBackup defers callback
 * delivery and dismissal until the fragment is resumed.
 */
package com.lenovo.leos.cloud.sync.common.view.v54

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatDialogFragment
import androidx.lifecycle.lifecycleScope

import com.lenovo.base.lib.ex.ScreenEx
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.common.Config
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil
import com.lenovo.leos.cloud.sync.common.webview.WebViewFragment

import org.json.JSONException
import org.json.JSONObject

class SpaceWebViewDialogFragment : AppCompatDialogFragment(), WebCallBack {

    companion object {
        private const val TAG = "DialogFragment"
    }

    private var mUrl: String = Config.getSpaceCautionUrl()

    /**
     * Width and height are in dp. Zero or a negative value falls back to the dimension resources
     * in onStart.
     */
    private var mWidth = 0f

    private var mHeight = 0f

    private var mNeedSpace = 0L
    private var mAvailableCloudSpace = 0L
    private var mPageFrom = ""
    private var mPayFinishCallBack: PayFinishCallBack? = null
    private var mEventType = 0

    @SuppressLint("ResourceType")
    override fun onStart() {
        super.onStart()
        dialog?.apply {
            setCanceledOnTouchOutside(false)
            // Back key is consumed while the network is available
            setOnKeyListener { _, keyCode, _ ->
                keyCode == KeyEvent.KEYCODE_BACK &&
                        NetworksUtil.isNetworkAvailable(this@SpaceWebViewDialogFragment.context)
            }
            // Runs after onCreateView, so this transparent background replaces the yellow one set
            // there.
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Example: setSize(300f, 0f) gives a width of dip2px(300) and a height from
            // space_dialog_height.
            val realWidth = if (mWidth > 0) ScreenEx.dip2px(mWidth) else {
                resources.getDimensionPixelOffset(R.dimen.space_dialog_width)
            }

            val realHeight = if (mHeight > 0) ScreenEx.dip2px(mHeight) else {
                resources.getDimensionPixelOffset(R.dimen.space_dialog_height)
            }
            LogUtil.d(TAG, "realWidth $realWidth realHeight $realHeight")
            // The window's layout params set the dialog size, since the layout is inflated without
            // a parent.
            val lp = window?.attributes
            lp?.gravity = Gravity.CENTER
            lp?.width = realWidth
            lp?.height = realHeight
            window?.attributes = lp
        }
    }

    fun setSize(width: Float, height: Float): SpaceWebViewDialogFragment {
        mWidth = width
        mHeight = height
        return this
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Looks at the parent fragment before the activity. A callback set earlier is replaced,
        // with null if neither implements the interface.
        mPayFinishCallBack = parentFragment as? PayFinishCallBack ?: let {
            (context as? PayFinishCallBack)
        }
    }

    /**
     * Only a PayFinishCallBackImpl is accepted here, which quitBackup needs to report a cancel. A
     * callback found in onAttach may be a plain PayFinishCallBack.
     */
    fun setPayFinishCallBack(payFinishCallBack: PayFinishCallBackImpl?): SpaceWebViewDialogFragment {
        mPayFinishCallBack = payFinishCallBack
        return this
    }

    private fun getContentViewLayoutId(): Int {
        return R.layout.dialog_fragment_center_wv
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.YELLOW))
        return inflater.inflate(getContentViewLayoutId(), null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // After recreation the child fragment manager restores the WebViewFragment itself, so this
        // check stops a second one from being added.
        if (null != childFragmentManager.findFragmentById(R.id.flContainer)) {
            LogUtil.w(TAG, "fragment exist")
            return
        }
        val spaceWebViewFragment = WebViewFragment.newInstance().setUrl(mUrl)
            .setSpaceInfo(mNeedSpace, mAvailableCloudSpace)
            .setEventType(mEventType)
            .setPageFrom(mPageFrom)

        childFragmentManager.beginTransaction()
            .replace(R.id.flContainer, spaceWebViewFragment)
            .commitAllowingStateLoss()
    }


    /**
     * Empty result means the purchase was cancelled; result code 2 keeps the dialog open.
     */
    @Throws(JSONException::class)
    override fun quitBackup(jString: String?) {
        LogUtil.d("spaceBuy", " quitBackup jString : $jString")
        if (!TextUtils.isEmpty(jString)) {
            val jsonObject = JSONObject(jString)
            // A missing resultCode reads as 0.
            val code = jsonObject.optInt("resultCode")
            val info = jsonObject.optString("resultInfo")
            LogUtil.d("spaceBuy", " quitBackup code : $code info : $info $mPayFinishCallBack")
            // launchWhenResumed holds the call until the fragment is resumed, so a result reported
            // in the background arrives on return. The block is cancelled if the lifecycle is
            // destroyed first.
            lifecycleScope.launchWhenResumed {
                mPayFinishCallBack?.let { callBack ->
                    callBack.onPayFinish(code, info, arguments?.getParcelable("extra"))
                } ?: let {
                    LogUtil.w(TAG, "mPayFinishCallBack null")
                }
            }
            // The callback launch is already queued, so code 2 still notifies and then returns
            // without dismissing.
            if (code == 2) {
                return
            }
        } else {
            lifecycleScope.launchWhenResumed {
                // onPayCancel reaches only a PayFinishCallBackImpl. For a plain callback the inner
                // let yields null, so the elvis logs the warning even though a callback exists.
                mPayFinishCallBack?.let {
                    (it as? PayFinishCallBackImpl)?.let { callBackImpl ->
                        callBackImpl.onPayCancel()
                    }
                } ?: let {
                    LogUtil.w(TAG, "mPayFinishCallBack $mPayFinishCallBack")
                }
            }
        }
        // Launched after the callback coroutine, and dismissAllowingStateLoss avoids an exception
        // if state was already saved.
        lifecycleScope.launchWhenResumed {
            dismissAllowingStateLoss()
        }
    }

    fun setUrl(url: String): SpaceWebViewDialogFragment {
        mUrl = url
        return this
    }

    fun setSpaceInfo(needSpace: Long, availableCloudSpace: Long): SpaceWebViewDialogFragment {
        mNeedSpace = needSpace
        mAvailableCloudSpace = availableCloudSpace
        return this
    }


    fun setEventType(type: Int): SpaceWebViewDialogFragment {
        mEventType = type
        return this
    }

    fun setPageFrom(pageFrom: String): SpaceWebViewDialogFragment {
        mPageFrom = pageFrom
        return this
    }

    /**
     * The URL is saved along with the figures, and these keys must match those read in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("EventType", mEventType)
        outState.putLong("NeedSpace", mNeedSpace)
        outState.putLong("AvailableSpace", mAvailableCloudSpace)
        outState.putString("PageFrom", mPageFrom)
        outState.putString("Url", mUrl)
    }

    /**
     * Restoring here puts the values back before onViewCreated builds the WebViewFragment, with
     * defaults covering missing keys.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (null != savedInstanceState) {
            mEventType = savedInstanceState.getInt("EventType", 0)
            mNeedSpace = savedInstanceState.getLong("NeedSpace")
            mAvailableCloudSpace = savedInstanceState.getLong("AvailableSpace")
            mPageFrom = savedInstanceState.getString("PageFrom", "")
            mUrl = savedInstanceState.getString("Url", Config.getSpaceCautionUrl())
        }
    }
}
