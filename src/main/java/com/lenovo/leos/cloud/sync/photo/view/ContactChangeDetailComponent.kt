/*
 * Uses the container's content pane as an expandable list and forwards adapter, expand and
 * collapse, scroll and header calls to it. mListView is set in initWidget only when content_view
 * is an ExpandableListView, so with any other content view every forwarding call does nothing.
 */
package com.lenovo.leos.cloud.sync.photo.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.AbsListView
import android.widget.ExpandableListView

import com.lenovo.leos.cloud.sync.common.view.LenovoExpandableListAdapter

class ContactChangeDetailComponent(context: Context, attrs: AttributeSet)
    : CommonContainerView(context, attrs) {

    var mListView: ExpandableListView? = null
    private var headerView: View? = null

    override fun initWidget() {
        super.initWidget()
        if(mContentView is ExpandableListView)
            mListView = mContentView as ExpandableListView
    }

    fun setListAdapter(listAdapter: AllPhotosListAdapter) {
        mListView?.setAdapter(listAdapter)
    }

    fun expandGroup(groupPos: Int) {
        mListView?.expandGroup(groupPos)
    }
    fun collapseGroup(groupPos: Int){
        mListView?.collapseGroup(groupPos)
    }
    fun disableListExpandable(){
        // Returning true consumes group clicks, so taps no longer expand or collapse groups, while
        // expandGroup and collapseGroup still work.
        mListView?.setOnGroupClickListener { _, _, _, _ -> true }
    }

    fun setListAdapter(adapter: LenovoExpandableListAdapter) {
        mListView?.setAdapter(adapter)
    }

    fun setOnScrollListener(onScrollListener: AbsListView.OnScrollListener) {
        mListView?.setOnScrollListener(onScrollListener)
    }

    fun addHeaderView(view: View) {
        // Only the latest header is remembered, so removeHeaderView removes that one and any
        // headers added earlier stay.
        headerView = view
        mListView?.addHeaderView(view)
    }


    fun removeHeaderView() {
        mListView?.removeHeaderView(headerView)
    }
}
