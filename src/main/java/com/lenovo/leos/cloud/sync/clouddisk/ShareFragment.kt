/*
 * Shows a bottom sheet on phones, or a centred dialog on tablets, where the user picks a password
 * option and an expiry for sharing one or more cloud-disk files, then shows the created link or an
 * error. The entry to share comes from the view model or the fragment arguments. Checkbox
 * listeners write the choices into it, and the link request and the folder-size query both go
 * through the view model. Their results arrive through observed view-model data and switch the
 * form to a result view. Saved state keeps the link, the done flag, the loading flag and a
 * per-session id, so a recreated dialog reopens on the same screen.
 */
package com.lenovo.leos.cloud.sync.clouddisk

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityOptionsCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.DialogFragment
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.clouddisk.controller.FileIcon
import com.lenovo.leos.cloud.sync.clouddisk.model.LeDiskViewModel
import com.lenovo.leos.cloud.sync.clouddisk.model.LeDiskViewModel.DirsInfo
import com.lenovo.leos.cloud.sync.clouddisk.model.LeDiskViewModel.ShareLink
import com.lenovo.leos.cloud.sync.clouddisk.utils.ConversionUtils
import com.lenovo.leos.cloud.sync.common.clear
import com.lenovo.leos.cloud.sync.common.openapi.ShareData
import com.lenovo.leos.cloud.sync.common.openapi.ShareHelper
import com.lenovo.leos.cloud.sync.common.util.ToastUtil
import com.lenovo.leos.cloud.v5track.V5TraceEx
import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * Expiry values used here are -1 for the forever box, 7 and 1. Exactly one password box and one
 * expiry box are kept checked at a time.
 */
class ShareFragment : DialogFragment() {

    private lateinit var viewModel: LeDiskViewModel
    private lateinit var shareEntry: ShareEntry

    private var iconView: ImageView? = null
    private var nameView: TextView? = null
    private var sizeView: TextView? = null
    private var customInfo: View? = null
    private var pwdNoView: CheckBox? = null
    private var pswYesView: CheckBox? = null
    private var expiredForeverView: CheckBox? = null
    private var expiredSevenView: CheckBox? = null
    private var expiredOneView: CheckBox? = null
    private var inputView: EditText? = null
    private var loadingView: View? = null

    private var resultViewStub: ViewStub? = null
    private var resultView: View? = null
    private var createBtn: View? = null
    private var mActivityResultLauncher: ActivityResultLauncher<Intent>? = null

    private val mShareHelper: ShareHelper = ShareHelper()
    private var shareLink: ShareLink? = null
    /**
     * Reset whenever the result or error view is shown, so it times the current screen rather than
     * the whole dialog.
     */
    private var pageStart: Long = -1
    /**
     * Becomes true once a link result, success or failure, has been handled, and decides what
     * initView restores and which event onDestroyView reports.
     */
    private var hasDone = false
    /**
     * Identifies one share session in every tracking event and survives recreation through the
     * saved state.
     */
    private lateinit var uuid: String

    init {
        setStyle(STYLE_NO_TITLE, R.style.ShareDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.cloud_disk_share_dialog, container, false)
    }

