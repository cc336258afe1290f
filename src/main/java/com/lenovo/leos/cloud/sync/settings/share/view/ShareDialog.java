/*
 * Shows a grid dialog of installed text-share apps that fall into four known groups, and forwards
 * the user's choice to ShareActivityV4. getShareInfoList queries the ACTION_SEND text/plain
 * activities. It keeps those whose package name contains one of the group markers, tags each with
 * a group index and resolves its icon and label, then sorts the list by index. onCreate gives that
 * list to the grid. A tap passes the chosen entry's index, label and package in intent extras and
 * then dismisses the dialog.
 */
package com.lenovo.leos.cloud.sync.settings.share.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.view.CustomDialog;
import com.lenovo.leos.cloud.sync.settings.share.activity.ShareActivityV4;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareDialog extends CustomDialog {
    /**
     * These are the group codes stored in ShareInfo.index. ShareInfoComparator sorts by them, so
     * groups appear in this order, and the code reaches ShareActivityV4 as share_mod_index.
     */
    public static final int SHARE_SINA_INDEX   = 1;
    public static final int SHARE_QZONE_INDEX  = 2;
    public static final int SHARE_WEIXIN_INDEX = 3;
    public static final int SHARE_SMS_INDEX    = 4;
    
    public ShareDialog(Context context) {
        super(context, false, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.v4_setting_share_dialog, null);
        GridView shareView = (GridView) view.findViewById(R.id.v4_share_view);
        
        // The list is final so that the click listener indexes the same sorted entries the adapter
        // shows. A grid position therefore maps straight to one entry.
        final List<ShareInfo> shareTargets = getShareInfoList(mContext);
        ShareAppListAdapter adapter = new ShareAppListAdapter(mContext, shareTargets);
        int colCount = (shareTargets != null) ? shareTargets.size() : 0;
        // Counts 0, 1 and 2 pass through unchanged, because n % 3 equals n for them. Any count of
        // 3 or more gives three columns, so for example five targets lay out as rows of 3 and 2.
        colCount = colCount <= 2 ? (colCount % 3) : 3;
        shareView.setNumColumns(colCount);
        shareView.setAdapter(adapter);

        shareView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView,
                		int position, long id) {
        		// An index that matches no case starts nothing, but the dialog is still dismissed.
        		ShareInfo shareInfo = shareTargets.get(position);
        		switch (shareInfo.index) {
        		case SHARE_SMS_INDEX:
        			shareSMSAction(shareInfo);
        			break;
        		case SHARE_WEIXIN_INDEX:
        			shareWeixinAction(shareInfo);
        			break;
        		case SHARE_QZONE_INDEX:
        			shareQQZoneAction(shareInfo);
        			break;
        		case SHARE_SINA_INDEX:
        			shareSinaWeiboAction(shareInfo);
        			break;
        		default:
        			break;        		
        		}
        		ShareDialog.this.dismiss();
            }
        });
        
        this.setView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        		ViewGroup.LayoutParams.WRAP_CONTENT));
        
        super.onCreate(savedInstanceState);
    }
    
    /**
     * The four group actions build and start the same intent. Because each is protected, a
     * subclass can change one group's behaviour without touching the others.
     */
    protected void shareSMSAction(ShareInfo shareAppInfo) {
        Intent intent = buildActivityIntent(shareAppInfo);
        getContext().startActivity(intent);
    }
    
    protected void shareWeixinAction(ShareInfo shareAppInfo) {
        Intent intent = buildActivityIntent(shareAppInfo);
        getContext().startActivity(intent);
    }
    
    protected void shareQQZoneAction(ShareInfo shareAppInfo) {
        Intent intent = buildActivityIntent(shareAppInfo);
        getContext().startActivity(intent);
    }
    
    protected void shareSinaWeiboAction(ShareInfo shareAppInfo) {
        Intent intent = buildActivityIntent(shareAppInfo);
        getContext().startActivity(intent);
    }
    
    /**
     * The activity name held in ShareInfo is not passed. Only the group code, label and package
     * name are sent.
     */
    protected Intent buildActivityIntent(ShareInfo shareAppInfo) {
    	Intent intent = new Intent(getContext(), ShareActivityV4.class);
    	intent.putExtra("share_mod_index", shareAppInfo.index);
    	intent.putExtra("share_mod_label", shareAppInfo.label);
    	intent.putExtra("share_package_name", shareAppInfo.packageName);
        return intent;
    }
    
    /**
     * Returns every activity that accepts ACTION_SEND with text/plain in the default category.
     * There is one ResolveInfo per activity, so a package can appear more than once.
     */
    public static List<ResolveInfo> getShareTargets(Context context) {
        Intent sintent = new Intent(android.content.Intent.ACTION_SEND, null);
        sintent.addCategory(Intent.CATEGORY_DEFAULT);
        sintent.setType("text/plain");
        PackageManager pm = context.getPackageManager();
        return pm.queryIntentActivities(sintent, 0);
    }
    
    public static List<ShareInfo> getShareInfoList(Context context) {
        List<ShareInfo> shareAppInfos = new ArrayList<ShareInfo>();

        List<ResolveInfo> shareTargetInfos = getShareTargets(context);
        ShareInfo bean = null;
        // Each group test is a substring check on the package name. The checks are not exclusive:
        // a name containing two markers ends up in the last matching group, because each check
        // rebuilds bean. An app with several share activities gives one entry per activity.
        for (ResolveInfo shareTargetInfo : shareTargetInfos) {
        	// The reset makes a target that matches no marker add nothing.
        	bean = null;
        	if (shareTargetInfo.activityInfo == null || shareTargetInfo.activityInfo.packageName == null) {
        		continue;
        	}
        	if (shareTargetInfo.activityInfo.packageName.indexOf("sina") != -1) {
        		bean = buildBaseShareInfo(shareTargetInfo, context);
        		bean.index = SHARE_SINA_INDEX;
        		// The fallback label is used only when setSharedIconAndLabelRes set none, for
        		// instance when the target package context could not be created.
        		if (bean.label == null) {
        			bean.label = getStringResource(context, R.string.share_label_sina);
        		}
            }
        	if (shareTargetInfo.activityInfo.packageName.indexOf("com.qzone") != -1) {
        		bean = buildBaseShareInfo(shareTargetInfo, context);
        		bean.index = SHARE_QZONE_INDEX;
        		if (bean.label == null) {
        			bean.label = getStringResource(context, R.string.share_label_qqzone);
        		}
            }
        	if (shareTargetInfo.activityInfo.packageName.indexOf("tencent.mm") != -1) {
        		bean = buildBaseShareInfo(shareTargetInfo, context);
        		bean.index = SHARE_WEIXIN_INDEX;
        		if (bean.label == null) {
        			bean.label = getStringResource(context, R.string.share_label_weixin);
        		}
            }
        	if (shareTargetInfo.activityInfo.packageName.indexOf("android.mms") != -1 ||
        			shareTargetInfo.activityInfo.packageName.indexOf("com.lenovo.ideafriend") != -1) {
        		bean = buildBaseShareInfo(shareTargetInfo, context);
        		bean.index = SHARE_SMS_INDEX;
        		if (bean.label == null) {
        			bean.label = getStringResource(context, R.string.share_label_sms);
        		}
            }
        	if (bean != null) {
        		shareAppInfos.add(bean);
        	}
        }
        // Sorting by group index turns entries with indexes 4, 2 and 1 into the order 1, 2, 4.
        // Collections.sort is stable, so apps within one group keep their query order.
        Collections.sort(shareAppInfos, new ShareInfo.ShareInfoComparator());
        return shareAppInfos;
    }
    
    public static String getStringResource(Context context, int id) {
    	return context.getResources().getString(id);
    }
    
    
    public static ShareInfo buildBaseShareInfo(ResolveInfo shareTargetInfo, Context context) {
        ShareInfo shareApp = new ShareInfo();
        String packageName = shareTargetInfo.activityInfo.packageName;
        String myActivityName = shareTargetInfo.activityInfo.name;
        shareApp.activityName = myActivityName;
        shareApp.packageName = packageName;
        setSharedIconAndLabelRes(context, shareTargetInfo, shareApp);
        return shareApp;
    }
    
    /**
     * The icon is loaded from the target package's own resources, because getIconResource holds an
     * ID in that package. If the package cannot be found, a default icon is set and the method
     * returns early with the label still null, and the caller then supplies its own label.
     */
    public static void setSharedIconAndLabelRes(Context context, ResolveInfo shareTargetInfo, ShareInfo shareApp) {
        Context myContext;
        PackageManager myPackageManager = null;
        Resources res = null;
        try {
            myContext = context.createPackageContext(shareTargetInfo.activityInfo.packageName, Context.CONTEXT_IGNORE_SECURITY);
            myPackageManager = context.getPackageManager();
            res = myContext.getResources();
            shareApp.iconDrable = res.getDrawable(shareTargetInfo.activityInfo.getIconResource());
        } catch (PackageManager.NameNotFoundException e) {
        	shareApp.iconDrable = context.getResources().getDrawable(R.drawable.v4_default_icon);
        }
        
        if (res == null) {
        	return;
        }

        try {
            // The label is taken from the ResolveInfo first, then from the activity, then from
            // labelRes in the package resources. Any exception leaves the label unchanged.
            CharSequence label = shareTargetInfo.loadLabel(myPackageManager);
            if (label != null) {
            	shareApp.label = label.toString();
            } else {
                label = shareTargetInfo.activityInfo.loadLabel(myPackageManager);
                if (label != null) {
                	shareApp.label = label.toString();
                } else {
                	shareApp.label = res.getString(shareTargetInfo.activityInfo.labelRes);
                }
            }
        }catch (Exception e) {
        }
    }
 
}
