/*
 * Declares how to count the device's local SMS, MMS, call log, calendar, contact and app records
 * and how to fetch the local app list.
 */
package com.lenovo.leos.cloud.lcp.sdcard.manager;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;

import java.io.IOException;
import java.util.List;

public interface SdCardManager{

	int getLocalSmsCount();

	int getLocalMmsCount();

	int getLocalCalllogCount();

	int getLocalCalendar();

	int getLocalContactCount();

	int getLocalAppCount();

	List<AppInfo> queryLocalAppInfoList(boolean needDataSize)
			throws IOException;

	int getLocalAppAndDataCount();

}
