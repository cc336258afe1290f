/*
 * Shows the bundled privacy page in a WebView until the user agrees, then opens the splash screen.
 * Agreement is stored as the PRIVACY_DIALOG preference, and while it is true the page is skipped
 * entirely. Agreeing also turns on two background-data settings and calls onCTAGranted before
 * leaving. Pressing back leaves for the splash screen without storing agreement, so the page
 * appears again on the next visit.
 */
package com.lenovo.leos.cloud.sync.appv2.activity

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView

import com.lenovo.leos.cloud.lcp.common.util.SettingTools
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.V5SplashActivity
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity
import com.lenovo.leos.cloud.sync.common.util.BackgroundDataTools

/**
 * 隐私协议页面
 */
class PrivacyActivity : BaseActivity() {

    private lateinit var bottomButton: TextView

    private lateinit var webView: WebView

    override fun onCreateBody(savedInstanceState: Bundle?) {

        setContentView(R.layout.privacy_activity_layout)

        setWhiteHeader(R.string.v68_privacy_change)

        bottomButton = findViewById<TextView>(R.id.privacy_agree)

        webView = findViewById<WebView>(R.id.webview)

        // The agreement flag is saved before the splash screen starts, so the next check in
        // onCreateBody sees it.
        bottomButton.setOnClickListener {
            // 用户同意隐私协议后，直接设置后台数据及用户协议状态
            BackgroundDataTools.setConfirmHidden(true)
            BackgroundDataTools.setAllowSYNCitBackgroundData(true)

            SettingTools.saveBoolean("PRIVACY_DIALOG", true)

            // onCTAGranted runs before startMainActivity finishes this activity.
            onCTAGranted()

            startMainActivity()
        }

        // The WebView is configured and loaded only when agreement is missing. Otherwise the
        // screen forwards straight away.
        if (!SettingTools.readBoolean("PRIVACY_DIALOG", false)) {
            configWebView(webView)
            webView.loadUrl("file:///android_asset/www/privacy.html")
        } else {
            startMainActivity()
        }

    }

    /**
     * Back does not save PRIVACY_DIALOG, so the flag stays false.
     */
    override fun onBackPressed() {
        startMainActivity()
    }

    private fun startMainActivity() {
        var intent = Intent(this@PrivacyActivity, V5SplashActivity::class.java)

        startActivity(intent)
        // Finishing removes this screen from the back stack, so back from the splash screen does
        // not return here.
        finish()
    }

    /**
     * A null view returns at once. Otherwise it applies display, zoom, storage and script settings
     * in turn.
     */
    fun configWebView(webView: WebView?) {
        if (null == webView) return

        // Each version check guards a setting that is only set from that API level on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            webView?.setOverScrollMode(View.OVER_SCROLL_NEVER)
        }
        webView?.settings?.useWideViewPort = true
        webView?.settings?.loadWithOverviewMode = true
        webView?.settings?.saveFormData = true
        webView?.settings?.builtInZoomControls = true
        webView?.settings?.domStorageEnabled = true
        webView?.settings?.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS

        webView?.settings?.javaScriptEnabled = true

        webView?.settings?.setSupportMultipleWindows(false)

        webView?.settings?.setSupportZoom(false)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView?.settings?.mediaPlaybackRequiresUserGesture = false
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Pages may load http content even when the page itself is https.
            webView?.settings?.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }

        webView?.setHorizontalScrollbarOverlay(true)
        webView?.setVerticalScrollbarOverlay(true)
        webView?.isHorizontalScrollBarEnabled = false
        webView?.isVerticalScrollBarEnabled = true
        // Scrollbars are drawn over the content, and only the vertical one is shown.
        webView?.scrollBarStyle = WebView.SCROLLBARS_INSIDE_OVERLAY

        webView?.settings?.setRenderPriority(WebSettings.RenderPriority.HIGH);
    }

}
