/*
 * Lists local apps one per row with name, version-and-size text and icon, and always hides the
 * checkbox. getView reuses the row's AppItemViewHolder and initView fills it from the AppInfo at
 * that position. The list is held by reference, so caller changes appear after
 * notifyDataSetChanged.
 */
package com.lenovo.leos.cloud.sync.appv2.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.appv2.util.icon.AsyncImageLoader;
import com.lenovo.leos.cloud.sync.appv2.view.AppItemViewHolder;
import com.lenovo.leos.cloud.sync.common.util.Devices;

import java.util.List;

public class LocalNewAppListAdapter extends BaseAdapter {
	
	private List<AppInfo> appList;
	
	private Context context;
	private Bitmap iconHolder;
	
	public LocalNewAppListAdapter(Context context, List<AppInfo> listData) {
		this.appList = listData;
		this.context = context;
		iconHolder = BitmapFactory.decodeResource(context.getResources(), R.drawable.v4_default_icon);
	}

	@Override
	public int getCount() {
		return appList.size();
	}

	@Override
	public Object getItem(int position) {
		return appList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position; 
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppItemViewHolder appItemViewHolder;
	    if (convertView == null) {
	    	// Inflated with no parent, so the layout_ attributes on the item layout's root are not
	    	// applied.
	    	convertView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.v4_app_list_item, null);
	    	appItemViewHolder=new AppItemViewHolder(convertView);
	    	convertView.setTag(appItemViewHolder);
	    } else {
	    	appItemViewHolder=(AppItemViewHolder)convertView.getTag();
	    }
	    initView(appItemViewHolder,appList.get(position));
		return convertView;
	}
	
	protected void initView(AppItemViewHolder appItemViewHolder, AppInfo appInfo) {

		appItemViewHolder.getName().setText(appInfo.getName());
		String sizeString;
		// The version-and-size text is built once and stored on the AppInfo, so later binds of the
		// same app reuse it without formatting the size again.
		if(appInfo.getVersionAndSize()==null) {
			sizeString = Devices.toLargeUnit(appInfo.getSize());
			appInfo.setVersionAndSize( context.getString(R.string.app_meta_info, appInfo.getAppVersion(), sizeString) );
			sizeString = appInfo.getVersionAndSize();
		}else{
			sizeString = appInfo.getVersionAndSize();
		}
		appItemViewHolder.getVersion().setText(sizeString);
		
		// The icon loads asynchronously on every bind, and the shared placeholder shows meanwhile.
		AsyncImageLoader.getInstance(this.context).loadImage(appInfo, appItemViewHolder.getIcon(), iconHolder);

		//一律不显示复选框
		appItemViewHolder.getCheckbox().setVisibility(View.GONE);
	}
		
	
}
