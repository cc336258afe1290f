/*
 * Shows a cloud-disk document as a web preview, with a bottom menu to download or open, delete,
 * share and show details of the file. The file comes in through the fragment arguments. Once the
 * view model reports the user id, the web view loads a preview address built from that id and the
 * file id, and the view model is asked for the sibling files. Progress events drive the first menu
 * item through its download, downloading and open states. Deleting a file moves the preview to a
 * neighbour in the list, and the activity closes when the list runs empty.
 */
package com.lenovo.leos.cloud.sync.clouddisk

import android.graphics.Bitmap
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.RecyclerView
import com.lenovo.leos.cloud.lcp.common.ProgressEvent
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.clouddisk.controller.OpenFile
import com.lenovo.leos.cloud.sync.common.DialogHelper
import com.lenovo.leos.cloud.sync.common.util.StringUtils
import com.lenovo.leos.cloud.sync.common.util.ToastUtil
import com.lenovo.leos.cloud.sync.common.widget.RoundProgress
import com.lenovo.leos.cloud.v5track.V5TraceEx
import com.syteza.filemanager.sync.LcgFile

class DocPreviewFragment : NStorageDetailFragment() {
    /**
     * Set only when the view model's userId result is a success, and read by createPreviewAddress.
     */
    private var userId: String? = null
    /**
     * Seeded in onCreate with the argument file only. It is then replaced by the child files from
     * the view model and shrunk by deleteItems.
     */
    private val lcgFiles = arrayListOf<LcgFile>()
    /**
     * The file whose preview, title and first menu state are shown. Progress events are matched
     * against its fileId.
     */
    private var currentLcgFile: LcgFile? = null
    /**
     * Saved across recreation and passed to queryPreviewChildFiles. It is set after a successful
     * delete and cleared when child files arrive.
     */
    private var needRefresh = false
    override val title = R.string.cloud_disk

    // region detail bottom menu
    private val bottomItemSrc = arrayOf(
        R.drawable.preview_bottom_download,
        R.drawable.preview_bottom_delete,
        R.drawable.preview_bottom_share,
        R.drawable.preview_bottom_detail
    )

    private val bottomItemTxt = arrayOf(
        R.string.download, // 会变 打开
        R.string.delete,
        R.string.share,
        R.string.v55_photo_details
    )

    /**
     * These three belong to the first menu item only and are assigned in setupBottomMenu. Until
     * then, the null-safe calls in changeState do nothing.
     */
    private var stateItemText: TextView? = null
    private var stateItemIcon: ImageView? = null
    private var stateItemRoundProgress: RoundProgress? = null

    // endregion
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * In onViewCreated this holder wraps a plain content view rather than a RecyclerView row.
         * It lets the WebViewClient switch between the page and the error view.
         */
        val webView: WebView = view.findViewById(R.id.doc_preview_webview)
        val errorView: View = view.findViewById(R.id.doc_preview_error)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        needRefresh =
            savedInstanceState != null && savedInstanceState.getBoolean("NEED_REFRESH", false)
        // A missing "DOC" argument fails fast, so later code may use currentLcgFile!!.
        currentLcgFile = arguments?.getParcelable<LcgFile>("DOC")
            ?: throw IllegalArgumentException("onCreate currentLcgFile is null")
        // The list starts with the shown file, so selectedFile(0) works before any child files
        // arrive.
        lcgFiles.add(currentLcgFile!!)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("NEED_REFRESH", needRefresh)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View =
        inflater.inflate(R.layout.fragment_doc_preview, container, false)

