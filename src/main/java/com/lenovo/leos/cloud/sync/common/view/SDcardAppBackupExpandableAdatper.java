/*
 * Drives the SD-card backup list, with groups for contacts, SMS, call log, an optional calendar,
 * apps and app data, each with a check flag. The constructor picks the default checks and the
 * visible groups, then starts three background loads: local item counts, installed apps, and apps
 * with data on rooted devices. Each load stores its result and refreshes the list on the UI
 * thread. The counts also decide whether a group is checked and enabled. showGroupCode maps a
 * visible position to the fixed group index that hasCheckeds uses.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.view.View;

import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager.AppManager;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager.AppManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.RootUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.sync.calendar.util.CalendarUtil;
import com.lenovo.leos.cloud.sync.calllog.util.CalllogUtil;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.contact.util.ContactUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SDcardAppBackupExpandableAdatper extends SDcardAppExpandableAdatper {

	public SDcardAppBackupExpandableAdatper(Context context,
                                            List<LocalAppInfo> appList,List<LocalAppInfo> appDataList) {
		super(context, appList,appDataList);
		// Default checks: contacts, SMS and call log on, calendar only when it is shown, and the
		// app groups off. The worker started below later unchecks any group with no local data.
		hasCheckeds = new boolean[GROUP_ALL.length];
		// Indexes up to 6 are written, so GROUP_ALL must have at least seven entries.
		hasCheckeds[0] = true;
		hasCheckeds[1] = true;
		hasCheckeds[2] = true;
		hasCheckeds[3] = false;
		hasCheckeds[4] = showCalendar;
		hasCheckeds[5] = false;
		hasCheckeds[6] = false;
		if(showCalendar){
			// Group 3 is never listed, so it is never shown and stays unchecked; position 3 maps
			// to calendar (4) here but to apps (5) in the list without calendar.
			showGroupCode = new int[]{0,1,2,4,5,6};
		}else{
			showGroupCode = new int[]{0,1,2,5,6};
		}
		// The flags set above are only defaults until updateNumber's worker overwrites them from
		// the real counts.
		updateNumber();
		loadApp();
		loadAppData();
	}
	
	/**
	 * Takes a visible position, not a group index; e.g. position 3 with calendar shown reads
	 * calendarLocalNumber.
	 */
	public boolean isEnable(int groupPosition){
		boolean result = true;
		int group = showGroupCode[groupPosition];
		// app groups (5, 6) are always enabled
		if(group != 5 && group != 6){
			String number = null;
			switch(group){
			case 0 : number = contactLocalNumber;break;
			case 1 : number = smsLocalNumber;break;
			case 2 : number = calllogLocalNumber;break;
			case 4 : number = calendarLocalNumber;break;
			default : break;
			}
			if(isLessEqualZero(number)){
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Counts are kept as strings and stay null until updateNumber's worker fills them in.
	 */
	String contactLocalNumber = null;
	String calllogLocalNumber=null;//通话记录
	String smsLocalNumber = null;
	String calendarLocalNumber = null;
	
	/**
	 * Each count is queried and then sets its own group's check flag; the list is refreshed once,
	 * after the last query.
	 */
	private void updateNumber(){
		Thread thread = new Thread(new Runnable() {
			public void run() {
				calllogLocalNumber = CalllogUtil.doQueryLocalCalllogNumber(mContext);
				hasCheckeds[2] = !(isLessEqualZero(calllogLocalNumber));
				smsLocalNumber = SmsUtil.doQueryLocalSmsNumber();
				hasCheckeds[1] = !(isLessEqualZero(smsLocalNumber));

				contactLocalNumber = ContactUtil.doQueryLocalContactNumber(mContext);
				hasCheckeds[0] = !(isLessEqualZero(contactLocalNumber));

                if(showCalendar) {
                    calendarLocalNumber = CalendarUtil.doQueryLocalCalendarNumber(mContext);
                    hasCheckeds[4] = !(isLessEqualZero(calendarLocalNumber));
                }

				ThreadUtil.runOnUiThread(new Runnable() {
					public void run() {
						notifyDataSetChanged();
					}
				});
			}
		});
		thread.start();
	}
	
	@Override
	public NoChildGroupHolder initGroupView(int groupPosition,View convertView){
		final NoChildGroupHolder tempGroupHolder = super.initGroupView(groupPosition,convertView);
		// When call log is disabled in Config, group 2 keeps whatever text the base class set.
		if(Config.isCalllogEnabled() || showGroupCode[groupPosition] != 2){
			switch(showGroupCode[groupPosition]){
			// A loaded count of "12" shows "(12)", and a count not yet loaded shows an empty
			// string.
			case 0 : tempGroupHolder.getGroupText().setText(contactLocalNumber == null ? "" : "(" + contactLocalNumber + ")");break;
			case 1 : tempGroupHolder.getGroupText().setText(smsLocalNumber == null ? "" : "(" + smsLocalNumber + ")");break;
			case 2 : tempGroupHolder.getGroupText().setText(calllogLocalNumber == null ? "" : "(" + calllogLocalNumber + ")");break;
			case 4 : tempGroupHolder.getGroupText().setText(calendarLocalNumber == null ? "" : "(" + calendarLocalNumber + ")");break;
			default : break;
			}
		}

		return tempGroupHolder;
	}
	
	@Override
	protected void loadApp() {
		// The app group is marked as loading before the worker starts.
		setAppState(0, true);
		ThreadUtil.runOnNewThread(new Runnable() {
			public void run() {
				
				AppManager appManager = new AppManagerImpl(new HttpRequestMachine());
				List<AppInfo> appInfoList;
				try {
					// The false argument here is the only difference from the app-data query,
					// which passes true.
					appInfoList = appManager.queryLocalAppList(false);
					final List<LocalAppInfo> appLists = convert2LocalApp(appInfoList);
					ThreadUtil.runOnUiThread(new Runnable() {
						public void run() {
							appList = appLists;
							setAppState(1, false);
							notifyDataSetChanged();
						}
					});
				} catch (IOException e) {
					LogUtil.e(e);
				}
			}
		});
	}

	@Override
	protected void loadAppData() {
		setAppDataState(0, true);
		ThreadUtil.runOnNewThread(new Runnable() {
			public void run() {
				
				// Unrooted devices skip the query and end in state 2. A query failure ends in
				// state 3.
				final boolean isRoot = RootUtils.getInstance().isRooted();
				List<LocalAppInfo> loaded = null;
				boolean failed = false;
				if(isRoot){
					AppManager appManager = new AppManagerImpl(new HttpRequestMachine());
					List<AppInfo> appDataInfoList;
					try {
						appDataInfoList = appManager.queryLocalAppList(true);
						loaded = convert2LocalApp(appDataInfoList);
					} catch (IOException e) {
						LogUtil.e(e);
						failed = true;
					}
				}
				// Copied into final locals because the UI-thread Runnable captures them.
				final List<LocalAppInfo> appDatas = loaded;
				final boolean queryFailed = failed;
				ThreadUtil.runOnUiThread(new Runnable() {
					public void run() {
						// Like appList, this list is assigned on the UI thread.
						if(appDatas != null){
							appDataList = appDatas;
						}
						setAppDataState(1, false);
						if(!isRoot){
							appDataState = 2;
						}else if(queryFailed){
							appDataState = 3;
						}
						notifyDataSetChanged();
					}
				});
			}
		});
	}

	/**
	 * Each entry is cast to LocalAppInfo, so the query must return LocalAppInfo instances; the
	 * same objects are reset to selectable and unselected, not copies.
	 */
	private List<LocalAppInfo> convert2LocalApp(List<AppInfo> appInfos){
		
		List<LocalAppInfo> infos = new ArrayList<LocalAppInfo>();
		for (AppInfo appInfo : appInfos) {
			appInfo.setSelectable(true);
			appInfo.setSelected(false);
			infos.add((LocalAppInfo)appInfo);
		}
		return infos;
	}
}
