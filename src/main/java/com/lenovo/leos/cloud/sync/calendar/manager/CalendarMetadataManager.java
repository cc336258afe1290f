package com.lenovo.leos.cloud.sync.calendar.manager;

/**
 * @Description 本地数据变化检查辅助接口
 */
public interface CalendarMetadataManager {
    
    /**
     * 检测本地日历是否有变化, 比较的是上次同步成功的checksum跟当前的checksum
     */
    boolean checkLocalChanged();
    
    /**
     * 获取本地日程当前checksum
     */
    String getCurrentLocalChecksum();
    
}
