/*
 * Drives an ExpandableListView of backup or restore categories. Contact, SMS, call log, MMS and
 * calendar rows toggle a per-category flag in hasCheckeds. The app and app-data groups expand into
 * a select-all row followed by one row per LocalAppInfo. Selecting app items is capped by a
 * running MB total (selectedAppSize) that must stay below sdcardAvailable, which is derived from
 * free space on the configured storage root. The constructor does not assign showGroupCode or
 * hasCheckeds, so they must be set before the list asks for groups; subclasses implement loadApp
 * and loadAppData and report progress through setAppState and setAppDataState. Results are read
 * through getHasChecked and the getSelected methods.
 */
package com.lenovo.leos.cloud.sync.sdcard.adapter;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.appfeatrue.AppFeatrue;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.util.PermissionHelper;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.common.util.PermissionUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.settings.activity.HowToRootActivity;
import com.lenovo.leos.cloud.sync.smsv2.util.DefaultSMSUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * ExpandableListView的适配器，按分组展示各类数据、应用和应用数据，并根据SD卡可用空间限制应用的选择
 */
public abstract class SDcardAppExpandableAdatper extends BaseExpandableListAdapter{
	

    /**
     * app或者应用数据 加载中
     */
    public static final int DATA_LOADING = 0; 
    /**
     * app或者应用数据 加载完成
     */
    public static final int DATA_FINISH = 1;
    /**
     * app或者应用数据 加载失败
     */
    public static final int DATA_ERROR = 2;
    /**
     * app或者应用数据 sd卡错误
     */
    public static final int SDCARD_ERROR = 3;

    /**
     * Index of联系人分组
     */
    public static final int GROUP_CONTACT = 0;
    
    /**
     * Index of短信分组
     */
    public static final int GROUP_SMS = 1;

    /**
     * Index of通话记录分组
     */
    public static final int GROUP_CALLLOG = 2;

    /**
     * Index of彩信分组
     */
    public static final int GROUP_MMS = 3;

    /**
     * Index of日历分组
     */
    public static final int GROUP_CALENDAR = 4;
    /**
     * Index of应用分组
     */
    public static final int GROUP_APP = 5;

    /**
     * Index of应用和应用数据分组
     */
    public static final int GROUP_APP_DATA = 6;
    /**
     * Every group code in ascending order. Codes double as indices into hasCheckeds, so that array
     * needs GROUP_APP_DATA + 1 = 7 slots, as clearCheckState builds it.
     */
    public static final int[] GROUP_ALL = {GROUP_CONTACT,GROUP_SMS,GROUP_CALLLOG,GROUP_MMS,GROUP_CALENDAR,GROUP_APP,GROUP_APP_DATA};


    /**
     * Indexed by group code, not by display position; click handlers map a display position
     * through showGroupCode first. getHasChecked rewrites the GROUP_APP and GROUP_APP_DATA slots
     * from the actual item selections.
     */
    protected boolean[] hasCheckeds; //各个分组是否有子项被选中
    /**
     * Set once in the constructor: true only on API 14 or later and when AppFeatrue reports
     * calendar support.
     */
    protected boolean showCalendar;
    
    //要显示的分组编码
    protected int[] showGroupCode;
    /**
     * Used for string lookups, toasts, permission checks and starting the root help screen from
     * the error row.
     */
    protected Context mContext;

    /**
     * Raised by every reloadApp call. While it is still 0, a DATA_LOADING app group row shows its
     * checkbox and selected-count text instead of the spinner (see initGroupView).
     */
    private int appRetryCount = 0;//重试计数器;
    /**
     * Same role as appRetryCount for the app-data group; raised by reloadAppData.
     */
    private int appDataRetryCount = 0;//应用数据重试计数器
	
    /**
     * Created from the context in the constructor and used to inflate every group and child
     * layout.
     */
    protected LayoutInflater mInflater;

    /**
     * Chooses which permission onGroupClick checks when a category is switched on: write or
     * default-SMS access when true, read access when false.
     */
    protected boolean isRestore = true;

    /**
     * 应用 list
     */
    protected List<LocalAppInfo> appList = new ArrayList<LocalAppInfo>();
    /**
     * 应用数据列表
     */
    protected List<LocalAppInfo> appDataList = new ArrayList<LocalAppInfo>();

    //app选中的总大小，单位mb
    protected double selectedAppSize = 0;
	
    //sdcard的可用容量
    protected double sdcardAvailable = 0;

    //切换分组行的选中状态
    protected View.OnClickListener oncheckedListener = new View.OnClickListener() {
    	// Toggles a category flag with no permission checks, unlike onGroupClick. The tag is the
    	// display position that initGroupView stores on non-app rows.
    	@Override
    	public void onClick(View view) {
    		// Views without an Integer tag change no flag, but the list is still refreshed.
    		if(view.getTag() instanceof Integer) {
    			Integer position = (Integer) view.getTag();
    			if(position!=null) {
    				// Maps the display position to the group code, because hasCheckeds is indexed
    				// by code.
    				int code = showGroupCode[position];
    				hasCheckeds[code] = !hasCheckeds[code];
    			}
    		}
    		// Rebinding makes each group checkbox reread its flag from hasCheckeds.
    		notifyDataSetChanged();
    	}
    };
	
    /**
     * The lists are kept as given and may be null; every accessor checks for null before use. The
     * free-space limit is computed once here.
     */
    public SDcardAppExpandableAdatper(Context context, List<LocalAppInfo> appList, List<LocalAppInfo> appData) {
    	// The && short-circuits, so AppFeatrue is not queried below API 14.
    	showCalendar = Build.VERSION.SDK_INT >= 14 &&AppFeatrue.initSupportCalendar(context);
        this.appList = appList;
        this.appDataList = appData;
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        updateSDAvailable();
    }

