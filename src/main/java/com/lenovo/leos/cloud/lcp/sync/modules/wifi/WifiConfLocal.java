/*
 * Mirrors the system wpa_supplicant.conf into a private cache file through root shell commands so
 * it can be parsed and compared with the cloud copy, and writes a merged configuration back the
 * same way. refreshCache copies the system file at most once per instance, and lastModifyTime and
 * load both call it before reading. Before persist, newVersion and newModifyTime must stage a
 * version and time. persist writes the cache, copies it over the system file with Wi-Fi switched
 * off, then records the sync time and version in preferences.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.wifi;

import android.os.Environment;
import android.os.Process;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.wificfg.WifiConf;
import com.lenovo.leos.cloud.lcp.common.wificfg.WifiConfGroup;
import com.lenovo.leos.cloud.lcp.common.wificfg.WifiConfProp;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.RootUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.wifi.exception.WifiConfEx;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.antlr.runtime.RecognitionException;

public class WifiConfLocal extends WifiConfFile {
	/**
	 * Set once a copy succeeds so later reads skip the root commands; persist clears it so the
	 * next read copies the rewritten system file again.
	 */
	boolean cacheRefreshed = false;
	static String confPath_;
	static String cachePath_;
	/**
	 * Staged by newVersion and newModifyTime and read only during persist; both stay 0 if never
	 * set.
	 */
	int version;
	long lastModify;

	/**
	 * Lazily built and held in a static field, so every instance shares one path.
	 */
	public static String confPath() {
		if (confPath_ == null) {
			confPath_ = Environment.getDataDirectory() + "/misc/wifi/wpa_supplicant.conf";
		}
		return confPath_;
	}

	public static String cachePath() {
		if (cachePath_ == null) {
			cachePath_ = ContextUtil.getContext().getFilesDir().getAbsolutePath() + "/wpa_supplicant.cache";
		}
		return cachePath_;
	}

	/**
	 * Refreshes the cache first; because the copy uses cp -p, the cache file's time is the system
	 * file's time.
	 */
	@Override
	public long lastModifyTime() throws WifiConfEx {
		try {
			refreshCache();
		} catch (IOException e) {
			throw new WifiConfEx(8, "No wpa_supplicant.conf found");
		}
		return cacheLastModifyTime();
	}

	long persistedTimestamp() {
		return Misc.WifiConfPreference.lastSyncTime();
	}

	void newpersistedTimestamp(long timestamp) {
		Misc.WifiConfPreference.newLastSyncTime(timestamp);
	}

	/**
	 * Parses only when the cache is newer than the last recorded sync time; otherwise it returns
	 * false at once. A missing file, an unreadable file or a parse error counts as modified.
	 */
	public boolean isModifed() throws WifiConfEx {
		if (Misc.timeCompare(lastModifyTime(), persistedTimestamp()) > 0) {
			try {
				WifiConf lc = loadFrom(cachePath());
				WifiConf cc = loadFrom(WifiConfCloud.cloudCachePath());
				if (lc == null || cc == null) {
					return true;
				}
				return diffLocalCloudGroups(lc.groups(), cc.groups());
			} catch (IOException e) {
				e.printStackTrace();
			} catch (RecognitionException e) {
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns 0 when no cache exists, which is what doSync logs before any refresh has run.
	 */
	public long cacheLastModifyTime() {
		File f = new File(cachePath());
		if (f.exists()) {
			return f.lastModified();
		}
		return 0;
	}

	@Override
	public WifiConf load() throws IOException, RecognitionException, WifiConfEx {
		refreshCache();
		return loadFrom(cachePath());
	}

	@Override
	public int lastVersion() throws WifiConfEx {
		return Misc.WifiConfPreference.lastSyncVersion();
	}

	@Override
	public void newVersion(int version) {
		this.version = version;
	}

	@Override
	public void persist(WifiConf conf) throws IOException, WifiConfEx {
		if (conf != null) {
			persistObjTo(conf, cachePath(), true);
			refreshConfFromCache();
			Misc.WifiConfPreference.newLastSyncVersion(version);
			cacheRefreshed = false;
		}
	}

	/**
	 * The copy keeps the source timestamp, and chown to this process's uid with mode 600 lets the
	 * app read it. Only the existence check turns a failed copy into WifiConfEx.
	 */
	void refreshCache() throws IOException, WifiConfEx {
		if (!cacheRefreshed) {
			RootUtils.getInstance().runRootCommand("mount -o remount,rw /");
			RootUtils.getInstance().runRootCommand("cp -f -p " + confPath() + " " + cachePath());
			RootUtils.getInstance().runRootCommand("chown " + Process.myUid() + " " + cachePath());
			RootUtils.getInstance().runRootCommand("chmod 600 " + cachePath());
			if (!new File(cachePath()).exists()) {
				throw new WifiConfEx(8, "No wpa_supplicant.conf found");
			}
			cacheRefreshed = true;
		}
	}

	/**
	 * Stamps the staged lastModify onto the cache and sets owner 1000 and mode 660 before copying
	 * with -p, so the system file inherits them. That time is then saved as the sync time that
	 * isModifed compares against.
	 */
	void refreshConfFromCache() throws IOException {
		RootUtils.getInstance().runRootCommand("mount -o remount,rw /");
		Misc.changeLastModifyTime(cachePath(), lastModify);
		RootUtils.getInstance().runRootCommand("chown 1000 " + cachePath());
		RootUtils.getInstance().runRootCommand("chmod 660 " + cachePath());
		copyCacheToRealConf();
		newpersistedTimestamp(lastModify);
	}

	/**
	 * Turns off always-on scanning and Wi-Fi before overwriting and restores each only if it was
	 * on. Scanning is restored after a 10 s pause (10 * 1000 ms). The settings are closed in
	 * finally, and only if open succeeded.
	 */
	private void copyCacheToRealConf() throws IOException {
		LogUtil.i("WIFICONF", "copyCacheToRealConf");
		Misc.WifiConfSysSettings.prepareDeputy();
		boolean opened = Misc.WifiConfSysSettings.open();
		try {
			boolean wifiScanAlwaysEnabled = Misc.WifiConfSysSettings.wifiScanAlwaysEnabled();
			if (wifiScanAlwaysEnabled) {
				Misc.WifiConfSysSettings.wifiScanAlwaysEnabled(false);
			}
			boolean wifiOn = Misc.WifiConfSysSettings.wifiOn();
			if (wifiOn) {
				Misc.WifiConfSysSettings.wifiOn(false);
			}
			RootUtils.getInstance().runRootCommand("cp -f -p " + cachePath() + " " + confPath());
			LogUtil.i("WIFICONF", "copy Cache To wpa_supplicants.conf");
			if (wifiOn) {
				Misc.WifiConfSysSettings.wifiOn(true);
			}
			if (wifiScanAlwaysEnabled) {
				try {
					Thread.sleep(10 * 1000);
				} catch (InterruptedException e) {
				}
				Misc.WifiConfSysSettings.wifiScanAlwaysEnabled(true);
			}
		} finally {
			if (opened) {
				Misc.WifiConfSysSettings.close();
			}
		}
	}

	@Override
	public void newModifyTime(long modifyTime) {
		this.lastModify = modifyTime;
	}

	/**
	 * Groups are matched by ssid; with duplicate cloud ssids the last one wins. Only local
	 * properties are checked, so a key present only in the cloud does not count. Example: local
	 * A{psk=x} and cloud A{psk=y} returns true.
	 */
	boolean diffLocalCloudGroups(List<WifiConfGroup> llist, List<WifiConfGroup> clist) {
		if (llist.size() != clist.size()) {
			return true;
		}
		Map<String, WifiConfGroup> cmap = new HashMap<String, WifiConfGroup>();
		for (WifiConfGroup cg : clist) {
			cmap.put(cg.ssid, cg);
		}
		for (WifiConfGroup lg : llist) {
			WifiConfGroup cg = cmap.get(lg.ssid);
			if (cg == null) {
				return true;
			}
			// Both maps null counts as equal; only one null counts as a difference.
			if (lg.properties == null || cg.properties == null) {
				if (lg.properties == cg.properties) {
					continue;
				} else {
					return true;
				}
			}
			for (WifiConfProp lp : lg.properties.values()) {
				WifiConfProp cp = cg.properties.get(lp.key);
				if (cp == null || !TextUtils.equals(cp.value, lp.value)) {
					return true;
				}
			}
		}
		return false;
	}
}
