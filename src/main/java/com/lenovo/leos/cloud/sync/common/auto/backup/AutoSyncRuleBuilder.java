/*
 * Decides whether an automatic sync task may run now by chaining gates in a fixed order. The gates
 * are local switch, server switch, time since last sync, server network strategy, caller-added
 * rules, a metadata check and finally a live server reachability probe. The first failing gate
 * logs its reason and stops the chain with false. Rules and the metadata check are plugged in
 * through the two nested interfaces. SerialMetaCheck lets metadata checks be chained so that each
 * runs only after its predecessor passes.
 */
package com.lenovo.leos.cloud.sync.common.auto.backup;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.util.NetworkStrategyEnum;
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.util.Networks;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.NetWorkUtil;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager;

import java.util.ArrayList;
import java.util.List;

public class AutoSyncRuleBuilder {
	
	private static String TAG = "AutoBackupTask";
	private String serverAutoSyncConfigKey;
	private String serverAutoSyncNetworkKey;//基于网络环境的自动备份规则
	private String serverAutoSyncIntervalConfigKey; // 时间间隔。单位分钟
	private String localAutoSyncConfigKey;
	private String localLastSyncTimeKey;
	private List<AdditionRule> additionRules;
	private String taskName;
	private MetadataCheck metadatacheck;
	
	/**
	 * Any of the key arguments may be null; a null config key makes checkAutoSyncCondition fail,
	 * while null interval or network keys just skip those gates. A null taskName is stored as ""
	 * so log prefixes stay readable.
	 */
	public AutoSyncRuleBuilder(String taskName,
			String serverAutoSyncConfigKey,
			String serverAutoSyncIntervalConfigKey,
			String serverAutoSyncNetworkKey,
			String localAutoSyncConfigKey,
			String localLastSyncTimeKey,MetadataCheck metadatacheck){
		if(taskName == null) taskName = "";
		this.taskName = taskName;
		this.serverAutoSyncConfigKey = serverAutoSyncConfigKey;
		this.serverAutoSyncIntervalConfigKey = serverAutoSyncIntervalConfigKey;
		this.serverAutoSyncNetworkKey = serverAutoSyncNetworkKey;
		this.localAutoSyncConfigKey = localAutoSyncConfigKey;
		this.localLastSyncTimeKey = localLastSyncTimeKey;
		this.metadatacheck = metadatacheck;
	}	
	public void setMetadatacheck(MetadataCheck metadatacheck) {
		this.metadatacheck = metadatacheck;
	}
    
	/**
	 * The list is created on first use; rules run in the order they were added, and a null list
	 * means no extra gates.
	 */
	public void addAdditionRule(AdditionRule additionRule) {
		if (additionRules == null) {
			additionRules = new ArrayList<AdditionRule>();
		}
		additionRules.add(additionRule);
	}
	
	/**
	 * 检测自动同步的条件是否满足
	 */
	public boolean checkAutoSyncCondition(Context context) {

		LogUtil.d(TAG, taskName+":开始检查自动备份条件");

		// Both switch keys are required; without them the check always fails. The local switch
		// defaults to off and the server switch defaults to on when unset.
		if (this.serverAutoSyncConfigKey != null && localAutoSyncConfigKey != null) {

			// 本地用户总开关
			if (!SyncSwitcherManager.readBoolean(localAutoSyncConfigKey, false)) {
				LogUtil.d(TAG, taskName+":乐同步设置-自动同步开关-关闭， 检查失败退出");
				return false;
			}

			// 云端总开关
			if (!SettingTools.readBoolean(this.serverAutoSyncConfigKey, true)) {
				LogUtil.d(TAG, taskName+":服务器配置-自动同步开关-关闭， 检查失败退出");
				return false;
			}

			// 间隔时间
			if (!checkInternal()) {
				LogUtil.d(TAG, taskName+":联系人距上次同步成功后时间没有超过服务器自动备份配置的间隔时间或者6小时，检查失败退出");
				return false;
			}

			// 基于网络的自动备份规则
			if (!checkNetworkStrategy()) {
				LogUtil.d(TAG, taskName+":本地网络不适合云端配置，检查失败退出");
				return false;
			}

			// 额外规则
			if ((null != this.additionRules)) {
				for (AdditionRule additionRule : this.additionRules) {
					if (!additionRule.check()) {
						LogUtil.d(TAG, taskName+":自定义规则， 检查失败退出");
						return false;
					}
				}
			}

			if (this.metadatacheck != null) {
				if (!this.metadatacheck.check()) {
					LogUtil.d(TAG, taskName+":上次同步后，本地没有修改， 检查失败退出");
					return false;
				}
			}
			// 网络是否连通
			if (!isServerReachable()) {
				LogUtil.d(TAG, taskName+":本地网络不可用，检查失败退出");
				return false;
			}

			LogUtil.d(TAG, taskName+":检查，符合条件继续");

			return true;

		}
		LogUtil.d(TAG, "未正确设置serverConfigAutoSyncKey或localConfigAutoSyncKey");
		return false;
	}

