/*
 * Builds the sync checksum request from all local reminders and birthdays. It first removes
 * duplicates within each type, grouping by main-field checksum and deleting the extras from the
 * local store, and it records each survivor's checksum-to-id mapping in CalendarSupportTaskCache.
 * Each surviving record with a server sid then adds an sid/time item. Records without a sid are
 * cached as client additions, keyed by id and a type number (1 for reminders, 2 for birthdays).
 * One progress counter runs across both lists, reminders first.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.cloud.protocol;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.CalendarSupportTaskCache;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.BirthDayDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.BirthDayDaoImp;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.LeReminderDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.LeReminderDaoImp;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.vo.BirthDay;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.vo.LeReminder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public class ContentSyncCheckSumBuilder implements BaseSyncCheckSumBuilder {

    private LeReminderDao leReminderDao = new LeReminderDaoImp();
    private BirthDayDao birthDayDao = new BirthDayDaoImp();
    /**
     * Progress state shared by the two build methods; both fields are reset on each
     * buildChecksumRequest call.
     */
    private int total;
    private int cur;

    @Override
    public ContentCheckSumRequest buildChecksumRequest(StepProgressListener stepProgressListener) throws JSONException {
        ContentCheckSumRequest checksumRequest = new ContentCheckSumRequest();
        // Creates the "data" array up front, so that even with no records the request carries an
        // empty array and getCheckSumSize works.
        checksumRequest.getDataRoot();

        List<LeReminder> allLeReminderList = leReminderDao.queryAllLeReminders();
        List<BirthDay> allBirthDayList = birthDayDao.queryAllBirthDays();

        // Cleaning deletes duplicate rows from the database as a side effect, and it runs before
        // total is computed, so total counts only the survivors.
        List<BirthDay> birthDays = getCleanBirthDays(allBirthDayList);
        List<LeReminder> leReminders = getCleanLeReminders(allLeReminderList);

        // Example: 3 clean reminders and 2 clean birthdays give total 5, and the listener sees cur
        // values 0 to 4.
        total = leReminders.size();
        total += birthDays.size();

        // Reminders are processed before birthdays, so birthday progress continues from where the
        // reminders stopped.
        cur = 0;
        // 构建Leremider Checksum信息
        buildLereminderCheckSum(stepProgressListener, checksumRequest,leReminders);
        buildBirthdayChecksum(stepProgressListener, checksumRequest,birthDays);
        return checksumRequest;
    }

    private void buildBirthdayChecksum(StepProgressListener stepProgressListener, ContentCheckSumRequest checksumRequest,List<BirthDay> birthDays)
            throws JSONException {
        if(birthDays != null && birthDays.size() > 0) {
            for(BirthDay birthDay : birthDays) {
                // Progress is reported before the skip checks, so deleted or sid-less records
                // still advance the counter.
                stepProgressListener.onStepProgress(cur++, total,null);
                // Birthdays flagged as deleted are left out of the request and are not cached as
                // additions.
                if(birthDay.getIsDeleted() > 0) {
                    continue;
                }
                Long sid = birthDay.getSid();
                // A sid of null or 0 marks a record with no server copy yet; it is cached as a
                // pending addition instead of being sent here.
                if(sid == null || sid == 0) {
                    // 该场景，Get阶段的sid是空的，这些新增的数据，应该记录下来，在Modify阶段，与对应的新增任务保持一致。
                    CalendarSupportTaskCache.putClientAdd(new CalendarSupportTaskCache.CidType(birthDay.getId(), 2), birthDay);
                    continue;
                }
                // Birthdays send their net last-modify time, while reminders send
                // getLastModifyTime.
                checksumRequest.addItem(sid, birthDay.getNetLastModifyTime());
            }
        } else {
            // The array already exists from buildChecksumRequest, so this call only returns it.
            checksumRequest.getDataRoot();
        }
    }

    private void buildLereminderCheckSum(StepProgressListener stepProgressListener, ContentCheckSumRequest checksumRequest,List<LeReminder> lereminders)
            throws JSONException {
        if(lereminders != null && lereminders.size() > 0) {
            for(LeReminder reminder : lereminders) {
                stepProgressListener.onStepProgress(cur++, total,null);
                Long sid = reminder.getSid();
                if(sid == null || sid == 0) {
                    // 该场景，Get阶段的sid是空的，这些新增的数据，应该记录下来，在Modify阶段，与对应的新增任务保持一致。
                    CalendarSupportTaskCache.putClientAdd(new CalendarSupportTaskCache.CidType(reminder.getId(), 1), reminder);
                    continue;
                }
                checksumRequest.addItem(sid, reminder.getLastModifyTime());
            }
        } else {
            checksumRequest.getDataRoot();
        }
    }

    
    /**
     * Adapts BirthDay to the cleaner: it groups by main-field checksum, deletes extras through the
     * birthday DAO, and caches checksum-to-id in Crc2BirthDayCid.
     */
    private List<BirthDay> getCleanBirthDays(List<BirthDay> allBirthDayList){
        CalendarIndenticalCleaner<BirthDay > birthDayCleaner = new CalendarIndenticalCleaner<BirthDay>(new CalendarIndenticalCleaner.DeleteMethod<BirthDay>() {
            @Override
            public String makeChecksum(BirthDay birthDay) {
                return birthDay.getMainFieldChecksum();
            }
            
            @Override
            public long getSid(BirthDay birthDay) {
                return birthDay.getSid();
            }
            
            @Override
            public void delete(List<BirthDay> deleteList) {
                birthDayDao.batchDeleteBirthDays(deleteList);
            }

            @Override
            public void putToCrcCache(String crc, BirthDay birthDay) {
                CalendarSupportTaskCache.Crc2BirthDayCid.put(crc, birthDay.getId());
            }
        });
        return birthDayCleaner.getCleanData(allBirthDayList);
    }
    
    /**
     * Same adaptation for reminders, using the reminder DAO and Crc2LeReminderCid.
     */
    private List<LeReminder> getCleanLeReminders(List<LeReminder> allLeReminderList) {
        CalendarIndenticalCleaner<LeReminder> leReminderCleaner = new CalendarIndenticalCleaner<LeReminder>(new CalendarIndenticalCleaner.DeleteMethod<LeReminder>() {
            @Override
            public String makeChecksum(LeReminder leReminder) {
                return leReminder.getMainFieldChecksum();
            }
            
            @Override
            public long getSid(LeReminder leReminder) {
                return leReminder.getSid();
            }

            @Override
            public void delete(List<LeReminder> deleteList) {
                leReminderDao.batchDeleteLeReminders(deleteList);
            }

            @Override
            public void putToCrcCache(String crc, LeReminder leReminder) {
                CalendarSupportTaskCache.Crc2LeReminderCid.put(crc, leReminder.getId());
            }
        });
        return leReminderCleaner.getCleanData(allLeReminderList);
    }
    
    /**
     * Groups items by checksum, keeps one item per group, deletes the rest in a single batch, and
     * returns the kept items.
     */
    static class CalendarIndenticalCleaner<T> {
        private DeleteMethod<T> method;
        
        public CalendarIndenticalCleaner(DeleteMethod<T> method) {
            this.method = method;
        }
        
        /**
         * A null method or list yields an empty list, and nothing is deleted or cached.
         */
        public List<T> getCleanData(List<T> dataList) {
            if (method == null || dataList == null) {
                return new ArrayList<T>();
            }

            Map<String, List<T>> crcMap = new HashMap<String, List<T>>();

            for (T dataItem : dataList) {
                String crc32 = method.makeChecksum(dataItem);
                // Items without a checksum are dropped from the result but are neither deleted nor
                // cached.
                if (crc32 == null)
                    continue;

                List<T> crcList = crcMap.get(crc32);
                if (crcList == null) {
                    crcList = new ArrayList<T>();
                    crcMap.put(crc32, crcList);
                }

                crcList.add(dataItem);
            }

            List<T> cleaningData = new ArrayList<T>();
            List<T> deletingData = new ArrayList<T>();
            Set<Map.Entry<String, List<T>>> entrySet = crcMap.entrySet();
            for (Map.Entry<String, List<T>> entry : entrySet) {
                List<T> crcList = entry.getValue();
                // A unique checksum keeps its only item.
                if (crcList.size() == 1) {
                    // 只有一个的情况，直接放进去云端数据
                    cleaningData.add(crcList.get(0));
                    method.putToCrcCache(entry.getKey(), crcList.get(0));
                } else {
                    List<T> curDeleteList = new ArrayList<T>(crcList);
                    // 找到一个有SID的元素（如果有）
                    T remainData = null;
                    // Prefers the first item with a positive sid, so a record linked to the server
                    // survives. Example: [A sid 0, B sid 7, C sid 9] keeps B and deletes A and C.
                    for (T item : crcList) {
                        if (method.getSid(item) > 0) {
                            remainData = item;
                            break;
                        }
                    }
                    // 如果没找到，则默认取第一个，其它元素放入删除列表中
                    if (remainData == null) {
                        remainData = crcList.get(0);
                    }
                    // remove(Object) drops the first element equal to remainData, leaving every
                    // other duplicate for deletion.
                    curDeleteList.remove(remainData);
                    deletingData.addAll(curDeleteList);

                    // 添加元素到剩余云端数据
                    cleaningData.add(remainData);
                    method.putToCrcCache(entry.getKey(), remainData);
                }
            }

            // 将冗余的备份，批量删除
            if (!deletingData.isEmpty()) {
                method.delete(deletingData);
            }
            // The result order follows HashMap iteration, not the input order.
            return cleaningData;
        }
        
        
        /**
         * Callbacks the cleaner needs: checksum, sid, batch delete, and cache of the kept item per
         * checksum.
         */
        interface DeleteMethod<T> {
            String makeChecksum(T t);
            
            long getSid(T t);
            
            void delete(List<T> deleteList);
            
            void putToCrcCache(String crc, T t);
        }
    }
}
