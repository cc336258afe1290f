/*
 * Wraps a container view around an expandable list and one optional header, and keeps the empty,
 * error and loading overlays from covering that header. The parent's initWidget must run first to
 * bind the list, because every list method goes through a lateinit field. Adding, removing and
 * showing the header, and displayEmptyView, all work out a top margin from the header's first
 * child. That margin decides whether the list stays visible and how far down the overlays are
 * pushed.
 */
package com.lenovo.leos.cloud.sync.appv2.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.TextView

import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.common.view.LenovoExpandableListAdapter
import com.lenovo.leos.cloud.sync.photo.view.CommonContainerView

class AppMainComponent(context: Context, attrs: AttributeSet): CommonContainerView(context, attrs) {



    /**
     * Binds the list only when the content view is an ExpandableListView; otherwise mListView
     * stays uninitialized and any later call on it throws.
     */
    override fun initWidget() {
        super.initWidget()
        // init list view
        if(mContentView is ExpandableListView) {
            mListView = mContentView as ExpandableListView
        }

    }

    override fun initEmptyView() {
        super.initEmptyView()
        setEmptyIcon(R.drawable.app_cloud_empty)
        val tips : String = context!!.getString(R.string.v56_app_cloud_empty_hint)
        setEmptyTips(tips)
        // Hides the secondary tip line, so only the icon and the single hint show when empty.
        val subTv: TextView? = mTvEmptySubTips
        subTv?.visibility = GONE
    }

    lateinit var mListView: ExpandableListView
    private var headerView: ViewGroup ?= null

    fun expandGroup(groupPos: Int) {
        mListView.expandGroup(groupPos)
    }

    fun collapseGroup(groupPos: Int) {
        mListView.collapseGroup(groupPos)
    }

    fun setListAdapter(adapter: LenovoExpandableListAdapter) {
        mListView.setAdapter(adapter)
    }

    fun disableListExpandable() {
        // Returning true consumes every group click, so tapping no longer expands or collapses a
        // group; expandGroup and collapseGroup still work from code.
        mListView.setOnGroupClickListener { _, _, _, _ ->true }
    }

    fun setOnScrollListener(onScrollListener: AbsListView.OnScrollListener) {
        mListView.setOnScrollListener(onScrollListener)
    }

    /**
     * Only the latest header is remembered, so adding one replaces the previous header rather than
     * stacking.
     */
    fun addHeaderView(view: ViewGroup) {
        if(headerView != null) mListView.removeHeaderView(headerView)
        headerView = view
        mListView.addHeaderView(view)
    }

    fun removeHeaderView() {
        mListView.removeHeaderView(headerView)
        innerShowHeaderViewIfNeed()
    }

    fun showHeaderViewIfNeed() {
        // Posting defers the check until the list's message queue runs, after the caller's pending
        // header changes.
        mListView.post {
            innerShowHeaderViewIfNeed()
        }
    }

    /**
     * Nonzero only when the list has a header and the remembered header's first child is VISIBLE;
     * a missing header or child counts as GONE. Example: a visible child and a dimension of 120px
     * give 120, so the overlays sit 120px lower.
     */
    private fun getTopMargin(): Int {
        return  if(mListView.headerViewsCount == 0) 0
        else {
            val headerViewVisibility = headerView?.getChildAt(0)?.visibility ?: View.GONE
            if(headerViewVisibility != View.VISIBLE) 0
            else {
                mListView.resources.getDimensionPixelOffset(R.dimen.v56_app_notify_view_height)
            }
        }

    }

    override fun displayEmptyView(isNeedDefault: Boolean): CommonContainerView {
        super.displayEmptyView(isNeedDefault)
        val topMargin = getTopMargin()
        // && binds tighter than ||, so the list shows when a header is visible, or when none of
        // the three overlays is visible.
        mContentView.visibility = if (topMargin > 0 || mEmptyLayout?.visibility != View.VISIBLE &&
            mErrorLayout?.visibility != View.VISIBLE &&
            mLoadingLayout?.visibility != View.VISIBLE
        ) View.VISIBLE else View.GONE
        return this@AppMainComponent
    }

    private fun innerShowHeaderViewIfNeed() {
        val topMargin = getTopMargin()
        mContentView.visibility = if (topMargin > 0 || mEmptyLayout?.visibility != View.VISIBLE &&
            mErrorLayout?.visibility != View.VISIBLE &&
            mLoadingLayout?.visibility != View.VISIBLE
        ) View.VISIBLE else View.GONE
        // Each overlay's params are changed in place and reassigned so the view lays out again;
        // only FrameLayout params get the margin.
        val emptyParams = mEmptyLayout?.layoutParams
        if(emptyParams is FrameLayout.LayoutParams) {
            emptyParams.topMargin = topMargin
        }
        if(emptyParams != null) mEmptyLayout?.layoutParams = emptyParams
        val errorParams = mErrorLayout?.layoutParams
        if(errorParams is FrameLayout.LayoutParams) {
            errorParams.topMargin = topMargin
        }
        if(errorParams != null) mErrorLayout?.layoutParams = errorParams
        val loadingParams = mLoadingLayout?.layoutParams
        if(loadingParams is FrameLayout.LayoutParams) {
            loadingParams.topMargin = topMargin
        }
        if(loadingParams != null) mLoadingLayout?.layoutParams = loadingParams
    }

    val listView: ExpandableListView
        get() = mListView

}
