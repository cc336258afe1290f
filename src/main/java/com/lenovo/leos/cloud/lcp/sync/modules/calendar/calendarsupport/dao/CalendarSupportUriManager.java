/*
 * Picks, once at class load, which calendar content-provider URIs the birthday and reminder DAOs
 * use, and records what is available in public static flags. Probing only starts if the sync
 * metadata table reports a state above 0. The V2 pair is tried first, then the V1 defaults; a pair
 * counts only if both of its URIs answer a query. Only then is the head-icon cache directory
 * prepared.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.File;

public class CalendarSupportUriManager
{
  private static final String BIRTHDAY_URI = "content://com.lenovo.app.calendar/birthday";
  private static final String LEREMINDER_URI = "content://com.lenovo.app.calendar/event";
  private static final String BIRTHDAY_URI_V2 = "content://com.lenovo.sync.calendar/birthday";
  private static final String LEREMINDER_URI_V2 = "content://com.lenovo.sync.calendar/event";
  /**
   * These start as the V1 URIs and are replaced only when the V2 probe succeeds.
   */
  public static Uri BirthDayUri = Uri.parse("content://com.lenovo.app.calendar/birthday");
  public static Uri LeReminderUri = Uri.parse("content://com.lenovo.app.calendar/event");
  
  public static boolean IsV2Uri = false;
  public static boolean IsUriAvailable = false;
  
  public static boolean IsSyncAvailable = false;
  
  public static final String BIRTHDAY_HEADICON_DIR = "/Android/data/com.lenovo.calendar/cache/tmp";
  
  public static String BirthdayHeadIconDirPath = null;
  
  static
  {
    // When sync is unavailable, the URIs stay at V1, and IsUriAvailable and
    // BirthdayHeadIconDirPath stay false and null.
    IsSyncAvailable = checkSyncTableAvailable();
    if (IsSyncAvailable)
    {
      Context context = ContextUtil.getContext();
      ContentResolver resolver = context.getContentResolver();
      
      Uri v2_BirthDay_Uri = Uri.parse("content://com.lenovo.sync.calendar/birthday");
      Uri v2_LeReminder_Uri = Uri.parse("content://com.lenovo.sync.calendar/event");
      
      boolean isV2Available = (checkUriAvailable(resolver, v2_BirthDay_Uri)) && (checkUriAvailable(resolver, v2_LeReminder_Uri));
      if (isV2Available)
      {
        LogUtil.i("生日提醒ContentProvider V2接口初始化成功");
        BirthDayUri = v2_BirthDay_Uri;
        LeReminderUri = v2_LeReminder_Uri;
        IsV2Uri = true;
        IsUriAvailable = true;
      }
      else
      {
        // Reuses isV2Available to hold the V1 result; IsV2Uri stays false on this path.
        isV2Available = (checkUriAvailable(resolver, BirthDayUri)) && (checkUriAvailable(resolver, LeReminderUri));
        if (isV2Available)
        {
          LogUtil.i("生日提醒ContentProvider V1接口初始化成功");
          
          IsUriAvailable = true;
        }
      }
      if (IsUriAvailable) {
        BirthdayHeadIconDirPath = checkBirthdayHeadIconDirPath();
      }
    }
  }
  
  private static boolean checkSyncTableAvailable()
  {
    SyncMetadataDaoImpl dao = new SyncMetadataDaoImpl();
    return dao.getTableState() > 0;
  }
  

  private static boolean checkUriAvailable(ContentResolver resolver, Uri uri)
  {
    boolean uriOk = false;
    Cursor cursor = null;
    try
    {
      // A null cursor or any exception, such as an unknown authority or a permission error, marks
      // the URI as unavailable.
      cursor = resolver.query(uri, null, null, null, null);
      uriOk = cursor != null;
    }
    catch (Exception localException) {}finally
    {
      if (cursor != null) {
        cursor.close();
      }
    }
    return uriOk;
  }
  


  private static String checkBirthdayHeadIconDirPath()
  {
    try
    {
      String sdcardState = Environment.getExternalStorageState();
      // "mounted" is the value of Environment.MEDIA_MOUNTED; otherwise null is returned and no
      // directory is made.
      if (!sdcardState.equals("mounted")) {
        return null;
      }
      String syncDirPath = Environment.getExternalStorageDirectory() + "/Android/data/com.lenovo.calendar/cache/tmp";
      
      File syncDir = new File(syncDirPath);
      if (!syncDir.exists()) {
        syncDir.mkdirs();
      }
      return syncDirPath;
    }
    catch (Throwable t)
    {
      LogUtil.e(t);
    }
    return null;
  }
}