    /**
     * The entry saved in the view model is tried before the arguments, because the "Parcelable"
     * argument is removed right after the first read. If neither source has it, the fragment
     * throws IllegalArgumentException.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = getViewModel()
        shareEntry = viewModel.shareEntry
            ?: (requireArguments().getParcelable<Parcelable>("Parcelable") as? ShareEntry)
                    ?: throw IllegalArgumentException("arg must contain entry")
        requireArguments().remove("Parcelable")
        shareLink = savedInstanceState?.getParcelable(RESULT)
        uuid = savedInstanceState?.getString(UUID) ?: java.util.UUID.randomUUID().toString()
        hasDone = savedInstanceState?.getBoolean(HAS_DONE) ?: false
        // The share helper receives the activity and saved state here, before any share action can
        // run.
        mShareHelper.handleActivityCreate(requireActivity(), savedInstanceState)
        // The launcher is registered in onCreate because AndroidX requires registration before the
        // fragment is started. A result without data passes an empty string into onGetUserInput.
        mActivityResultLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                val data = it?.data
                val input = data?.getStringExtra("Input") ?: ""
                onGetUserInput(input)
            }
    }

    /**
     * Every legacy activity result goes to the share helper first, then to the default handling.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        mShareHelper.handleActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view, savedInstanceState)
        // A restored start time is kept across recreation; only a fresh dialog starts timing now.
        pageStart = savedInstanceState?.getLong("Page_start", System.currentTimeMillis())
            ?: System.currentTimeMillis()


        // The "2" page event is sent only on first creation, so a rotation does not count a second
        // view.
        if (null == savedInstanceState) {
            V5TraceEx.pageViewEventV67(
                "Share_Upload",
                uuid, null, "2", null
            )
        }
        val lifecycleOwner = this
        viewModel.shareLink.observe(lifecycleOwner) {
            onCreateLinkResult(it)
        }
        viewModel.dirsInfo.observe(lifecycleOwner) {
            onEnableResult(it)
        }
        // The directory query runs once per dialog; after recreation the form relies on the
        // observed dirsInfo data instead.
        if (savedInstanceState == null) {
            viewModel.queryDirs(shareEntry.files)
        }
    }

    override fun onStart() {
        super.onStart()
        // On tablets the dialog is centred with a fixed width from resources. On phones it sits at
        // the bottom and spans the full width. The attributes are written back to the window only
        // when they could be read.
        if (resources.getBoolean(R.bool.is_pad)) {
            dialog?.window?.setGravity(Gravity.CENTER)
            val layoutParams: WindowManager.LayoutParams? = dialog?.window?.attributes
            layoutParams?.run {
                width = resources.getDimensionPixelOffset(R.dimen.custom_dialog_width_480)
            }
            dialog?.window?.let {
                if (layoutParams != null) {
                    it.attributes = layoutParams
                }
            }
        } else {
            dialog?.window?.setGravity(Gravity.BOTTOM)
            val layoutParams: WindowManager.LayoutParams? = dialog?.window?.attributes
            layoutParams?.run {
                width = WindowManager.LayoutParams.MATCH_PARENT
            }
            dialog?.window?.let {
                if (layoutParams != null) {
                    it.attributes = layoutParams
                }
            }
        }
    }
    /**
     * Needs shareEntry to be set and must run before the observers deliver, since the result
     * handlers use the views found here.
     */
    private fun initView(rootView: View, savedInstanceState: Bundle?) {

        iconView = rootView.findViewById(R.id.share_file_icon)
        nameView = rootView.findViewById(R.id.share_file_name)
        sizeView = rootView.findViewById(R.id.share_file_size)

        pwdNoView = rootView.findViewById(R.id.share_file_pwd_no)
        pswYesView = rootView.findViewById(R.id.share_file_pwd_yes)

        expiredForeverView = rootView.findViewById(R.id.share_file_expired_forever)
        expiredSevenView = rootView.findViewById(R.id.share_file_expired_seven)
        customInfo = rootView.findViewById(R.id.share_custom_info)
        expiredOneView = rootView.findViewById(R.id.share_file_expired_one)
        inputView = rootView.findViewById(R.id.share_file_message)

        loadingView = rootView.findViewById(R.id.app_loading_tab)
        if (loadingView != null) {
            // The loading overlay is restored only if it was showing when state was saved, so a
            // pending request still shows as loading after rotation.
            val isLoading = savedInstanceState != null && savedInstanceState.getBoolean("LOADING")
            loadingView?.visibility = if (isLoading) View.VISIBLE else View.GONE
        }

        resultViewStub = rootView.findViewById(R.id.share_result_view)

        // The transition name must match the "input" name passed to makeSceneTransitionAnimation
        // below, so the field animates into ShareInputActivity.
        ViewCompat.setTransitionName(checkNotNull(inputView), "input")
        // Tablets edit the message inline. Phones make the field non-focusable and open
        // ShareInputActivity with the current text, and the returned text comes back through
        // onGetUserInput.
        if (resources.getBoolean(R.bool.is_pad)) {
            inputView?.apply {
                setHint(R.string.cloud_share_input_hint)
                gravity = Gravity.START
                isFocusable = true
                isFocusableInTouchMode = true
            }
        } else {
            inputView?.apply {
                isFocusable = false
                setOnClickListener {
                    mActivityResultLauncher?.apply {
                        val intent = Intent(activity, ShareInputActivity::class.java).apply {
                            putExtra("Input", inputView?.text)
                        }
                        val sceneTransitionAnimation = ActivityOptionsCompat
                            .makeSceneTransitionAnimation(
                                activity as Activity,
                                it,
                                "input"
                            )
                        launch(intent, sceneTransitionAnimation)
                    }
                }
            }
        }

        // Shows a placeholder until onEnableResult replaces it with the queried size.
        sizeView?.setText(R.string.share_query_size)
        showIcon()
        generateName()

        // The boxes start from the entry's current choices; an expire value other than -1, 7 or 1
        // leaves every expiry box unchecked.
        pwdNoView?.isChecked = !shareEntry.pwdEnable
        pswYesView?.isChecked = shareEntry.pwdEnable
        expiredForeverView?.isChecked = shareEntry.expire == -1L
        expiredSevenView?.isChecked = shareEntry.expire == 7L
        expiredOneView?.isChecked = shareEntry.expire == 1L

        // Tapping a row can only check its box, so tapping a row that is already checked changes
        // nothing.
        rootView.findViewById<View>(R.id.share_file_pwd_no_parent)?.setOnClickListener {
            pwdNoView?.isChecked = true
        }
        rootView.findViewById<View>(R.id.share_file_pwd_yes_parent)?.setOnClickListener {
            pswYesView?.isChecked = true
        }
        rootView.findViewById<View>(R.id.share_file_expired_forever_parent)?.setOnClickListener {
            expiredForeverView?.isChecked = true
        }
        rootView.findViewById<View>(R.id.share_file_expired_seven_parent)?.setOnClickListener {
            expiredSevenView?.isChecked = true
        }
        rootView.findViewById<View>(R.id.share_file_expired_one_parent)?.setOnClickListener {
            expiredOneView?.isChecked = true
        }

        // Each box gets its own listener instance; the listener works out which group it belongs
        // to by comparing buttonView with the fields.
        pwdNoView?.setOnCheckedChangeListener(OnCheckedChangeListenerImpl())
        pswYesView?.setOnCheckedChangeListener(OnCheckedChangeListenerImpl())
        expiredForeverView?.setOnCheckedChangeListener(OnCheckedChangeListenerImpl())
        expiredSevenView?.setOnCheckedChangeListener(OnCheckedChangeListenerImpl())
        expiredOneView?.setOnCheckedChangeListener(OnCheckedChangeListenerImpl())

        val bundle = requireArguments()
        // Button labels may have been stored as either a String or a CharSequence, so both are
        // tried.
        val negativeBtn = bundle.getString("negativeBtn") ?: bundle.getCharSequence("negativeBtn")
        val positiveBtn = bundle.getString("positiveBtn") ?: bundle.getCharSequence("positiveBtn")
        rootView.findViewById<TextView?>(R.id.share_file_cancel)?.let {
            it.text = negativeBtn
            it.setOnClickListener { dismiss() }
        }
        rootView.findViewById<TextView?>(R.id.share_file_create)?.let {
            createBtn = it
            it.text = positiveBtn
            it.setOnClickListener {
                createLink()
            }
        }
        // The create button stays disabled after this local check; only onEnableResult can enable
        // it once the view model reports the real totals.
        checkShareEnable()

        // After recreation the finished screen is rebuilt from the saved link. A null link with
        // hasDone set means the request failed.
        if (hasDone) {
           if (shareLink!=null){
               showResult(shareLink!!)
           }else{
               showErrorView()
           }
        }
    }

