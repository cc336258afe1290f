/*
 * Forwards recycle progress to the view model: recycleDelete when isDelete is true, otherwise
 * recycleRestore. Each update posts a Result.Progress with no payload. Finishing always posts 100.
 * Start and sub-progress events post nothing.
 */
package com.lenovo.leos.cloud.sync.contact.model

import android.os.Bundle

import com.lenovo.leos.cloud.lcp.common.ProgressListener
import com.lenovo.leos.cloud.sync.UIv5.Result

class RecycleContactsNotify(private val isDelete: Boolean, private val viewModel: ContactViewModel) :
    ProgressListener {

    override fun onStart(bundle: Bundle?) {
    }

    override fun onFinish(bundle: Bundle?) {
        val progress = if (isDelete) viewModel.recycleDelete else viewModel.recycleRestore
        progress.postValue(Result.Progress(null, 100))
    }

    override fun onProgress(progress: Long, max: Long, bundle: Bundle?) {
        val process =
            if (isDelete) viewModel.recycleDelete
            else viewModel.recycleRestore
        // The max argument is unused, so progress is posted as is after toInt narrowing.
        process.postValue(Result.Progress(null, progress.toInt()))
    }

    override fun onSubProgress(progress: Long, max: Long, bundle: Bundle?) {
    }
}
