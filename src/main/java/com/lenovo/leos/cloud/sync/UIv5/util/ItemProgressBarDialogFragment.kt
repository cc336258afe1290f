/*
 * Creates a progress dialog titled from "title", which is empty if missing, with an item count
 * from "Item_count", which defaults to 1.
 */
package com.lenovo.leos.cloud.sync.UIv5.util

import android.app.Dialog
import android.os.Bundle

class ItemProgressBarDialogFragment : ReflectDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val title = args.getString("title") ?: ""
        val itemCnt = args.getInt("Item_count", 1)
        val context = requireContext()
        return V6CustomProgressBarDialog(context,title, itemCnt)
    }
}