    /**
     * Shows the loading overlay and hides the keyboard. It then copies the typed message into the
     * entry before the view model starts the request. The overlay is hidden again in
     * onCreateLinkResult.
     */
    private fun createLink() {
            V5TraceEx.clickEventPage("Share_Upload","Create_URL",null,null)

            loadingView?.visibility = View.VISIBLE
            // 隐藏软键盘
            try {
                val inputMethodManager = activity?.getSystemService(
                    Context.INPUT_METHOD_SERVICE
                ) as? InputMethodManager
                // The keyboard can only be hidden through a focused view's window token, so
                // nothing is done when no view has focus.
                val focusView = dialog?.currentFocus
                if (null != focusView) {
                inputMethodManager?.hideSoftInputFromWindow(
                    focusView.windowToken,
                    InputMethodManager.HIDE_NOT_ALWAYS
                )
                }
            } catch (e: Exception) {
                LogUtil.e("ShareFragment", e.toString())
            }

            shareEntry.message = inputView?.text.toString()
            viewModel.createShareLink(shareEntry)
    }

    /**
     * The entry goes to the view model rather than the bundle because onCreate reads it there
     * first once the argument has been removed.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(UUID, uuid)
        outState.putLong("Page_start", pageStart)
        outState.putBoolean(HAS_DONE, hasDone)
        outState.putParcelable(RESULT, shareLink)
        outState.putBoolean("LOADING", loadingView != null && loadingView?.visibility == View.VISIBLE)
        viewModel.saveShareEntry(shareEntry)
    }

    /**
     * The duration is taken before showResult or showErrorView runs, because both reset pageStart.
     * For example, a dialog opened 12000 ms before the result reports "12000".
     */
    private fun onCreateLinkResult(result: Result<ShareLink>) {
        val uploadDuration = System.currentTimeMillis() - pageStart
        try {
            // A success is expected to carry data; the force unwrap throws if it is null, and the
            // finally block still runs.
            if (result is Result.Success) {
                showResult(result.data!!)
            } else {
                LogUtil.e("ShareFragment", "onCreateLinkResult $result")
                showErrorView()
            }
        } finally {

            V5TraceEx.pageViewEventV67(
                "Share_Upload",
                uuid, null, "3",
                uploadDuration.toString()
            )
            // hasDone is set and the overlay hidden whatever the outcome, so a rotation restores
            // the result screen instead of the form.
            hasDone = true
            loadingView?.visibility = View.GONE
            // After each result the clear helper is called on the link data for this owner and the
            // observer is registered again.
            viewModel.shareLink.clear(this)
            viewModel.shareLink.observe(this) {
                onCreateLinkResult(it)
            }
        }
    }

