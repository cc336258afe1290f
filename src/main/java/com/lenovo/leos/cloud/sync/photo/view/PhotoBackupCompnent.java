/*
 * A layout that keeps an expandable photo list together with blank, network-error and loading
 * panels, and switches between them. onFinishInflate finds the four views and starts in the
 * loading state. Each display method then sets the visibility of all four, so that usually one is
 * shown. The blank panel's text and image can be set beforehand and are applied when the empty
 * state is shown. displayForException(true) shows a dialog that can open network settings instead
 * of the error panel.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.view.LenovoExpandableListAdapter;

public class PhotoBackupCompnent extends LinearLayout {


    protected ExpandableListView photoList;
    protected ViewGroup blankLayout;
    protected ViewGroup networkErrorLayout;
    protected ViewGroup networkLoadingLayout;
    /**
     * Empty means that the default "no photo" text is used.
     */
    protected String nullPhotoView = "";
    /**
     * Zero means that the layout's own image is left as it is.
     */
    protected int nullPhotoViewResId;
    protected Context context;

    public PhotoBackupCompnent(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }
    
    public ViewGroup getNetworkErrorLayout(){
		return networkErrorLayout;
	}

    protected void initNullPhotoView() {
        TextView textView = (TextView)findViewById(R.id.photo_list_null_hint);
        
        // Both null and empty text fall back to the built-in hint.
        if (!TextUtils.isEmpty(nullPhotoView)) {
            textView.setText(nullPhotoView);
        } else {
            textView.setText(R.string.photo_toast_no_photo);//默认提示信息
        }
        
        // The image is replaced only for a non-zero id. With zero, whatever image is already shown
        // stays.
        if (nullPhotoViewResId != 0) {
            ImageView imageView = (ImageView)findViewById(R.id.photo_list_null_img);
            imageView.setImageResource(nullPhotoViewResId);
        }
    }
    
    
    /**
     * 权限未授权时，需要提示的文字
     */
    private void initUnauthorizedView() {
        TextView textView = (TextView)findViewById(R.id.photo_list_null_hint);
        // Always the authorization-failure text, whatever has been set with
        // setNullPhotoViewString.
        textView.setText(R.string.authorization_failure);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The list is searched for from the root of the hierarchy, so it does not need to be a
        // child of this layout.
        photoList = (ExpandableListView) getRootView().findViewById(android.R.id.list);
        blankLayout = (ViewGroup) findViewById(R.id.photo_blank);
        networkErrorLayout = (ViewGroup) findViewById(R.id.photo_error);
        networkLoadingLayout = (ViewGroup) findViewById(R.id.photo_loading);
        // This must come after the lookups above, because init changes all four views.
        init();
    }

    public void init() {
        // The starting state shows only the loading panel.
        photoList.setVisibility(View.GONE);
        blankLayout.setVisibility(View.GONE);
        networkErrorLayout.setVisibility(View.GONE);
        networkLoadingLayout.setVisibility(View.VISIBLE);
    }

    public void disableListExpandable(){
    	// The handler returns true, which consumes every group tap, so taps no longer expand or
    	// collapse groups. expandGroup and collapseGroup still work from code.
    	photoList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener(){
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				return true;
			}
    		
    	});
    }
    
    public void setListAdapter(LenovoExpandableListAdapter adapter) {
        photoList.setAdapter(adapter);
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        photoList.setOnScrollListener(listener);
    }

    public void setOnNetworkErrorButtonListener(OnClickListener listener) {
        networkErrorLayout.setOnClickListener(listener);
    }

    public void expandGroup (int groupPosition){
        photoList.expandGroup(groupPosition);
    }
    
    public void collapseGroup (int groupPosition){
        photoList.collapseGroup(groupPosition);
    }

    public void displayForException() {
        photoList.setVisibility(View.GONE);
        blankLayout.setVisibility(View.GONE);
        networkErrorLayout.setVisibility(View.VISIBLE);
        networkLoadingLayout.setVisibility(View.GONE);
    }
    
    public void displayForException(boolean dialogShow) {
    	// With a dialog, only the loading panel is hidden; the list, blank and error panels keep
    	// their current visibility.
    	if(dialogShow){
    		networkLoadingLayout.setVisibility(View.GONE);
    		DialogUtil.showTipDialog(context,context.getString(R.string.v6_network_error),
    				context.getString(R.string.recommend_network_error1),context.getString(R.string.refresh_btn_text1),
    				context.getString(R.string.exit_dialog_cancel),
    				true, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The positive button closes the dialog and opens the system network
							// settings; the negative button only closes it.
							if (DialogInterface.BUTTON_POSITIVE == which) {
								DialogUtil.dismissDialog();
							    NetworksUtil.opentNetworkSettingActivity(context);
							} else if (DialogInterface.BUTTON_NEGATIVE == which) {
								DialogUtil.dismissDialog();
							}
						}
					}, true, false);
    	} else {
    		// Without a dialog, this falls back to the error panel.
    		displayForException();
    	}
    }
    
    public void displayForAuthorization() {
    	// These views are looked up by id on every call rather than taken from the fields. The
    	// hint text is then replaced.
    	displayForFailureView();
        TextView textView = (TextView)findViewById(R.id.photo_list_null_hint);
        textView.setText(R.string.authorization_failure);
    }

    public void displayForNullPhotos() {
        photoList.setVisibility(View.GONE);
        blankLayout.setVisibility(View.VISIBLE);
        networkErrorLayout.setVisibility(View.GONE);
        networkLoadingLayout.setVisibility(View.GONE);
        // The custom text and image are applied each time the empty state is shown, so later
        // setter calls take effect on the next call.
        initNullPhotoView();
    }
    
    
    private void displayForFailureView() {
        findViewById(R.id.app_loading_tab).setVisibility(View.GONE);
        findViewById(R.id.network_group_error_tab).setVisibility(View.GONE);
        // photo_blank is the same id used for blankLayout, so the blank panel is shown here.
        findViewById(R.id.photo_blank).setVisibility(View.VISIBLE);
        findViewById(R.id.cloud_gridView).setVisibility(View.GONE);
    }
    public void displayForUnauthorized() {
        photoList.setVisibility(View.GONE);
        blankLayout.setVisibility(View.VISIBLE);
        networkErrorLayout.setVisibility(View.GONE);
        networkLoadingLayout.setVisibility(View.GONE);
        // Same panel layout as the empty state, but the hint is switched to the authorization text
        // and the image is not touched.
        initUnauthorizedView();
    }
    
    public void displayForHasPhotos() {
        // The only state in which the list itself is shown.
        photoList.setVisibility(View.VISIBLE);
        blankLayout.setVisibility(View.GONE);
        networkErrorLayout.setVisibility(View.GONE);
        networkLoadingLayout.setVisibility(View.GONE);
    }

    public void displayLoadingView() {
        photoList.setVisibility(View.GONE);
        blankLayout.setVisibility(View.GONE);
        networkErrorLayout.setVisibility(View.GONE);
        networkLoadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 设置“无相册”的提示语
     * @param nullPhotoView
     */
    public void setNullPhotoViewString(String nullPhotoView) {
        // Read only when displayForNullPhotos runs, so it should be set before that call.
        this.nullPhotoView = nullPhotoView;
    }
    
    /**
     * 设置“无相册”的图标
     * @param resId
     */
    public void setNullPhotoViewImageRes(int resId) {
        // Pass 0 to keep the image currently in the layout.
        this.nullPhotoViewResId = resId;
    }
    
    public ExpandableListView getListView(){
        return photoList;
    }
    
}
