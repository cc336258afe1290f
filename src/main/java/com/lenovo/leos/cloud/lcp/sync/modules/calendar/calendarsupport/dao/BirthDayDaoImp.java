/*
 * Reads and writes birthday records through a ContentResolver at the birthday URI chosen by
 * CalendarSupportUriManager. Each query row is mapped to a BirthDay by buildOneBirthday, which
 * also attaches a server id looked up in CalendarSupportDBHelper for the current user. Writes go
 * through birthDayToContentValues, which mirrors the same column names. Reads skip rows whose
 * is_deleted is not 0, except queryMaxLocalLastModifiedTime, which scans every row.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.privatedata.CalendarSupportDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.vo.BirthDay;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.util.ArrayList;
import java.util.List;

public class BirthDayDaoImp implements BirthDayDao
{
  /**
   * Context, resolver, user name and URI are captured once at construction. Reading
   * CalendarSupportUriManager.BirthDayUri runs that class's static initializer first, so this
   * instance sees the V1 or V2 URI it picked.
   */
  private Context mContext = ContextUtil.getContext();
  private ContentResolver resolver = this.mContext.getContentResolver();
  private String currentUser = LSFUtil.getUserName();
  
  private Uri birthDayUri = CalendarSupportUriManager.BirthDayUri;
  
  public List<BirthDay> queryAllBirthDays()
  {
    Cursor c = null;
    try
    {
      // Soft-deleted rows are filtered out and rows are ordered by _id. The cursor is closed in
      // finally even when mapping throws, and exceptions still propagate.
      c = resolver.query(birthDayUri, null, "is_deleted = 0 ", null, "_id");
      
      return parseBirthdaysFromCursor(c);
    }
    finally
    {
      closeCursor(c);
    }
  }
  
  private List<BirthDay> parseBirthdaysFromCursor(Cursor c)
  {
    List<BirthDay> datas = new ArrayList();
    // A null cursor yields an empty list rather than an error.
    while ((c != null) && (c.moveToNext()))
    {
      BirthDay b = buildOneBirthday(c);
      datas.add(b);
    }
    return datas;
  }
  
  private BirthDay buildOneBirthday(Cursor c)
  {
    BirthDay b = new BirthDay();
    // getColumnIndexOrThrow throws IllegalArgumentException if any of these core columns is
    // missing, while the data1 to data5 columns are optional.
    b.setId(c.getInt(c.getColumnIndexOrThrow("_id")));
    b.setName(c.getString(c.getColumnIndexOrThrow("Name")));
    b.setNote(c.getString(c.getColumnIndexOrThrow("note")));
    b.setAlertTime(c.getLong(c.getColumnIndexOrThrow("AlertTime")));
    b.setBirthdayReminders(c.getInt(c.getColumnIndexOrThrow("birthday_reminders")));
    b.setIsLunar(c.getInt(c.getColumnIndexOrThrow("IsLunar")));
    b.setIgnoreYear(c.getInt(c.getColumnIndexOrThrow("ignoreYear")));
    b.setLocalLastModifyTime(c.getLong(c.getColumnIndexOrThrow("local_last_modified_time")));
    b.setNetLastModifyTime(c.getLong(c.getColumnIndexOrThrow("net_last_modified_time")));
    b.setHasAlarm(c.getInt(c.getColumnIndexOrThrow("HasAlarm")));
    b.setSex(c.getInt(c.getColumnIndexOrThrow("sex")));
    b.setPhotoUri(c.getString(c.getColumnIndexOrThrow("photo_uri")));
    b.setNextAlarmTime(c.getLong(c.getColumnIndexOrThrow("next_alarm_time")));
    b.setPhoneNumber(c.getString(c.getColumnIndexOrThrow("PhoneNum")));
    b.setRawContactId(c.getLong(c.getColumnIndexOrThrow("RawContactId")));
    b.setMonth(c.getInt(c.getColumnIndexOrThrow("month")));
    b.setDay(c.getInt(c.getColumnIndexOrThrow("day")));
    b.setIsDeleted(c.getInt(c.getColumnIndexOrThrow("is_deleted")));
    b.setIs_impored(c.getInt(c.getColumnIndexOrThrow("is_imported")));
    b.setYear(c.getInt(c.getColumnIndexOrThrow("year")));
    b.setIsSystemHeadIcon(c.getInt(c.getColumnIndexOrThrow("is_system_headicon")));
    fillExtendDatas(b, c);
    // The server id comes from private storage, keyed by user and local id. Null or 0 means not
    // yet synced, so the BirthDay keeps its default sid.
    Long sid = CalendarSupportDBHelper.getBirthdaySID(currentUser, b.getId());
    if ((sid != null) && (sid.longValue() != 0L)) {
      b.setSid(sid);
    }
    return b;
  }
  
  private void fillExtendDatas(BirthDay b, Cursor c)
  {
    // getColumnIndex returns -1 for an absent column, so providers without these extension columns
    // leave the data fields unset.
    int idxdata1 = c.getColumnIndex("data1");
    if (idxdata1 != -1) {
      b.setData1(c.getString(idxdata1));
    }
    int idxdata2 = c.getColumnIndex("data2");
    if (idxdata2 != -1) {
      b.setData2(c.getString(idxdata2));
    }
    int idxdata3 = c.getColumnIndex("data3");
    if (idxdata3 != -1) {
      b.setData3(c.getString(idxdata3));
    }
    int idxdata4 = c.getColumnIndex("data4");
    if (idxdata4 != -1) {
      b.setData4(c.getString(idxdata4));
    }
    int idxdata5 = c.getColumnIndex("data5");
    if (idxdata5 != -1) {
      b.setData5(c.getString(idxdata5));
    }
  }
  
  public BirthDay queryBirthDayById(long id)
  {
    Uri uri = ContentUris.withAppendedId(birthDayUri, id);
    
    Cursor c = null;
    try
    {
      // The id is appended to the URI, and the is_deleted filter makes a soft-deleted record
      // return null like a missing one.
      c = resolver.query(uri, null, "is_deleted = 0 ", null, null);
      if ((c != null) && (c.moveToNext()))
      {
        BirthDay b = buildOneBirthday(c);
        return b;
      }
    }
    finally
    {
      closeCursor(c);
    }
    return null;
  }
  
  public void deleteBirthDayById(long id)
  {
    Uri uri = ContentUris.withAppendedId(birthDayUri, id);
    // Issues a provider delete; what the provider does with the row is decided on its side.
    if ((resolver != null) && (uri != null)) {
      resolver.delete(uri, null, null);
    }
  }
  
  public long insertBirthDay(BirthDay birthday)
  {
    ContentValues values = birthDayToContentValues(birthday);
    // The provider assigns the row id unless birthDayToContentValues included one.
    Uri uri = resolver.insert(birthDayUri, values);
    return ContentUris.parseId(uri);
  }
  
  private ContentValues birthDayToContentValues(BirthDay birthday)
  {
    ContentValues values = new ContentValues();
    // _id is written only when positive, so a new BirthDay with id 0 gets a provider-assigned id,
    // while a restored record keeps its id.
    if (birthday.getId() > 0L) {
      values.put("_id", Long.valueOf(birthday.getId()));
    }
    values.put("Name", birthday.getName());
    values.put("note", birthday.getNote());
    values.put("AlertTime", Long.valueOf(birthday.getAlertTime()));
    values.put("birthday_reminders", Integer.valueOf(birthday.getBirthdayReminders()));
    values.put("IsLunar", Integer.valueOf(birthday.getIsLunar()));
    values.put("ignoreYear", Integer.valueOf(birthday.getIgnoreYear()));
    values.put("local_last_modified_time", Long.valueOf(birthday.getLocalLastModifyTime()));
    values.put("net_last_modified_time", Long.valueOf(birthday.getNetLastModifyTime()));
    values.put("HasAlarm", Integer.valueOf(birthday.getHasAlarm()));
    values.put("sex", Integer.valueOf(birthday.getSex()));
    values.put("photo_uri", birthday.getPhotoUri());
    values.put("next_alarm_time", Long.valueOf(birthday.getNextAlarmTime()));
    values.put("PhoneNum", birthday.getPhoneNumber());
    values.put("RawContactId", Long.valueOf(birthday.getRawContactId()));
    values.put("month", Integer.valueOf(birthday.getMonth()));
    values.put("day", Integer.valueOf(birthday.getDay()));
    values.put("is_deleted", Integer.valueOf(birthday.getIsDeleted()));
    values.put("is_imported", Integer.valueOf(birthday.getIs_impored()));
    values.put("is_system_headicon", Integer.valueOf(birthday.getIsSystemHeadIcon()));
    values.put("year", Integer.valueOf(birthday.getYear()));
    values.put("data1", birthday.getData1());
    values.put("data2", birthday.getData2());
    values.put("data3", birthday.getData3());
    values.put("data4", birthday.getData4());
    values.put("data5", birthday.getData5());
    return values;
  }
  
  public int updateBirthDay(BirthDay birthday)
  {
    // The row is addressed only by the id appended to the URI, with no selection. The return value
    // is the provider's count of updated rows.
    Uri uri = ContentUris.withAppendedId(birthDayUri, birthday.getId());
    
    ContentValues values = birthDayToContentValues(birthday);
    return resolver.update(uri, values, null, null);
  }
  
  private void closeCursor(Cursor c)
  {
    // A failing close is logged, not thrown, so it cannot hide the query result or an earlier
    // exception.
    if (c != null) {
      try
      {
        c.close();
      }
      catch (Exception e)
      {
        LogUtil.e(e);
      }
    }
  }
  
  public long queryMaxLocalLastModifiedTime()
  {
    Cursor c = null;
    // -1 is returned when there are no rows or the query fails. Soft-deleted rows count too, and
    // the descending sort puts the newest time on the first row.
    long max = -1L;
    try
    {
      c = resolver.query(birthDayUri, null, null, null, "local_last_modified_time desc");
      if ((c != null) && (c.moveToNext())) {
        max = c.getLong(c.getColumnIndexOrThrow("local_last_modified_time"));
      }
    }
    catch (Exception e)
    {
      LogUtil.e(e);
    }
    finally
    {
      closeCursor(c);
    }
    return max;
  }
  
  public void batchDeleteBirthDays(List<BirthDay> list)
  {
    try
    {
      // Ids are joined with ", ", e.g. ids 3 and 7 give "_id in (3, 7)", so a single delete call
      // removes the whole batch. Failures are logged and swallowed.
      StringBuilder stringBuilder = new StringBuilder();
      
      int t = list.size();
      for (int i = 0; i < t; i++)
      {
        if (i > 0) {
          stringBuilder.append(", ");
        }
        stringBuilder.append(list.get(i).getId());
      }
      resolver.delete(birthDayUri, "_id " + "in" + " (" + stringBuilder + ")", null);
    }
    catch (Exception e)
    {
      LogUtil.e(e);
    }
  }
  
  public int getTotalCount()
  {
    Cursor c = null;
    int totalCount = 0;
    try
    {
      // Only _id is fetched, since just the row count matters. Errors are logged and give 0.
      String[] projection = { "_id" };
      c = resolver.query(birthDayUri, projection, "is_deleted = 0 ", null, null);
      if (c != null) {
        totalCount = c.getCount();
      }
    }
    catch (Exception e)
    {
      LogUtil.e(e);
    }
    finally
    {
      closeCursor(c);
    }
    return totalCount;
  }
  
  public int deleteAll()
  {
    // No selection, so every row is deleted, soft-deleted ones included. The provider's count is
    // returned.
    int totalCount = resolver.delete(birthDayUri, null, null);
    return totalCount;
  }
}
