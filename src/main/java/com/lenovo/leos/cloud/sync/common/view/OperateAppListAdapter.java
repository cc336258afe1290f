/*
 * Shows a list of apps being worked on, one row per app, with an icon, a name, a version-and-size
 * line, a progress bar while busy and a status text taken from a string array. The constructor
 * wraps each AppInfo in an OperationAppInfo whose id is its list index and whose status starts at
 * WATTING. Callers then change status, progress and max on the public data array, and getView
 * draws each row from that state. For a cloud app with no loaded icon, an async load is started;
 * its Handler calls updateView, which finds the row by the view id that getView stamped on it and
 * binds it again in place.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.NewIconCache;
import com.lenovo.leos.cloud.sync.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.app.content.CloudAppInfo;
import com.lenovo.leos.cloud.sync.app.content.SelectableAppInfo;
import com.lenovo.leos.cloud.sync.app.content.WrapperAppInfo;
import com.lenovo.leos.cloud.sync.app.utils.Devices;

import java.util.List;

public class OperateAppListAdapter extends BaseAdapter {
	
	/**
	 * Each status value is its index into the states array, so the string array given to the
	 * constructor needs at least five entries in this order.
	 */
	public enum OperateStatus { 
		WATTING(0), DOING(1), DONE(2), ERROR(3), INSTALLED(4);
		OperateStatus(int value) {
			this.value = value;
		}
		int value;
	} 
	
    /**
     * Per-row state read by getView, where progress divided by max gives the percentage; max
     * starts at 1 so a fresh item shows 0% rather than dividing by zero.
     */
    public static class OperationAppInfo<Resource> extends WrapperAppInfo<Resource> { 
    	public int progress = 0;
    	public int max = 1;
    	public OperateStatus status; 
    	/**
    	 * Built once in getView and cached here, so later redraws skip the formatting.
    	 */
    	public String versionAndSize;
    	public OperationAppInfo(int id, Resource data) { super(id, data); }
    }
    
	private static final int ID_PROGRESS_LABLE = R.id.app_operate_list_item_progress_lable;
	private static final int ID_PROGRESS = R.id.app_operate_list_item_progress;
	private static final int ID_NAME = R.id.app_operate_list_item_name;
	private static final int ID_ICON = R.id.app_operate_list_item_icon;
	private static final int ID_ACTION = R.id.app_operate_list_item_operate;
	private static final int ID_VERSION = R.id.app_operate_list_item_version;
	private static final int ID_PROGRESS_DIV = R.id.app_operate_list_item_progress_div;

	public OperateAppListAdapter(Context context, int resource, int stateArrays, List<AppInfo> data) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		this.mResource = resource;
		// The wrapper's id and the AppInfo index are both the list position, which getItemId
		// returns and getView sets as the row view id.
		this.data = new OperationAppInfo[data.size()];
		for (int i=0; i<data.size(); i++) {
			AppInfo d = data.get(i);
			d.setIndex(i);
			this.data[i] = new OperationAppInfo<AppInfo>(i,d);
			this.data[i].status = OperateStatus.WATTING;
		}
		Resources r = mContext.getResources();
		// Looked up once here; toStatusText indexes this array by the enum value.
		this.states = r.getStringArray(stateArrays);
	}

    @Override
    public int getCount() {
        return this.data.length;
    }

    @Override
    public OperationAppInfo<AppInfo> getItem(int i) {
        return this.data[i];
    }

    @Override
    public long getItemId(int i) {
        return this.data[i].id;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	View v = convertView;
        // A recycled row is reused as is, so every field below is set again on each bind and
        // nothing from the previous item stays visible.
        if (v == null) {
            v = this.mInflater.inflate(mResource, parent, false);
        }
        final ImageView icon= (ImageView)v.findViewById(ID_ICON);
        TextView name = (TextView)v.findViewById(ID_NAME);
        AnimationProgressBar progress = (AnimationProgressBar)v.findViewById(ID_PROGRESS);
        TextView progressLable = (TextView) v.findViewById(ID_PROGRESS_LABLE);
        TextView action = (TextView)v.findViewById(ID_ACTION);
        TextView version = (TextView)v.findViewById(ID_VERSION);
        View progressDiv = v.findViewById(ID_PROGRESS_DIV);
        
        OperationAppInfo<AppInfo> d = this.getItem(position);
        // name and icon 
        AppInfo item = d.data;
        
        if (item instanceof CloudAppInfo) {
        	CloudAppInfo ci = (CloudAppInfo) item;
        	Drawable img = ci.getIcon();
        	// With no icon yet, the default image is shown at once and, if an icon URL exists, a
        	// load is started whose callback rebinds only this position when it completes.
        	if (img == null) {
        		
        		if (!TextUtils.isEmpty(ci.getIconUrl())) {
        			NewIconCache.asyncLoad((CloudAppInfo) item, (ListView)parent, 
            				new Handler() {
					        	public void handleMessage(Message msg) {
					        		// The message carries the ListView so the row can be found
					        		// again; if no view with that id is in the list any more,
					        		// updateView does nothing.
					        		updateView(position,(ListView)msg.obj);
					        		super.handleMessage(msg);
					        	}
        			});
        		}
        		
        		icon.setImageResource(R.drawable.default_app_icon);
        	} else {
        		icon.setImageDrawable(img);
        	}
        } else {
        	item.loadIcon(icon);
        }
        name.setText(item.getName());
        
        // The version comes from getVersionName unless the item is a SelectableAppInfo, whose
        // getAppVersion is used instead; Devices converts the size to a larger unit before both go
        // into the format string.
        if (d.versionAndSize == null) {
        	String verStr = item.getVersionName();
        	if (item instanceof SelectableAppInfo) { 
        		verStr = ((SelectableAppInfo)item).getAppVersion();
        	}
        	String appSize = Devices.toLargeUnit(item.getSize());
        	d.versionAndSize = mContext.getString(R.string.app_meta_info, verStr, appSize);
        } 
        version.setText(d.versionAndSize);
        
        // Reset before the status branches so a recycled row that last showed a running item
        // starts with empty progress.
        progress.setMax(100);
        progressLable.setText("");
        progress.setProgress(0);
        if (d.status == OperateStatus.WATTING) {
    		version.setVisibility(View.VISIBLE);
        	progressDiv.setVisibility(View.GONE);
        	action.setText(this.toStatusText(OperateStatus.WATTING));
        } else if (d.status == OperateStatus.DOING) {
    		version.setVisibility(View.GONE);
        	progressDiv.setVisibility(View.VISIBLE);
        	if (progress.getMax() != d.max) {
        		progress.setMax(d.max);
        	}
        	progress.setProgress(d.progress);
        	// Example: progress 3 with max 4 gives round(0.75 * 100) = 75, shown as 75%.
        	int persent = Math.round(((float) d.progress ) / (float) d.max * 100);
        	progressLable.setText(String.valueOf(persent + "%"));
        	action.setText(this.toStatusText(OperateStatus.DOING));
        } else if (d.status == OperateStatus.DONE) {
    		version.setVisibility(View.VISIBLE);
        	progressDiv.setVisibility(View.GONE);
    		action.setText(this.toStatusText(OperateStatus.DONE));
        } else if (d.status == OperateStatus.ERROR) {
    		version.setVisibility(View.VISIBLE);
        	progressDiv.setVisibility(View.GONE);
    		action.setText(this.toStatusText(OperateStatus.ERROR));
        } else if (d.status == OperateStatus.INSTALLED) {
    		version.setVisibility(View.VISIBLE);
        	progressDiv.setVisibility(View.GONE);
    		action.setText(this.toStatusText(OperateStatus.INSTALLED));
        }
        // The row view id becomes the item id, that is its position, so updateView can look the
        // row up later.
        v.setId((int)this.getItemId(position));
        return v;
    }
    
    String toStatusText(OperateStatus status) {
    	return this.states[status.value];
    }
    
	public OperationAppInfo<AppInfo> [] data;
    private LayoutInflater mInflater;
    private int mResource; 
    private Context mContext;
    private String [] states;
	/**
	 * appId is used both as the view id to search for and as the position given to getView, which
	 * works because ids equal positions.
	 */
	public void updateView(int appId, ListView list) {
		View v = list.findViewById(appId);
		if (v != null) {
			getView(appId,v,list);
		}
	}
}