    /**
     * Leave events are sent only when the dialog really goes away, not during a configuration
     * change. The event names the screen the user was on: failure, success or the upload form.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (activity != null && !activity!!.isChangingConfigurations) {

            if (hasDone){
                if (shareLink==null){
                    V5TraceEx.pageViewEventV67("Share_URL_Fail",uuid, null, "3", (System.currentTimeMillis() - pageStart).toString())
                }else{
                    V5TraceEx.pageViewEventV67("Share_URL_Success",uuid, null, "3", (System.currentTimeMillis() - pageStart).toString())
                }
            }else{
                V5TraceEx.pageViewEventV67("Share_Upload",uuid, null, "3", (System.currentTimeMillis() - pageStart).toString())
            }
        }
    }

    /**
     * Inflates the result stub only the first time, because a ViewStub can be inflated once. It
     * then hides the form and shows the failure state with a close action.
     */
    private fun showErrorView() {
        pageStart = System.currentTimeMillis()
        V5TraceEx.pageViewEventV67("Share_URL_Fail", uuid, null, "2", null)
        if (resultView == null) {
            resultView = resultViewStub?.inflate()
        }
        customInfo?.visibility = View.GONE
        resultView?.findViewById<View>(R.id.share_result_close)?.setOnClickListener { dismiss() }
        resultView?.findViewById<View>(R.id.share_result_failed)?.visibility = View.VISIBLE
        resultView?.findViewById<View>(R.id.share_result_success)?.visibility = View.GONE
        resultView?.findViewById<ImageView?>(R.id.share_result_image)
            ?.setImageResource(R.drawable.share_failed_icon)
    }

