/*
 * Hosts a WebView that loads a page (Config.getSpaceCautionUrl() unless setUrl picks another) and
 * exposes a script bridge named "lesync" through which the page asks for space details and can
 * quit the backup. Chained setters store the URL, callback, space figures, event type and page
 * source before the view exists. onCreateView then builds the clients and the bridge from those
 * fields, so later setter calls do not reach the bridge, except for referer, which it reads live.
 * The fields survive recreation through matching bundle keys. Every load or refresh first waits
 * for LeWebViewHelper.updateCookie to call back.
 */
package com.lenovo.leos.cloud.sync.common.webview

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.lenovo.base.lib.LogHelper
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.common.Config
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil
import com.lenovo.leos.cloud.sync.common.view.v54.WebCallBack
import org.json.JSONException
import org.json.JSONObject

class WebViewFragment : Fragment(), LeWebChromeClient.TitleChangeListener, View.OnClickListener {

    private var leWebParameter: LeWebParameter? = null
    private var webCallBack: WebCallBack? = null

    private lateinit var mLeWebViewHelper: LeWebViewHelper
    private lateinit var mWebViewClient: WebViewClient
    private lateinit var mWebChromeClient: WebChromeClient
    private lateinit var mWebInterface: WebJsInterface
    private var webParent: FrameLayout? = null
    private lateinit var webView: WebView
    private lateinit var mErrorRefresh: View
    private lateinit var mRefreshButton: View
    private var mPageLoading: View? = null
    private var parentView: ViewGroup? = null
    /**
     * Public to read, private to write: setUrl copies the URL here, onCreate restores it, and the
     * bridge's getCurReferer reads it each time it is called.
     */
    var referer = "lesync://ptn/other.do?param=activity"
        private set
    private var mJSInterfaceName: String? = null
    /**
     * Besides being the first page loaded, this is the baseline the page-start and page-finish
     * callbacks compare against to spot navigation elsewhere.
     */
    private var uriString: String = Config.getSpaceCautionUrl()
    private val isInterceptWebDownload = false
    /**
     * When non-null, the first load sends these headers, and they are also handed to
     * LeWebViewClient.
     */
    private var mHeaders: Map<String, String>? = null
    private var mEventType: Int = 0
    private var mNeedSpace: Long = 0
    private var mAvailableCloudSpace: Long = 0
    private var mPageFrom: String = ""


