/*
 * Three shared static lists of failed Tasks, overall, app and file; all start null.
 */
package com.lenovo.leos.cloud.sync.common;

import java.util.ArrayList;

public class FailedTaskChooser {

	public static ArrayList<Tasks> failedList;
	public static ArrayList<Tasks> appFailedList; // app的失败任务列表
	public static ArrayList<Tasks> fileFailedList; // file的失败任务列表

}