    /**
     * Stores the link so that onSaveInstanceState and onDestroyView can see the success. It then
     * fills the shared result view, showing the password line only when a password exists.
     */
    private fun showResult(shareLink: ShareLink) {
        pageStart = System.currentTimeMillis()
        V5TraceEx.pageViewEventV67("Share_URL_Success", uuid, null, "2", null)
        this.shareLink = shareLink
        if (resultView == null) {
            resultView = resultViewStub?.inflate()
        }
        customInfo?.visibility = View.GONE
        resultView?.findViewById<View>(R.id.share_result_close)?.setOnClickListener { dismiss() }
        resultView?.findViewById<View>(R.id.share_result_failed)?.visibility = View.GONE
        resultView?.findViewById<View>(R.id.share_result_success)?.visibility = View.VISIBLE
        resultView?.findViewById<ImageView?>(R.id.share_result_image)
            ?.setImageResource(R.drawable.share_result_success_image)
        resultView?.findViewById<TextView?>(R.id.share_result_link)?.text = shareLink.link
        // The extra hint line is shown only on phones.
        resultView?.findViewById<TextView?>(R.id.share_result_view_success_other_hint)?.visibility =
            if (resources.getBoolean(R.bool.is_pad)) View.GONE else View.VISIBLE
        resultView?.findViewById<TextView>(R.id.share_result_link_pwd)?.apply {
            text = shareLink.pwd
            visibility = if (!shareLink.pwd.isNullOrEmpty()) View.VISIBLE else View.GONE
        }

        resultView
            ?.findViewById<View>(R.id.cloud_disk_share_result_wechat)
            ?.setOnClickListener { shareToWechat(shareLink) }
        resultView
            ?.findViewById<View>(R.id.cloud_disk_share_result_qq)
            ?.setOnClickListener { shareToQQ(shareLink) }
        resultView
            ?.findViewById<View>(R.id.cloud_disk_share_result_copy)
            ?.setOnClickListener { saveToClipboard(shareLink) }
        resultView
            ?.findViewById<View>(R.id.cloud_disk_share_result_more)
            ?.setOnClickListener { shareToOther(shareLink) }
    }

    /**
     * The text is the bare link when there is no password. Otherwise the link and password are put
     * into the cloud_share_result_text format; the QQ, clipboard and other-app paths build their
     * text the same way.
     */
    private fun shareToWechat(shareLink: ShareLink) {
        val shareText = if (shareLink.pwd.isNullOrEmpty()) {
            shareLink.link
        } else {
            getString(
                R.string.cloud_share_result_text,
                shareLink.link,
                shareLink.pwd
            )
        }
        val shareData = ShareData()
        shareData.shareType = 0
        shareData.textContent = shareText
        shareData.description = shareText
        mShareHelper.shareToWechat(shareData)
    }

    private fun shareToQQ(shareLink: ShareLink) {
        val message = if (shareLink.pwd.isNullOrEmpty()) {
            shareLink.link
        } else {
            getString(R.string.cloud_share_result_text, shareLink.link, shareLink.pwd)
        }
        val shareData = ShareData()
        shareData.shareType = 0
        shareData.title = getString(R.string.disk_file_share_link_clipboard_description)
        shareData.description = message
        // The link is also passed as the web page address, unlike the WeChat path, which sends
        // text only.
        shareData.webPageUrl = shareLink.link
        mShareHelper.shareToQQ(shareData)
    }