    /**
     * Restarts the running total at 0 and sets the limit to free MB minus 10. With 2048.0 MB free
     * the limit becomes 2038.0. Item selection flags are not touched.
     */
    public void updateSDAvailable() {
    	selectedAppSize = 0;
    	sdcardAvailable = getSDAvailable() - 10;
    }
    

	
    /**
     * 获取sd卡可用容量，单位mb
     */
    protected double getSDAvailable(){
    	// Uses the storage root from settings, falling back to the primary external storage
    	// directory when that setting is empty.
    	String rootPath = SDCardBackupUtil.getRootPathFromSetting();
    	if(TextUtils.isEmpty(rootPath)) {
    		rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    	}
    	StatFs stat = new StatFs(rootPath);
    	// Free bytes are available blocks times block size, divided by 1048576 to give MB; 262144
    	// blocks of 4096 bytes give 1024.0. Casting to double before multiplying keeps the int
    	// product from overflowing.
    	return (double)stat.getAvailableBlocks() * (double)stat.getBlockSize()/ (1024*1024*1.0);
    }

    
    //获取分组数量方法
    @Override
    public int getGroupCount() {
    	// Group positions are indices into showGroupCode, so only the codes listed there are
    	// shown, in that order.
    	return showGroupCode.length;
    }

    //判断所有选择框是否被全部选中的方法
    protected boolean hasCheckAll(int groupPosition) {
        // Drives the select-all checkbox. For the two expandable groups it is true only when the
        // list is non-empty and every item is selected.
        if(showGroupCode[groupPosition]==GROUP_APP) {
            return appHasCheckAll();
        } else if(showGroupCode[groupPosition]==GROUP_APP_DATA){
            if(appDataList==null||appDataList.size()==0){
                return false;
            }
            for (LocalAppInfo localAppInfo : appDataList) {
                if(!localAppInfo.isSelected()) return false;
            }
            return true;
        } else {
            // Data-category groups have no children, so they report true; callers use this only
            // for the expandable groups.
            return true;
        }
    }
    
    /**
     * A null or empty list returns false, so the select-all box stays unchecked when there is
     * nothing to select.
     */
    public boolean appHasCheckAll(){
    	if(appList==null||appList.size()==0){
            return false;
        }
        for (LocalAppInfo appInfo : appList) {
            if(!appInfo.isSelected()) return false;
        }
        return true;
    }

    //各个模块 是否被选中的方法
    public void selectChange(int groupPosition, boolean select) {
    	// Positions past the shown groups are ignored. Only item flags change here;
    	// selectedAppSize is adjusted by SelectAllListener, and data-category flags live in
    	// hasCheckeds.
    	if(groupPosition+1>showGroupCode.length)return;
    	if(showGroupCode[groupPosition]==GROUP_APP) {
    		selectAppChange(select);
    	} else if (showGroupCode[groupPosition] == GROUP_APP_DATA) {
    		if (appDataList == null || appDataList.size() == 0) {
    			return;
    		}
    		for (LocalAppInfo info : appDataList) {
    			info.setSelected(select);
    		}
    	}
    }

    /**
     * Sets every app's flag without touching selectedAppSize.
     */
    public void selectAppChange(boolean select){
        if (appList == null ||appList.size() == 0) {
            return;
        }
        for (LocalAppInfo appInfo : appList) {
            appInfo.setSelected(select);
        }
    }
    
    //本方法返回每个Group包含的Child数量。groupPosition：给定group对应的索引   返回该group包含的Child数量    只有应用和应用数据分组下有child，其他分组返回0
    @Override
    public int getChildrenCount(int groupPosition) {
        // A null list yields 0 children; data-category groups always yield 0.
        if(!(appList==null) && showGroupCode[groupPosition]==GROUP_APP)
            return getAppCount();
        else if(!(appDataList==null) && showGroupCode[groupPosition]==GROUP_APP_DATA)
        	return getAppDataCount();
        else
            return 0;
    }
    
    /**
     * Returns 0 when showGroupCode is unset or the position is out of range, which is the same
     * value as GROUP_CONTACT.
     */
    public int getGroupCode(int groupPosition){
    	if(showGroupCode!=null&&showGroupCode.length>groupPosition){
    		return showGroupCode[groupPosition];
    	}
    	return 0;
    }
    
    //返回应用分组下的child数量
    public int getAppCount(){
    	// The extra 1 is the select-all row at child 0; 3 apps give 4 children. An empty list
    	// gives 0, so no select-all row appears.
    	if(appList!=null&&appList.size()>0){
    		return appList.size()+1;
    	}
    	return 0;
    }
    
    public int getAppDataCount(){
    	if(appDataList!=null&&appDataList.size()>0){
    		return appDataList.size()+1;
    	}
    	return 0;
    }
    
    /**
     * Child 1 maps to list index 0. Child 0 is the select-all row and must not reach getChild,
     * because it would map to -1.
     */
    protected int getAppPosition(int childPosition){
    	return childPosition - 1;//要减去第一个全选item
    }
    
    @Override
    public Object getGroup(int groupPosition) {
        // Group views are built from showGroupCode, so no group object is needed.
        return null;
    }

    
    //返回分组下的child对象，本实例中childPosition为应用或应用数据的索引
    @Override
    public LocalAppInfo getChild(int groupPosition, int childPosition) {
    	// Only valid for childPosition of 1 or more; data-category groups return null.
    	if(appList==null&&appDataList==null)
    		return null;
        if(showGroupCode[groupPosition]==GROUP_APP) {
            if(appList!=null)
                return appList.get(getAppPosition(childPosition));
        } else if(showGroupCode[groupPosition]==GROUP_APP_DATA) {
            if(appDataList!=null) 
                return appDataList.get(getAppPosition(childPosition));
        } 
        
        return null;
    }

