/*
 * Declares data access for birthday records: list them, look one up by local id, delete one or a
 * batch, insert, update, count, and delete everything.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.vo.BirthDay;

import java.util.List;

public abstract interface BirthDayDao
{
  public abstract List<BirthDay> queryAllBirthDays();
  
  public abstract BirthDay queryBirthDayById(long paramLong);
  
  public abstract void deleteBirthDayById(long paramLong);
  
  public abstract void batchDeleteBirthDays(List<BirthDay> paramList);
  
  /**
   * BirthDayDaoImp returns the id parsed from the URI of the inserted row.
   */
  public abstract long insertBirthDay(BirthDay paramBirthDay);
  
  public abstract int updateBirthDay(BirthDay paramBirthDay);
  
  public abstract int getTotalCount();
  
  public abstract int deleteAll();
}