    /**
     * Shows a toast and stops when the clipboard service cannot be obtained; otherwise it copies
     * the same text used for the other share targets.
     */
    private fun saveToClipboard(shareLink: ShareLink) {
        val clipboardManager: ClipboardManager? =
            requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        if (null == clipboardManager) {
            ToastUtil.showMessage(requireContext(), R.string.cloud_share_clipboard_not_find)
            return
        }
        val shareText = if (shareLink.pwd.isNullOrEmpty()) {
            shareLink.link
        } else {
            getString(
                R.string.cloud_share_result_text,
                shareLink.link,
                shareLink.pwd
            )
        }
        clipboardManager.setPrimaryClip(ClipData.newPlainText("Share", shareText))
        ToastUtil.showMessage(requireContext(), R.string.cloud_share_clipboard_success)
    }

    private fun shareToOther(shareLink: ShareLink) {
        val shareText = if (shareLink.pwd.isNullOrEmpty()) {
            shareLink.link
        } else {
            getString(
                R.string.cloud_share_result_text,
                shareLink.link,
                shareLink.pwd
            )
        }
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        // The EXTRA_TEXT value is set on a new intent just before the chooser starts, with a null
        // chooser title.
        intent.removeExtra(Intent.EXTRA_TEXT)
        intent.putExtra(Intent.EXTRA_TEXT, shareText)
        requireActivity().startActivity(Intent.createChooser(intent, null))
    }

    /**
     * Counts files from the local entry before the view-model query answers: a folder adds its
     * contains count and a plain file adds 1. For example, two files plus a folder containing 10
     * items give 12.
     */
    private fun checkShareEnable() {
        var files: Long = 0
        var dirs = 0
        shareEntry.files.forEach {
            files += it.size
            dirs += if (it.isDirectory) {
                it.contains
            } else {
                1
            }
        }
        changeState(dirs, files)
        createBtn?.isEnabled = false
    }

    /**
     * Shows an error for whichever limit is broken first, size before count. Totals above
     * 5.368709E9 bytes give the over-size message, and more than 500 items give the over-count
     * message. For example, 6,000,000,000 bytes with 20 items shows over-size and disables the
     * button. INVISIBLE rather than GONE keeps the error line's space in the layout.
     */
    private fun changeState(dirs: Int, files: Long) {
        when {
            //文件大小限制
            files.toFloat() > 5.368709E9f -> {
                // view!! requires the view to exist, which holds because this runs from initView
                // or from observers tied to the fragment.
                view!!.findViewById<TextView>(R.id.share_file_error).visibility = View.VISIBLE
                view!!.findViewById<TextView>(R.id.share_file_error).text =
                    getString(R.string.cloud_share_error_over_size)
            }
            //文件夹下的文件个数限制
            dirs > 500 -> {
                view!!.findViewById<TextView>(R.id.share_file_error).visibility = View.VISIBLE
                view!!.findViewById<TextView>(R.id.share_file_error).text =
                    getString(R.string.cloud_share_error_over_count)
            }
            else -> {
                view!!.findViewById<TextView>(R.id.share_file_error).visibility = View.INVISIBLE
            }
        }
        createBtn?.isEnabled = dirs <= 500 && files.toFloat() <= 5.368709E9f
    }

    /**
     * Replaces the placeholder size with the queried total. It then re-runs the limit check with
     * the queried count and size, which is what can first enable the create button.
     */
    private fun onEnableResult(dirsInfo: DirsInfo) {
        sizeView?.text = ConversionUtils.formatFileSize(activity, dirsInfo.size, 1)
        changeState(dirsInfo.count, dirsInfo.size)
    }

    /**
     * Requires at least one file in the entry: a folder gets the folder icon, and a file gets an
     * icon looked up from its name.
     */
    private fun showIcon() {
        iconView?.run {
            setImageResource(
                if (shareEntry.files[0].isDirectory) R.drawable.ic_file_dir
                else FileIcon.getIconIdByFileName(shareEntry.files[0].name)
            )
        }
    }

    /**
     * With several files, the first name and the total count go into the cloud_share_name_format
     * string, for example the first name and 3. A single file shows its name alone.
     */
    private fun generateName() {
        nameView?.run {
            text = if (shareEntry.files.size > 1) {
                getString(
                    R.string.cloud_share_name_format,
                    shareEntry.files[0].name,
                    shareEntry.files.size
                )
            } else {
                shareEntry.files[0].name
            }
        }
    }