    companion object {
        const val TAG = "WebViewFragment"

        /**
         * Returns an unconfigured instance; the chained setters must be called before the fragment
         * creates its view for their values to reach the bridge.
         */
        fun newInstance(): WebViewFragment {
            val fragment = WebViewFragment()
            return fragment
        }

    }
    fun getCurrentPageName(): String {
        return TAG
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Runs on attach, so a matching parent or host replaces any callback given to setWebCallBack
        // earlier. A parent fragment wins over the host context, and neither matching keeps it.
        webCallBack = when {
            parentFragment is WebCallBack -> {
                parentFragment as WebCallBack
            }
            context is WebCallBack -> {
                context
            }
            else -> {
                webCallBack
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null on first creation, so values from the setters stand; on recreation the bundle
        // overrides them, and each key must match the one written in onSaveInstanceState.
        if (savedInstanceState != null) {
            mEventType = savedInstanceState.getInt("EventType", 0)
            mNeedSpace = savedInstanceState.getLong("NeedSpace", 0)
            mAvailableCloudSpace = savedInstanceState.getLong("AvailableSpace", 0)
            mPageFrom = savedInstanceState.getString("PageFrom", "")
            uriString = savedInstanceState.getString("Url", Config.getSpaceCautionUrl())
            referer = savedInstanceState.getString("Referer", referer)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.web_content_layout_wrap, container, false)
        initView(root)
        // initView must run first, because initWebView reads the lateinit webView and
        // mErrorRefresh and the loading view; the reverse order would throw
        // UninitializedPropertyAccessException.
        initWebView("lesync")
        return root
    }

    /**
     * Title updates from LeWebChromeClient are received and ignored.
     */
    override fun onTitleChanged(title: CharSequence?) {
    }

    private fun initView(root: View) {
        webParent = root.findViewById(R.id.web_parent)
        webView = root.findViewById(R.id.webView_content)
        webView.visibility = View.VISIBLE
        root.findViewById<View>(R.id.network_set).setOnClickListener(this)
        mErrorRefresh = root.findViewById(R.id.ll_network_error)
        mRefreshButton = mErrorRefresh.findViewById(R.id.network_refresh)
        mRefreshButton.setOnClickListener(this)
        // Kept nullable; initWebView checks it before use.
        mPageLoading = root.findViewById(R.id.app_loading_tab)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("EventType", mEventType)
        outState.putLong("NeedSpace", mNeedSpace)
        outState.putLong("AvailableSpace", mAvailableCloudSpace)
        outState.putString("PageFrom", mPageFrom)
        outState.putString("Url", uriString)
        outState.putString("Referer", referer)
    }

    fun setUrl(url: String) : WebViewFragment {
        uriString = url
        setRefer(url)

        return this
    }
    /**
     * If called before attach, onAttach replaces this callback when the parent fragment or host
     * implements WebCallBack.
     */
    fun setWebCallBack(webCallBack : WebCallBack) : WebViewFragment {
        this.webCallBack = webCallBack

        return this
    }
    fun setSpaceInfo(needSpace: Long, availableCloudSpace: Long) : WebViewFragment {
        mNeedSpace = needSpace
        mAvailableCloudSpace = availableCloudSpace

        return this
    }

    fun setEventType(type: Int) : WebViewFragment {
        mEventType = type

        return this
    }

    fun setPageFrom(pageName: String) : WebViewFragment {
        mPageFrom = pageName

        return this
    }

    private fun setRefer(refer: String) {
        referer = refer
    }

    private fun initWebView(jsInterfaceName: String) {
        mLeWebViewHelper = LeWebViewHelper(context)
        mLeWebViewHelper.configWebView(webView, isInterceptWebDownload)
        mLeWebViewHelper.setCache(webView)
        mWebViewClient = LeWebViewClient(context, mHeaders, mPageLoading, mErrorRefresh, uriString)
        (mWebViewClient as LeWebViewClient).setOnPageStarted(ICallback {
            if (mPageLoading != null) {
                mPageLoading!!.post { mPageLoading!!.visibility = View.VISIBLE }
            }
            // The first callback argument is taken to be the URL; any other type would fail this
            // cast.
            val url = it[0] as String
            if (!TextUtils.isEmpty(url)) {
                if (!TextUtils.equals(url, uriString)) {
                    leWebParameter?.realmId = ""
                    mLeWebViewHelper.updateCookie(url, leWebParameter, null)
                }
            }
        })
        webView.webViewClient = mWebViewClient
        mWebChromeClient =
            LeWebChromeClient(context, webView, this@WebViewFragment, mPageLoading)
        webView.webChromeClient = mWebChromeClient
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(false)
        }
        // Each layout pass of the WebView schedules a redraw and logs the current content height.
        webView.viewTreeObserver.addOnGlobalLayoutListener {
            webView.postInvalidate()
            LogHelper.d(
                TAG,
                getCurrentPageName() + " webView.contentHeight : " + webView.contentHeight
            )
        }
        mLeWebViewHelper.addOnGlobalLayoutListener(context, parentView)
        // The bridge receives a snapshot of the fragment's fields at this moment; later fragment
        // setter calls do not update it.
        mWebInterface = WebJsInterface(requireContext(), webView, mWebChromeClient, uriString)
            .setWebCallBack(webCallBack)
            .setSpaceInfo(mNeedSpace, mAvailableCloudSpace)
            .setType(mEventType)
            .setPageName(mPageFrom)
        webView.addJavascriptInterface(mWebInterface, jsInterfaceName)
        mJSInterfaceName = jsInterfaceName
        (mWebViewClient as LeWebViewClient).setOnPageFinished(ICallback {
            val url = it[0] as String
            if (!TextUtils.isEmpty(url)) {
                if (!TextUtils.equals(url, uriString)) {
                    mWebInterface.setUrl(url)
                }
            }
        })

        // The first load waits until the cookie update completes; headers are sent only when set,
        // and any load exception is logged rather than crashing the fragment.
        mLeWebViewHelper.updateCookie(uriString, leWebParameter) {
            try {
                if (mHeaders != null) {
                    webView.loadUrl(uriString, mHeaders!!)
                } else {
                    webView.loadUrl(uriString)
                }
            } catch (e: Exception) {
                LogUtil.e(e)
            }
        }
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.network_set -> NetworksUtil.opentNetworkSettingActivity(context)
            R.id.network_refresh -> onClickRefresh()
        }
    }

