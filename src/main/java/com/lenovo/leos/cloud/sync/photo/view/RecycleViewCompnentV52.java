/*
 * Switches a photo screen among four exclusive states: a loading indicator, a three-column photo
 * grid, a blank message panel and a network error panel. After inflation, onFinishInflate looks up
 * the four views, gives the grid its layout manager and calls init so loading shows first. Each
 * display method then makes exactly one of the four visible and hides the rest. The blank panel
 * serves both the no-photos and unauthorized states, which differ only in the tip text written
 * into it.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lenovo.leos.cloud.sync.R;

/**
 * Photo list container view, include no photo, network problem
 */
public class RecycleViewCompnentV52 extends LinearLayout {

    /**
     * These views stay null until onFinishInflate runs, so no display method may be called before
     * inflation finishes.
     */
    private ViewGroup blankLayout;
    private ViewGroup networkErrorLayout;
    private ViewGroup networkLoadingLayout;
    private RecyclerView photoList;
    private Context context;
    public ViewGroup getNetworkErrorLayout() {
        return networkErrorLayout;
    }
    /**
     * A resource id of 0 selects the default no-data string, and any other value is used as the
     * string resource itself, so displayForNullPhotos() with no arguments shows the default.
     */
    private void initNullPhotoView(int resouce, int extra) {
        TextView txtTip = ((TextView) findViewById(R.id.photo_blank_txt));
        if(resouce == 0){
            txtTip.setText(R.string.photo_nodata);
        }else{
            txtTip.setText(resouce);
        }
    }

    /**
     * Writes into the blank panel's tip view, so this state looks like the empty state with a
     * different message.
     */
    private void initUnauthorizedView() {
        TextView txtTip = ((TextView) findViewById(R.id.photo_blank_txt));
        txtTip.setText(R.string.authorization_failure);
    }

    public RecycleViewCompnentV52(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Looked up from the root view rather than from this container, so the list is found by
        // the platform list id anywhere in the window.
        photoList = (RecyclerView) getRootView().findViewById(android.R.id.list);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 3);
        photoList.setLayoutManager(gridLayoutManager);
        blankLayout = (ViewGroup) findViewById(R.id.photo_blank);
        networkErrorLayout = (ViewGroup) findViewById(R.id.photo_error);
        networkLoadingLayout = (ViewGroup) findViewById(R.id.photo_loading);
        // Runs last, after all four views are assigned, so the first visible state is the loading
        // indicator.
        init();
    }

    public void init() {
        photoList.setVisibility(GONE);
        blankLayout.setVisibility(GONE);
        networkErrorLayout.setVisibility(GONE);
        networkLoadingLayout.setVisibility(VISIBLE);
    }

    public void setListAdapter(PhotoGridAdapter adapter) {
        photoList.setAdapter(adapter);
    }

    public void setOnNetworkErrorButtonListener(View.OnClickListener listener) {
        networkErrorLayout.setOnClickListener(listener);
    }

    public void displayForException() {
        photoList.setVisibility(GONE);
        blankLayout.setVisibility(GONE);
        networkErrorLayout.setVisibility(VISIBLE);
        networkLoadingLayout.setVisibility(GONE);
    }

    public void displayForNullPhotos() {
        displayForNullPhotos(0, 0);
    }

    public void displayForNullPhotos(int msgRes, int detailMsgRes) {
        photoList.setVisibility(GONE);
        blankLayout.setVisibility(VISIBLE);
        networkErrorLayout.setVisibility(GONE);
        networkLoadingLayout.setVisibility(GONE);
        initNullPhotoView(msgRes, detailMsgRes);
    }

    public void displayForUnauthorized() {
        photoList.setVisibility(GONE);
        blankLayout.setVisibility(VISIBLE);
        networkErrorLayout.setVisibility(GONE);
        networkLoadingLayout.setVisibility(GONE);
        initUnauthorizedView();
    }

    public void displayForHasPhotos() {
        photoList.setVisibility(VISIBLE);
        blankLayout.setVisibility(GONE);
        networkErrorLayout.setVisibility(GONE);
        networkLoadingLayout.setVisibility(GONE);
    }

    public void displayLoadingView() {
        photoList.setVisibility(GONE);
        blankLayout.setVisibility(GONE);
        networkErrorLayout.setVisibility(GONE);
        networkLoadingLayout.setVisibility(VISIBLE);
    }

}
