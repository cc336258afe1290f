/*
 * Declares storage operations for to-do schedule records: read all, read by id, insert returning
 * the new id, update returning the changed row count and delete by id. Insert and update may
 * throw.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.vo.Schedule;

import java.util.List;

public interface ScheduleDao {
	public List<Schedule> queryAllSchedules();
	public Schedule queryScheduleById(long id);
	public long insertSchedule(Schedule schedule) throws Exception;
	/**
	 * 更新schedule
	 * @param schedule
	 * @return the number of rows updated.
	 */
	public int updateSchedule(Schedule schedule)throws Exception;
	public void deleteScheduleById(long id);
}
