/*
 * Shows the apps from a notification with name, recommended version, icon and install state.
 * updataChange checks each app on the device, stores a numeric state on it, drops apps that are
 * neither installed nor downloaded, and then refreshes. getView binds each row, and setAppStatus
 * turns the stored state into a button or a status text. Icons are looked up in a per-adapter
 * Drawable cache, then the image loader's cache, then the installed package, and the placeholder
 * is used otherwise.
 */
package com.lenovo.leos.cloud.sync.appv2.adapter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;
import com.lenovo.leos.cloud.lcp.task.apptask.NotificationAppInfo;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.appv2.util.Installer;
import com.lenovo.leos.cloud.sync.appv2.util.icon.AsyncImageLoader;
import com.lenovo.leos.cloud.sync.appv2.view.AppItemViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationAppReportAdapter extends BaseAdapter {
	
	/**
	 * After setListData this is the caller's own list, so updataChange removes entries from it.
	 */
	private List<NotificationAppInfo> notificationAppInfos = new ArrayList<>();
    //缓存Drawable对象
    private Map<String, Drawable> allDrawable = new HashMap<String, Drawable>();
	private LayoutInflater inflater;
	protected Context context;
	private Bitmap iconHolder;
	protected AsyncImageLoader cachedImageLoader;
	
	public NotificationAppReportAdapter(Context context) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		cachedImageLoader = AsyncImageLoader.getInstance(context);
		iconHolder = BitmapFactory.decodeResource(context.getResources(), R.drawable.v4_default_icon);
	}
	
	/**
	 * Replaces the data without redrawing; call updataChange or notifyDataSetChanged afterwards.
	 */
	public void setListData(List<NotificationAppInfo> notificationAppInfos) {
		this.notificationAppInfos = notificationAppInfos;
	}

    /**
     * Sets each app's state: 1 installed and runnable, 5 installed but not runnable, 2 downloaded
     * file present only, 3 neither. Apps in state 3 are removed after the loop, because removing
     * while iterating the same list would throw ConcurrentModificationException.
     */
    public void updataChange() {
        List<NotificationAppInfo> uninstallData = new ArrayList<>();
        for(NotificationAppInfo app : notificationAppInfos){
            // The version code is passed to the check as its decimal string.
            if(LocalAppUtils.isAppInstalled(context, app.getPackageName(), app.getVersionCode()+"")){
                //已安装
                app.setInstallSuccess(true);
                if (Installer.isAppCanRun(context, app.getPackageName()))
                    app.setInstallStatus(1);
                else
                    app.setInstallStatus(5);
            }else if(LocalAppUtils.getDownloadFileApp(app.getPackageName()).exists()){
                //未安装，但是已经下载
                app.setInstallStatus(2);
            }else{
                //未安装也未下载
                app.setInstallStatus(3);
                uninstallData.add(app);
            }
        }
        for(NotificationAppInfo app: uninstallData){
            notificationAppInfos.remove(app);
        }
        notifyDataSetChanged();
    }
	
	@Override
	public int getCount() {
		return notificationAppInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return notificationAppInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position; 
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppItemViewHolder appItemViewHolder;
		// Read before any view is reused; a position past the list throws here.
		NotificationAppInfo notificationAppInfo = notificationAppInfos.get(position);
	    if (convertView == null) {
	    	convertView = inflater.inflate(R.layout.v4_app_list_item, null);
	    	appItemViewHolder = new AppItemViewHolder(convertView);
	    	convertView.setTag(appItemViewHolder);
	    } else {
	    	appItemViewHolder = (AppItemViewHolder) convertView.getTag();
	    }
	    appItemViewHolder.getName().setText(notificationAppInfo.getAppName());
	    appItemViewHolder.getVersion().setText(context.getString(R.string.app_recommend_version, notificationAppInfo.getVersionName()));
	    setAppIcon(notificationAppInfo.getPackageName(), appItemViewHolder.getIcon());
	    setAppStatus(notificationAppInfo, appItemViewHolder);
	    return convertView;
	}

	/**
	 * Hides every control and disables the button first, because a recycled row may still show the
	 * previous app's state; each case then turns on only what it needs. State 3 and unknown states
	 * both fall to the red failure text.
	 */
	protected void setAppStatus(NotificationAppInfo info, AppItemViewHolder viewHolder) {
		int status = info.getInstallStatus();
		viewHolder.getCheckbox().setVisibility(View.GONE);
		viewHolder.getButton().setVisibility(View.GONE);
		viewHolder.getButton().setEnabled(false);
		viewHolder.getStatus().setVisibility(View.GONE);
		switch (status) {
		case 1:
			viewHolder.getButton().setText(context.getString(R.string.app_open));
			viewHolder.getButton().setEnabled(true);
			viewHolder.getButton().setVisibility(View.VISIBLE);
			break;
		case 2:
			viewHolder.getButton().setText(context.getString(R.string.app_install));
			viewHolder.getButton().setEnabled(true);
			viewHolder.getButton().setVisibility(View.VISIBLE);
			break;
		case 5:
			viewHolder.getStatus().setTextColor(Color.GRAY);
			viewHolder.getStatus().setText(context.getString(R.string.app_installed_success));
			viewHolder.getStatus().setVisibility(View.VISIBLE);
			break;
		default:
			viewHolder.getStatus().setTextColor(Color.RED);
			viewHolder.getStatus().setText(context.getString(R.string.app_installed_fail));
			viewHolder.getStatus().setVisibility(View.VISIBLE);
			break;
		}
	}
    
    /**
     * Icons found in the loader cache or from the installed package are stored in allDrawable, so
     * later binds of that package return at the first lookup. The placeholder is never stored, so
     * a package without an icon is looked up again on every bind.
     */
    private void setAppIcon(String packageName, ImageView appIconView) {
        //先从自己缓存的Drawable对象里面查询是否有相对像的值。
        Drawable drawable = allDrawable.get(packageName);
        if (drawable != null) {
            appIconView.setImageDrawable(drawable);
            return;
        }

        //再从图片加载器的缓存里取，取到则放入Drawable缓存;
        Bitmap iconBitmap = cachedImageLoader.getCachedImage(packageName);
        if(iconBitmap != null){
            Drawable cacheDrawable = new BitmapDrawable(iconBitmap);
            appIconView.setImageDrawable(cacheDrawable);
            allDrawable.put(packageName, cacheDrawable);
            return;
        }
        //都没有则取本地已安装应用的图标，并放入Drawable缓存
        Drawable localDrawable = getAppIconDrawable(packageName);
        if(localDrawable != null){
            appIconView.setImageDrawable(localDrawable);
            allDrawable.put(packageName,localDrawable);
        } else {
            appIconView.setImageBitmap(iconHolder);
        }
    }
    
    /**
     * Returns null when the package is not installed or any lookup fails; the exception is logged
     * and the caller falls back to the placeholder.
     */
    private Drawable getAppIconDrawable(String packageName){
        Drawable drawable = null;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            drawable = pm.getApplicationIcon(info.applicationInfo);
        } catch (Exception e) {
            LogUtil.w(e);
        }
        return drawable;
    }
	
}