    /**
     * 默认选中0 位置的file，并且根据文件状态修改底部状态条
     */
    private fun selectedFile(position: Int = 0) {
        // Out-of-range positions are ignored, and this includes any position on an empty list.
        if (position >= lcgFiles.size) {
            return
        }
        currentLcgFile = lcgFiles[position]
        activity?.setTitle(currentLcgFile?.name)
        // Example: when the file is not downloading and checkConflict returns true, changeState(0,
        // 100) runs and the item shows the open label.
        val isDownloading = isDownloading(currentLcgFile!!)
        val canDownload = viewModel.checkConflict(currentLcgFile!!)
        // state 1: downloading, state 0: download / open
        changeState(
            if (isDownloading) 1 else 0,
            if (canDownload) 100 else 0
        )

        LogUtil.d(TAG, "selectedFile $position ${currentLcgFile?.name}")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupBottomMenu(view)
        // The preview can only load after the user id is known. The web view setup, first
        // selection, page load and child-file query all wait for a successful result here.
        viewModel.userId.observe(viewLifecycleOwner) {
            if (it is Result.Success) {
                userId = it.data
                val root = requireView()
                val webView = root.findViewById<WebView>(R.id.doc_preview_webview)
                val content = root.findViewById<View>(R.id.doc_preview_webview_content)
                configWebView(webView, ViewHolder(content))
                selectedFile()
                webView.loadUrl(createPreviewAddress(currentLcgFile!!))
                viewModel.queryPreviewChildFiles(currentLcgFile!!, needRefresh)
            } else {
                LogUtil.e("PermissionActivity", "userid $it")
            }
        }
        viewModel.subFiles.observe(viewLifecycleOwner) {
            addAllFiles(it)
        }
        // After recreation, no new user id query is sent, so this screen relies on the value that
        // viewModel.userId already holds.
        if (savedInstanceState == null) {
            viewModel.queryUserId()
        }
    }

    private fun openFileRightNow() {
        if (currentLcgFile != null) {
            val destFile = viewModel.getDestFile(currentLcgFile!!)
            // The lambda runs only when opening is cancelled, and only logs it.
            val open = OpenFile.getInstance().start(activity, destFile) {
                // cancel callback
                LogUtil.d(TAG, "open $destFile cancel")
            }
            LogUtil.d(TAG, "open $destFile ret $open")
        } else {
            LogUtil.e(TAG, "openFile currentLcgFile is null")
        }
    }

    private fun onBottomMenuClick(view: View, position: Int) {
        when (position) {
            0 -> {
                // The action is picked by comparing the label text. While a download runs, the
                // label reads app_downloading, so neither branch matches and the tap does nothing.
                if (stateItemText?.text == getString(bottomItemTxt[0])) {
                    startDownLoad(arrayListOf(currentLcgFile!!))
                } else if (stateItemText?.text == getString(R.string.open_cloud_file_now)) {
                    openFileRightNow()
                }
            }

            1 -> {
                if (currentLcgFile != null) {
                    delete(arrayListOf(currentLcgFile!!))
                } else {
                    LogUtil.e(TAG, "delete currentLcgFile is null")
                }
            }

            2 -> {
                if (currentLcgFile != null) {
                    share(currentLcgFile!!)
                } else {
                    LogUtil.e(TAG, "showDetails currentLcgFile is null")
                }
            }

            3 -> {
                if (currentLcgFile != null) {
                    showDetails(currentLcgFile!!)
                } else {
                    LogUtil.e(TAG, "showDetails currentLcgFile is null")
                }

            }

            else -> throw IllegalArgumentException("$view position $position do not define")
        }
    }

    private fun addAllFiles(result: Result<List<LcgFile>?>) {
        if (result is Result.Success) {
            val files = result.data
            // A successful result with null data keeps the current list, but needRefresh is still
            // cleared.
            if (files != null) {
                lcgFiles.clear()
                lcgFiles.addAll(files)
            }
            needRefresh = false
        } else {
            LogUtil.e("PermissionActivity", "queryChildFiles $result")
        }
    }

