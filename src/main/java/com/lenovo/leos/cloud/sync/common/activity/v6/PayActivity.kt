/*
 * Bottom-anchored screen that hosts a web page for getting more cloud space when a restore, backup
 * or recycle runs short. onCreate reads the pageFrom, requiredSpace and source query parameters
 * from the launching intent's data URI. It then asks AdViewModel for the user's space. Each space
 * result runs initStyle, where the URI path picks one WebViewFragment setup. The WebCallBack
 * method quitBackup takes the page's JSON reply and closes the screen with RESULT_OK and an
 * "extra" of success, failed or quit.
 */
package com.lenovo.leos.cloud.sync.common.activity.v6

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.common.Config
import com.lenovo.leos.cloud.sync.common.ad.AdViewModel
import com.lenovo.leos.cloud.sync.common.view.v54.WebCallBack
import com.lenovo.leos.cloud.sync.common.webview.WebViewFragment
import com.lenovo.leos.cloud.sync.common.util.ToastUtil

import org.json.JSONObject
import org.koin.androidx.viewmodel.ext.android.getViewModel

class PayActivity : AppCompatActivity(), WebCallBack {
    private lateinit var viewModel: AdViewModel
    /**
     * Read once when the activity is built; all three page variants load this same URL.
     */
    private val uri = Config.getSpaceCautionUrl()
    private var mPageFrom = ""
    private var mSource: String = "photo"
    private var mRequiredSpace: String? = ""

    companion object {
        private const val PARAM_KEY_PAGE_FROM = "pageFrom"
        private const val PARAM_KEY_REQUIRED_SPACE = "requiredSpace"
        private const val PARAM_KEY_SOURCE = "source"
        private const val TAG = "PayActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay)

        viewModel = getViewModel<AdViewModel>()
        viewModel.queryUserSpace()
        // Registering after queryUserSpace still works, since LiveData hands its latest value to
        // an observer once the activity is started. Every emission replaces the fragment again.
        viewModel.userSpace.observe(this) { spaceInfo ->
            onGetUserSpace(spaceInfo)
        }

        window.setGravity(Gravity.BOTTOM)
        title = ""
        // Falls back to the TAG value "PayActivity" when there is no data URI or no pageFrom
        // parameter.
        mPageFrom = intent?.data?.getQueryParameter(PARAM_KEY_PAGE_FROM) ?: TAG
        // Stays null when absent; the display methods then pass -1 as the required space.
        mRequiredSpace = intent?.data?.getQueryParameter(PARAM_KEY_REQUIRED_SPACE)
        mSource = intent?.data?.getQueryParameter(PARAM_KEY_SOURCE) ?: "photo"

        LogUtil.d(TAG, " intent param >>> mPageFrom == $mPageFrom, requiredSpace == $mRequiredSpace")
    }

    private fun onGetUserSpace(spaceInfo: Array<Long>) {
        // Index 1 of the array is used as available space; an array shorter than two elements
        // yields 0.
        initStyle(spaceInfo.getOrElse(1) { 0L })
    }

    private fun initStyle(availableSpace: Long) {
        // Any other path, including a missing data URI, throws. The activity must therefore be
        // launched with one of these three paths.
        when (intent?.data?.path) {
            "/restore_space_error.do" -> {
                LogUtil.d(TAG, "restore")
                displayRestore(availableSpace)
            }
            "/backup_space_error.do" -> {
                LogUtil.d(TAG, "backup")
                displayBackup(mRequiredSpace, availableSpace)
            }
            "/recycle_space_error.do" -> {
                LogUtil.d(TAG, "recycle")
                displayRecycle(mRequiredSpace, availableSpace)
            }
            else -> throw RuntimeException("PayActivity do not support")
        }
    }

    /**
     * requiredSpace "1024" becomes 1024, while null or non-numeric text such as "abc" becomes -1.
     * Event types are 1 for backup, 2 for recycle and 3 for restore.
     */
    private fun displayBackup(requiredSpace: String?, availableSpace: Long) {
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.content, WebViewFragment.newInstance()
                    .setSpaceInfo(requiredSpace?.toLongOrNull() ?: -1L, availableSpace)
                    .setEventType(1)
                    .setPageFrom(mPageFrom)
                    .setUrl(uri)
            )
            .commit()
    }

    private fun displayRestore(availableSpace: Long) {
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.content, WebViewFragment.newInstance()
                    .setSpaceInfo(0L, availableSpace)
                    .setEventType(3)
                    .setPageFrom(mPageFrom)
                    .setUrl(uri)
            )
            .commit()
    }

    private fun displayRecycle(requiredSpace: String?, availableSpace: Long) {
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.content, WebViewFragment.newInstance()
                    .setSpaceInfo(requiredSpace?.toLongOrNull() ?: -1L, availableSpace)
                    .setEventType(2)
                    .setPageFrom(mPageFrom)
                    .setUrl(uri)
            )
            .commit()
    }

    override fun quitBackup(jString: String?) {
        /*

        resultCode 为 0 表示扩容成功，其他值表示失败。
        jString 为 "" 或 null 时按用户关闭处理。

         */
        if (!jString.isNullOrEmpty()) {
            var success = false
            try {
                val json = JSONObject(jString)
                // optInt returns 0 when resultCode is missing, so a JSON reply without that key
                // counts as success.
                val code = json.optInt("resultCode")
                val info = json.optString("resultInfo")
                LogUtil.d(TAG, " quitBackup code : $code info : $info")
                success = code == 0
            } catch (e: Exception) {
            }
            // Defers the toast and finish until the activity is resumed, so a reply that arrives
            // while paused is acted on after it resumes.
            lifecycleScope.launchWhenResumed {
                if (success) {
                    ToastUtil.showMessage(this@PayActivity, getString(R.string.v62_pay_upgrade_space_success))
                    finishWithExtra("success")
                } else {
                    ToastUtil.showMessage(this@PayActivity, getString(R.string.v62_pay_upgrade_space_failed))
                    finishWithExtra("failed")
                }
            }
        } else {
            lifecycleScope.launchWhenResumed {
                finishWithExtra("quit")
            }
        }
    }

    private fun finishWithExtra(extra: String) {
        val intent = Intent()
        intent.putExtra("extra", extra)
        // The result is RESULT_OK in every case; callers tell outcomes apart only by the "extra"
        // string.
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun finish() {
        super.finish()
        // Must follow super.finish(): no enter animation, and this screen slides out at the
        // bottom.
        overridePendingTransition(0, R.anim.common_bottom_out)
    }
}
