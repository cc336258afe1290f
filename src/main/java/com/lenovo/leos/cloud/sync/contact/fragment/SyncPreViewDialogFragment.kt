/*
 * Shows a sync preview dialog and fills it with contact diff details from a Koin-provided
 * ContactViewModel. onCreate observes diffDetails and, only on a fresh start, asks the view model
 * to query them. Each result is passed to the dialog through updateData, and a start click is
 * forwarded as a positive-button click.
 */
package com.lenovo.leos.cloud.sync.contact.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.lenovo.leos.cloud.sync.UIv5.util.ReflectDialogFragment
import com.lenovo.leos.cloud.sync.contact.activity.v5.SyncPreviewDialog
import com.lenovo.leos.cloud.sync.contact.model.ContactViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel

class SyncPreViewDialogFragment : ReflectDialogFragment(), SyncPreviewDialog.OnSyncStartClickListener {

    private lateinit var viewModel: ContactViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = getViewModel()
        viewModel.diffDetails.observe(this@SyncPreViewDialogFragment, ::onDataResult)
        // After recreation no new query is sent; LiveData gives the re-added observer the latest
        // value it holds.
        if (savedInstanceState == null) {
            viewModel.queryDiffDetails(true)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dlg = SyncPreviewDialog.getInstance(requireContext(), this)
        // The dialog cannot be cancelled, so it closes only through its own buttons.
        dlg.setCancelable(false)
        (dlg as? SyncPreviewDialog)?.setDeferLoad(true)
        return dlg
    }

    private fun onDataResult(data: ContactViewModel.ContactDiffInfo) {
        (dialog as? SyncPreviewDialog)?.updateData(data)
    }

    override fun onSyncStartClick(fromPreview: Boolean) {
        // The fromPreview flag is ignored; every start click counts as BUTTON_POSITIVE.
        onDialogClick(this as DialogFragment, DialogInterface.BUTTON_POSITIVE)
    }
}
