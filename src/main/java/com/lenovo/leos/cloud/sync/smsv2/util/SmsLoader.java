/*
 * Loads local and cloud SMS data for display and backup selection, keeping one shared instance so
 * two lazily built results survive between calls. Local queries go through SmsBackupManageImpl,
 * and cloud queries go through SmsRestoreManageImpl over an HttpRequestMachine. List-and-count
 * results come back as maps keyed by SMSLIST and ALLCOUNT. The "new since last backup" choice and
 * the address list are computed from the SMS_BACKUP_LAST_TIME setting on first request and reused
 * until clearCache() drops them, so a change to that setting is seen only after clearing.
 */
package com.lenovo.leos.cloud.sync.smsv2.util;

import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsBackupManageImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsManage;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsRestoreManageImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsChooseResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmsLoader {

  private static final String TAG             = "SmsLoader";

  /**
   * The shared instance, which getInstance() creates on its first call with no locking.
   */
  private static SmsLoader    smsLoader       = null;

  /**
   * Keys of the maps returned by getSmsList and getAllCloudSmsList.
   */
  public static final String  SMSLIST         = "smsList";
  public static final String  ALLCOUNT        = "allCount";
  public static final String  ADDRESSLIST     = "addressList";

  /**
   * Cached result of getNewLocalSmsChooseResult(); null means it has not been computed yet or was
   * cleared.
   */
  private SmsChooseResult     newLocalChooseResult    = null;
  /**
   * Cached result of getNewLocalSmsAddress(); null means it has not been computed yet or was
   * cleared.
   */
  private List<String>        newLocalAddressList     = null;

  private SmsLoader() {
  }

  public static SmsLoader getInstance() {
    if (smsLoader == null) {
      smsLoader = new SmsLoader();
    }
    return smsLoader;
  }

  /**
   * Queries one page of local messages (limit rows from offset) and the total count within an
   * optional time window, where null bounds mean no limit on that side. On IOException it logs the
   * error and keeps whatever was set before the failure, so the map can hold an empty list and a
   * count of 0.
   */
  private Map<String, Object> getSmsList(Long queryStartTime, Long queryEndTime, int limit,
      int offset) {
    SmsManage manage = new SmsBackupManageImpl();
    List<Sms> smsList = new ArrayList<Sms>();
    Integer allCount = 0;
    try {
      smsList = manage.querySms(queryStartTime, queryEndTime, "", limit, offset);
      allCount = manage.querySmsSize(queryStartTime, queryEndTime, "");
      // A null or negative count triggers exactly one more query, and that second value is stored
      // as returned.
      if (allCount == null || allCount < 0) {
        allCount = manage.querySmsSize(queryStartTime, queryEndTime, "");
      }
    } catch (IOException e) {
      LogUtil.e("Query sms error:" + e);
    }

    // Ensures the SMSLIST entry is never null for callers.
    if (smsList == null) {
      smsList = new ArrayList<Sms>();
    }
    Map<String, Object> result = new HashMap<String, Object>();
    result.put(ALLCOUNT, allCount);
    result.put(SMSLIST, smsList);
    return result;
  }

  /**
   * Fetches the first 200 cloud messages and the cloud total with no time window; unlike the local
   * path, IOException reaches the caller.
   */
  public Map<String, Object> getAllCloudSmsList() throws IOException {
    SmsManage smsRestoreManage = new SmsRestoreManageImpl(new HttpRequestMachine());
    List<Sms> cloudSmsList = new SmsRestoreManageImpl(new HttpRequestMachine()).querySms(null,
        null, "", 200, 0);
    Integer allcount = smsRestoreManage.querySmsSize(null, null, "");

    Map<String, Object> smsMap = new HashMap<String, Object>();
    smsMap.put(ALLCOUNT, allcount);
    smsMap.put(SMSLIST, cloudSmsList);
    return smsMap;
  }

  /**
   * When the choice covers all messages, the list is re-read as the first 200 local messages.
   * Otherwise the messages captured since the last backup are returned. With no choice, the result
   * is an empty list.
   */
  public List<Sms> getNewLocalSmsList() {
    SmsChooseResult smsChooseResult = getNewLocalSmsChooseResult();
    if (smsChooseResult == null) {
      return new ArrayList<Sms>();
    }
    if (smsChooseResult.isSelectedAll()) {
      SmsManage manage = new SmsBackupManageImpl();
      List<Sms> smsList = new ArrayList<Sms>();
      try {
        smsList = manage.querySms(null, null, "", 200, 0);
      } catch (IOException e) {
        LogUtil.e("Query sms error:" + e);
      }
      if (smsList == null) {
        smsList = new ArrayList<Sms>();
      }
      return smsList;
    }
    return smsChooseResult.getSmsList();
  }

  /**
   * With no recorded backup time (0 or less), everything counts as new: isSelectALL stays true,
   * the list stays empty and only the total is queried. Otherwise the messages from the last
   * backup time up to now are loaded, and their number becomes the count. An IOException leaves
   * the count at 0, and that result is still cached.
   */
  public SmsChooseResult getNewLocalSmsChooseResult() {
    if (newLocalChooseResult == null) {
      long lastBackupTime = SettingTools.readLong("SMS_BACKUP_LAST_TIME", 0L);
      int newLocalCount = 0;
      SmsManage manage = new SmsBackupManageImpl();
      List<Sms> allSms = new ArrayList<Sms>();
      boolean isSelectALL = true;
      try {
        if (lastBackupTime <= 0) {
          newLocalCount = manage.querySmsSize(null, null, "");
          LogUtil.devDebug("feier", "query no time size:" + newLocalCount);
        } else {
          isSelectALL = false;
          allSms = manage.querySms(lastBackupTime, System.currentTimeMillis(), "", -1, 0);
          newLocalCount = allSms.size();
          LogUtil.devDebug("feier", "query lastbackuptime size:" + newLocalCount);
        }
      } catch (IOException e) {
        LogUtil.e(e);
      }
      newLocalChooseResult = new SmsChooseResult(isSelectALL, null, null, allSms, newLocalCount);
    }
    return newLocalChooseResult;
  }

  /**
   * Returns the first 200 local messages with no time window, plus the total, through getSmsList.
   */
  public Map<String, Object> getAllLocalSmsList() {
    Map<String, Object> smsMap = getSmsList(null, null, 200, 0);
    return smsMap;
  }

  /**
   * Builds, once, the display names of up to 10 conversations in the window since the last backup,
   * or over all time if no backup is recorded. Contact names are loaded first so the cache can
   * categorize the conversations. Only the "normal" and "notice" groups are kept, normal first.
   */
  public List<String> getNewLocalSmsAddress() {
    if (newLocalAddressList == null) {
      long startTime = System.currentTimeMillis();
      newLocalAddressList = new ArrayList<String>();
      LogUtil.d(TAG, "Begin to getNewLocalSmsAddress");
      long lastBackupTime = SettingTools.readLong("SMS_BACKUP_LAST_TIME", 0L);

      ContactNameCache.getInstance().loadAllData();
      SmsManage manage = new SmsBackupManageImpl();

      Long queryStartTime = null;
      Long queryEndTime = null;
      if (lastBackupTime > 0) {
        queryStartTime = lastBackupTime;
        queryEndTime = System.currentTimeMillis();
      }
      List<SmsConversation> conversationList = new ArrayList<SmsConversation>();
      try {
        conversationList = manage.queryConversation(queryStartTime, queryEndTime, 10, 0);
      } catch (IOException e) {
        LogUtil.e("Query sms conversation error:" + e);
      }

      if (conversationList == null) {
        conversationList = new ArrayList<SmsConversation>();
      }
      LogUtil.d(TAG, "Cost of query db:" + (System.currentTimeMillis() - startTime));

      if (conversationList.size() > 0) {
        Map<String, List<SmsConversation>> categorizeConversationMap = ContactNameCache
            .getInstance().sortAndCategorizeConversation(conversationList);

        List<SmsConversation> normalList = new ArrayList<SmsConversation>();
        // addAll needs both "normal" and "notice" lists to be present in the categorized map.
        normalList.addAll(categorizeConversationMap.get("normal"));
        normalList.addAll(categorizeConversationMap.get("notice"));
        for (SmsConversation conversation : normalList) {
          newLocalAddressList.add(conversation.getName());
        }
      }

      LogUtil.d(TAG, "Cost of getNewLocalSmsAddress:" + (System.currentTimeMillis() - startTime));
    }
    return newLocalAddressList;
  }

  /**
   * Drops both cached results so the next calls recompute them from the current setting and
   * database.
   */
  public void clearCache() {
    newLocalChooseResult = null;
    newLocalAddressList = null;
  }

}
