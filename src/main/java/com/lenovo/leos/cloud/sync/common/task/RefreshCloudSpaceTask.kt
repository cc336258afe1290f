/*
 * Fetches the total and available cloud space off the main thread and passes both to
 * RequestCloudSpaceCallback. doInBackground fills a two-slot array from UserSpaceUtil and marks a
 * failure with -1. onPostExecute clamps the values and calls back with available space first. The
 * companion shows the space-full bottom web dialog.
 */
package com.lenovo.leos.cloud.sync.common.task

import androidx.fragment.app.FragmentActivity

import com.lenovo.base.lib.util.LeAsyncTask
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UserSpaceUtil
import com.lenovo.leos.cloud.sync.common.util.DialogUtil
import com.lenovo.leos.cloud.sync.common.view.v54.BottomWebViewDialogFragment
import com.lenovo.leos.cloud.sync.common.view.v54.PayFinishCallBack

/**
 * 获取云端可用额度
 */
class RefreshCloudSpaceTask(private var cloudSpaceCallback: RequestCloudSpaceCallback?) : LeAsyncTask<Boolean, Void, LongArray>() {

    override fun doInBackground(vararg params: Boolean?): LongArray {
        // Slot 0 holds total space and slot 1 holds available space, as onPostExecute reads them.
        var ls = LongArray(2)
        try {
            ls= UserSpaceUtil.getCloudSize()
        } catch (e: Exception) {
            e.printStackTrace()
            // Both slots are set to -1 on any exception, so the result is never half-filled.
            ls[0] = -1
            ls[1] = -1
        }
        return ls
    }

    override fun onPostExecute(integers: LongArray) {
        super.onPostExecute(integers)
        //数据异常时返回-1
        val totalCloudSpace = if (integers[0] > 0) integers[0] else 0L
        val availableCloudSpace = if (integers[1] > 0) integers[1] else 0L
        LogUtil.i(TAG, " totalCloudSpace=$totalCloudSpace, availableCloudSpace=$availableCloudSpace")
        // The argument order is the reverse of the array order: available space first, then total.
        cloudSpaceCallback?.callback(availableCloudSpace,totalCloudSpace)
    }

    interface RequestCloudSpaceCallback {
        fun callback(availableCloudSpace: Long, totalCloudSpace: Long)
    }

    companion object {
        const val TAG = "RefreshCloudSpaceTask"


        /**
         * 展示空间已满提示弹窗
         */
        fun showSpaceFullTipDialog(activity: FragmentActivity, url: String, possibleSize: Long, availableCloudSpace: Long, pageFrom: String, type:Int,payFinishCallBack: PayFinishCallBack) {
            // Closes the dialog DialogUtil is showing before the web dialog opens.
            DialogUtil.dismissDialog()
            val bottomSafeBoxDialogFragment = BottomWebViewDialogFragment()
                    .setUrl(url)
                    .setSpaceInfo(possibleSize, availableCloudSpace)
                    .setEventType(type)
                    .setPageFrom(pageFrom)
                    .setPayFinishCallBack(payFinishCallBack)
            // The class simple name is used as the fragment tag.
            bottomSafeBoxDialogFragment.show(activity.supportFragmentManager, BottomWebViewDialogFragment::class.java.simpleName)
        }
    }
}
