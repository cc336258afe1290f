/*
 * Helpers for the SMS sync module: they build dedup keys and SQL selection fragments from SMS
 * records and conversations, query the cloud and local message counts, probe write access to the
 * SMS provider, and manage which app is the default SMS app. Phone numbers pass through
 * formatPhone wherever they are keyed or matched, so keys and filters share one normalized form.
 * The static sDefaultSmsApplication is written by the checkDefaultSmsApplication methods and,
 * below API 29, read by the restore methods. A check must therefore run before a restore for the
 * earlier default app to be switched back.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Telephony;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.CrcAdlerUtil;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDaoV2;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDaoV2Impl;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class SmsUtil
{
  public static final String TAG = "SmsUtil";
  /**
   * Separator placed between the quoted values of the IN lists built below.
   */
  public static final String ARRAY_SPLITE = ",";
  /**
   * Package of the default SMS app as seen by the last checkDefaultSmsApplication call; it is null
   * until one runs, and the pre-29 restore paths do nothing while it is empty.
   */
  public static String sDefaultSmsApplication;
  
  private SmsUtil() {}
  
  /**
   * Builds a checksum key from the UTF-8 bytes of the string by concatenating the adler32 and
   * crc32 results; a null or empty input is returned unchanged, so callers can get null back.
   */
  public static String buildAdlerCrcKey(String str)
  {
    String result = str;
    if (!TextUtils.isEmpty(str))
    {
      byte[] bytes = getBytes(result);
      result = CrcAdlerUtil.adler32(bytes) + CrcAdlerUtil.crc32(bytes);
    }
    return result;
  }
  
  /**
   * Points requests at the SMS server from LDSUtil, the given path and the current account taken
   * from LcpConfigHub, plus a fixed service name.
   */
  public static BizURIRoller getSmsURIRoller(String path)
  {
    LcpConfigHub config = LcpConfigHub.init();
    LenovoId lenovoId = config.getLenovoId();
    String smsServer = LDSUtil.getSmsServer();
    return new BizURIRoller(smsServer, path, lenovoId, 
      "sms.cloud.example");
  }
  
  /**
   * The uid is a checksum over address, date, body and type; the address is normalized first and
   * the date is cut to whole seconds, so 1234567 ms becomes 1234000 and records differing only in
   * milliseconds share a uid.
   */
  public static String getSmsUid(Sms sms)
  {
    String address = formatPhone(sms.getAddress());
    // The body part is appended without its "body:{" prefix; existing uids depend on this form.
    String str = 
    
      "address:{" + address + "}" + 
      "date:{" + 1000L * (sms.getDate() / 1000L) + "}" + 
      ("body:{" + sms.getBody() == null ? "" : sms.getBody() + "}") + "type:{" + 
      sms.getType() + "}";
    
    return buildAdlerCrcKey(str);
  }
  
  /**
   * Drops a leading "+86" and then every character that is not an ASCII letter or digit, so "+86
   * (10) 555-01" becomes "1055501"; null and empty input come back as they are.
   */
  public static String formatPhone(String phone)
  {
    String formatPhone = phone;
    if (!TextUtils.isEmpty(formatPhone))
    {
      if (formatPhone.startsWith("+86")) {
        formatPhone = formatPhone.substring(3);
      }
      formatPhone = formatPhone.replaceAll("[^a-zA-Z0-9]", "");
    }
    return formatPhone;
  }
  
  /**
   * The phone is normalized before the lookup, so the list entries must already be in formatPhone
   * form to match; a null or empty list always yields false.
   */
  public static boolean isBlackListContainsPhone(List<String> blackList, String phone)
  {
    boolean ret = false;
    if ((blackList != null) && (!blackList.isEmpty()))
    {
      phone = formatPhone(phone);
      ret = blackList.contains(phone);
    }
    return ret;
  }
  
  /**
   * Builds an " address in ( ... ) " clause with three literals per conversation: the normalized
   * address, that address with "+86" in front, and the raw address. For example, "+86 555-01"
   * gives '55501','+8655501','+86 555-01'. An empty or null list yields "", so callers must check
   * before joining it into a query.
   */
  public static String buildSmsAddressWhere(List<SmsConversation> smsConvList)
  {
    String result = "";
    if ((smsConvList != null) && (!smsConvList.isEmpty()))
    {
      StringBuilder sb = new StringBuilder();
      sb.append(" address in ( ");
      for (int i = 0; i < smsConvList.size(); i++)
      {
        // The comma goes only between conversations; the three literals inside one conversation
        // carry their own separators.
        if (i > 0) {
          sb.append(ARRAY_SPLITE);
        }
        SmsConversation smsConv = smsConvList.get(i);
        String formatAddress = formatPhone(smsConv.getAddress());
        sb.append("'");
        sb.append(formatAddress);
        sb.append("'");
        sb.append(ARRAY_SPLITE);
        sb.append("'");
        sb.append("+86" + formatAddress);
        sb.append("'");
        sb.append(ARRAY_SPLITE);
        sb.append("'");
        // quotes in the raw address are doubled so they stay inside the SQL literal
        String rawAddress = smsConv.getAddress();
        sb.append(rawAddress == null ? null : rawAddress.replace("'", "''"));
        sb.append("'");
      }
      sb.append(" ) ");
      result = sb.toString();
    }
    return result;
  }
  
  /**
   * Same shape as the address clause, but with one quoted thread id per conversation; an empty or
   * null list yields "".
   */
  public static String buildSmsConversWhere(List<SmsConversation> smsConvList)
  {
    String result = "";
    if ((smsConvList != null) && (!smsConvList.isEmpty()))
    {
      StringBuilder sb = new StringBuilder();
      sb.append(" thread_id in ( ");
      for (int i = 0; i < smsConvList.size(); i++)
      {
        if (i > 0) {
          sb.append(ARRAY_SPLITE);
        }
        SmsConversation smsConv = smsConvList.get(i);
        sb.append("'");
        sb.append(smsConv.getThreadId());
        sb.append("'");
      }
      sb.append(" ) ");
      result = sb.toString();
    }
    return result;
  }
  
  /**
   * Starting with "1=1" lets every optional clause begin with " and ". Both date bounds are
   * exclusive and are applied only when both are non-null and non-zero, so stime=100 and etime=200
   * give "1=1 and date < 200 and date > 100".
   */
  public static String buildTimeAndKeywordWhere(Long stime, Long etime, String keyword)
  {
    StringBuffer params = new StringBuffer();
    params.append("1=1");
    if ((stime != null) && (etime != null) && (stime.longValue() != 0L) && 
      (etime.longValue() != 0L))
    {
      params.append(" and date < ");
      params.append(etime);
      params.append(" and date > ");
      params.append(stime);
    }
    // This adds two placeholders, so the caller must pass the like pattern and then the escape
    // character as selection arguments.
    if (!TextUtils.isEmpty(keyword)) {
      params.append(" and body like ? escape ? ");
    }
    return params.toString();
  }
  
  /**
   * Builds the JSON body for a paged server search. The times are sent only when both are
   * non-null, and zero is kept here, unlike the local where-builder.
   */
  public static String buildNearSmsListReq(Long stime, Long etime, String keyword, int limit, int offset)
  {
    JSONObject obj = new JSONObject();
    try
    {
      String sortbyImportant = "false";
      if ((stime != null) && (etime != null))
      {
        obj.put("stime", stime);
        obj.put("etime", etime);
      }
      // A null keyword adds nothing, an empty keyword sets sortby_important to "true" and sends no
      // keyword, and any other keyword is sent as is with "false".
      if (keyword != null)
      {
        if ("".equals(keyword)) {
          sortbyImportant = "true";
        } else {
          obj.put("keyword", keyword);
        }
      }
      obj.put("sortby_important", sortbyImportant);
      obj.put("limit", limit);
      obj.put("offset", offset);
    }
    catch (JSONException e)
    {
      throw new IllegalStateException("Unexcepted JSONException occured", e);
    }
    return obj.toString();
  }
  
  /**
   * Converts any object through toString to UTF-8 bytes; null input gives null.
   */
  public static byte[] getBytes(Object strObj)
  {
    byte[] result = null;
    if (strObj != null)
    {
      String str = strObj.toString();
      try
      {
        result = str.getBytes("UTF-8");
      }
      catch (UnsupportedEncodingException e)
      {
        LogUtil.e(e);
        throw new IllegalArgumentException(e);
      }
    }
    return result;
  }
  
  /**
   * Fetches the cloud message total from pcs/v3/total. The count is returned only when "result" is
   * "1"; any other result, a network or JSON error, or a non-numeric "data" value gives -1.
   */
  public static int doQuerySmsCloudCount()
  {
    HttpRequestMachine hrm = new HttpRequestMachine();
    try
    {
      BizURIRoller smsUriRoller = getSmsURIRoller("pcs/v3/total");
      String result = hrm.getForText(smsUriRoller);
      JSONObject data = new JSONObject(result);
      String resultStr = data.getString("result");
      if ((resultStr == null) || (!resultStr.equals("1")))
      {
        LogUtil.e("SMSUtil返回结果错误,result:" + resultStr);
      }
      else
      {
        return Integer.parseInt(data.getString("data"));
      }
    }
    catch (Exception e)
    {
      LogUtil.w(e);
    }
    return -1;
  }
  
  /**
   * Counts every local message, since the dao is given no selection and no arguments.
   */
  public static int localSmsNum()
  {
    SmsDaoV2 dao = new SmsDaoV2Impl();
    return dao.getSmsSize(null, null);
  }
  
  /**
   * The count comes from the dao with no selection, so the list passed in does not change the
   * result.
   */
  public static String doQueryLocalSmsNumber(List<String> exceptNums)
  {
    SmsDaoV2 dao = new SmsDaoV2Impl();
    int result = dao.getSmsSize(null, null);
    return String.valueOf(result);
  }
  
  public static String doQueryLocalSmsNumber()
  {
    return doQueryLocalSmsNumber(null);
  }
  
  /**
   * Tests real write access by inserting a throwaway message through a batch, deleting every row
   * the batch reports, and answering true only when the batch returned at least one result. If
   * applyBatch fails, commit yields null and the answer is false.
   */
  public static boolean checkWriteSmsPermission()
  {
    Sms sms = initSms();
    
    SmsDaoV2 dao = new SmsDaoV2Impl();
    ArrayList<ContentProviderOperation> opertions = 
      new ArrayList();
    dao.buildInsertSms2Opertions(opertions, sms);
    
    ContentProviderResult[] results = commit(opertions);
    if (results != null) {
      try
      {
        if (results.length > 0)
        {
          // Each inserted row is removed again so the probe leaves no message behind.
          for (ContentProviderResult result : results) {
            if ((result != null) && (result.uri != null)) {
              ContextUtil.getContext().getContentResolver()
                .delete(result.uri, null, null);
            }
          }
          return true;
        }
      }
      catch (Exception e)
      {
        LogUtil.e(e);
      }
    }
    return false;
  }
  
  /**
   * Builds the probe message with a fixed address, body "test", date 0, status 1 and type 2.
   */
  private static Sms initSms()
  {
    String mNum = "1234567890";
    long mDate = 0L;
    String mText = "test";
    int mStatus = 1;
    
    Sms sms = new Sms();
    sms.setAddress(mNum);
    sms.setBody(mText);
    sms.setDate(Long.valueOf(mDate));
    sms.setStatus(Integer.valueOf(mStatus));
    

    int mType = 2;
    int smsType = 2 == mType ? 2 : 1;
    sms.setType(smsType);
    
    return sms;
  }
  
  /**
   * Applies the batch against the authority of SmsDaoV2.SMS_URI. Any exception is logged and null
   * is returned.
   */
  private static ContentProviderResult[] commit(List<ContentProviderOperation> operations)
  {
    ContentProviderResult[] results = null;
    if (operations == null) {
      return null;
    }
    try
    {
      ContentResolver cr = ContextUtil.getContext().getContentResolver();
      results = cr.applyBatch(SmsDaoV2.SMS_URI.getAuthority(), (ArrayList)operations);
    }
    catch (Exception e)
    {
      LogUtil.e("ac", "SmsBatch->applyBatch" + 
        e.getMessage());
    }
    finally
    {
      // The list is cleared in every case, so a caller cannot resend the same operations after
      // commit returns.
      operations.clear();
    }
    return results;
  }
  
  /**
   * An address containing a space after its first character is treated as a group, and the
   * thread's stored addresses are returned when the dao finds any. Otherwise the result is the
   * normalized phone, not the address.
   */
  public static String formatAddress(String mAddress, String phone, int threadId)
  {
    if ((!TextUtils.isEmpty(mAddress)) && (mAddress.indexOf(" ") > 0))
    {
      mAddress = mAddress.replaceAll(" ", ARRAY_SPLITE);
      SmsDaoV2Impl sdo = new SmsDaoV2Impl();
      String newAddress = sdo.getAddressesByThreadId(threadId);
      if (!TextUtils.isEmpty(newAddress)) {
        return newAddress;
      }
    }
    return formatPhone(phone);
  }
  
  /**
   * Matches the raw phone exactly, without normalizing it, against messages flagged locked=1.
   */
  public static boolean isLockedSms(String phone)
  {
    boolean locked = false;
    SmsDaoV2 dao = new SmsDaoV2Impl();
    int size = dao.getSmsSize("locked=1 and address=?", 
      new String[] { phone });
    if (size > 0) {
      locked = true;
    }
    return locked;
  }
  
  /**
   * From API 29 on it asks RoleManager for the SMS role only when the role exists and is not yet
   * held; earlier versions use the change-default intent naming this app's package.
   */
  public static void requestDefaultSmsApplication(Context context)
  {
    if (Build.VERSION.SDK_INT >= 29)
    {
      RoleManager roleManager = context.getSystemService(RoleManager.class);
      if (roleManager.isRoleAvailable("android.app.role.SMS"))
      {
        if (!roleManager.isRoleHeld("android.app.role.SMS"))
        {
          Intent roleRequestIntent = roleManager.createRequestRoleIntent("android.app.role.SMS");
          // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
          if (!(context instanceof Activity)) {
            roleRequestIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          }
          context.startActivity(roleRequestIntent);
        }
      }
      else {
        LogUtil.w("SmsUtil", "device do not support RoleManager");
      }
    }
    else
    {
      Intent intent = buildDefaultSmsApplicationIntent(context, context.getPackageName());
      if (!(context instanceof Activity)) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }
      context.startActivity(intent);
    }
  }
  
  /**
   * Same flow as the Context variant, but the user's answer comes back to the activity's
   * onActivityResult under requestCode.
   */
  public static void requestDefaultSmsApplication(Activity act, int requestCode)
  {
    if (Build.VERSION.SDK_INT >= 29)
    {
      RoleManager roleManager = act.getSystemService(RoleManager.class);
      if (roleManager.isRoleAvailable("android.app.role.SMS"))
      {
        if (!roleManager.isRoleHeld("android.app.role.SMS"))
        {
          Intent roleRequestIntent = roleManager.createRequestRoleIntent("android.app.role.SMS");
          act.startActivityForResult(roleRequestIntent, requestCode);
        }
      }
      else {
        LogUtil.w("SmsUtil", "device do not support RoleManager");
      }
    }
    else
    {
      Intent intent = buildDefaultSmsApplicationIntent(act, act.getPackageName());
      act.startActivityForResult(intent, requestCode);
    }
  }
  
  /**
   * Saves the current default for a later restore, then asks to become the default only when some
   * other app already holds that place.
   */
  public static void checkDefaultSmsApplication(Context context)
  {
    sDefaultSmsApplication = Telephony.Sms.getDefaultSmsPackage(context);
    LogUtil.d("SmsUtil", "now default sms application:" + 
      sDefaultSmsApplication);
    if ((!TextUtils.isEmpty(sDefaultSmsApplication)) && 
      (!context.getPackageName().equals(sDefaultSmsApplication))) {
      requestDefaultSmsApplication(context);
    }
  }
  
  /**
   * Returns the launch intent of the default SMS app when that app is not this package; it returns
   * null when there is no default, when this app is the default, or on any error.
   */
  public static Intent getsDefaultSmsApplicationIntent(Context context)
  {
    Intent intent = null;
    try
    {
      String ssd = Telephony.Sms.getDefaultSmsPackage(context);
      if ((!TextUtils.isEmpty(ssd)) && 
        (!context.getPackageName().equals(ssd))) {
        intent = context.getPackageManager().getLaunchIntentForPackage(ssd);
      }
    }
    catch (Exception e)
    {
      LogUtil.w(e);
    }
    return intent == null ? null : intent;
  }
  
  /**
   * Unlike the Context variant, a null default also differs from this package here, so a request
   * is made in that case too.
   */
  public static void checkDefaultSmsApplication(Activity act, int requestCode)
  {
    sDefaultSmsApplication = Telephony.Sms.getDefaultSmsPackage(act);
    LogUtil.d("SmsUtil", "now default sms application:" + 
      sDefaultSmsApplication);
    if (!act.getPackageName().equals(sDefaultSmsApplication)) {
      requestDefaultSmsApplication(act, requestCode);
    }
  }
  
  /**
   * Tries "com.android.mms", then "com.android.sms", and falls back to this app's own package name
   * when neither is installed.
   */
  public static String getSmsPackageName(Context context)
  {
    PackageInfo packageInfo = null;
    try
    {
      packageInfo = getApplicationPackageInfo(context, "com.android.mms");
      LogUtil.d("SmsUtil", "com.android.mms packageInfo:" + 
        packageInfo);
    }
    catch (PackageManager.NameNotFoundException e)
    {
      e.printStackTrace();
      LogUtil.d("SmsUtil", "com.android.mms NameNotFoundException" + 
        e.getMessage());
      try
      {
        packageInfo = getApplicationPackageInfo(context, "com.android.sms");
        LogUtil.d("SmsUtil", "com.android.sms packageInfo:" + 
          packageInfo);
      }
      catch (PackageManager.NameNotFoundException e1)
      {
        e1.printStackTrace();
        LogUtil.d("SmsUtil", "com.android.sms NameNotFoundException" + 
          e1.getMessage());
      }
    }
    return packageInfo == null ? context.getPackageName() : packageInfo.packageName;
  }
  
  /**
   * From API 29 on the saved package is not used, and the role request screen is launched only
   * while the SMS role is available and held. Earlier versions switch back to the saved default
   * when it is set and differs from the current one.
   */
  public static void restoreDefaultSmsApplication(Context context)
  {
    if (Build.VERSION.SDK_INT >= 29)
    {
      RoleManager roleManager = context.getSystemService(RoleManager.class);
      if ((roleManager.isRoleAvailable("android.app.role.SMS")) && 
        (roleManager.isRoleHeld("android.app.role.SMS")))
      {
        Intent roleRequestIntent = roleManager.createRequestRoleIntent("android.app.role.SMS");
        if (!(context instanceof Activity)) {
          roleRequestIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(roleRequestIntent);
      }
    }
    else if ((!TextUtils.isEmpty(sDefaultSmsApplication)) && 
      (!sDefaultSmsApplication.equals(Telephony.Sms.getDefaultSmsPackage(context))))
    {
      LogUtil.d("SmsUtil", "restore default sms application:" + 
        sDefaultSmsApplication);
      Intent intent = buildDefaultSmsApplicationIntent(context, 
        sDefaultSmsApplication);
      if (!(context instanceof Activity)) {
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }
      context.startActivity(intent);
    }
  }
  
  /**
   * Returns true exactly when an activity was launched, so the caller knows whether to wait for a
   * result under requestCode.
   */
  public static boolean restoreDefaultSmsApplication(Activity context, int requestCode)
  {
    boolean restore = false;
    if (Build.VERSION.SDK_INT >= 29)
    {
      RoleManager roleManager = context.getSystemService(RoleManager.class);
      if ((roleManager.isRoleAvailable("android.app.role.SMS")) && 
        (roleManager.isRoleHeld("android.app.role.SMS")))
      {
        Intent roleRequestIntent = roleManager.createRequestRoleIntent("android.app.role.SMS");
        context.startActivityForResult(roleRequestIntent, requestCode);
        restore = true;
      }
    }
    else if ((!TextUtils.isEmpty(sDefaultSmsApplication)) && 
      (!sDefaultSmsApplication.equals(Telephony.Sms.getDefaultSmsPackage(context))))
    {
      restore = true;
      LogUtil.d("SmsUtil", "restore default sms application:" + 
        sDefaultSmsApplication);
      Intent intent = buildDefaultSmsApplicationIntent(context, 
        sDefaultSmsApplication);
      context.startActivityForResult(intent, requestCode);
    }
    return restore;
  }
  
  /**
   * GET_META_DATA makes the returned info include each component's meta-data.
   */
  public static PackageInfo getApplicationPackageInfo(Context context, String packageName)
    throws PackageManager.NameNotFoundException
  {
    // NameNotFoundException is thrown when the package is not installed.
    return context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
  }
  
  /**
   * True when either the default SMS app can be launched or some activity handles the generic
   * SMS/MMS type.
   */
  public static boolean hasSmsApp(Context context)
  {
    return canStartLocalSmsActivity(context);
  }
  
  /**
   * Exceptions here serve as jumps to the fallback query: a missing default launch intent, or one
   * no activity resolves, both lead to the MAIN/DEFAULT query on the "vnd.android-dir/mms-sms"
   * type, and false is returned only when that query also finds nothing.
   */
  private static boolean canStartLocalSmsActivity(Context context)
  {
    boolean result = false;
    try
    {
      Intent intent = getsDefaultSmsApplicationIntent(context);
      if (intent == null) {
        throw new Exception("to Default");
      }
      PackageManager pm = context.getPackageManager();
      List<ResolveInfo> resolvesList = pm.queryIntentActivities(intent, 0);
      if ((resolvesList != null) && (resolvesList.size() > 0)) {
        return true;
      }
      throw new Exception("to Default1");
    }
    catch (Exception e)
    {
      LogUtil.d("SmsUtil", "canStartLocalSmsActivity " + 
        e);
      // fall back to any activity that handles the generic sms/mms type
      try
      {
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setType("vnd.android-dir/mms-sms");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolvesList = pm.queryIntentActivities(intent, 0);
        if ((resolvesList != null) && (resolvesList.size() > 0)) {
          return true;
        }
      }
      catch (Exception ignored) {}
    }
    return result;
  }
  
  /**
   * Builds the pre-29 change-default request carrying the package in the "package" extra; an empty
   * package name falls back to this app's own package.
   */
  private static Intent buildDefaultSmsApplicationIntent(Context context, String packageName)
  {
    if (TextUtils.isEmpty(packageName))
    {
      LogUtil.d("SmsUtil", "build sms intent package name is null");
      packageName = context.getPackageName();
    }
    Intent intent = new Intent("android.provider.Telephony.ACTION_CHANGE_DEFAULT");
    intent.putExtra("package", packageName);
    return intent;
  }
}