	/**
	 * 根据服务器的配置，检查当前网络环境是否适合执行备份
	 * 
	 * @return false 不适合备份任务执行，否则true
	 */
	protected boolean checkNetworkStrategy() {
		// Strategy 0 is the default when the server value is missing. Without a network key the
		// gate is skipped and returns true.
		NetworkStrategyEnum nse = NetworkStrategyEnum.getEnum(0);
		if(serverAutoSyncNetworkKey != null){
			nse = NetworkStrategyEnum.getEnum(SettingTools.readInt(serverAutoSyncNetworkKey, 0));
			if (!Networks.isConnectionByNetworkStrategy(
					ApplicationUtil.getAppContext(), nse)) {
				return false;				
			}				
		}
		return true;
	}

	/**
	 * Any exception from the probe counts as unreachable rather than propagating.
	 */
	private boolean isServerReachable() {
		try {
			if (!NetWorkUtil.isServerReachable()) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	private boolean checkInternal(){
		LogUtil.d(TAG, taskName+":时间间隔，"+this.serverAutoSyncIntervalConfigKey+","+localLastSyncTimeKey);
		if(this.serverAutoSyncIntervalConfigKey != null && (localLastSyncTimeKey != null)){
			long timeCurrent = System.currentTimeMillis();
			int internalConfig = SettingTools.readInt(this.serverAutoSyncIntervalConfigKey, 0);
			long lastTime = SyncSwitcherManager.readLong(localLastSyncTimeKey, 0L);
			LogUtil.d(TAG, taskName+":时间间隔，"+lastTime+","+internalConfig);
			// A missing last-sync time reads as 0, giving a huge elapsed value that passes. An
			// unset or non-positive server interval becomes 360 minutes. For example, 400 minutes
			// since the last sync passes (400 > 360), but exactly 360 does not, because the
			// comparison is strict.
			long internalMinutes = (timeCurrent - lastTime)/1000/60;
			if (internalConfig <= 0) internalConfig = 6 * 60;//默认6小时
			LogUtil.d(TAG, taskName+":时间间隔，internalMinutes"+internalMinutes+",internalConfig="+internalConfig+",return="+(internalMinutes > internalConfig));
			return internalMinutes > internalConfig;
		}
		
		// The interval gate is skipped when either key is null.
		return true;
	}
	/***
	 * if return true,agree to run task.
	 *
	 */
	public static interface AdditionRule{
		public boolean check();
	}
	
	/***
	 * if return true,taskName run and check other task 
	 *
	 */
	public interface MetadataCheck{
		public boolean check();
	}
	
	/**
	 * Passes only when the previous check returns true and then pass() returns true. A null
	 * previous check, or one that throws, makes the result false without calling pass().
	 */
	public static abstract class SerialMetaCheck implements MetadataCheck {
		MetadataCheck preCheck = null;
		SerialMetaCheck(MetadataCheck check) {
			preCheck = check;
		}
		protected abstract boolean pass();
		@Override
		public boolean check() {
			boolean c1 = false;
			try {
				c1 = preCheck != null ? preCheck.check() : false;
			} catch (Exception e) {
				c1 = false;
			}
			boolean c2 = false;
			if(c1) {
				try {
					c2 = pass();
				} catch (Exception e) {
					// a failing pass() keeps the result of the previous check
					c2 = c1;
				}
			}
			return c2;
		}
	}
}
