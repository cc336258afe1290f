/*
 * Runs Wi-Fi configuration sync as a cloud task. startTask checks root state and maps failures to
 * WifiConfResult codes. doSync uses the stored versions and modify times to decide whether to
 * merge. mergeConf folds the local configuration into the loaded cloud object in place.
 * persistConf stages a version and time on a WifiConfFile and then writes it.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.wifi;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.ClientDbException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.TimeSpan;
import com.lenovo.leos.cloud.lcp.common.wificfg.WifiConf;
import com.lenovo.leos.cloud.lcp.common.wificfg.WifiConfGroup;
import com.lenovo.leos.cloud.lcp.common.wificfg.WifiConfProp;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.RootUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.lcp.sync.modules.wifi.exception.WifiConfEx;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.antlr.runtime.RecognitionException;

public class WifiConfSyncTask extends CloudTask {

	public WifiConfSyncTask() {
		super(TaskID.SyncTaskID.WIFICONF);
	}

	@Override
	protected boolean isTrackEvent() {
		return true;
	}

	@Override
	protected void startTask() throws BusinessException, ClientDbException, IOException {
		TimeSpan ts = TimeSpan.start();
		LogUtil.i("WIFICONF", "start wificonf sync {{{---");
		setProgressStep(1);
		try {
			LogUtil.i("WIFICONF", "checking root ...");
			if (!RootUtils.getInstance().isRootRunning()) {
				if (RootUtils.getInstance().isRooted()) {
					LogUtil.i("WIFICONF", "rooted device, do wifi sync.");
					doSync();

				} else {
					result = WifiConfResult.ERR_NOROOT;
					LogUtil.i("WIFICONF", "no root, can't r/w the wpa_supplicant.conf file");
				}
			} else {
				result = WifiConfResult.ERR_ROOTING;
				LogUtil.i("WIFICONF", "Processing root right now. Sync the wificonf later!");
			}
		} catch (RecognitionException e) {
			LogUtil.w(e);
			LogUtil.i("WIFICONF", "parse error");
			result = WifiConfResult.ERR_FILE_FORMAT;
		} catch (BusinessException e) {
			result = e.getResultCode();
			throw e;
		} finally {
			ts.stop();
			LogUtil.i("WIFICONF", "end wificonf sync  ---}}} result:" + result + " timecost:" + ts.wholeSpan());
			// Runs in finally, so progress reaches its maximum even when sync fails.
			setProgressStep(0x7fffffff);
		}
	}

	/**
	 * mergedConf is the cloud conf itself after merging. cloudChanged is set whenever a group or
	 * property is added or overwritten.
	 */
	class MergeResult {
		WifiConf mergedConf = null;
		boolean cloudChanged = false;
	}

	void doSync() throws IOException, WifiConfEx, RecognitionException {
		MergeResult mr = null;// if changed,represents the merged result
		WifiConfLocal local = new WifiConfLocal();
		WifiConfCloud cloud = new WifiConfCloud();

		// Version 0 means never synced, so it always merges. Example: versions 3 and 3 merge only
		// if local is newer and isModifed confirms it. Versions 3 and 4 merge directly.
		if (local.lastVersion() == cloud.lastVersion() && local.lastVersion() != 0) {
			LogUtil.i("WIFICONF", "time local:" + local.cacheLastModifyTime() + " cloud:" + cloud.lastModifyTime()
					+ " && same version:" + local.lastVersion());
			// compare local and cloud
			if (local.lastModifyTime() > cloud.lastModifyTime() && local.isModifed()) {// real local modified
				mr = mergeConf(local, cloud);
			}// else no change, local conf unchanged, cloud local unchanged. we do nothing in this case
		} else {// versions differ, merge conf
			LogUtil.i("WIFICONF", "time local:" + local.cacheLastModifyTime() + " cloud:" + cloud.lastModifyTime()
					+ " && diff version local:" + local.lastVersion() + " cloud:" + cloud.lastVersion());
			mr = mergeConf(local, cloud);
		}

		if (mr != null) {
			LogUtil.i("WIFICONF", "merged wifi config. cloud changed:" + mr.cloudChanged);
			if (mr.cloudChanged) {// merged conf differs from cloud, persist it to cloud and local
				// Example: local 3 and cloud 5 give 6. The same version and current time are
				// written to the cloud first, then locally.
				int finalVer = Math.max(local.lastVersion(), cloud.lastVersion()) + 1;
				long finalModi = System.currentTimeMillis();
				LogUtil.i("WIFICONF", "persisting wifi config: ver=" + finalVer + " , modifyTime=" + finalModi);
				persistConf(cloud, mr.mergedConf, finalVer, finalModi);
				persistConf(local, mr.mergedConf, finalVer, finalModi);
			} else {// cloud untouched, persist the merged conf locally with the cloud's version
				// Local takes the cloud's version and time only when the cloud has both; otherwise
				// nothing is written.
				if (cloud.lastVersion() != 0 && cloud.lastModifyTime() > 0) {
					LogUtil.i(
							"WIFICONF",
							"persisting local wifi config: ver=" + cloud.lastVersion() + " , modifyTime="
									+ cloud.lastModifyTime());

					persistConf(local, mr.mergedConf, cloud.lastVersion(), cloud.lastModifyTime());
				}
			}
		}
	}

	private void persistConf(WifiConfFile cfile, WifiConf conf, int version, long modifyTime) throws IOException,
			WifiConfEx {
		// persist reads the staged version and time, so these two calls must come first.
		cfile.newVersion(version);
		cfile.newModifyTime(modifyTime);
		cfile.persist(conf);
	}

	private MergeResult mergeConf(WifiConfLocal local, WifiConfCloud cloud) throws IOException, RecognitionException,
			WifiConfEx {
		MergeResult mr = new MergeResult();
		WifiConf lc = local.load();
		WifiConf cc = cloud.load();
		// Returns null, so nothing is persisted, when there is no local config. A missing cloud
		// config becomes an empty one.
		if (lc == null) {
			return null;// no local conf yet
		}
		if (cc == null) {
			cc = new WifiConf();
		}
		LogUtil.i("WIFICONF", "merging local & cloud wifi config.");
		mr.mergedConf = cc;
		List<WifiConfGroup> lcgs = lc.groups();

		List<WifiConfProp> headProp = lc.lineProps();
		// Local header lines replace cloud ones but do not set cloudChanged.
		for (WifiConfProp prop : headProp) {
			cc.properties.put(prop.key, prop);
		}

		for (WifiConfGroup lcg : lcgs) {
			if (TextUtils.isEmpty(lcg.ssid)) {
				continue;
			}
			// Groups live in properties keyed by ssid; the cast below expects that entry to be a
			// group.
			WifiConfProp prop = cc.properties.get(lcg.ssid);
			if (prop == null) {
				cc.properties.put(lcg.ssid, lcg);// add the whole lcg
				mr.cloudChanged = true;
				continue;
			}
			WifiConfGroup ccg = (WifiConfGroup) prop;
			// Equal text means no change. When groups differ, local values overwrite the cloud's
			// if local is newer; otherwise only missing keys are added.
			if (TextUtils.equals(ccg.toString(), lcg.toString())) {
				continue;// same and need no change
			}

			// here means there's a ssid group, with some diff properties/values
			if (Misc.timeCompare(local.lastModifyTime(), cloud.lastModifyTime()) > 0) {
				// merge local properties to cloud
				mergeGroup(mr, lcg, ccg, true);
			} else {
				// only add local properties missing from the cloud group
				mergeGroup(mr, lcg, ccg, false);// may merge nothing
			}
		}
		return mr;
	}

	/* merge util methods */

	private void mergeGroup(MergeResult mr, WifiConfGroup srcLG, WifiConfGroup desCG, boolean overWrite) {
		// Example: source {psk=a, key_mgmt=k}, destination {psk=b}. With overWrite, psk becomes a
		// and key_mgmt is added; without it, only key_mgmt is added.
		if (desCG.properties == null) {
			desCG.properties = new HashMap<String, WifiConfProp>();
		}
		if (srcLG.properties == null) {
			return;
		}

		for (WifiConfProp lp : srcLG.properties.values()) {
			WifiConfProp cp = desCG.properties.get(lp.key);
			if (cp == null) {// add the property
				desCG.properties.put(lp.key, lp);
				mr.cloudChanged = true;
			}

			if (cp != null && overWrite && !TextUtils.equals(cp.value, lp.value)) {// overwrite
				desCG.properties.put(lp.key, lp);
				mr.cloudChanged = true;
			}
		}
	}

}
