/*
 * Decides whether local calendar data differs from what was last synced, by recomputing checksums
 * for events, reminders and birthdays and comparing each with a string saved in settings under its
 * own key. checkLocalChanged calls the three checksum helpers in turn and stops at the first
 * mismatch. Each helper logs any exception and returns an empty string in its place.
 */
package com.lenovo.leos.cloud.sync.calendar.manager;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.CalendarSupportUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.utils.CalendarUtil;

/**
 * @Description 本地数据变化检查辅助实现类
 */
public class CalendarMetadataManagerImpl implements CalendarMetadataManager {

    private static final String TAG = "AutoBackupTask";
    
    /**
     * Shared instance handed out by getInstance; the class keeps no mutable state, so callers can
     * share it freely.
     */
    private static final CalendarMetadataManagerImpl instance = new CalendarMetadataManagerImpl();
    
    private static final int PART_EVENT_NUMBER = 50;
    
    public static CalendarMetadataManagerImpl getInstance() {
        return instance;
    }
    
    @Override
    public boolean checkLocalChanged() {
        boolean hasChangedEvent = false;
        String localChecksumV2 = getCurrentLocalChecksum();
        // Reads an empty string when no checksum was ever saved, so the first check reports a
        // change unless the current checksum is also empty.
        String lastSuccessfullySyncChecksumCode = SettingTools.readString("CHECK_CALENDAR_CRC", "");
        LogUtil.d(TAG, "本地日程checksum=" + localChecksumV2 + 
                ", 上次同步成功后本地日程checksum=" + lastSuccessfullySyncChecksumCode);
        // Returns early, so the reminder and birthday checksums are never computed once the events
        // already differ.
        if(! localChecksumV2.equals(lastSuccessfullySyncChecksumCode)) {
            return true;
        }
        
        String calendarRemindChecksum = getReminderLocalChecksum();
        String lastSuccessSyncCalendarRemindCode = SettingTools.readString("CHECK_LERMINDER_CRC", "");
        LogUtil.d(TAG, "本地提醒checksum=" + calendarRemindChecksum +
                ", 上次同步成功后本地提醒checksum=" + lastSuccessSyncCalendarRemindCode);
        if(! calendarRemindChecksum.equals(lastSuccessSyncCalendarRemindCode)) {
            return true;
        }
        
        String birthDayChecksum = getBirthdayLocalChecksum();
        String lastSuccessSyncBirthDayCode = SettingTools.readString("CHECK_BIRTHDAY_CRC", "");
        LogUtil.d(TAG, "本地生日checksum=" + birthDayChecksum +
                ", 上次同步成功后本地生日checksum=" + lastSuccessSyncBirthDayCode);
        if(! birthDayChecksum.equals(lastSuccessSyncBirthDayCode)) {
            return true;
        }
        // Reached only when all three pairs match, so the result here is false.
        return hasChangedEvent;
    }

    @Override
    public String getCurrentLocalChecksum() {
        String checksum;
        try {
			checksum = CalendarUtil.getLocalEventCrc(PART_EVENT_NUMBER);
		} catch (Exception e) {
			LogUtil.e(TAG, "计算本地日程checksum出错", e);
			// An empty result equals the default read in checkLocalChanged, so a failed
			// computation with no saved value counts as unchanged.
			checksum = "";
		}
        return checksum;
    }

    public String getReminderLocalChecksum() {
        String checksum;
        try {
            checksum = CalendarSupportUtils.getLocalReminderCrc();
        } catch (Exception e) {
            LogUtil.e(TAG, "计算本地提醒checksum出错", e);
            checksum = "";
        }
        return checksum;
    }

    public String getBirthdayLocalChecksum() {
        String checksum;
        try {
            checksum = CalendarSupportUtils.getLocalBirthDayCrc();
        } catch (Exception e) {
            LogUtil.e(TAG, "计算本地生日checksum出错", e);
            checksum = "";
        }
        return checksum;
    }
}
