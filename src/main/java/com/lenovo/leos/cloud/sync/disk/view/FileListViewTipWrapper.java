/*
 * Places a list view in an inflated container that also holds loading, empty and error tip views,
 * then switches which one of the four is visible. The constructor puts the container in the list's
 * place in its parent, keeping the list's slot and layout params. When the list sits in a
 * SwipeRefreshLayout, the refresh layout is what gets moved, so mListView may be that layout
 * rather than the list itself.
 */
package com.lenovo.leos.cloud.sync.disk.view;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lenovo.leos.cloud.sync.R;

public class FileListViewTipWrapper {
    private View mLoadingView;
    private View mNoItemView;
    private View mErrorView;
    private View mListView;

    /**
     * Throws if the view has no parent yet, so it must be built after the list is in the
     * hierarchy; a parent that is not a ViewGroup is also rejected.
     */
    public FileListViewTipWrapper(View listView)  {
        ViewParent parent = listView.getParent();
        if(parent == null) {
            throw new IllegalArgumentException("listview's parent is null");
        }
        ViewGroup parentView;
        if(parent instanceof SwipeRefreshLayout && parent.getParent() instanceof ViewGroup) {
            mListView = (View) parent;
            parentView = (ViewGroup) parent.getParent();
        }else if(parent instanceof ViewGroup) {
            mListView = listView;
            parentView = (ViewGroup) parent;
        }else {
            throw new IllegalArgumentException("listview's parent class is not support");
        }

        // Replace the list view in its parent with a wrapper holding the list and the tip views
        ViewGroup viewWrap = (ViewGroup) LayoutInflater.from(mListView.getContext()).inflate(R.layout.listview_tip_wrap, null);
        mLoadingView = viewWrap.findViewById(R.id.text_loading);
        mNoItemView = viewWrap.findViewById(R.id.text_no_item);
        mErrorView = viewWrap.findViewById(R.id.text_network_error);

        // The original params are saved for the wrapper while the list is set to fill the wrapper.
        // The list's background moves to the wrapper and the list becomes transparent, so the tips
        // and the list show over one background.
        ViewGroup.LayoutParams listViewLayoutParam = mListView.getLayoutParams();
        mListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            viewWrap.setBackground(mListView.getBackground());
        } else {
            viewWrap.setBackgroundDrawable(mListView.getBackground());
        }
        mListView.setBackgroundResource(R.color.transparent);

        // The wrapper is inserted at the list's index before the list is removed, so it takes the
        // same position. The list must leave its parent before viewWrap.addView, because addView
        // rejects a child that already has a parent.
        parentView.addView(viewWrap, parentView.indexOfChild(mListView), listViewLayoutParam);
        parentView.removeView(mListView);

        viewWrap.addView(mListView);
    }

    /**
     * Takes a string resource id.
     */
    public void setNoItemText(int text) {
        if(mNoItemView != null) {
            ((TextView)mNoItemView).setText(text);
        }
    }

    public void setErrorText(int text) {
        if(mNoItemView != null) {
            ((TextView)mErrorView).setText(text);
        }
    }

    /**
     * Each show method leaves exactly one of the four views visible and hides the other three.
     */
    public void showListView() {
        mNoItemView.setVisibility(View.GONE);
        mErrorView.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.GONE);
    }

    public void showLoadingView() {
        mNoItemView.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);
        mErrorView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
    }

    public void showNoItemView() {
        mListView.setVisibility(View.GONE);
        mErrorView.setVisibility(View.GONE);
        mNoItemView.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.GONE);
    }

    public void showErrorView() {
        mListView.setVisibility(View.GONE);
        mNoItemView.setVisibility(View.GONE);
        mErrorView.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.GONE);
    }

    public void setOnErrorViewClickListener(View.OnClickListener listener) {
        mErrorView.setOnClickListener(listener);
    }
}