    //获取指定分组的ID
    @Override
    public long getGroupId(int groupPosition) {
        // getGroupView compares this against the recycled view's id to decide whether the view can
        // be reused. A recycled row is reused only if its layout root has this id.
        if(showGroupCode[groupPosition]== GROUP_APP
                || showGroupCode[groupPosition]== GROUP_APP_DATA) {
            return R.id.item_layout;
        } else {
            return R.id.row_layout;
        }
    }

    /**
     * 根据不同的类型，获取Group的资源文件
     * @param groupPosition
     * @return
     */
    public int getGroupRes(int groupPosition){
    	// When the call log is disabled, its group gets a hint layout, and initGroupView returns
    	// an empty holder for that case.
    	if(showGroupCode[groupPosition]==GROUP_APP 
    			|| showGroupCode[groupPosition]== GROUP_APP_DATA){
			return R.layout.v4_onekey_group_row;
		}else{
			// Only the call-log group depends on this setting; the other data categories always
			// use v4_onekey_row.
			if(showGroupCode[groupPosition] == GROUP_CALLLOG && !Config.isCalllogEnabled()) {
				return R.layout.v4_onekey_hint_view;
			}else {
				return R.layout.v4_onekey_row;
			}
		}
    }

    /**
     * 每个分组显示的名称
     * @param groupPosition
     * @return
     */
    public int getGroupName(int groupPosition){
    	// A code missing from the switch leaves 0.
    	int rId = 0;
    	switch (showGroupCode[groupPosition]) {
		case GROUP_CONTACT:
			rId = R.string.contact_text;
			break;
		case GROUP_SMS:
			rId = R.string.sms_text;
			break;
		case GROUP_CALLLOG:
			rId = R.string.calllog_text;
			break;
		case GROUP_MMS:
			rId = R.string.mms_text;
			break;
		case GROUP_CALENDAR:
			rId = R.string.calendar_text;
			break;
		case GROUP_APP:
			rId = R.string.navigation_app;
			break;
		case GROUP_APP_DATA:
			rId = R.string.app_and_data;
			break;
		}
    	return rId;
    }
    
