/*
 * Holds the outcome of a calendar-support content task: one result code and nine counters, an add,
 * update and delete count for each of reminders, schedules and birthdays. toString flattens them
 * all into one line. Because it is Serializable, the fixed serialVersionUID keeps stored or sent
 * instances readable as long as the fields stay the same.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.cloud.task;

import java.io.Serializable;

public class ContentTaskResult implements Serializable
{
  private static final long serialVersionUID = -4231860359394498660L;
  /**
   * String key names, one for each counter, plus keys for progress state, task result, and the
   * real and gzip flow values.
   */
  public static final String KEY_CS_REMINDER_ADD = "calendarSupportLeReminderAdd";
  public static final String KEY_CS_REMINDER_UPDATE = "calendarSupportLeReminderUpdate";
  public static final String KEY_CS_REMINDER_DELETE = "calendarSupportLeReminderDelete";
  public static final String KEY_CS_SCHEDULE_ADD = "calendarSupportScheduleAdd";
  public static final String KEY_CS_SCHEDULE_UPDATE = "calendarSupportScheduleUpdate";
  public static final String KEY_CS_SCHEDULE_DELETE = "calendarSupportScheduleDelete";
  public static final String KEY_CS_BIRTHDAY_ADD = "calendarSupportBirthdayAdd";
  public static final String KEY_CS_BIRTHDAY_UPDATE = "calendarSupportBirthdayUpdate";
  public static final String KEY_CS_BIRTHDAY_DELETE = "calendarSupportBirthdayDelete";
  public static final String KEY_CS_PROGRESS_STATE = "calendarSupportProgressState";
  public static final String KEY_CS_TASK_RESULT = "calendarSupportTaskResult";
  public static final String KEY_CS_RESULT_REAL_FLOW = "calendarSupportRealFlow";
  public static final String KEY_CS_RESULT_GZIP_FLOW = "calendarSupportGzipFlow";
  /**
   * Public counters that start at 0; callers set them directly, with no setters or range checks.
   */
  public int opLeReminderAdd;
  public int opLeReminderUpdate;
  public int opLeReminderDelete;
  public int opScheduleAdd;
  public int opScheduleUpdate;
  public int opScheduleDelete;
  public int opBirthdayAdd;
  public int opBirthdayUpdate;
  public int opBirthdayDelete;
  public int result;
  
  /**
   * Builds comma-separated name:value pairs with result first, then the counters in declaration
   * order, e.g. "result:0,opLeReminderAdd:2,opLeReminderUpdate:0,...".
   */
  public String toString()
  {
    String info = "result:" + result + "," + 
      "opLeReminderAdd:" + opLeReminderAdd + "," + 
      "opLeReminderUpdate:" + opLeReminderUpdate + "," + 
      "opLeReminderDelete:" + opLeReminderDelete + "," + 
      "opScheduleAdd:" + opScheduleAdd + "," + 
      "opScheduleUpdate:" + opScheduleUpdate + "," + 
      "opScheduleDelete:" + opScheduleDelete + "," + 
      "opBirthdayAdd:" + opBirthdayAdd + "," + 
      "opBirthdayUpdate:" + opBirthdayUpdate + "," + 
      "opBirthdayDelete:" + opBirthdayDelete;
    return info;
  }
}
