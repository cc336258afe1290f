/*
 * Collects unrelated UI helpers: adapting lambdas to the IAsyncResult callback, opening the app's
 * details settings page, turning links in HTML text into callbacks, toggling the status bar icon
 * style, logging a start line, and masking phone numbers or emails for display. No function keeps
 * state, so they can be called in any order. The link helpers build on each other: the resource
 * and Java-facing variants delegate to the String-based TextView extension, which passes every URL
 * span to makeLinkClickable.
 */
package com.lenovo.leos.cloud.sync.UIv5.util

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import android.view.Window
import android.widget.TextView

import com.lenovo.base.lib.LogHelper
import com.lenovo.base.lib.TheApp
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil

object V5Misc {
/**
 * Wraps asyncResult in an IAsyncResult and hands it to asyncFun. The lambda runs each time
 * asyncFun calls onResult, and if asyncFun never calls back, asyncResult never runs.
 */
fun <T : Any?> callIAsyncFun(asyncFun : (IAsyncResult<T>) -> Unit, asyncResult : (T) -> Unit){
    asyncFun(object: IAsyncResult<T>{
        override fun onResult(bean: T) {
           asyncResult(bean)
        }
    })
}

fun forceRefreshMedia() {
    // Only before KitKat is the directory scan broadcast sent. On later releases the call does
    // nothing, and any failure while sending is logged rather than thrown.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
        try {
            val uri = Uri.parse("file://" + Environment.getExternalStorageDirectory())
            val context = ApplicationUtil.getAppContext()
            context.sendBroadcast(Intent("android.intent.action.MEDIA_SCANNER_SCAN_DIR", uri))
        } catch (e: Exception) {
            LogHelper.d("MEDIA_SCANNER_SCAN_DIR exception", e)
        }

    }
}

/**
 * 跳转到应用权限设置页
 */
@JvmStatic fun jumpToPermissionSetting(ctx: Context){
    val localIntent = Intent()
    localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS")
    localIntent.setData(Uri.fromParts("package", ctx.getPackageName(), null))
    ctx.startActivity(localIntent)
}

private fun makeLinkClickable(strBuilder: SpannableStringBuilder, span: URLSpan, onClick : (String) -> Unit) {
    val start = strBuilder.getSpanStart(span)
    val end = strBuilder.getSpanEnd(span)
    val flags = strBuilder.getSpanFlags(span)
    // The URLSpan is swapped for a ClickableSpan over the same range with the same flags. Because
    // the URLSpan is removed, a tap only reports span.url to onClick instead of opening it.
    val clickable = object : ClickableSpan() {
        override fun onClick(view: View) {
            onClick(span.url)
        }

        //这里是设置处理字体颜色
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.setColor(Color.parseColor("#FF00C6B6"))
        }
    }
    strBuilder.setSpan(clickable, start, end, flags)
    strBuilder.removeSpan(span)
}

/**
 * 点击TextView [html] 内容中的链接
 * @param html 内容
 * @param onClick url点击回调
 */
fun TextView.onClickLinkInHtml(html : String  , onClick: (url: String) -> Unit){
    val sequence = Html.fromHtml(html) as Spanned

    // The text is copied into a SpannableStringBuilder so spans can be replaced, which the parsed
    // Spanned does not allow. LinkMovementMethod is what delivers taps to the clickable spans.
    val strBuilder = SpannableStringBuilder(sequence)
    val urls = strBuilder.getSpans(0, sequence.length, URLSpan::class.java)
    for (span in urls) {
        makeLinkClickable(strBuilder, span,onClick)
    }
    this.movementMethod = LinkMovementMethod.getInstance()
    this.setText(strBuilder)
}


@JvmStatic fun onClickLinkInHtml(text: TextView, html : String  , onClick: IAsyncResult<String>) {
    text.onClickLinkInHtml(html) { url : String ->  onClick.onResult(url) }
}


fun TextView.onClickLinkInHtml(resId : Int  , onClick: (url: String) -> Unit){
    onClickLinkInHtml(TheApp.getResources().getString(resId),onClick)
}

@JvmStatic fun <T : Any?> isNullOrEmpty(c: Collection<T>?) : Boolean{
    return c == null || c.size == 0
}

fun setDarkStatusIcon3_0(window: Window,bDark: Boolean) {
    if (Build.VERSION.SDK_INT >= 23) {
        // Reads the current flags so only the light-status-bar bit changes: true sets it and false
        // clears it. Below API 23 nothing happens.
        var uiFlags = window.decorView.systemUiVisibility
        if (bDark) {
            uiFlags = uiFlags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            uiFlags = uiFlags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
        window.decorView.systemUiVisibility = uiFlags
    }
}


@JvmStatic fun logStart() = LogUtil.i(
        "LeSync",
        "Start LeSync --com.lenovo.leos.cloud.sync-6.8.20.99-99060820-release-productNopreload-277604-"
                + V5AppMeta.channel() + "--"
)
/**
 * Returns null for null, a masked copy for a matching mobile number or email, and any other input
 * unchanged.
 */
fun translatePhoneNum(phone : String?) : String? {

    val mobilePattern = "^((13[0-9])|(15[^4])|(18[0,2,3,5-9])|(17[0-8])|(147))\\d{8}\$".toRegex()
    val emailPattern = "\\w[-\\w.+]*@([A-Za-z0-9][-A-Za-z0-9]+\\.)+[A-Za-z]{2,14}".toRegex()

    if(phone != null &&  mobilePattern.matches(phone) ){
        return phone.substring(0,3) + "****" + phone.substring(7)          //一般手机号， 按照 138****5678格式显示
    }else if( phone != null && emailPattern.matches(phone) ){

        val at = phone.indexOf("@")                           //  @ 之前的字符, 保留 前3位

        if(at > 3){
            var stars ="";

            for(i in 3 until at){
                stars += "*"
            }
            return phone.replaceRange(3 until at,stars);

        }else{
            return phone;
        }

    }
    return phone
}
}
