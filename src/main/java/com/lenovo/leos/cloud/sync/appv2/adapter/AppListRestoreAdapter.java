/*
 * Binds a restore list of apps, where an app whose status is NOT_COMPATIBLE or NOT_COMPATIBLE_NEW
 * is invalid and can never be selected. The constructor takes the number of invalid apps, and the
 * header logic expects those apps to fill the last invalidAppNum positions. getView fills each
 * recycled row in a fixed order: checkbox state, section header bar, then the base-class row and
 * size binding. changeSelection and selectAll skip invalid apps, and selectAll reports counts
 * against getValidCount.
 */
package com.lenovo.leos.cloud.sync.appv2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.appv2.view.AppRestoreItemViewHolder;

import java.util.List;

public class AppListRestoreAdapter extends AppListAdapter {

	/**
	 * Number of invalid apps given by the caller; zero means every app is valid and no header bars
	 * are shown.
	 */
	private int invalidAppNum = 0;

	public AppListRestoreAdapter(Context context, List<AppInfo> apps, SelectCountChangeListener listener, int countNum) {
		super(context, apps, listener);
		this.invalidAppNum = countNum;
	}

    @Override
    public int getValidCount() {
    	// For example, 10 apps with 3 invalid gives 7.
    	return apps.size()-invalidAppNum;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppInfo app = apps.get(position);
		View view;
		AppRestoreItemViewHolder viewHolder;
		if (convertView == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.v4_app_list_restore_item, parent, false);
			viewHolder = new AppRestoreItemViewHolder(view);
			view.setTag(viewHolder);
		} else {
			view = convertView;
			viewHolder = (AppRestoreItemViewHolder) view.getTag();
		}

		// Runs before the base binding so that invalid apps already have their selected flag
		// cleared.
		initSelectView(viewHolder, app);
		initItemBar(view, viewHolder, app, position);

		initView(viewHolder, app);
		initDataSizeView(viewHolder, app);
		return view;
	}

	private void initItemBar(View view, AppRestoreItemViewHolder viewHolder, AppInfo app, int position){
		if( invalidAppNum == 0 ){
			//如果全部都是有效APP则不需要设置item bar
			return;
		}else{
			// With 10 apps and 3 invalid, position 0 shows the first header, position 7 shows the
			// second, and all other rows hide the bar.
			if( isFirstItemForInvalid(position) ){
				viewHolder.getItemTextBar().setText(R.string.app_list_item_bar1);
				viewHolder.getItemTextBar().setVisibility(View.VISIBLE);
				return ;
			}else if( isFirstErrorItemForInvalid(position) ){
				viewHolder.getItemTextBar().setText(R.string.app_list_item_bar2);
				viewHolder.getItemTextBar().setVisibility(View.VISIBLE);
				return;
			}else{
				// The bar must be hidden explicitly because a recycled row may still show a header
				// from an earlier position.
				viewHolder.getItemTextBar().setVisibility(View.GONE);
				return;
			}
		}
	}

	private void initSelectView(AppRestoreItemViewHolder viewHolder, AppInfo app){
		if( isInvalid(app) ){//无效APP隐藏复选框
			// The model itself is changed on every bind, so an invalid app can't stay selected
			// even if it was set elsewhere.
			app.setSelected(false);
			app.setSelectable(false);
			viewHolder.getCheckbox().setVisibility(View.GONE);
			viewHolder.getButton().setVisibility(View.GONE);
		}else{
			viewHolder.getCheckbox().setVisibility(View.VISIBLE);
			viewHolder.getButton().setVisibility(View.GONE);
		}
		// The checkbox mirrors the model, so an invalid row always shows unchecked.
		viewHolder.getCheckbox().setChecked(app.isSelected());
	}

	/**
	 * 判断是不是第一个无效APP的item
	 */
	private boolean isFirstErrorItemForInvalid(int position) {
		// Matches the first index after the valid block; when all apps are invalid this is 0, so
		// row 0 gets the second header.
		if( position == apps.size()-invalidAppNum ){
			return true;
		}
		return false;
	}
	/**
	 * 判断是不是第一个有效APP的item
	 */
	private boolean isFirstItemForInvalid(int position) {
		// With no valid apps, row 0 must not get the first header and instead falls through to the
		// invalid-section check.
		if( apps.size()==invalidAppNum ) return false;
		if( position == 0 ){
			return true;
		}
		return false;
	}
	/**
	 * 判断是不是无效APP
	 */
	private boolean isInvalid(AppInfo info){
		if( info.getAppStatus() == AppStatus.NOT_COMPATIBLE_NEW || info.getAppStatus() == AppStatus.NOT_COMPATIBLE){
			return true;
		}
		return false;
	}


	@Override
	public void changeSelection(int position) {
		AppInfo app = apps.get(position);
		// Taps on invalid apps are ignored and the selection count stays unchanged.
		if( isInvalid(app)){
			return;
		}
		super.changeSelection(position);
	}

    @Override
    public void selectAll(boolean isSelect) {
    	// With no valid apps, the listener gets 0 of 0, and the check listener and refresh are
    	// skipped.
    	if( apps.size() == invalidAppNum){
    		countChangeListener.onCountChange(0,0);
    		return;
    	}
    	int selectCount = 0;
        for (AppInfo info : apps) {
        	if( isInvalid(info) ){
        		info.setSelected(false);
        	}else{
        		info.setSelected(isSelect);
        		if(isSelect){
        			selectCount++;
        		}
        	}
        }
        // Recomputed from scratch: the number of valid apps when selecting, otherwise 0.
        this.selectCount = selectCount;
        countChangeListener.onCountChange(this.selectCount, getValidCount());
        if( mOnCheckListener != null ){
        	mOnCheckListener.onCheck();
        }
        notifyDataSetChanged();
    }
}
