/*
 * Applies the server's answer to a calendar sync to the local calendar store. After a backup it
 * walks the server's per-calendar results, counts adds, updates and deletes in a TaskResult, and
 * keeps the per-user link between local calendar id and server id in PrivateDBHelper. After a
 * restore it walks the returned calendars. It updates those whose server id already maps to a
 * local id through TaskCache, and inserts the rest unless an account with that name and type
 * already exists locally. Both paths leave the store untouched unless the server result is 0, and
 * each visit reports whether the owning task is still running.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cache.TaskCache;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.BaseCalendarProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.CalendarBackupResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.CalendarRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.SyncResponseHandler;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.privatedata.PrivateDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Calendar;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo.TaskResult;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarSyncResponseHandler implements SyncResponseHandler {
    
    private Context context = ContextUtil.getContext();
    private CalendarDao dao;
    private Task superTask;
    /**
     * Read once in the constructor, so every SID link written by this handler is stored under this
     * user name, even if the signed-in user changes later.
     */
    private String currentUser;
    
    public CalendarSyncResponseHandler(Context context, Task superTask) {
        assert context!=null;
        this.dao = new CalendarDaoImpl();
        this.superTask = superTask;
        this.currentUser = LSFUtil.getUserName();
    }


    @Override
    public TaskResult handleBackupResponse(BaseCalendarProtocol response, StepProgressListener stepProgressListener) throws Exception {
        final TaskResult tr = new TaskResult();
        final CalendarBackupResponse calendarResponse = (CalendarBackupResponse) response;
        tr.result = calendarResponse.getResult();
        // A non-zero server result is returned as it is, with all counters left at zero.
        if ( tr.result == 0 ) {
            calendarResponse.tranverseResponse(new CalendarBackupResponse.CalendarBackupVisitor() {
                
                @Override
                public boolean onVisit(Long cid, Long sid, String op) {
                    if ( "add".equals(op) ) {    //新增
                        tr.opAdd++;
                        PrivateDBHelper.setCalendarSID(currentUser, cid, sid);
                    } else if ( "update".equals(op) ) {//更新
                        tr.opUpdate++;
                    } else {//删除
                        tr.opDelete++;
                        // The local id is looked up from the server id through TaskCache before
                        // the link is removed, because the response carries the server id.
                        PrivateDBHelper.delCalendarSID(currentUser, TaskCache.getCalendarCid(sid));
                    }
                    // Returns false once the owning task is cancelled, so the traversal is told to
                    // stop.
                    return !superTask.isCancelled();
                }
            });
        }

        return tr;
    }

    @Override
    public TaskResult handleRestoreResponse(BaseCalendarProtocol response, StepProgressListener stepProgressListener) throws Exception {
        final TaskResult tr = new TaskResult();
        final CalendarRestoreResponse calendarResponse = (CalendarRestoreResponse) response;
        // Built once before the traversal, so calendars inserted during this restore are not in
        // the map and do not block later inserts.
        final Map<String,String> nameType = getLocalNameType();
        tr.result = calendarResponse.getResult();
        if ( tr.result == 0 ) {
            calendarResponse.tranverseResponse(new CalendarRestoreResponse.CalendarVisitor() {
                
                @Override
                public boolean onVisit(Calendar calendar) {
                    Long cid = TaskCache.getCalendarCid(calendar.getSid());//SIDCID中是否存在
                    // A null, zero or negative cached id is treated as "not present", and the
                    // calendar goes down the insert path.
                    if ( cid!=null && cid>0L ) {     //已存在的, 更新
                        calendar.set_id(cid);
                        dao.updateCalendar(calendar);
                        tr.opUpdate++;
                    } else {                                //未存在的, 插入
                        insertCalendar(tr, nameType, calendar);
                    }
                    return !superTask.isCancelled();
                }
                
                private void insertCalendar(TaskResult tr, Map<String,String> nameType, Calendar calendar){
                    String insretName = calendar.getAccountName();
                    String insretType = calendar.getAccountType();
                    String localType = nameType.get(insretName);
                    // For example, if the local map holds "a@x" with type "LOCAL", an incoming
                    // "a@x"/"LOCAL" is skipped and not counted, while
                    // "a@x"/"com.lenovo.lsf.account" is inserted. The type comparison is
                    // case-sensitive.
                    if(TextUtils.isEmpty(localType) || !localType.equals(insretType)){
                        try {
                            Long _id = dao.insertCalendar(calendar);
                            PrivateDBHelper.setCalendarSID(currentUser, _id, calendar.getSid());
                            tr.opAdd++;
                        } catch (Exception e) {
                            Log.i("CalendarSyncResponseHandler", String.valueOf(e.getMessage()));
                            tr.result= 2;
                        }
                    }
                }
            });
        }
        
        return tr;
    }
    
    
    /**
     * 得到本地已有的账户数据
     */
    private Map<String, String> getLocalNameType(){
        List<Calendar> listCalendar = this.dao.queryCalendars();
        Map<String,String> map = new HashMap<String,String>();
        // Keyed by account name alone. When several calendars share a name, the type of the last
        // one listed wins.
        for(Calendar sameCalendar : listCalendar){
            String localName = sameCalendar.getAccountName();
            String localType = sameCalendar.getAccountType();
            map.put(localName, localType);
        }
        return map ;
    }
    
}
