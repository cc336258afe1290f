/*
 * A container view that switches between four panes found by id: content, empty, error and
 * loading. onFinishInflate looks up the panes and the widgets inside them, then calls initWidget,
 * which starts on the loading pane. Every later display or setter call depends on that lookup
 * having run. The display methods show one pane and hide the rest, except the dialog path of
 * displayForException. The setters return this so that icon and text changes can be chained after
 * a display call, and the listener setters send clicks on the empty and error buttons to caller
 * callbacks.
 */
package com.lenovo.leos.cloud.sync.photo.view

import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.common.util.DialogUtil
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil
import com.lenovo.leos.cloud.sync.common.widget.EmptyViewContainer

open class CommonContainerView : EmptyViewContainer {
    protected var mContext: Context
    /**
     * The lateinit panes are assigned only in onFinishInflate, so reading them before inflation
     * finishes throws UninitializedPropertyAccessException.
     */
    open lateinit var mContentView: View
    open lateinit var mEmptyLayout: ViewGroup
    /**
     * The inner widgets are nullable because findViewById returns null when the pane has no view
     * with that id, and every use goes through ?., so a missing widget is just skipped.
     */
    open var mIvEmptyIcon: ImageView? = null
    open var mTvEmptyTips: TextView? = null
    open var mTvEmptySubTips: TextView? = null
    open var mTvEmptyBtn: TextView? = null

    open lateinit var mErrorLayout: ViewGroup
    open var mIvErrorIcon: ImageView? = null
    open var mTvErrorTips: TextView? = null
    open var mTvErrorBtnLeft: TextView? = null
    open var mTvErrorBtnRight: TextView? = null
    open lateinit var mLoadingLayout: ViewGroup

    constructor(mContext: Context, attrs: AttributeSet) : super(mContext, attrs) {
        this.mContext = mContext
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        mContentView = findViewById(R.id.content_view)
        mEmptyLayout = findViewById(R.id.empty_view)
        mErrorLayout = findViewById(R.id.error_view)
        mLoadingLayout = findViewById(R.id.loading_view)

        mIvEmptyIcon = mEmptyLayout.findViewById(R.id.empty_mark_image)
        mTvEmptyTips = mEmptyLayout.findViewById(R.id.blank_tips)
        mTvEmptySubTips = mEmptyLayout.findViewById(R.id.blank_sub_tips)
        mTvEmptyBtn = mEmptyLayout.findViewById(R.id.empty_btn)

        mIvErrorIcon = mErrorLayout.findViewById(R.id.error_mark_image)
        mTvErrorTips = mErrorLayout.findViewById(R.id.error_info)
        mTvErrorBtnLeft = mErrorLayout.findViewById(R.id.network_set)
        mTvErrorBtnRight = mErrorLayout.findViewById(R.id.network_refresh)

        // initWidget runs last so that an override such as the one in ContactChangeDetailComponent
        // sees every field already assigned.
        initWidget()
    }

    open fun initWidget() {
        mContentView.visibility = View.GONE
        mEmptyLayout.visibility = View.GONE
        mErrorLayout.visibility = View.GONE
        mLoadingLayout.visibility = View.VISIBLE
    }

    fun setOnNetErrorBtnClickListener(listener: OnNetErrorClickListener?) {
        // The left button maps to onNetSet and the right button to onNetRefresh. A null listener
        // still installs handlers that do nothing, and each call replaces the previous handlers.
        mTvErrorBtnLeft?.setOnClickListener { listener?.onNetSet() }
        mTvErrorBtnRight?.setOnClickListener { listener?.onNetRefresh() }
    }

    fun setOnEmptyBtnClickListener(listener: OnClickListener) {
        mTvEmptyBtn?.setOnClickListener { listener.onClick(it) }
    }

    // With data already shown, report the error in a dialog instead of replacing the content.
    @JvmOverloads
    fun displayForException(hasData: Boolean = false) {
        // With hasData true, only the loading pane is hidden and the content stays as it was. The
        // dialog's positive button opens network settings, and the negative button only dismisses
        // the dialog.
        if (hasData) {
            mLoadingLayout.visibility = View.GONE
            DialogUtil.showTipDialog(mContext,
                    mContext.getString(R.string.v6_network_error), mContext.getString(R.string.recommend_network_error1),
                    mContext.getString(R.string.refresh_btn_text1), mContext.getString(R.string.exit_dialog_cancel),
                    true, DialogInterface.OnClickListener { _, which ->
                        if (DialogInterface.BUTTON_POSITIVE == which) {
                            DialogUtil.dismissDialog()
                            NetworksUtil.opentNetworkSettingActivity(mContext)
                        } else if (DialogInterface.BUTTON_NEGATIVE == which) {
                            DialogUtil.dismissDialog()
                        }
                    }, true, false)

        }else {
            // This matches displayForFailureView(true) with no description, so the error pane
            // shows with the left button and keeps whatever tip text it had before.
            mContentView.visibility = View.GONE
            mEmptyLayout.visibility = View.GONE
            mTvErrorBtnLeft?.visibility = View.VISIBLE

            mErrorLayout.visibility = View.VISIBLE
            mLoadingLayout.visibility = View.GONE
        }
    }

