/*
 * Reads and writes per-package backup state: whether an app supports backup (the sentinel, a skip
 * list from this app's own meta-data, or the app's A_Le_backup meta flag) and whether the user
 * enabled it, persisted as one delimited string in settings. getLocalEnableStatus checks support
 * first and then the user toggle. Composite virtual and merged names are reduced to a real package
 * before package-manager lookups. Language helpers build and query maps from language tags to
 * localized text.
 */
package com.lenovo.leos.cloud.sync.lebackup.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;

import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeBackupHelper {
  private static final String TAG = "LeBackupHelper";
  private LeBackupHelper() {};

  private static final String ENABLE_STATUS_SPLIT_PACKAGE = ";;";
  private static final String ENABLE_STATUS_SPLIT_PACKAGE_INNER = "::";
  private static final String ENABLE_STATUS_DISABLE = "0";
  private static final String ENABLE_STATUS_ENABLE = "1";

  /**
   * 获取 特定pn 是否开启备份/还原
   */
  public static boolean getLocalEnableStatus(Context context, String pmOrRealModePackageName, Map<String, Boolean> userEnableStatusMap) {
    // The sentinel returns before any package lookup. An unknown (null) support status counts as
    // unsupported, and the user toggle is matched loosely, so a "virtual:x@pn" entry can enable
    // pn.
    if(LeBackupConstants.PACKAGE_MANAGER_SENTINEL.equals(pmOrRealModePackageName)){
      return true;
    }

    Boolean supportMode = getAppSupportStatus(context, pmOrRealModePackageName);
    if (supportMode != null && supportMode) {
      return getUserEnableStatus(pmOrRealModePackageName, userEnableStatusMap, false);
    } else{
      return false;
    }
  }

  public static String getRealPackageName(final String info) {
    if(isVirtualPackageName(info)){
      String[] packages = info.split(LeBackupConstants.VIRTUAL_PACKAGE_MIDDLE);
      if (packages.length == 2) {
        return packages[1];
      }
    }
    if(isMergePackageName(info)){
      String[] packages = info.split(LeBackupConstants.MERGE_PACKAGE_MIDDLE);
      if (packages.length == 2) {
        return packages[0].replaceAll(LeBackupConstants.MERGE_PACKAGE_START, "");
      }
    }
    return info;
  }

  /**
   * True only for non-empty names that start with "merge:" and contain "&"; null gives false.
   */
  public static boolean isMergePackageName(final String info) {
    return !TextUtils.isEmpty(info)
        && info.startsWith(LeBackupConstants.MERGE_PACKAGE_START)
        && info.contains(LeBackupConstants.MERGE_PACKAGE_MIDDLE);
  }

  private static boolean isVirtualPackageName(final String info) {
    return !TextUtils.isEmpty(info)
        && info.startsWith(LeBackupConstants.VIRTUAL_PACKAGE_START)
        && info.contains(LeBackupConstants.VIRTUAL_PACKAGE_MIDDLE);
  }


  /**
   * 获取APP是否支持备份的标记：@pm@ 以及本应用meta中指定且已安装的应用直接返回true，
   * 其它应用检查其 A_Le_backup meta标记，无法确定时返回null。
   */
  public static Boolean getAppSupportStatus(Context context, String packageName) {
    if(LeBackupConstants.PACKAGE_MANAGER_SENTINEL.equals(packageName)){
      return true;
    }
    // The skip set must be loaded before it is consulted; loading happens at most once per
    // process.
    initSkipMetaCheckPnSet(context);
    // Listed packages bypass the meta check but must still be installed; the raw name, not the
    // resolved one, is looked up in the set.
    if(SKIP_META_CHECK_PN_SET.contains(packageName) &&
        LocalAppUtils.isAppInstalled(context, packageName)){
      return true;
    } else {
      try {
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
          ApplicationInfo appInfo = pm.getApplicationInfo(getRealPackageName(packageName), PackageManager.GET_META_DATA);
          if (appInfo != null && appInfo.metaData != null &&
              appInfo.metaData.containsKey(LeBackupConstants.META_KEY_A_LE_BACKUP)) {
            return appInfo.metaData.getBoolean(LeBackupConstants.META_KEY_A_LE_BACKUP);
          }
        }
      } catch (Exception e) {
          LogUtil.w(TAG, "APP not installed:", e);
      }
      // Reached when the package is not installed or declares no A_Le_backup key, so callers must
      // handle null separately from false.
      return null;
    }
  }

  /**
   * Double-checked initialization: the volatile flag is written only after the set is filled, so a
   * thread that sees true also sees the entries. The flag is set even when the meta value is
   * absent, so loading is never retried.
   */
  private static volatile boolean skipMetaCheckPnSetInited = false;
  private static Set<String> SKIP_META_CHECK_PN_SET = new HashSet<>();
  private static Object skipMetaCheckPnSetObject = new Object();
  private static void initSkipMetaCheckPnSet(Context context) {
    if (!skipMetaCheckPnSetInited) {
      synchronized (skipMetaCheckPnSetObject) {
        if (!skipMetaCheckPnSetInited) {
          String metaString = getStringMetaValue(context, "lenovo:lebackupASkipMetaCheckPn", "");
          if (!TextUtils.isEmpty(metaString)) {
            // The value is a ";"-separated list; empty pieces, such as the one in "a;;b", are
            // skipped.
            String[] pns = metaString.split(";");
            for (String pn : pns) {
              if (!TextUtils.isEmpty(pn)) {
                SKIP_META_CHECK_PN_SET.add(pn);
              }
            }
          }
          skipMetaCheckPnSetInited = true;
        }
      }
    }
  }

  /**
   * Reads a string from this app's own manifest meta-data. The default is returned only when the
   * lookup throws, for example when there is no meta-data bundle; an absent key gives null.
   */
  private static String getStringMetaValue(Context context, String key, String defaultValue){
    try {
      ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      String string = appInfo.metaData.getString(key);
      return string;
    } catch (Exception e) {
      return defaultValue;
    }
  }

  public static Boolean getUserEnableStatus(final String pmOrRealModePackageName, Map<String, Boolean> userEnableStatusMap, boolean strict){
    if(LeBackupConstants.PACKAGE_MANAGER_SENTINEL.equals(pmOrRealModePackageName)){
      return true;
    }

    if(userEnableStatusMap == null){
      userEnableStatusMap = getAllPackageUserEnableStatusMap();
    }
    if(strict){
      if(userEnableStatusMap.containsKey(pmOrRealModePackageName)) {
        return userEnableStatusMap.get(pmOrRealModePackageName);
      }
    }else{
      //同时匹配以 "@pn" 结尾的键，任一开启即视为开启
      Boolean res = null;
      Set<Map.Entry<String, Boolean>> entries = userEnableStatusMap.entrySet();
      Iterator<Map.Entry<String, Boolean>> iterator = entries.iterator();
      String endWith = "@" + pmOrRealModePackageName;
      while(iterator.hasNext()){
        Map.Entry<String, Boolean> next = iterator.next();
        if(next.getKey().equals(pmOrRealModePackageName) || next.getKey().endsWith(endWith)){
          if (res == null || !res) {
            res = next.getValue();
          }
        }
      }
      if (res != null) {
        return res;
      }
    }
    return false;
  }

  /**
   * Parses the stored toggle string: pieces that do not split into exactly two parts are dropped,
   * and only "1" means enabled. The sentinel is put last as true, overriding any stored value.
   */
  public static Map<String, Boolean> getAllPackageUserEnableStatusMap(){
    Map<String, Boolean> map = new HashMap<String, Boolean>();
    String info = SettingTools.readString(LeBackupConstants.SETTING_KEY_USER_ENABLE_STATUS, "");
    if(!TextUtils.isEmpty(info)){
      String[] packages = info.split(ENABLE_STATUS_SPLIT_PACKAGE);
      for(String packageInfo : packages){
        String[] strings = packageInfo.split(ENABLE_STATUS_SPLIT_PACKAGE_INNER);
        if(strings.length == 2){
          map.put(strings[0], ENABLE_STATUS_ENABLE.equals(strings[1]));
        }
      }
    }
    map.put(LeBackupConstants.PACKAGE_MANAGER_SENTINEL, true);
    return map;
  }


    /**
     * Tag of the first preferred locale, e.g. "zh-CN", or just the language, e.g. "en", when no
     * country is set; API 24 and up read the LocaleList, older versions the default Locale.
     */
    public static String getLang(){
        Locale locale;
        if (Build.VERSION.SDK_INT >= 24) {
            locale = LocaleList.getDefault().get(0);
        } else{
            locale = Locale.getDefault();
        }
        String lang = locale.getLanguage();
        String sub = locale.getCountry();
        if(TextUtils.isEmpty(sub)){
            return lang;
        }
        return lang + "-" + sub;
    }
    /**
     * Copies every key of the JSON object into the map as a string, replacing existing entries; an
     * empty object has null names and leaves the map unchanged.
     */
    public static void parseLanguageObject(Map<String, String> languageMap, JSONObject languageMapObject) throws JSONException {
        JSONArray languageKeys = languageMapObject.names();
        if (languageKeys == null) {
            return;
        }
        for (int j = 0; j < languageKeys.length(); j++) {
            languageMap.put(languageKeys.getString(j), languageMapObject.getString(languageKeys.getString(j)));
        }
    }


    /**
     * 获取当前语种对应的字符传
     * @param language : 语种
     * @param languageMap ： map语种列表
     */
    public static String getStringByLanguage(String language, Map<String, String> languageMap){
        // Fallback order: exact tag; for Hong Kong or Taiwan tags the zh-HK entry, then zh-TW; the
        // first key that prefixes the tag; a key equal to the part before "-"; zh-CN; any entry;
        // then "". For example, "en-US" with {"en": "A", "zh-CN": "B"} returns "A" at the prefix
        // step, and an empty map returns "".
        if (languageMap.containsKey(language)) {
            return languageMap.get(language);
        }

        if(language.startsWith(LeBackupConstants.LANGUAGE_ZH_HK) || language.startsWith(LeBackupConstants.LANGUAGE_ZH_TW)){
            if (languageMap.containsKey(LeBackupConstants.LANGUAGE_ZH_HK)) {
                return languageMap.get(LeBackupConstants.LANGUAGE_ZH_HK);
            }
            if (languageMap.containsKey(LeBackupConstants.LANGUAGE_ZH_TW)) {
                return languageMap.get(LeBackupConstants.LANGUAGE_ZH_TW);
            }
        }

        //语种以映射表中key开头的情况下返回对应的value
        for ( Map.Entry<String, String> entry:languageMap.entrySet() ) {
            if (language.startsWith(entry.getKey())) {
                return entry.getValue();
            }
        }

        //匹配语种部分
        String[] langAndLoc = language.split("-");
        for ( Map.Entry<String, String> entry:languageMap.entrySet() ) {
            if (langAndLoc[0].equals(entry.getKey())) {
                return entry.getValue();
            }
        }
        if(languageMap.containsKey(LeBackupConstants.LANGUAGE_DEFAULT)){
            return languageMap.get(LeBackupConstants.LANGUAGE_DEFAULT);
        }

        // 返回第一个
        Set<Map.Entry<String, String>> entries = languageMap.entrySet();
        Iterator<Map.Entry<String, String>> iterator = entries.iterator();
        while (iterator.hasNext()){
            return iterator.next().getValue();
        }
        return "";
    }


    public static void saveUserEnableStatus(final String pmOrRealModePackageName, final boolean enable, Map<String, Boolean> userEnableStatusMap, boolean notify) {
        if(userEnableStatusMap == null){
            userEnableStatusMap = getAllPackageUserEnableStatusMap();
        }
        userEnableStatusMap.put(pmOrRealModePackageName, enable);

        StringBuilder sb = new StringBuilder();
        Set<Map.Entry<String, Boolean>> entries = userEnableStatusMap.entrySet();
        Iterator<Map.Entry<String, Boolean>> iterator = entries.iterator();
        // The separator goes before every entry but the first, giving "a::1;;b::0" with no
        // trailing ";;".
        boolean first = true;
        while(iterator.hasNext()){
            if(!first){
                sb.append(ENABLE_STATUS_SPLIT_PACKAGE);
            }
            first = false;
            Map.Entry<String, Boolean> next = iterator.next();
            sb.append(next.getKey()).append(ENABLE_STATUS_SPLIT_PACKAGE_INNER).append(next.getValue() ? ENABLE_STATUS_ENABLE : ENABLE_STATUS_DISABLE);
        }

        SettingTools.saveString(LeBackupConstants.SETTING_KEY_USER_ENABLE_STATUS, sb.toString());
        if(notify){
            //NotifyOptionPageChange
            Context appInstance = TheApp.getApp();
            if(appInstance != null) {
                appInstance.getContentResolver().notifyChange(
                        Uri.parse("content://com.lenovo.leos.cloud.sync.option/app_internal_backup_toggle/" + pmOrRealModePackageName),
                        null);
            }
        }
    }

    /**
     * The flag is only stored and returned by the two methods below; volatile makes a write on one
     * thread visible to others.
     */
    private static volatile boolean isIgnoredUserEnableStatus = false;

    public static void ignoredUserEnableStatus(boolean b){
        isIgnoredUserEnableStatus = b;
    }

    public static boolean isIgnoredUserEnableStatus(){
        return isIgnoredUserEnableStatus;
    }

}
