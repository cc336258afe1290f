/*
 * Declares data access for reminder events: list them, look one up by local id, delete one or a
 * batch, insert, update, count, and delete all, in the same shape as BirthDayDao.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.vo.LeReminder;

import java.util.List;

public abstract interface LeReminderDao
{
  public abstract List<LeReminder> queryAllLeReminders();
  
  public abstract LeReminder queryLeReminderById(long paramLong);
  
  public abstract void deleteLeReminderById(long paramLong);
  
  public abstract void batchDeleteLeReminders(List<LeReminder> paramList);
  
  /**
   * Returns a long id for the inserted reminder, while update and deleteAll return int counts.
   */
  public abstract long insertLeReminder(LeReminder paramLeReminder);
  
  public abstract int updateLeReminder(LeReminder paramLeReminder);
  
  public abstract int getTotalCount();
  
  public abstract int deleteAll();
}