    open fun displayEmptyView(isNeedDefault: Boolean = true): CommonContainerView {
        mContentView.visibility = View.GONE
        mEmptyLayout.visibility = View.VISIBLE
        mErrorLayout.visibility = View.GONE
        mLoadingLayout.visibility = View.GONE

        if(isNeedDefault)
            initEmptyView()
        return this
    }

    /**
     * This resets the empty pane to its default: the main tip and the button are hidden, and the
     * gray logo and default sub tip are set. To show a custom tip or button, call setEmptyTips or
     * setEmptyBtnText after displayEmptyView, because a later reset would hide them again.
     */
    open fun initEmptyView() {
        mTvEmptyTips?.visibility = View.GONE
        mTvEmptyBtn?.visibility = View.GONE

        this.setEmptyIcon(R.drawable.v4_logo_gray)
        val desResId = context.getString(R.string.v55_tips_empty_default)
        this.setEmptySubTips(desResId)
    }

    @JvmOverloads
    fun displayForFailureView(isNetError: Boolean = true, desc: String? = null): CommonContainerView {
        mContentView.visibility = View.GONE
        mLoadingLayout.visibility = View.GONE
        mErrorLayout.visibility = View.VISIBLE
        mEmptyLayout.visibility = View.GONE
        // A null or empty desc leaves the previous error text in place. isNetError false hides the
        // left button, the one wired to onNetSet.
        if (!TextUtils.isEmpty(desc)) {
            setErrorTips(desc)
        }
        mTvErrorBtnLeft?.visibility = if (isNetError) View.VISIBLE else View.GONE
        return  this
    }

    fun displayContentView(): CommonContainerView {
        mContentView.visibility = View.VISIBLE
        mEmptyLayout.visibility = View.GONE
        mErrorLayout.visibility = View.GONE
        mLoadingLayout.visibility = View.GONE
        return this
    }

    /**
     * This sets the content's bottom margin to height pixels, for example 120 leaves a 120 px gap
     * at the bottom. If the content's layout params are not MarginLayoutParams, nothing changes.
     * Assigning layoutParams back makes the view lay out again.
     */
    fun scrollContent(height: Int) {
        val layoutParams = mContentView.layoutParams
        if (layoutParams is MarginLayoutParams) {
            layoutParams.bottomMargin = height
            mContentView.layoutParams = layoutParams
        }
    }

    fun displayLoadingView(): CommonContainerView {
        mContentView.visibility = View.GONE
        mEmptyLayout.visibility = View.GONE
        mErrorLayout.visibility = View.GONE
        mLoadingLayout.visibility = View.VISIBLE
        return this
    }

    fun setEmptyIcon(resId: Int): CommonContainerView {
        mIvEmptyIcon?.setImageResource(resId)
        return this
    }

    fun setEmptyTips(text: String): CommonContainerView {
        // Visibility is set because initEmptyView hides this view.
        mTvEmptyTips?.visibility = View.VISIBLE
        mTvEmptyTips?.text = text
        return this
    }

    fun setEmptySubTips(text: String): CommonContainerView {
        mTvEmptySubTips?.text = text
        return this
    }

    fun setEmptyBtnText(text: String): CommonContainerView {
        // Visibility is set because initEmptyView hides the button.
        mTvEmptyBtn?.visibility = View.VISIBLE
        mTvEmptyBtn?.text = text
        return this
    }

    fun setErrorIcon(resId: Int): CommonContainerView {
        mIvErrorIcon?.setImageResource(resId)
        return this
    }

    fun setErrorTips(text: String?): CommonContainerView {
        mTvErrorTips?.text = text
        return this
    }

    fun setErrorBtnLeftText(text: String): CommonContainerView {
        mTvErrorBtnLeft?.text = text
        return this
    }

    fun setErrorBtnRightText(text: String): CommonContainerView {
        mTvErrorBtnRight?.text = text
        return this
    }

    /**
     * setOnNetErrorBtnClickListener uses this interface: onNetSet for the left error button and
     * onNetRefresh for the right one.
     */
    interface OnNetErrorClickListener {
        fun onNetRefresh()
        fun onNetSet()
    }
}
