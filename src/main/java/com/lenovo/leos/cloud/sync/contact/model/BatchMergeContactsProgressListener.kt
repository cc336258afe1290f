/*
 * Receives progress callbacks for a batch contact merge. Only onProgress reaches the view model,
 * posting the first progress value to its merge live data, while the other two callbacks only log.
 */
package com.lenovo.leos.cloud.sync.contact.model

import android.os.Bundle

import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.common.task.ProgressListener

internal class BatchMergeContactsProgressListener(private val model: ContactViewModel) : ProgressListener {

    override fun onTransferProgress(status: Int, progressFactor: IntArray?, bundle: Bundle?) {
        LogUtil.d("ContactViewModel", "onTransferProgress $status")
    }

    override fun onFinish(bundle: Bundle?) {
        LogUtil.d("ContactViewModel", "onFinish $bundle")
    }

    override fun onProgress(status: Int, progressFactor: IntArray?, bundle: Bundle?) {
        // A null or empty array posts nothing; for [42, 7] it posts Progress(-1, 42).
        progressFactor?.let {
            if (it.isNotEmpty()) {
                model.mergeLiveData.postValue(Result.Progress(-1, it[0]))
            }
        }
    }
}