    /**
     * Makes each group of boxes act like radio buttons. Checking a box updates the entry and
     * unchecks the others in its group. Unchecking the only checked box turns it back on.
     */
    inner class OnCheckedChangeListenerImpl : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            when (buttonView) {
                pwdNoView -> {
                    if (isChecked) {
                        shareEntry.pwdEnable = false
                        // The listener is detached while a sibling is changed and then
                        // re-attached, so the change does not call back into this method.
                        pswYesView?.setOnCheckedChangeListener(null)
                        pswYesView?.isChecked = false
                        pswYesView?.setOnCheckedChangeListener(this)
                    } else if (pwdNoView?.isChecked != true) {
                        pwdNoView?.setOnCheckedChangeListener(null)
                        pwdNoView?.isChecked = true
                        pwdNoView?.setOnCheckedChangeListener(this)
                    }
                }
                pswYesView -> {
                    if (isChecked) {
                        shareEntry.pwdEnable = true
                        pwdNoView?.setOnCheckedChangeListener(null)
                        pwdNoView?.isChecked = false
                        pwdNoView?.setOnCheckedChangeListener(this)
                    } else if (pswYesView?.isChecked != true) {
                        pswYesView?.setOnCheckedChangeListener(null)
                        pswYesView?.isChecked = true
                        pswYesView?.setOnCheckedChangeListener(this)
                    }
                }
                expiredForeverView -> {
                    if (isChecked) {
                        shareEntry.expire = -1
                        expiredSevenView?.setOnCheckedChangeListener(null)
                        expiredSevenView?.isChecked = false
                        expiredSevenView?.setOnCheckedChangeListener(this)
                        expiredOneView?.setOnCheckedChangeListener(null)
                        expiredOneView?.isChecked = false
                        expiredOneView?.setOnCheckedChangeListener(this)
                    } else if (false == expiredSevenView?.isChecked && false == expiredOneView?.isChecked) {
                        expiredForeverView?.setOnCheckedChangeListener(null)
                        expiredForeverView?.isChecked = true
                        expiredForeverView?.setOnCheckedChangeListener(this)
                    }
                }
                expiredSevenView -> {
                    if (isChecked) {
                        shareEntry.expire = 7
                        expiredForeverView?.setOnCheckedChangeListener(null)
                        expiredForeverView?.isChecked = false
                        expiredForeverView?.setOnCheckedChangeListener(this)
                        expiredOneView?.setOnCheckedChangeListener(null)
                        expiredOneView?.isChecked = false
                        expiredOneView?.setOnCheckedChangeListener(this)
                    } else if (false == expiredForeverView?.isChecked && false == expiredOneView?.isChecked) {
                        expiredSevenView?.setOnCheckedChangeListener(null)
                        expiredSevenView?.isChecked = true
                        expiredSevenView?.setOnCheckedChangeListener(this)
                    }
                }
                expiredOneView -> {
                    if (isChecked) {
                        shareEntry.expire = 1
                        expiredForeverView?.setOnCheckedChangeListener(null)
                        expiredForeverView?.isChecked = false
                        expiredForeverView?.setOnCheckedChangeListener(this)
                        expiredSevenView?.setOnCheckedChangeListener(null)
                        expiredSevenView?.isChecked = false
                        expiredSevenView?.setOnCheckedChangeListener(this)
                    } else if (false == expiredForeverView?.isChecked && false == expiredSevenView?.isChecked) {
                        expiredOneView?.setOnCheckedChangeListener(null)
                        expiredOneView?.isChecked = true
                        expiredOneView?.setOnCheckedChangeListener(this)
                    }
                }
            }
        }
    }

    /**
     * The returned text replaces the field's whole content.
     */
    private fun onGetUserInput(input: String) {
        inputView?.setText(input)
    }

    /**
     * Keys for values saved in the instance state bundle.
     */
    companion object {
        const val UUID = "UUID"
        const val RESULT = "RESULT"
        const val HAS_DONE = "HAS_DONE"
    }

}