    /**
     * The button stays disabled and the error view hidden until the cookie update calls back,
     * which blocks repeated taps; the callback re-enables it and reloads the current page.
     */
    private fun onClickRefresh() {
        mRefreshButton.isEnabled = false
        mErrorRefresh.visibility = View.GONE
        mLeWebViewHelper.updateCookie(
            uriString,
            leWebParameter
        ) {
            mRefreshButton.isEnabled = true
            webView.reload()
        }
    }

    override fun onResume() {
        super.onResume()
        LogUtil.d(TAG, " onResume----------->")
    }

    private inner class WebJsInterface(
        context: Context,
        webView: WebView,
        webChromeClient: WebChromeClient,
        uriString: String
    ) :
        JsInterface(context, webView, webChromeClient, uriString) {
        /**
         * Copies set once by the chained calls in initWebView; none of them change afterwards.
         */
        private var webCallBack: WebCallBack? = null
        private var needSpace: Long = 0L
        private var availableCloudSpace: Long = 0L
        private var type: Int = 0
        private var pageName: String = ""

        fun setWebCallBack(webCallBack: WebCallBack?): WebJsInterface {
            this.webCallBack = webCallBack
            return this
        }

        fun setSpaceInfo(needSpace: Long, availableCloudSpace: Long): WebJsInterface {
            this.needSpace = needSpace
            this.availableCloudSpace = availableCloudSpace
            return this
        }

        fun setType(type: Int): WebJsInterface {
            this.type = type
            return this
        }

        fun setPageName(pageName: String): WebJsInterface {
            this.pageName = pageName
            return this
        }

        @JavascriptInterface
        fun getUserSpaceInfo(callback: String) {
            LogUtil.d(
                TAG,
                " spaceBuy getUserSpaceInfo----------->pageName : $pageName, needSpace : $needSpace, availableCloudSpace : $availableCloudSpace, type : $type, callback : $callback"
            )
            Thread(Runnable {
                doCallback(
                    callback,
                    buildUserSpaceInfo(pageName, needSpace, availableCloudSpace, type)
                )
            }).start()
        }

        /**
         * A Kotlin default argument alone creates no zero-argument JVM method, so this overload
         * gives page script a no-argument quitBackup, which forwards an empty string rather than
         * null.
         */
        @JavascriptInterface
        @Throws(JSONException::class)
        fun quitBackup() {
            quitBackup("")
        }

        @JavascriptInterface
        @Throws(JSONException::class)
        fun quitBackup(jString: String? = null) {
            LogUtil.d(TAG, " spaceBuy quitBackup----------->" + jString)
            // With no WebCallBack set, the call is only logged.
            webCallBack?.quitBackup(jString)
        }

        private fun buildUserSpaceInfo(
            pageName: String,
            needSpace: Long,
            availableCloudSpace: Long,
            type: Int
        ): String {
            // Stays empty if JSONException is thrown. For needSpace 1024, availableCloudSpace 512,
            // pageName "backup" and type 2, the result is
            // {"needSpace":1024,"availableCloudSpace":512,"pageName":"backup","eventType":2}.
            var res = ""
            try {
                val json = JSONObject()
                json.put("needSpace", needSpace)
                json.put("availableCloudSpace", availableCloudSpace)
                json.put("pageName", pageName)
                json.put("eventType", type)

                res = json.toString()
            } catch (e: JSONException) {
                LogUtil.w(e)
            }
            LogUtil.d(TAG, "buildUserSpaceInfo:$res")
            return res
        }

        /**
         * Read live from the fragment, so a later setUrl does change the referer seen here, unlike
         * the copied space and type values.
         */
        override fun getCurReferer(): String {
            return this@WebViewFragment.referer
        }

        /**
         * Always the fragment's TAG.
         */
        override fun getCurPageName(): String {
            return getCurrentPageName()
        }
    }
}
