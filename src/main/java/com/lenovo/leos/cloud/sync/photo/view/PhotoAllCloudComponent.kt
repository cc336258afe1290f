/*
 * Binds the container's ExpandableListView when the widget is initialised, fills the inherited
 * empty state with photo icon and texts, and forwards expand, collapse, adapter, scroll and header
 * calls to that list. initWidget must bind the list before any forwarding method runs. Only the
 * AllPhotosListAdapter overload of setListAdapter records the adapter that getListAdapter returns.
 */
package com.lenovo.leos.cloud.sync.photo.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.AbsListView
import android.widget.ExpandableListView
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.common.view.LenovoExpandableListAdapter

class PhotoAllCloudComponent : CommonContainerView {
    /**
     * Assigned only in initWidget when the content view is an ExpandableListView; otherwise every
     * method below that touches it throws UninitializedPropertyAccessException.
     */
    lateinit var mListView: ExpandableListView
    private var allPhotosListAdapter: AllPhotosListAdapter? = null
    private var headerView: View? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun initWidget() {
        super.initWidget()
        val contentView = mContentView
        if (contentView is ExpandableListView) {
            mListView = contentView
        }
    }

    override fun initEmptyView() {
        super.initEmptyView()
        setEmptyIcon(R.drawable.pic_empty_photo)
        var title = context.getString(R.string.v55_photo_empty_page_title)
        setEmptyTips(title)
        title = context.getString(R.string.v55_photo_empty_page_tips)
        setEmptySubTips(title)
        title = context.getString(R.string.v55_photo_empty_page_btn_text)
        setEmptyBtnText(title)
    }

    fun expandGroup(groupPos: Int) {
        mListView.expandGroup(groupPos)
    }

    fun collapseGroup(groupPos: Int) {
        mListView.collapseGroup(groupPos)
    }

    /**
     * Returning true from the group click listener marks each click as handled, so the list skips
     * its default expand or collapse toggle.
     */
    fun disableListExpandable() {
        // 分组不可折叠
        mListView.setOnGroupClickListener { parent, v, groupPosition, id -> true }
    }

    fun setListAdapter(adapter: LenovoExpandableListAdapter) {
        mListView.setAdapter(adapter)
    }

    fun setOnScrollListener(onScrollListener: AbsListView.OnScrollListener) {
        mListView.setOnScrollListener(onScrollListener)
    }

    fun addHeaderView(view: View) {
        headerView = view
        mListView.addHeaderView(view)
    }

    /**
     * Removes only the header kept by the last addHeaderView call.
     */
    fun removeHeaderView() {
        mListView.removeHeaderView(headerView)
    }

    fun setListAdapter(adapter: AllPhotosListAdapter) {
        mListView.setAdapter(adapter)
        allPhotosListAdapter = adapter
    }

    fun getListAdapter(): AllPhotosListAdapter {
        // Throws NullPointerException unless the AllPhotosListAdapter overload of setListAdapter
        // ran earlier, since the other overload leaves this field unset.
        return allPhotosListAdapter!!
    }
}
