/*
 * Keeps app-wide sync switches and related settings in a named SharedPreferences file, plus an
 * in-memory flag map and an in-memory key/value map. Static initialization decides whose
 * preferences to use: when the running package is in the listed sync packages it uses its own file
 * and first moves a few legacy flags out of SettingTools. Otherwise each read or write goes to the
 * file of the first listed package that is installed, or falls back to the local file. Most writes
 * report the key to an optional bridge and boolean writes also to a single value-change listener.
 * JSON helpers store nested id groups under one preference key.
 */
package com.lenovo.leos.cloud.sync.syncservice;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.config.SettingsBridgeInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncSwitcherManager {
    /**
     * Process-memory flags only; nothing here is persisted, so all entries are lost when the
     * process ends.
     */
    private static final Map<String, Boolean> syncKey = new HashMap<String, Boolean>();

    private static final String TAG = "SyncSettingManager";
    public static final String LOCAL_ACCOUNT_NAME_KEY = "LOCAL_ACCOUNT_NAME_KEY";
    public static final String LOCAL_ACCOUNT_NAME_DEFAULT = null;
    public static final String LOCAL_ACCOUNT_TYPE_KEY = "LOCAL_ACCOUNT_TYPE_KEY";
    public static final String LOCAL_ACCOUNT_TYPE_DEFAULT = null;

    public static final String PREFERENCE_NAME = "sync_switch_setting_pref";

    public static final String SMS_IS_AUTO_SYNC = "SMS_IS_AUTO_SYNC";
    public static final String CALLLOG_IS_AUTO_SYNC = "CALLLOG_IS_AUTO_SYNC";
    public static final String CALENDAR_IS_AUTO_SYNC = "CALENDAR_IS_AUTO_SYNC";

    public static final String CONTACT_IS_AUTO_SYNC = "CONTACT_IS_AUTO_SYNC";
    public static final String IGNORED_MERGE_CONTACTS = "IGNORED_MERGE_CONTACTS";
    public static final String PHOTO_STATE_SYNC = "PHOTO_STATE_SYNC";

    public static final String V54_WE_CHAT_AUTHENTICATE = "V54_WE_CHAT_AUTHENTICATE";
    public static final String V6_APP_PLAY_TIME_SETTING = "v6_app_play_time_setting";
    public static final String V6_APP_START_AD_SETTING = "v6_app_start_ad_setting";
    public static final String V6_BIG_PICTURE_AD_ROW = "v6_big_picture_ad_row";
    public static final String V6_MAIN_PAGER_AD_SETTING = "v6_main_pager_ad_setting";
    public static final String V6_PHOTO_DETAIL_AD_SETTING = "v6_photo_detail_ad_setting";
    public static final String V6_PHOTO_LIST_AD_SETTING = "v6_photo_list_ad_setting";
    public static final String V6_SMALL_PICTURE_AD_ROW = "v6_small_picture";

    /**
     * Boolean switches that clearSettings resets to false in one commit.
     */
    private static final String[] SYNC_SETTING_KEY = {
            CONTACT_IS_AUTO_SYNC,
            "CONTACT_SYNC_PORTRAIT_ON_WIFI",
            "PHOTO_IS_AUTO_SYNC",
            "PHOTO_CAMERA_IS_AUTO_SYNC",
            CALLLOG_IS_AUTO_SYNC,
            SMS_IS_AUTO_SYNC,
            CALENDAR_IS_AUTO_SYNC,
            "WIFI_IS_AUTO_SYNC",
            "APP_IS_AUTO_SYNC"
    };

    /**
     * Set once in the static block; when true, getPreference skips probing other packages and
     * always uses this app's own file.
     */
    private static boolean useMySelf = false;
    public static final String APP_FIRST_ENTRY = "app_first_entry";

    /**
     * Probe order matters: getPreference picks the first installed package in this order.
     */
    public static final String[] LENOVO_SYNC_PACKAGE_NAME = new String[]{
            "com.lenovo.leos.cloud.sync",
            "com.lenovo.lps.cloud.sync",
            "com.lenovo.leos.cloud.sync.row",
            "com.lenovo.lps.cloud.sync.row"
    };

    /**
     * Plain in-memory map filled by saveLocal and read by getValue, getIntValue and getLongValue;
     * it is never written to preferences, and clearSettings empties it.
     */
    private static HashMap<String, Object> resverBackup = new HashMap<String, Object>();

    public interface OnValueChangeListener {
        /**
         * callback when value change
         *
         * @param key key tha value change belong
         */
        void onValueChange(String key);
    }

    /**
     * Only one listener is held; a later call to setOnValueChangeListener replaces the earlier
     * one, and null disables notification.
     */
    private static OnValueChangeListener mOnValueChangeListener;

    public static void setOnValueChangeListener(OnValueChangeListener listener) {
        mOnValueChangeListener = listener;
    }

    private static void notifyValueChange(String key) {
        if (mOnValueChangeListener != null) {
            mOnValueChangeListener.onValueChange(key);
        }
    }

    /**
     * A key never set, including null, yields false rather than throwing on unboxing the missing
     * Boolean.
     */
    public static boolean isNeedSync(String key) {
        Boolean result = syncKey.get(key);
        if (result == null) {
            return false;
        } else {
            return result;
        }
    }

    /**
     * Empty or null keys are ignored, so isNeedSync keeps returning false for them.
     */
    public static void setSyncKey(String key, boolean isNeedSync) {
        if (TextUtils.isEmpty(key)) return;
        syncKey.put(key, isNeedSync);
    }

    /**
     * Receives every key written through saveString, saveLong and saveBoolean unless the write is
     * flagged as coming from breakpoint sync.
     */
    private static SettingsBridgeInterface bridgeInterface;

    public static void setBridgeInterface(SettingsBridgeInterface bridgeInterface) {
        SyncSwitcherManager.bridgeInterface = bridgeInterface;
    }

    private static void notifyBridge(String key) {
        if (bridgeInterface != null) {
            bridgeInterface.asyncBackAllSettings(ContextUtil.getContext(), key);
        }
    }

    /**
     * Resets sync state in stages: switches, in-memory map, the ignored-merge list, then
     * timestamps and flags in both this class and SettingTools. Any exception stops the remaining
     * steps but is only printed, never thrown.
     */
    public static void clearSettings() {
        try {
            SharedPreferences.Editor editor = getPreference().edit();
            // All switches go into one editor so they are committed together before the later,
            // separately committed resets.
            for (String key : SYNC_SETTING_KEY) {
                editor.putBoolean(key, false);
            }
            resverBackup.clear();
            editor.commit();
            // A null group key makes clearIds replace the whole stored list with an empty JSON
            // array.
            clearIds(null, IGNORED_MERGE_CONTACTS);
            saveString("PHOTO_OTHER_IS_AUTO_SYNC", "");
            // These go through saveString and saveLong, so each one is also reported to the
            // bridge.
            SyncSwitcherManager.saveLong("LAST_CALLLOG_AUTO_BACKUP_TIME", 0);
            SyncSwitcherManager.saveLong("LAST_SMS_AUTO_BACKUP_TIME", 0);
            SettingTools.saveLong("photo_last_backup_time", 0);
            SettingTools.saveLong("app_last_backup_time", 0);
            SettingTools.saveBoolean("lbs_bgenabled", false);
            SettingTools.saveBoolean("SHOULD_SHOW_PHOTO_SYNC", false);
            SettingTools.saveBoolean("SHOULD_SHOW_SMS_SYNC", false);
            SettingTools.saveBoolean("SHOULD_SHOW_CALLLOG_SYNC", false);
            SettingTools.saveLong("LAST_TIME_PHOTO_SYNC_DIALOH_SHOW", 0);
            SettingTools.saveLong("LAST_TIME_SMS_SYNC_DIALOH_SHOW", 0);
            SettingTools.saveLong("LAST_TIME_CALLLOG_SYNC_DIALOH_SHOW", 0);
            // Finally asks an external settings provider to set launcher_auto_backup to "0"; its
            // failure has its own catch so it is only printed.
            ContentResolver contentResolver = ContextUtil.getContext().getContentResolver();
            Bundle bundle = new Bundle();
            bundle.putString("name", "launcher_auto_backup");
            bundle.putString("value", "0");
            try {
                // ContentResolver.call exists only from API level 11, so older systems skip the
                // provider step.
                if (Build.VERSION.SDK_INT >= 11) {
                    contentResolver.call(Uri.parse(
                            "content://com.syteza.launcher.settings.export" + "/" + "export_settings"),
                            "setValue", null, bundle);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reading another package's file needs a package context; createPackageContext throws
     * NameNotFoundException if that package vanishes between the check and the call, and every
     * caller catches it.
     */
    private static SharedPreferences getPreference() throws PackageManager.NameNotFoundException {
        Context context = ContextUtil.getContext();
        if (!useMySelf) {
            // Prefer the settings stored by an installed sync app
            for (String packageName : LENOVO_SYNC_PACKAGE_NAME) {
                // No version check here, so any installed version of a listed package is enough to
                // redirect storage to it.
                if (isAppInstalled(context, packageName, null)) {
                    return context
                            .createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY)
                            .getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
                }
            }
        }
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns true when the package exists and either versionName is null or equals the decimal
     * text of its versionCode; for example versionCode 120 matches only "120". A missing package
     * is logged and yields false.
     */
    public static boolean isAppInstalled(Context context, String packageName, String versionName) {
        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                PackageInfo info = pm.getPackageInfo(packageName, 0);
                if (info != null) {
                    if (versionName == null ||
                            String.valueOf(info.versionCode).equals(versionName)) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException ne) {
            LogUtil.d(TAG, "APP not installed");
        }
        return false;
    }

    private SyncSwitcherManager() {
    }

    static {
        // Runs on first use of the class, before any setter can run, so the bridge and listener
        // are still null and the migration writes below fire no callbacks.
        Context context = ContextUtil.getContext();
        String currentPack = context.getPackageName();
        for (String packageName : LENOVO_SYNC_PACKAGE_NAME) {
            if (packageName.equals(currentPack)) {
                useMySelf = true;
                break;
            }
        }
        LogUtil.d("SyncSwitcherManager useMySelf:" + useMySelf);
        // Migrate old settings from SettingTools into this preference file
        if (useMySelf) {
            // Each legacy item is copied only if it exists, then removed from SettingTools so the
            // move happens once; a later start finds nothing left to copy.
            if (SettingTools.existsConfigItem(APP_FIRST_ENTRY)) {
                boolean onSetting = SettingTools.readBoolean(APP_FIRST_ENTRY, false);
                SyncSwitcherManager.saveBoolean(APP_FIRST_ENTRY, onSetting);
                SettingTools.remove(APP_FIRST_ENTRY);
            }
            if (SettingTools.existsConfigItem(CONTACT_IS_AUTO_SYNC)) {
                boolean onSetting = SettingTools.readBoolean(CONTACT_IS_AUTO_SYNC, false);
                SyncSwitcherManager.saveBoolean(CONTACT_IS_AUTO_SYNC, onSetting);
                SettingTools.remove(CONTACT_IS_AUTO_SYNC);
            }
            if (SettingTools.existsConfigItem(SMS_IS_AUTO_SYNC)) {
                boolean onSetting = SettingTools.readBoolean(SMS_IS_AUTO_SYNC, false);
                SyncSwitcherManager.saveBoolean(SMS_IS_AUTO_SYNC, onSetting);
                SettingTools.remove(SMS_IS_AUTO_SYNC);
            }
            if (SettingTools.existsConfigItem(CALLLOG_IS_AUTO_SYNC)) {
                boolean onSetting = SettingTools.readBoolean(CALLLOG_IS_AUTO_SYNC, false);
                SyncSwitcherManager.saveBoolean(CALLLOG_IS_AUTO_SYNC, onSetting);
                SettingTools.remove(CALLLOG_IS_AUTO_SYNC);
            }
            if (SettingTools.existsConfigItem(CALENDAR_IS_AUTO_SYNC)) {
                boolean onSetting = SettingTools.readBoolean(CALENDAR_IS_AUTO_SYNC, false);
                SyncSwitcherManager.saveBoolean(CALENDAR_IS_AUTO_SYNC, onSetting);
                SettingTools.remove(CALENDAR_IS_AUTO_SYNC);
            }
        }
    }

    /**
     * Same as the three-argument form with bridge notification turned on.
     */
    public static void saveString(String key, String value) {
        saveString(key, value, false);
    }

    /**
     * A failed write is only logged, yet the bridge is still told about the key. Passing true for
     * isFromBreakPointSync suppresses that report.
     */
    public static void saveString(String key, String value, boolean isFromBreakPointSync) {
        ContextUtil.getContext();
        try {
            SharedPreferences.Editor editor = getPreference().edit();
            editor.putString(key, value);
            editor.commit();
        } catch (Exception e) {
            LogUtil.e(TAG, "Unexcepted Exception in method saveString", e);
        }
        if (!isFromBreakPointSync) {
            notifyBridge(key);
        }
    }

    /**
     * On a preference failure this returns "" rather than defValue; the value passed in is used
     * only when the read succeeds and the key is absent.
     */
    public static String readString(String key, String defValue) {
        ContextUtil.getContext();
        String value = "";
        try {
            SharedPreferences pre = getPreference();
            value = pre.getString(key, defValue);
        } catch (Exception e) {
            LogUtil.e(TAG, "Unexcepted Exception in method readString", e);
        }
        return value;
    }

    public static void saveLong(String key, long value) {
        saveLong(key, value, false);
    }

    /**
     * Same flow as saveString: commit, log on failure, then notify the bridge unless
     * isFromBreakPointSync is true.
     */
    public static void saveLong(String key, long value, boolean isFromBreakPointSync) {
        ContextUtil.getContext();
        try {
            SharedPreferences.Editor editor = getPreference().edit();
            editor.putLong(key, value);
            editor.commit();
        } catch (Exception e) {
            LogUtil.e(TAG, "Unexcepted Exception in method saveLong", e);
        }
        if (!isFromBreakPointSync) {
            notifyBridge(key);
        }
    }

    /**
     * Returns 0, not defValue, when getPreference or the read throws.
     */
    public static long readLong(String key, long defValue) {
        ContextUtil.getContext();
        long value = 0;
        try {
            SharedPreferences pre = getPreference();
            value = pre.getLong(key, defValue);
        } catch (Exception e) {
            LogUtil.e(TAG, "Unexcepted Exception in method readLong", e);
        }
        return value;
    }

    public static void saveBoolean(String key, boolean value) {
        saveBoolean(key, value, false);
    }

    /**
     * The only writer that also tells the value-change listener, and it does so even when the
     * bridge report is suppressed or the write failed.
     */
    public static void saveBoolean(String key, boolean value, boolean isFromBreakPointSync) {
        ContextUtil.getContext();
        try {
            SharedPreferences.Editor editor = getPreference().edit();
            editor.putBoolean(key, value);
            editor.commit();
        } catch (Exception e) {
            LogUtil.e(TAG, "Unexcepted Exception in method saveBoolean", e);
        }
        if (!isFromBreakPointSync) {
            notifyBridge(key);
        }
        notifyValueChange(key);
    }

    /**
     * True only when the key is present in whichever preference file getPreference selects; errors
     * give false.
     */
    public static boolean existsConfigItem(String key) {
        try {
            SharedPreferences pre = getPreference();
            if (pre != null) {
                return pre.contains(key);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "Unexcepted Exception in method readBoolean", e);
        }
        return false;
    }

    /**
     * Returns false, not defValue, when getPreference or the read throws.
     */
    public static boolean readBoolean(String key, boolean defValue) {
        ContextUtil.getContext();
        boolean value = false;
        try {
            SharedPreferences pre = getPreference();
            value = pre.getBoolean(key, defValue);
        } catch (Exception e) {
            LogUtil.e(TAG, "Unexcepted Exception in method readBoolean", e);
        }
        return value;
    }

    public static void saveLocal(String key, Object value) {
        resverBackup.put(key, value);
    }

    /**
     * Any stored object is turned into text with toString; only a missing key or a stored null
     * gives defValue.
     */
    public static String getValue(String key, String defValue) {
        Object value = resverBackup.get(key);
        return value == null ? defValue : value.toString();
    }

    /**
     * Only a stored Integer counts; a Long or a String such as "5" under the key gives defValue.
     */
    public static int getIntValue(String key, int defValue) {
        Object value = resverBackup.get(key);
        if (value instanceof Integer) {
            return (int) value;
        }
        return defValue;
    }

    /**
     * Only a stored Long counts; an Integer 5 under the key gives defValue.
     */
    public static long getLongValue(String key, long defValue) {
        Object value = resverBackup.get(key);
        if (value instanceof Long) {
            return (long) value;
        }
        return defValue;
    }

    /**
     * Unlike the string, long and boolean writers, this neither notifies the bridge nor the
     * listener.
     */
    public static void saveInt(String key, int value) {
        ContextUtil.getContext();
        try {
            SharedPreferences.Editor editor = getPreference().edit();
            editor.putInt(key, value);
            editor.commit();
        } catch (Exception e) {
            LogUtil.e(TAG, "Unexcepted Exception in method saveInt", e);
        }
    }

    /**
     * Returns 0, not defValue, when getPreference or the read throws.
     */
    public static int readInt(String key, int defValue) {
        ContextUtil.getContext();
        int value = 0;
        try {
            SharedPreferences pre = getPreference();
            value = pre.getInt(key, defValue);
        } catch (Exception e) {
            LogUtil.e(TAG, "Unexcepted Exception in method readInt", e);
        }
        return value;
    }

    /**
     * Removes from whichever file getPreference selects, with no bridge or listener notification.
     */
    public static void remove(String key) {
        ContextUtil.getContext();
        try {
            SharedPreferences.Editor editor = getPreference().edit();
            editor.remove(key);
            editor.commit();
        } catch (Exception e) {
            LogUtil.e(TAG, "Unexcepted Exception in method remove", e);
        }
    }


    // Stored as a JSON array of groups: [{groupKey: [{groupId: [ids...]}, ...]}, ...]
    public static boolean addIds(String groupKey, String key, String groupId, String id) {
        // Appends one entry {groupId: ids} to the first group object holding groupKey, or adds a
        // new group if none does. The id argument is parsed as JSON array text, such as "[3,7]".
        // Repeated calls with the same groupId add further entries, with no de-duplication.
        // Returns false on any parse or storage error.
        ContextUtil.getContext();
        try {
            SharedPreferences preferences = getPreference();
            // A missing preference starts a fresh empty list.
            String str = preferences.getString(key, null);
            JSONArray ids = null;
            if (str != null) {
                ids = new JSONArray(str);
            } else {
                ids = new JSONArray();
            }
            int len = ids.length();
            boolean isFinded = false;
            for (int i = 0; i < len; i++) {
                JSONObject group = ids.getJSONObject(i);
                if (group.optJSONArray(groupKey) != null) {
                    JSONObject resourceId = new JSONObject();
                    // A non-array string such as "3" makes this JSONArray constructor throw, and
                    // the method returns false without writing.
                    resourceId.put(groupId, new JSONArray(id));
                    group.optJSONArray(groupKey).put(resourceId);
                    isFinded = true;
                    break;
                }
            }

            if (!isFinded) {
                JSONObject group = new JSONObject();
                JSONArray resourceIdArr;
                JSONObject resourceId;
                resourceId = new JSONObject();
                resourceIdArr = new JSONArray();
                resourceId.put(groupId, new JSONArray(id));
                resourceIdArr.put(resourceId);
                group.put(groupKey, resourceIdArr);
                ids.put(group);

            }
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, ids.toString());
            editor.commit();
            return true;
        } catch (Exception e) {
            LogUtil.e(TAG, "Unexcepted Exception in method remove", e);
            return false;
        }

    }

    /**
     * Filters the entries of the first group holding groupKey and writes the whole list back.
     * Nothing is written when the key is absent or id is null.
     */
    public static void removeIds(String groupKey, String key, String groupId, String id) {
        ContextUtil.getContext();
        try {
            SharedPreferences preferences = getPreference();
            String str = preferences.getString(key, null);
            JSONArray ids = null;
            if (str != null && id != null) {
                ids = new JSONArray(str);
                int len = ids.length();
                for (int i = 0; i < len; i++) {
                    JSONObject group = ids.getJSONObject(i);
                    if (group.optJSONArray(groupKey) != null) {
                        JSONArray resourceIdArr;
                        resourceIdArr = new JSONArray();
                        JSONArray tmparr = group.optJSONArray(groupKey);
                        JSONObject resourceId;
                        int jlen = tmparr.length();
                        for (int j = 0; j < jlen; j++) {
                            resourceId = tmparr.getJSONObject(j);
                            // The stored value is an array, so optString yields its JSON text; id
                            // must match that text exactly, e.g. "[3,7]", to drop the entry.
                            // Entries without groupId are kept.
                            if (resourceId.optString(groupId, null) == null || !id.equals(resourceId.optString(groupId))) {
                                resourceIdArr.put(resourceId);
                            }
                        }
                        // Replacing the group's array in place means the later ids.toString()
                        // carries the filtered list.
                        group.put(groupKey, resourceIdArr);
                        break;
                    }
                }
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(key, ids.toString());
                editor.commit();
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "Unexcepted Exception in method remove", e);
        }

    }

    /**
     * Returns a map from each entry's first key to its integer ids for the first group holding
     * groupKey, an empty map when no group matches, and null when the preference is absent or
     * anything fails to parse.
     */
    public static Map<String, List<Integer>> readIds(String groupKey, String key) {
        ContextUtil.getContext();
        try {
            SharedPreferences preferences = getPreference();
            String str = preferences.getString(key, null);
            JSONArray ids = null;
            if (str != null) {
                ids = new JSONArray(str);
                Map<String, List<Integer>> smap = new LinkedHashMap<String, List<Integer>>();
                int len = ids.length();
                for (int i = 0; i < len; i++) {
                    JSONObject group = ids.getJSONObject(i);
                    if (group.optJSONArray(groupKey) != null) {
                        JSONArray jarr = group.optJSONArray(groupKey);
                        int jlen = jarr.length();
                        // Walks entries newest first. For a repeated groupId the LinkedHashMap
                        // keeps the newest entry's position but the oldest entry's ids: with
                        // entries A:[1] then A:[2], A is put with [2] first, then overwritten with
                        // [1].
                        for (int j = jlen - 1; j >= 0; j--) {
                            List<Integer> idArr = new ArrayList<Integer>();
                            JSONObject resourceId = jarr.getJSONObject(j);
                            Iterator<String> keys = resourceId.keys();
                            String k = null;
                            // Only the first key of each entry object is read; an empty object is
                            // skipped.
                            if (keys.hasNext()) {
                                k = keys.next();
                                JSONArray ida = resourceId.getJSONArray(k);
                                for (int l = 0; l < ida.length(); l++) {
                                    idArr.add(ida.getInt(l));
                                }
                                smap.put(k, idArr);
                            }
                        }
                        break;
                    }
                }
                return smap;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "Unexcepted Exception in method remove", e);
        }
        return null;
    }


    /**
     * Counts entries in the first matching group, not the ids inside them; two entries holding
     * five ids in all give 2. No stored list or no matching group gives 0.
     */
    public static int readIdSize(String groupKey, String key) {
        ContextUtil.getContext();
        try {
            SharedPreferences preferences = getPreference();
            String str = preferences.getString(key, null);
            JSONArray ids = null;
            if (str != null) {
                ids = new JSONArray(str);
                int len = ids.length();
                for (int i = 0; i < len; i++) {
                    JSONObject group = ids.getJSONObject(i);
                    if (group.optJSONArray(groupKey) != null) {
                        JSONArray jarr = group.optJSONArray(groupKey);
                        return jarr.length();
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "Unexcepted Exception in method remove", e);
        }
        return 0;
    }

    /**
     * With an empty or null groupKey the stored list is replaced by "[]"; otherwise only the first
     * matching group's array is emptied and other groups stay.
     */
    public static void clearIds(String groupKey, String key) {
        ContextUtil.getContext();
        try {
            SharedPreferences preferences = getPreference();
            String str;

            if (TextUtils.isEmpty(groupKey)) {
                JSONArray ids = new JSONArray();
                str = ids.toString();
            } else {
                // If the key was never stored, str stays null and that null is written back as is.
                str = preferences.getString(key, null);
                JSONArray ids;
                if (str != null) {
                    ids = new JSONArray(str);
                    int len = ids.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject group = ids.getJSONObject(i);
                        if (group.optJSONArray(groupKey) != null) {
                            group.put(groupKey, new JSONArray());
                            break;
                        }
                    }
                    str = ids.toString();
                }
            }

            // Written even when no group matched, which leaves the stored text unchanged apart
            // from JSON reformatting.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, str);
            editor.commit();

        } catch (Exception e) {
            LogUtil.e(TAG, "Unexcepted Exception in method remove", e);
        }
    }

}
