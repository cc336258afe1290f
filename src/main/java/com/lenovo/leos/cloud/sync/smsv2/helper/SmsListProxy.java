package com.lenovo.leos.cloud.sync.smsv2.helper;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsManage;
import com.lenovo.leos.cloud.sync.smsv2.view.DataUpdatedCallback;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Caches loaded SMS pages keyed by page number, with 200 messages per page.
 */
public class SmsListProxy {

    public static final String TAG = "SmsListProxy";
    private String keyword = null;
    private volatile int offset;
    private Integer allCount = null;
    private SmsManage smsService;
    private DataUpdatedCallback callback;
    private Lock updateDataLock;
    private String lastKeyword = null;
    private Long startTime = null;
    private Long endTime = null;
    
    private boolean isQueryData = false;
    // 按页保存的短信列表，key 为页号
    private Map<Integer, List<Sms>> pageInfo = Collections.synchronizedMap(new HashMap<Integer, List<Sms>>());

    public SmsListProxy(long timeRange, DataUpdatedCallback dataUpdatedCallback, SmsManage smsService) {
        this.smsService = smsService;
        // -1 is search mode with an empty keyword, and 0 means no filter. Any other value is a
        // window ending at construction time.
        if (timeRange == -1L) {//要搜索
            endTime = null;
            startTime = null;
            keyword = "";
        } else if (timeRange == 0L) {
            endTime = null;
            startTime = null;
            keyword = null;
        } else {
            // 按时间范围查询
            endTime = System.currentTimeMillis();
            startTime = endTime - timeRange;
        }
        callback = dataUpdatedCallback;
        updateDataLock = new ReentrantLock();
    }

    public void setKeyword(String keyword) {
        // The previous keyword is kept in lastKeyword.
        lastKeyword = this.keyword;
        this.keyword = keyword;
    } 
    /**
     * 设置短信列表
     * @param smsList 短信列表
     */
    public void setSmsList(List<Sms> smsList) {
    	// Replaces every cached page with a single page 0.
    	pageInfo.clear();
        pageInfo.put(0, smsList);
    }

    public void addSmsList(List<Sms> smsList,int currentPage) {
    	// The offset is updated even when the list is null. A null list leaves any cached page for
    	// that number in place.
    	this.offset = currentPage;
        if (smsList == null) {
        	return;
        }
        pageInfo.put(currentPage, smsList);
    }

    public void setAllCount(Integer allCount) {
        this.allCount = allCount;
    }

    /**
     * 获取指定索引的短信
     */
    public Sms getSms(int flatIndex) {
    	// A flat index is split into a page and a position. For example, 450 gives page 2,
    	// position 50. It returns null if that page is not loaded or is too short.
    	int offset = flatIndex % 200;
    	int index = flatIndex / 200;
    	List<Sms> list = pageInfo.get(index);
    	if(list!=null){
    		if (list.size()>offset) {
				return list.get(offset);
			}
    	}
    	return null;
    }

    /**
     * 根据id在所有的List里面查找相应的短信
     */
    public Sms findSmsById(int id) {
        if (pageInfo != null) {
        	synchronized (pageInfo) {
        	Collection<List<Sms>> values = pageInfo.values();
        	// Scans all loaded pages in HashMap order and returns the first message whose id
        	// matches.
        	for (List<Sms> list : values) {
        		if (list != null) {
        			for (Sms sms : list) {
        				if (sms != null && sms.getId() == id) {
        					return sms;
        				}
        			}
        		}
			}
        	}
        }
        return null;
    }

    public boolean hasQueryData() {
        return allCount != null && isQueryData;
    }

    public int getCurrentCount() {
        // Before the first count arrives the list is empty.
        return allCount == null ? 0 : allCount;
    }

    /** Queries again with the keyword (off the UI thread) and answers how many messages match. */
    public int doSearch(String searchKey) {
        setKeyword(searchKey);
        refreshData();
        return hasQueryData() ? allCount : 0;
    }

    private static final int PAGE_SIZE = 200;

    /**
     * Counts the messages in range and loads the first page, on the caller's thread (not the UI
     * thread). The callback hears 0 when data came, 3 when the query failed.
     */
    public void refreshData(){
        updateDataLock.lock();
        try {
            callback.dataBegin();
            int count = smsService.querySmsSize(startTime, endTime, keyword);
            List<Sms> first = count > 0
                    ? smsService.querySms(startTime, endTime, keyword, PAGE_SIZE, 0) : null;
            pageInfo.clear();
            offset = 0;
            if (first != null) {
                pageInfo.put(0, first);
            }
            allCount = count;
            isQueryData = true;
            callback.dataUpdated(0);
        } catch (Exception e) {
            isQueryData = false;
            callback.dataUpdated(3);
        } finally {
            updateDataLock.unlock();
        }
    }

    /** Loads the page after the last one loaded, in the background, unless all are in or one is loading. */
    public void updateData() {
        if (allCount == null || (offset + 1) * PAGE_SIZE >= allCount) {
            return;
        }
        loadPagesInBackground(offset + 1, offset + 1);
    }

    /** Loads again, in the background, any page below the last one loaded that is not in the cache. */
    public void recoverData() {
        loadPagesInBackground(0, offset);
    }

    private void loadPagesInBackground(final int from, final int to) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!updateDataLock.tryLock()) {
                    return;
                }
                int result = -1;
                try {
                    for (int page = from; page <= to; page++) {
                        if (pageInfo.get(page) == null) {
                            List<Sms> list = smsService.querySms(startTime, endTime, keyword,
                                    PAGE_SIZE, page * PAGE_SIZE);
                            pageInfo.put(page, list);
                            result = 0;
                        }
                        offset = Math.max(offset, page);
                    }
                } catch (Exception e) {
                    result = 3;
                } finally {
                    updateDataLock.unlock();
                }
                if (result >= 0) { // told after the unlock, so a page asked for on this news is loaded
                    callback.dataUpdated(result);
                }
            }
        }).start();
    }
}