    /**
     * 获取分组控件
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled view is reused only when its root id matches this group's kind. Otherwise the
        // layout for this group is inflated without a parent.
        if(convertView==null || convertView.getId() != getGroupId(groupPosition)) {
            convertView = mInflater.inflate(getGroupRes(groupPosition), null);
        }
        // A fresh holder on every bind; it is not stored as a view tag, so the views are looked up
        // each time.
        GroupHolder holder = new GroupHolder();
        if(showGroupCode[groupPosition]==GROUP_APP 
        		|| showGroupCode[groupPosition]==GROUP_APP_DATA) {//应用和应用数据分组显示展开图标
            // In the expandable group layout, item_checkbox is the arrow ImageView. In
            // v4_onekey_row the same id is a CheckBox (see initGroupView).
            holder.setExpandImage((ImageView)convertView.findViewById(R.id.item_checkbox));//设置展开项的小图标
        }

        if (holder.getExpandImage() != null) {
            if (isExpanded) {
                holder.getExpandImage().setBackgroundResource(R.drawable.v4_arrow_up_gray);//点击展开的时候，小图标朝上
            } else {
                holder.getExpandImage().setBackgroundResource(R.drawable.v4_arrow_down_gray);//未点击展开的时候，小图标朝下
            }
        }
        // Runs after the arrow is set and fills the name, counts and loading or error state.
        initGroupView(groupPosition, convertView);//初始化分组控件及数据
        return convertView;
    }

    public NoChildGroupHolder initGroupView(int groupPosition, View v){
    	NoChildGroupHolder holder = new NoChildGroupHolder();
    	// The hint layout is left as inflated, with no name, tag or checkbox set.
    	if(!Config.isCalllogEnabled()&&showGroupCode[groupPosition] == GROUP_CALLLOG)
    		return holder;
        holder.setRowLayout((RelativeLayout)v.findViewById(R.id.item_row));    //分组的panel，用于完成选择事件的传入
        holder.setGroupText((TextView)v.findViewById(R.id.item_count));  //分组的item包含的item的语句的TextView
        holder.setGroupSlectText((TextView)v.findViewById(R.id.item_select_count));  //描述分组中被选择的item的总数的语句的TextView
        holder.setGroupName((TextView)v.findViewById(R.id.item_name));
        holder.getGroupName().setText(getGroupName(groupPosition));
        // Codes below GROUP_APP are the five data categories. Only they get the position tag that
        // click handlers read, and a checkbox mirroring hasCheckeds.
        if(showGroupCode[groupPosition] < GROUP_APP) {
            holder.getRowLayout().setTag(groupPosition);    //非应用分组设置分组索引作为TAG
            holder.setSelectCheckBox((CheckBox)v.findViewById(R.id.item_checkbox));  //分组panel前面的图片
        	holder.getSelectCheckBox().setChecked(hasCheckeds[showGroupCode[groupPosition]]);
        } else if(showGroupCode[groupPosition] == GROUP_APP) {     //处理应用那一项
	    	if(appList == null){	//若应用为空，item总数和选择数都显示为0
				holder.getGroupText().setText(mContext.getString(R.string.app_selected, 0));
				holder.getGroupSlectText().setText(mContext.getString(R.string.app_count_selected, 0));
			}else{
				// Counts selected apps for the "selected" text; the total shown is the list size.
				int hasCheckedCount = 0;
				for(LocalAppInfo info : appList){	//遍历应用列表，如果应用列表存在，则对选择项总数进行计数
					if(info.isSelected()){
						hasCheckedCount++;
					}
				}
				holder.getGroupText().setText(mContext.getString(R.string.app_selected, appList.size()));    //设置分组包含的item条数
				holder.getGroupSlectText().setText(mContext.getString(R.string.app_count_selected, hasCheckedCount)); //设置总选择数目
			}
	    	// Shows spinner, content or error according to appState. The next block can override
	    	// the loading case.
	    	updateAppView(v, appState);  
	    	// On a first load (appRetryCount 0), a DATA_LOADING row hides the spinner and shows
	    	// the selected text and checkbox, while the count text stays hidden. After any
	    	// reloadApp call the spinner from updateAppView stays.
	    	if(appState == DATA_LOADING && appRetryCount == 0){
	    		v.findViewById(R.id.item_loading).setVisibility(View.GONE);
	    		holder.getGroupSlectText().setVisibility(View.VISIBLE);
        		v.findViewById(R.id.item_checkbox).setVisibility(View.VISIBLE);
	    	}
	    } else if(showGroupCode[groupPosition] == GROUP_APP_DATA) {
	    	// A null list shows 0 for both the total and the selected count.
	    	if(appDataList == null){
				holder.getGroupText().setText(mContext.getString(R.string.app_selected, 0));
				holder.getGroupSlectText().setText(mContext.getString(R.string.app_count_selected, 0));
			}else{
				// Same counting as the app group, over appDataList.
				int hasCheckedCount = 0;
				for(LocalAppInfo info : appDataList){
					if(info.isSelected()){
						hasCheckedCount++;
					}
				}
				holder.getGroupText().setText(mContext.getString(R.string.app_selected, appDataList.size()));
				holder.getGroupSlectText().setText(mContext.getString(R.string.app_count_selected, hasCheckedCount));
			}
	    	// Same state handling as the app group, driven by appDataState and appDataRetryCount.
	    	updateAppView(v, appDataState); 
	    	if(appDataState == DATA_LOADING && appDataRetryCount == 0){//应用数据首次加载中
	    		v.findViewById(R.id.item_loading).setVisibility(View.GONE);    //隐藏loading图标，显示文字描述和checkbox
	    		holder.getGroupSlectText().setVisibility(View.VISIBLE);
        		v.findViewById(R.id.item_checkbox).setVisibility(View.VISIBLE);
	    	}
	    }
        return holder;
    }
    
    /**
     * Toggles the visibility of the count texts, checkbox, spinner and error text for one
     * expandable group row according to one of the DATA_ or SDCARD_ERROR states.
     */
    private void updateAppView(View v, int state){
    	View selectText = v.findViewById(R.id.item_select_count);
    	View checkBox = v.findViewById(R.id.item_checkbox);
    	View groupText = v.findViewById(R.id.item_count);
    	View loading = v.findViewById(R.id.item_loading);
    	TextView error = (TextView)v.findViewById(R.id.item_error);
    	// The error text is always the needs-root message, whichever state is shown.
    	error.setText(R.string.sdcard_backup_needroot);
    	switch(state){
    	case DATA_LOADING:
    		selectText.setVisibility(View.GONE);
		    checkBox.setVisibility(View.GONE);
		    groupText.setVisibility(View.GONE);
		    error.setVisibility(View.GONE);
    		loading.setVisibility(View.VISIBLE);    //显示loading动画，并且TextView和CheckBox都设置为Gone，进入加载loading的状态
    		break;
    	case DATA_FINISH:
    	// The default shares the DATA_FINISH branch, so any unrecognised state shows the normal
    	// content.
    	default:
    		selectText.setVisibility(View.VISIBLE);
    		checkBox.setVisibility(View.VISIBLE);
    		groupText.setVisibility(View.VISIBLE);
    		error.setVisibility(View.GONE);
    		loading.setVisibility(View.GONE);
    		break;
    	case DATA_ERROR:
    		selectText.setVisibility(View.GONE);
    		checkBox.setVisibility(View.GONE);
    		groupText.setVisibility(View.GONE);
    		loading.setVisibility(View.GONE);
    		error.setVisibility(View.VISIBLE);
    		// Tapping the error opens HowToRootActivity. OperationEnableTimer gates the tap, so
    		// taps while it is disabled do nothing.
    		error.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				if(!OperationEnableTimer.isEnable()){//点击频率检查
    					 return;
    		         }
    				OperationEnableTimer.disableOperation();
    				mContext.startActivity(new Intent(mContext,HowToRootActivity.class));
    			}
    		});
    		break;
    	// Every element of the row is hidden in this state, including the error text.
    	case SDCARD_ERROR:
    		selectText.setVisibility(View.GONE);
    		checkBox.setVisibility(View.GONE);
    		groupText.setVisibility(View.GONE);
    		loading.setVisibility(View.GONE);
    		error.setVisibility(View.GONE);
    		error.setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View v) {
    				if(!OperationEnableTimer.isEnable()){//点击频率检查
   					 return;
   		         }
   				OperationEnableTimer.disableOperation();
   				mContext.startActivity(new Intent(mContext,HowToRootActivity.class));
    			}
    		});
    		break;
    	}
    }
    
    /**
     * Reloads only from DATA_ERROR, but the counter rises on every call. This ends the first-load
     * override in initGroupView, so a later loading state shows the spinner.
     */
    public void reloadApp() {
        if(appState == DATA_ERROR) loadApp();
        appRetryCount ++;
        notifyDataSetChanged();
    }

    /**
     * Same flow as reloadApp for the app-data group.
     */
    public void reloadAppData(){
    	if(appDataState== SDcardAppExpandableAdatper.DATA_ERROR)loadAppData();
    	appDataRetryCount++;
    	notifyDataSetChanged();
    }
    
    
    //显示孩子的具体内容，即，应用的图标，名字，大小（一个Group里面可能有多个应用，每个应用都有个独立的控件），
    //第一个子项为全选行，可单独控制全选框
    //点击展开后，呈现的内容，包括选择全部，和应用中选择项是否被选中的对应的文字描述的显示
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
        ViewGroup parent) {
        // Only the select-all row's checkbox and layout, and the item rows' widgets, are filled
        // in. Children of other groups return convertView unchanged.
        final ChildHolder holder = new ChildHolder();
        if(showGroupCode[groupPosition]==GROUP_APP || showGroupCode[groupPosition] ==GROUP_APP_DATA) {
        	if(childPosition==0) {//childPosition==0 第一个子项为全选行
                // A recycled view is reused only if it is already a select-all row; an item row in
                // that slot is replaced.
                if(convertView==null || convertView.getId() != R.id.select_all_row) {
                    convertView = mInflater.inflate(R.layout.v4_onekey_frist_item, null);//第一个子项使用全选行的布局
                }
                TextView groupItemText = (TextView)convertView.findViewById(R.id.group_title);
                groupItemText.setVisibility(View.GONE);
                holder.appCheckBox = (CheckBox)convertView.findViewById(R.id.group_all_checkbox);//全选那一行的CheckBox
                // Mirrors whether every item of this group is selected.
                holder.appCheckBox.setChecked(hasCheckAll(groupPosition));//若子项全部被选中，则全选框被选中
                holder.itemLayout = convertView.findViewById(R.id.select_all_row);
                // A new listener on each bind carries this group's position and checkbox.
                holder.itemLayout.setOnClickListener(new SelectAllListener(groupPosition,holder.appCheckBox));
            } else {    //除了全选那一栏以外的其他的列
        		// Item rows need the v4_onekey_app_item layout; a recycled select-all row is
        		// replaced.
        		if(convertView==null || convertView.getId() != R.id.item_layout) {
                    convertView = mInflater.inflate(R.layout.v4_onekey_app_item, null);//这个是非首项的Group 中的列的显示format
                }
                holder.itemLayout = (RelativeLayout)convertView.findViewById(R.id.item_layout);   //对应的是具体点击事件实现的控件
                holder.appCheckBox = (CheckBox)convertView.findViewById(R.id.app_checkbox);  //对应单独的子项的CheckBox
                holder.appButton = (TextView)convertView.findViewById(R.id.app_btn);
                holder.appName = (TextView)convertView.findViewById(R.id.app_name); //子项的 应用名
                holder.appIcon = (ImageView)convertView.findViewById(R.id.app_icon);//子项前面的应用图标
                holder.appVersion = (TextView)convertView.findViewById(R.id.app_version);//子项后面的应用的版本号
                holder.appSize = (TextView)convertView.findViewById(R.id.app_size);//子项后面的具体应用大小值
                holder.appDataSize = (TextView)convertView.findViewById(R.id.app_data_size);//只有应用数据那一列会显示这列，显示应用数据尺寸
                LocalAppInfo info = getChild(groupPosition, childPosition);
                // Tries the label and icon from the app's own resources. Any exception falls back
                // to the stored name and icon; a null fallback icon leaves the previous drawable.
                try{
                	holder.appName.setText(info.getResources().getText(info.getAppInfo().labelRes));
                	holder.appIcon.setImageDrawable(info.getResources().getDrawable(info.getAppInfo().icon));
                }catch(Exception e){
                	holder.appName.setText(getChild(groupPosition, childPosition).getName());
                	Drawable d = getChild(groupPosition, childPosition).getIcon(convertView.getContext());
                	if(d!=null){
                		holder.appIcon.setImageDrawable(d);
                	}
                }
                holder.appVersion.setText(mContext.getResources().getString(R.string.app_recommend_version, getChild(groupPosition, childPosition).getVersionName()));
                // The formatted size is followed by a literal "MB" suffix.
                holder.appSize.setText(mContext.getResources().getString(R.string.app_recommend_size, LocalAppUtils.getMBSize(getChild(groupPosition, childPosition).getSize()))+"MB");
                if(showGroupCode[groupPosition]==GROUP_APP){
                	
                    // Same item as getChild returns for this position, read directly from appList.
                    LocalAppInfo appInfo = appList.get(getAppPosition(childPosition));
                	// Install status 1 shows a button instead of a checkbox, and this branch clears
                	// the click listener a recycled row may still carry.
                	if(1==appInfo.getInstallStatus()){//该安装状态下不可选择，显示按钮
                		holder.appCheckBox.setVisibility(View.GONE);
                		holder.appButton.setVisibility(View.VISIBLE);
                		holder.itemLayout.setOnClickListener(null);
                	}else{
                		
                		// Captured at bind time and used by the listener. Every click ends in
                		// notifyDataSetChanged, which rebinds the row with a fresh value.
                		final boolean checked = appInfo.isSelected();
                        holder.appCheckBox.setChecked(checked);//若被选中，为返回真
                        holder.appButton.setVisibility(View.GONE);
                		holder.appCheckBox.setVisibility(View.VISIBLE);
                		// The click goes on the whole row layout; the checkbox is updated from
                		// inside the handler.
                		holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                			
                			@Override
                			public void onClick(View v) {
                				CheckBox checkBox = (CheckBox)v.findViewById(R.id.app_checkbox);//从click事件中传入的view中获取 CheckBox Control
                				LocalAppInfo appInfo = appList.get(getAppPosition(childPosition));//获取当前子项(App)
                				
                				// Adds the size when selecting and subtracts it when deselecting,
                				// before the limit test.
                				if(!checked){//判断当前是否被选中
                					selectedAppSize += appInfo.getMBSize();
                				}else{
                					selectedAppSize -= appInfo.getMBSize();
                				}
                				// Deselecting always succeeds. Selecting succeeds only while the
                				// new total stays below the limit. With a 500 limit, a 450 total
                				// and an 80 MB item, the total becomes 530; the toast shows and
                				// the total returns to 450.
                				if(checked || selectedAppSize < sdcardAvailable){//选中size小于sdcard size
                					appList.get(getAppPosition(childPosition)).setSelected(!checked);
                					checkBox.setChecked(!checked);
                				}else{
                					ToastUtil.showMessage(mContext, getSdcardFullString());
                					selectedAppSize -= appInfo.getMBSize();
                				}
                				
                				//更新全选状态
                				hasCheckAll(groupPosition);
                				// Rebinding refreshes the select-all box and the group's selected
                				// count.
                				notifyDataSetChanged();
                			}
                		});
	                }
                	// The data-size line is shown only for app-data rows.
                	holder.appDataSize.setVisibility(View.GONE);
                }else{//应用数据那一列
                	// Snapshot used by the listener below, refreshed by the rebind after each
                	// click.
                	final boolean checked = appDataList.get(getAppPosition(childPosition)).isSelected();
                	LocalAppInfo dataInfo = appDataList.get(getAppPosition(childPosition));
                	holder.appCheckBox.setChecked(checked);
                	holder.appDataSize.setVisibility(View.VISIBLE);
                	// Shows the app's data size converted to a larger unit with 2 as the second
                	// argument.
                	holder.appDataSize.setText(mContext.getString(R.string.app_data_size_text, Devices.toLargeUnit(dataInfo.getAppDataSize(), 2)));
                    // Same limit test as an app row, applied to appDataList and the same shared
                    // selectedAppSize total.
                    holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
        					
                            CheckBox checkBox = (CheckBox)v.findViewById(R.id.app_checkbox);
                            LocalAppInfo appDataInfo = appDataList.get(getAppPosition(childPosition));//获取当前子项(App包含的数据)
                            
                            if(!checked){//判断当前是否被选中
                            	selectedAppSize += appDataInfo.getMBSize();
                            }else{
                            	selectedAppSize -= appDataInfo.getMBSize();
                            }
                            // Deselecting always succeeds; selecting must keep the shared total
                            // below the limit.
                            if(checked || selectedAppSize < sdcardAvailable){//选中size小于sdcard size
                            	appDataList.get(getAppPosition(childPosition)).setSelected(!checked);
                            	checkBox.setChecked(!checked);
                            }else{
                            	ToastUtil.showMessage(mContext, getSdcardFullString());
                            	selectedAppSize -= appDataInfo.getMBSize();
                            }

                            //更新全选状态 或者 取消全选
                            hasCheckAll(groupPosition);
                            // Rebinding refreshes the select-all box and the selected count for
                            // this group.
                            notifyDataSetChanged();
                        }
                    });
                }
            }
        }
        return convertView;
    }

    /**
     * 获取选择的app数据
     * @return
     */
    public List<AppInfo> getSelectedAppData() {
        // Returns null for a null list; otherwise a new list, empty when nothing is selected.
        if (appDataList == null) {
            return null;
        }
        List<AppInfo> appInfoList = new ArrayList<AppInfo>();
        for (LocalAppInfo appInfo : appDataList) {
            if(appInfo.isSelected()) appInfoList.add(appInfo);
        }
        return appInfoList;
    }

    /**
     * Same contract as getSelectedAppData, over appList.
     */
    public List<AppInfo> getSelectedApp() {
    	if (appList == null) {
    		return null;
    	}
    	List<AppInfo> appInfoList=new ArrayList<AppInfo>();
    	for (LocalAppInfo appInfo : appList) {
    		if(appInfo.isSelected())
    			appInfoList.add(appInfo);
    	}
    	return appInfoList;
    }

    /**
     * Selected app-data entries come first. Selected apps are then added unless an equal entry is
     * already present, so an app selected in both groups appears once.
     */
    public List<AppInfo> getSelectedAppAndData(){
    	List<AppInfo> applist=new ArrayList<AppInfo>();
    	List<AppInfo> datalist=getSelectedAppData();//選擇的app data
    	if(datalist!=null)
    		applist.addAll(datalist);
    	List<AppInfo> list=getSelectedApp();//選擇的app
    	if(list!=null)
    	for(AppInfo info:list){
    		if(!applist.contains(info)){
    			applist.add(info);
    		}
    	}
    	return applist;
    }
    
    /**
     * 获取当前分组选择状态
     * @return
     */
    public boolean[] getHasChecked(){
    	// Recomputes the GROUP_APP and GROUP_APP_DATA flags from the item selections before
    	// returning the shared array.
    	List<AppInfo> appList = getSelectedApp();
    	if(appList != null && appList.size() > 0){
    		hasCheckeds[GROUP_APP] = true;
    	}else{
    		hasCheckeds[GROUP_APP] = false;
    	}
    	
    	appList = getSelectedAppData();
    	if(appList != null && appList.size() > 0){
    		hasCheckeds[GROUP_APP_DATA] = true;
    	}else{
    		hasCheckeds[GROUP_APP_DATA] = false;
    	}
    	return hasCheckeds;
    }
    
    /**
     * 是否有选择项
     * @return
     */
    public boolean isItemSelected(){
    	// True as soon as any flag is set; then the app items themselves are checked.
    	boolean[] hasCheckeds = getHasChecked();
    	for(boolean b:hasCheckeds){
    		if(b){
	    		return true;
	    	}
    	}
    	//单独判断应用列表中是否有子项被选中
    	if(appList==null)return false;
    	for (LocalAppInfo appInfo : appList) {
    		if(appInfo.isSelected()){
    			return true;
    		}
    	}
    	return false;
    }
    /**
     * 清空选择值
     */
    public void clearCheckState(){
    	// Clears item flags in both lists and replaces hasCheckeds with seven false entries, one
    	// per code in GROUP_ALL.
    	selectAppChange(false);
    	if (appDataList != null) {
    		for (LocalAppInfo info : appDataList) {
    			info.setSelected(false);
    		}
    	}
    	hasCheckeds = new boolean[]{
    			false,
    			false,
    			false,
    			false,
    			false,
    			false,
    			false,
    	};
    	// Rebinding unchecks every group checkbox and select-all box.
    	notifyDataSetChanged();
    }


    /**
     * One of the DATA_ constants or SDCARD_ERROR. The field default of 0 equals DATA_LOADING.
     */
    protected int appState;
    /**
     * Same range as appState; read by initGroupView for the app-data group row.
     */
    protected int appDataState;
	
    /**
     * Holds an item row's widgets for a single bind; getChildView creates one per call.
     */
    protected static class ChildHolder{
        private View itemLayout;
        private CheckBox appCheckBox;   //App的checkbox，用于单独控制是否被选中
        private TextView appButton;
        private TextView appName;   //app的应用名
        private ImageView appIcon;  //app的图标
        private TextView appVersion;    //app的版本号
        private TextView appSize;   //app的尺寸
        /**
         * Shown only for app-data rows; app rows hide it.
         */
        public TextView appDataSize;

    }
    
    /**
     * The widgets of a group row; only the fields that suit the group's kind are filled.
     */
    protected static class NoChildGroupHolder{
    	/**
    	 * Row panel whose tag is the display position on data-category rows, read by the click
    	 * handlers.
    	 */
    	private RelativeLayout rowLayout;
        /**
         * Set only for data-category groups, where it mirrors hasCheckeds.
         */
        private CheckBox selectCheckBox;
        private TextView groupText;
        private TextView groupSlectText;
        /**
         * The category name, set from getGroupName.
         */
        private TextView groupName;
		public TextView getGroupName() {
			return groupName;
		}
		public void setGroupName(TextView groupName) {
			this.groupName = groupName;
		}
		public RelativeLayout getRowLayout() {
			return rowLayout;
		}
		public void setRowLayout(RelativeLayout rowLayout) {
			this.rowLayout = rowLayout;
		}
		public CheckBox getSelectCheckBox() {
			return selectCheckBox;
		}
		public void setSelectCheckBox(CheckBox selectCheckBox) {
			this.selectCheckBox = selectCheckBox;
		}
		public TextView getGroupText() {
			return groupText;
		}
		public void setGroupText(TextView groupText) {
			this.groupText = groupText;
		}
		public TextView getGroupSlectText() {
			return groupSlectText;
		}
		public void setGroupSlectText(TextView groupSlectText) {
			this.groupSlectText = groupSlectText;
		}
		
    }

    //group 展开小图标
    public static class GroupHolder {
        /**
         * The expand arrow; it stays null for data-category groups, which have no arrow.
         */
        private ImageView expandImage;
		public void setExpandImage(ImageView expandImage) {
			this.expandImage = expandImage;
		}
		public ImageView getExpandImage() {
			return expandImage;
		}
    }

    @Override
    public boolean hasStableIds() {
        // Ids are not stable, since getChildId gives 0 for every child.
        return false;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Every child has id 0.
        return 0;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are never selectable; row click listeners handle taps.
        return false;
    }

    /**
     * Select-all handler for the two expandable groups. It toggles every item of its group and
     * rebuilds selectedAppSize.
     */
    protected class SelectAllListener implements View.OnClickListener{
    	
    	/**
    	 * The select-all checkbox of the row this listener was bound to, updated after the toggle.
    	 */
    	private CheckBox checkBox;
    	private int groupPosition;
    	
		
		/**
		 * Bound anew on every bind of the select-all row.
		 */
		public SelectAllListener(int groupPosition,CheckBox checkBox){
			this.checkBox = checkBox;
			this.groupPosition = groupPosition;
		}
		
		@Override
		public void onClick(View view) {
	        // Select-all recounts this group on top of the other group's selected sizes.
	        // Deselecting all leaves only the other group's sizes in the total.
	        double previousSize = selectedAppSize;
	        // Starts the total from the other group's selected items. For the app group, with 120
	        // MB of app data selected, the loop below begins adding app sizes at 120.
	        selectedAppSize = selectedSizeOf(showGroupCode[groupPosition] == GROUP_APP ? appDataList : appList);
			// Decides the direction: a fully selected group is cleared, otherwise every item is
			// selected.
			boolean hasCheck = hasCheckAll(groupPosition);
            if(hasCheck) {
	            //取消全选
	            selectChange(groupPosition, false);
	        } else {
	        	//全选
	        	 if(showGroupCode[groupPosition] == GROUP_APP) {
	        		 // The sum counts every app, whether or not it was already selected.
	        		 for (LocalAppInfo appInfo : appList) {
	        			 selectedAppSize += appInfo.getMBSize();
	                     // The first item that brings the sum to the limit aborts the whole
	                     // select-all, so no item gets selected and the total is restored.
	                     // With 500 MB usable and items of 200, 250 and 100, the sums run 200,
	                     // 450, 550, and the third one aborts.
	                     if(selectedAppSize >= sdcardAvailable) {
		                	 selectedAppSize = previousSize;
	                         ToastUtil.showMessage(mContext, getSdcardFullString());
	                         return;
	                     }
		        	 }
				} else if (showGroupCode[groupPosition] == GROUP_APP_DATA) {
					for (LocalAppInfo appInfo : appDataList) {
						selectedAppSize += appInfo.getMBSize();
						// Same abort rule as the app loop: selectedAppSize is restored and nothing
						// is selected.
						if(selectedAppSize >= sdcardAvailable) {
		                	 selectedAppSize = previousSize;
	                         ToastUtil.showMessage(mContext, getSdcardFullString());
	                         return;
	                     }
					}
				}
	        	 // Reached only when every item fitted; the total now includes the whole group.
	        	 selectChange(groupPosition, true);
	        }
			// Re-reads the state, so the box is unchecked after deselecting and checked after a
			// full select.
			checkBox.setChecked(hasCheckAll(groupPosition));
			notifyDataSetChanged();
		}
    }
    
    /**
     * Stores the new app state; with refresh false the rows show it only at the next rebind.
     */
    public void setAppState(int appState, boolean refresh){
    	this.appState = appState;
    	if(refresh)notifyDataSetChanged();
    }
    
    public int getAppState(){
    	return appState;
    }
    
    /**
     * Same as setAppState, for the app-data group.
     */
    public void setAppDataState(int appDataState, boolean refresh){
        this.appDataState = appDataState;
        if(refresh)notifyDataSetChanged();
    }
    
    public int getAppDataState(){
    	return appDataState;
    }

    /**
     * Null or empty returns true. Otherwise the string is parsed: "0" gives true and "5" gives
     * false. Non-numeric text throws NumberFormatException.
     */
    public boolean isLessEqualZero(String item) {
        if(item==null||item.length()==0) return true;
        return Integer.parseInt(item)<1;
    }

    /**
     * Toggles the tapped category's flag, then reverts it if the needed permission is missing.
     * Reverting happens only when switching on, so switching off never checks.
     */
    public void onGroupClick(View view) {
        View rowLayout = view.findViewById(R.id.item_row);    //item行
        if(rowLayout.getTag() instanceof Integer) {//通过点击行的TAG获取分组索引
            Integer position = (Integer) rowLayout.getTag();//分组索引
            if(position!=null) {
                int code = showGroupCode[position];
                hasCheckeds[code] = !hasCheckeds[code];//切换选中状态
                // When restoring SMS or MMS, turning the group on needs default-SMS-app access.
                // Without it the check prompt starts and the flag goes back to false.
                if(isRestore && (showGroupCode[position]==SDcardAppExpandableAdatper.GROUP_MMS
            			|| showGroupCode[position]==SDcardAppExpandableAdatper.GROUP_SMS)){
            		if(hasCheckeds[code]){
            			if(!DefaultSMSUtil.hasWriteSMSPermission()){//没有默认短信权限
            				SmsUtil.checkDefaultSmsApplication(mContext);//点击检查
            				hasCheckeds[code] = false;
            			}
            		}
            	}
                // Backup of SMS or MMS needs read access. Without it a tip is shown and the flag
                // reverts.
                if(!isRestore && (showGroupCode[position]==SDcardAppExpandableAdatper.GROUP_MMS
                        || showGroupCode[position]==SDcardAppExpandableAdatper.GROUP_SMS)){//6.0权限管控
                    if(hasCheckeds[code]){//选中检查权限是否获得
                        if(!PermissionHelper.isSmsCanRead(mContext)){
                            showPermissionTip(mContext.getString(R.string.backup_sms));
                            hasCheckeds[code] = false;
                        }
                    }
                }
                // Contact backup needs contact read access, or the flag reverts after a tip.
                if(!isRestore && showGroupCode[position] == SDcardAppExpandableAdatper.GROUP_CONTACT && hasCheckeds[code]) {
                    if(!PermissionHelper.isContactCanRead(mContext)) {
                        showPermissionTip(mContext.getString(R.string.contact_backup_title));
                        hasCheckeds[code] = false;
                    }
                }
                // Call log backup needs read access to the call log.
                if(!isRestore && showGroupCode[position] == SDcardAppExpandableAdatper.GROUP_CALLLOG && hasCheckeds[code]) {
                    if(!PermissionHelper.isCalllogCanRead(mContext)) {
                        showPermissionTip(mContext.getString(R.string.calllog_backup_title));
                        hasCheckeds[code] = false;
                    }
                }
                // Calendar backup checks the READ_CALENDAR runtime permission.
                if(!isRestore && showGroupCode[position] == SDcardAppExpandableAdatper.GROUP_CALENDAR && hasCheckeds[code]) {
                    if(!PermissionUtil.checkPermissionGranted(mContext,Manifest.permission.READ_CALENDAR)) {
                        showPermissionTip(mContext.getString(R.string.backup_calendar));
                        hasCheckeds[code] = false;
                    }
                }
                // Contact restore needs contact write access.
                if(isRestore && showGroupCode[position] == SDcardAppExpandableAdatper.GROUP_CONTACT && hasCheckeds[code]) {
                    if(!PermissionHelper.isContactCanWrite(mContext)) {
                        showPermissionTip(mContext.getString(R.string.contact_restore_title));
                        hasCheckeds[code] = false;
                    }
                }
                // Call log restore needs write access to the call log.
                if(isRestore && showGroupCode[position] == SDcardAppExpandableAdatper.GROUP_CALLLOG && hasCheckeds[code]) {
                    if(!PermissionHelper.isCalllogCanWrite(mContext)) {
                        showPermissionTip(mContext.getString(R.string.calllog_restore_title));
                        hasCheckeds[code] = false;
                    }
                }
                // Calendar restore checks the WRITE_CALENDAR runtime permission.
                if(isRestore && showGroupCode[position] == SDcardAppExpandableAdatper.GROUP_CALENDAR && hasCheckeds[code]) {
                    if(!PermissionUtil.checkPermissionGranted(mContext,Manifest.permission.WRITE_CALENDAR)) {
                        showPermissionTip(mContext.getString(R.string.restore_calendar));
                        hasCheckeds[code] = false;
                    }
                }
            }
        }
        // Runs even when the tag was missing, so the rows always reread hasCheckeds.
        notifyDataSetChanged();
    }

    /**
     * Subclasses can override this to change how the permission tip is shown.
     */
    protected  void showPermissionTip(String tip) {
	    PermissionUtil.showPermissionTip(mContext,tip);
    }

    /**
     * The string id for the toast shown when a selection would exceed the limit; subclasses can
     * return another.
     */
    protected int getSdcardFullString() {
    	return R.string.sdcard_not_enough_space;
    }

    /**
     * Sums the MB size of selected items only; a null list gives 0.
     */
    private double selectedSizeOf(List<LocalAppInfo> list) {
    	double size = 0;
    	if (list != null) {
    		for (LocalAppInfo info : list) {
    			if (info.isSelected()) {
    				size += info.getMBSize();
    			}
    		}
    	}
    	return size;
    }

    /**
     * Implemented by subclasses; reloadApp calls it only when appState is DATA_ERROR.
     */
    protected abstract void loadApp();
    /**
     * Implemented by subclasses; reloadAppData calls it only when appDataState is DATA_ERROR.
     */
    protected abstract void loadAppData();
}