    private fun deleteItems(lcgFile: Collection<LcgFile>?) {
        if (lcgFile != null) {
            for (file in lcgFile) {
                // The lookup depends on LcgFile equality, because the deleted objects come from
                // the base fragment rather than from this list.
                val indexOf = lcgFiles.indexOf(file)
                LogUtil.d("PermissionActivity", "deleteItems position $indexOf")
                if (indexOf >= 0) {
                    lcgFiles.removeAt(indexOf)
                    needRefresh = true
                    // After removeAt, the next file moves into indexOf, so selecting that index
                    // shows the file that followed the deleted one. If the file at the end was
                    // removed, the new last file is selected instead.
                    selectedFile(maxOf(minOf(indexOf, lcgFiles.size - 1), 0))
                    // The error view may have been shown by an HTTP error for the previous file.
                    // It is hidden here so the next preview is visible.
                    val webView = requireView().findViewById<WebView>(R.id.doc_preview_webview)
                    requireView().findViewById<View>(R.id.doc_preview_error).visibility = View.GONE
                    webView.visibility = View.VISIBLE
                    webView.loadUrl(createPreviewAddress(currentLcgFile!!))
                } else {
                    // A deleted file that is not in the list empties the whole list, which then
                    // finishes the activity below.
                    lcgFiles.clear()
                    LogUtil.e(TAG, "delete $lcgFile  do not in array")
                }
            }
        } else {
            LogUtil.e("PermissionActivity", "deleteItems empty")
        }
        // The activity finishes when no file is left to preview.
        if (lcgFiles.isEmpty()) {
            activity?.finish()
        }
    }

    private fun share(lcgFile: LcgFile) {
        // The share dialog gets a ShareEntry holding just this one file.
        showDialog(
            ShareFragment(),
            DialogHelper.ArgsBuilder().title(getString(R.string.share))
                .negativeBtn(getString(R.string.cloud_share_cancel_share))
                .positiveBtn(getString(R.string.cloud_share_confirm_share))
                .parcelable(ShareEntry(arrayListOf(lcgFile), false, -1L))
                .build()
        )
    }

    /**
     * Only the delete action, code 11, changes this screen. Other actions are ignored.
     */
    override fun updateUI(action: Int, invalidateListView: Boolean, lcgFile: Collection<LcgFile>?) {

        // 11: delete action
        if (action == 11) {
            deleteItems(lcgFile)
        }
    }

    override fun parseResult(action: Int, errCode: String?) {
        super.parseResult(action, errCode)
        // The toast is added after the base handling only when a delete fails.
        if (action == 11) {
            ToastUtil.showMessage(requireContext(), R.string.batch_deleted_fail)
        }
    }


    override fun onEvent(event: ProgressEvent) {
        // Events can arrive after the fragment is detached. Those are dropped before the base
        // class sees them.
        if (activity == null) {
            return
        }
        super.onEvent(event)

        // A running restore of the viewed file updates the ring with its progress. It returns
        // early, so the branch below only sees restore events that are not running.
        if (event.taskType == TaskHolder.TaskType.RESTORE && event.isRunning) {
            // 不是当前正在看的文件
            if (currentLcgFile?.fileId != event.uuid) {
                return
            }
            activity?.runOnUiThread {
                changeState(1, event.progress)
            }
            return
        }
        // A restore that is no longer running with some progress is treated as finished. The item
        // switches to open, and the file opens at once if the fragment is resumed.
        if (event.taskType == TaskHolder.TaskType.RESTORE && event.progress > 0) {
            // 不是当前正在看的文件
            if (currentLcgFile?.fileId != event.uuid) {
                return
            }
            activity?.runOnUiThread {
                changeState(0, 100)
                if (isResumed) {
                    openFileRightNow()
                }
            }
        }
    }

    /**
     * State 0 picks between open (progress at least 100) and download (less). Any other state
     * shows the downloading label with a progress ring. Example: changeState(1, 40) hides the icon
     * and sets the ring to 40.0.
     */
    private fun changeState(state: Int, progress: Int = 0) {
        if (state == 0) {
            if (progress >= 100) {
                stateItemText?.setText(getString(R.string.open_cloud_file_now))
                stateItemIcon?.visibility = View.VISIBLE
                stateItemRoundProgress?.visibility = View.GONE
                stateItemIcon?.setImageResource(R.drawable.preview_bottom_open)
            } else {
                stateItemText?.setText(getString(bottomItemTxt[0]))
                stateItemIcon?.setImageResource(bottomItemSrc[0])
                stateItemIcon?.visibility = View.VISIBLE
                stateItemRoundProgress?.visibility = View.GONE
            }
        } else {
            stateItemText?.setText(getString(R.string.app_downloading))
            stateItemIcon?.visibility = View.GONE
            stateItemRoundProgress?.visibility = View.VISIBLE
            stateItemRoundProgress?.setProgress(progress.toDouble())
        }
    }

    private fun setupBottomMenu(rootView: View) {
        val bottomMenuContainer =
            rootView.findViewById<LinearLayoutCompat>(R.id.state_bottom_menu)
        // One item is built per icon. bottomItemTxt is read with the same index, so both arrays
        // must stay the same length and order.
        if (bottomItemSrc.isNotEmpty()) {
            for (index in bottomItemSrc.indices) {
                val itemView =
                    layoutInflater.inflate(
                        R.layout.state_bottom_menu_item,
                        bottomMenuContainer,
                        false
                    )
                // Only the first item's views are kept, because changeState rewrites that item
                // alone.
                if (index == 0) {
                    stateItemIcon = itemView.findViewById(R.id.state_bottom_menu_item_image)
                    stateItemText = itemView.findViewById(R.id.state_bottom_menu_item_text)
                    stateItemRoundProgress =
                        itemView.findViewById(R.id.state_bottom_menu_item_progress)
                }
                itemView.findViewById<ImageView>(R.id.state_bottom_menu_item_image)
                    .setImageResource(bottomItemSrc[index])
                itemView.findViewById<TextView>(R.id.state_bottom_menu_item_text)
                    .text = getString(bottomItemTxt[index])
                itemView.setOnClickListener { onBottomMenuClick(itemView, index) }
                // Width 0 with weight 1 shares the row equally, so four items each take a quarter.
                val lp = LinearLayoutCompat.LayoutParams(0, LinearLayoutCompat.LayoutParams.WRAP_CONTENT)
                lp.gravity = Gravity.CENTER_VERTICAL
                lp.weight = 1f
                bottomMenuContainer.addView(itemView, lp)
            }
        }
    }

    /**
     * The holder is optional. Without it, page loads are not traced and HTTP errors do not toggle
     * views.
     */
    private fun configWebView(webView: WebView, holder: ViewHolder? = null) {
        webView.run {
            setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY)
            settings.javaScriptEnabled = true
            settings.allowFileAccess = true// 允许访问文件
            settings.savePassword = false//不保存密码
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true//自适应屏幕
            settings.saveFormData = true//保存表单数据
            settings.builtInZoomControls = true//显示放大缩小按钮
            settings.domStorageEnabled = true//设置dom存储API接口，使web页面可以进行javascript localStorage本地存储
            settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
            settings.setSupportMultipleWindows(false)
            settings.setSupportZoom(false)
            isVerticalScrollBarEnabled = true
            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    LogUtil.e(TAG, "onPageStarted $url")
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    LogUtil.e(TAG, "onPageFinished $url")
                    if (holder != null) {
                        if (holder.errorView.visibility == View.GONE) {
                            // The content-shown event is sent only when the error view is hidden.
                            // After an HTTP error has shown it, later page finishes send nothing
                            // until deleteItems hides it again.
                            V5TraceEx.contentShowEvent(source ?: "", "CloudFile", null, StringUtils.getFileExtension(currentLcgFile?.name))
                        }
                    }
                }

                override fun onReceivedHttpError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    errorResponse: WebResourceResponse?
                ) {
                    super.onReceivedHttpError(view, request, errorResponse)
                    LogUtil.e(TAG, "onReceivedHttpError ${view?.url} ${errorResponse?.statusCode}")
                    // The check uses the web view's current URL, not the failing request's URL.
                    val url = view?.url
                    if (url != null) {
                        // Only an HTTP error for the main frame of a preview page replaces the
                        // web view with the error view.
                        if (request?.isForMainFrame == true && url.startsWith("https://pim.cloud.example")) {
                            holder?.errorView?.visibility = View.VISIBLE
                            holder?.webView?.visibility = View.GONE
                        }
                    }
                }
            }
        }
    }

    private fun createPreviewAddress(lcgFile: LcgFile): String {
        // The user id and file id go into the query string as they are. The error check in
        // configWebView relies on this same host prefix.
        return "https://pim.cloud.example/clouddiskapi/v1/docPreview?userId=$userId&fileId=${lcgFile.fileId}"
    }

    companion object {

        private const val TAG = "PreviewDoc"

    }
}
