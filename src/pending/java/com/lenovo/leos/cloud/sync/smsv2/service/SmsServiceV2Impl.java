/*
 * Implements the SMS service against the local message store through SmsDaoV2. Query methods turn
 * a time span, keyword or conversation list into a SQL selection string, then let the DAO either
 * count matching rows or visit them with an SmsVisitor that collects them. Write methods append
 * ContentProviderOperations built by the DAO to the shared ops list. commit applies that list as
 * one batch against the SMS provider authority and then clears it. A batch is flushed
 * automatically once MAX_OPS_IN_ONE_BATCH operations are queued, so callers must call commit at
 * the end to apply the remainder.
 */
package com.lenovo.leos.cloud.sync.smsv2.service;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;
import com.lenovo.leos.cloud.sync.sms.dao.po.SmsConversation;
import com.lenovo.leos.cloud.sync.sms.util.SmsUtil;
import com.lenovo.leos.cloud.sync.smsv2.dao.SmsDaoV2;
import com.lenovo.leos.cloud.sync.smsv2.dao.SmsDaoV2Impl;
import com.lenovo.leos.cloud.sync.smsv2.util.ContactNameCache;
import com.lenovo.leos.cloud.sync.smsv2.util.SmsVisitor;

import java.util.ArrayList;
import java.util.List;

public  class SmsServiceV2Impl implements SmsServiceV2{
    private Context context;
    private SmsDaoV2 smsDao;
    /**
     * Flush threshold for queued operations; public and non-final, so it can be changed at
     * runtime.
     */
    public static int MAX_OPS_IN_ONE_BATCH = 50;
    /**
     * Operations pending for the next applyBatch. The list is emptied after every commit attempt,
     * whether it succeeded or not.
     */
    private ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    public SmsServiceV2Impl(Context context){
        this.context = context;
        smsDao = new SmsDaoV2Impl(context);
    }
    /**
     * 备份查询短信（按时间戳过滤）
     */
    @Override
    public List<Sms> querySmsByTime(long timeSize,int limit,int offset) {
        String where = buildWhereByTime(timeSize);
        final List<Sms> resultList = new ArrayList<>();
        // Collects every non-null row and returns true so traversal continues; the DAO applies
        // limit and offset.
        SmsVisitor visitor = new SmsVisitor() {
        
            @Override
            public boolean onVisit(Sms sms, int cur, int total, int offset) {
                if(sms!=null){
                    resultList.add(sms);
                }
                return true;
            }
        };
        traverseSmsSortDate(visitor,where,limit,offset," date DESC,body ");
        return resultList;
    }
    
    @Override
    public String buildWhereByTime(long timeSize) {
        String where;
        // A timeSize of 0 means no time filter, and " 1=1 " matches every row.
        if(timeSize == 0){
            where = " 1=1 ";
        }else{
            long endTime = System.currentTimeMillis();
            long beginTime = 0;
            if(timeSize == 0){
                beginTime = 0;
            }else{
                // For example, timeSize 86400000 with the clock at 1000000000000 gives "date <
                // 1000000000000 and date > 999913600000"; both bounds are exclusive.
                beginTime = endTime - timeSize;
            }
            where = "date < "+endTime + " and date > " + beginTime;   
        }

        return where;
    }
    // 备份按时间查询短信条数
    @Override
    public int querySmsCountByTime(long timeSize) {
        String where = buildWhereByTime(timeSize);
        return getSmsSize(where);
    }
    //备份按关键字查询
    @Override
    public List<Sms> querySmsByKeyword(String keyword,int limit,int offset) {
        String where = buildWhereByKeyword(keyword);
        final List<Sms> resultList = new ArrayList<Sms>();
        SmsVisitor visitor = new SmsVisitor() {
            @Override
            public boolean onVisit(Sms sms, int cur, int total, int offset) {
                if(sms!=null){
                    resultList.add(sms);
                }
                return true;
            }
        };
        // Locked messages come first, then newest first, then by body.
        String sortOrder = " locked DESC,date DESC,body ";
        traverseSmsSortDate(visitor,where,limit,offset,sortOrder );
        return resultList;
    }
    
    @Override
    public String buildWhereByKeyword(String keyword) {
        String where;
        // A null or empty keyword matches all rows. For example, it's becomes body like '%it''s%'.
        if(TextUtils.isEmpty(keyword)){
            where = " 1 = 1 " ;
        }else{
            // quotes are doubled so the keyword stays inside the SQL literal
            where = "body like '%"+keyword.replace("'", "''")+"%'" ;
        }
        return where;
    }
    
    // 备份按关键字查询结果集大小
    @Override
    public int querySmsSizeByKeyword(String keyword) {
        String where = buildWhereByKeyword(keyword);
        return getSmsSize(where);
    }
    //备份查询短信会话
    @Override
    public List<SmsConversation> queryConversation(int limit,int offset) {
        List<SmsConversation> allSms = smsDao.queryConversation(limit,offset);
        return ContactNameCache.getInstance(context).sortSmsConversation(allSms);
    }
    
    @Override
    public void batchQuerySmsForWhere(SmsVisitor visitor,String where,int batchLimit){
        // Rows are read in pages of 1000. For example, batchLimit 2500 gives 3 pages at offsets 0,
        // 1000 and 2000, and a batchLimit of 0 runs no query. The loop stops early when the DAO's
        // traversal returns false.
        int everyCount = 1000;
        int querySize = getQuerySize(batchLimit,everyCount);
        for(int i =0,offset = 0 ;i<querySize;offset+=everyCount,i++){
            if(!smsDao.traverseSms(visitor,where,null," date DESC,body ",everyCount,offset)){
                break;
            }
        }
    }
    private int getQuerySize(int totalCount,int everyCount) {
        // Floating-point division before ceil rounds up: 1000 gives 1 page and 1001 gives 2.
        double queryCount = (double) totalCount/everyCount;
        return (int) Math.ceil(queryCount);
    }
    @Override
    public String buildSmsConversWhere(List<SmsConversation> smsConversation) {
        String where = "";
        // A null or empty list yields an empty string instead of a clause, which callers must
        // handle.
        if(smsConversation==null || smsConversation.isEmpty()){
            return where;
        }
        
        StringBuilder phones = new StringBuilder();
        phones.append(" thread_id in ( ");
        for(int i = 0;i<smsConversation.size();i++){
            if(i>0){
                phones.append(",");
            }
            SmsConversation convers = smsConversation.get(i);
            // Each thread id is written as a quoted literal, so ids 3 and 7 give " thread_id in (
            // '3','7' ) ".
            phones.append("'").append(escapeLiteral(convers.getThread_id())).append("'");
        }
        phones.append(" ) ");
        where = phones.toString();
        return where;
    }

    @Override
    public void traverseSmsSortDate(SmsVisitor smsVisitor, String where,int limit,int offset, String defaultSortOrder) {
        // The DAO's continue flag is dropped here, and the projection argument is null.
        smsDao.traverseSms(smsVisitor,where,null,defaultSortOrder,limit,offset);
    }

    @Override
    public int getSmsSize(String where) {
        return smsDao.getSmsSize(where,null,null);
    }
    
    @Override
    public int queryThreadIdByPhoneNum(String phonenum) {
        return smsDao.queryThreadIdByPhoneNum(phonenum);
    }
    
    @Override
    public void updateSmsOpertion(Sms sms) {
        ops.add(smsDao.updateSmsLockedOpertion(sms));
        // May flush the batch when this operation reaches the threshold.
        isCommit();
    }
    @Override
    public void insertSmsOpertion(Sms sms) {
        ops.add(smsDao.insertSmsOpertion(sms));
        isCommit();
    }
    
    private void isCommit() {
        // With the threshold at 50, adding the 50th operation triggers applyBatch.
        if (ops.size() >= MAX_OPS_IN_ONE_BATCH) {
            commit();
        }
    }
    
    @Override
    public void commit(){
        if (ops != null && ops.size() != 0) {
            try {
                ContentProviderResult[] applyBatch = context
                        .getContentResolver().applyBatch(
                                SmsDaoV2.SMS_URI.getAuthority(), ops);
                Log.d("commit", "ContentProviderResult:" + applyBatch);
            } catch (RemoteException e) {
                Log.e("ab", "SmsBatch->applyBatch" +  e.getMessage());
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                Log.e("ac", "SmsBatch->applyBatch" +  e.getMessage());
                e.printStackTrace();
            } catch (UnsupportedOperationException e) {
                // UnsupportedOperationException is rethrown to the caller. Other failures are only
                // logged, and the pending operations are lost.
                throw e;
            } catch (Exception e) {
                Log.e("ac", "SmsBatch->applyBatch" +  e.getMessage());
                e.printStackTrace();
            }finally{
                // Clearing in finally means a failed batch is discarded rather than retried on the
                // next commit.
                ops.clear();
            }
        }
    }
    
    @Override
    public String buildSmsAddressWhere(List<SmsConversation> smsConversation) {
        String where = "";
        if(smsConversation==null || smsConversation.isEmpty()){
            return where;
        }
        
        StringBuilder phones = new StringBuilder();
        phones.append(" address in ( ");
        for(int i = 0;i<smsConversation.size();i++){
            if(i>0){
                phones.append(",");
            }
            SmsConversation convers = smsConversation.get(i);
            // Each conversation adds three literals: the formatted number, the formatted number
            // prefixed with +86, and the raw address. Two conversations therefore give six values.
            String formatPhone = SmsUtil.formatPhone(convers.getAddress());
            phones.append("'").append(escapeLiteral(formatPhone)).append("'");
            phones.append(",");
            phones.append("'").append(escapeLiteral("+86"+formatPhone)).append("'");
            phones.append(",");
            phones.append("'").append(escapeLiteral(convers.getAddress())).append("'");
        }
        phones.append(" ) ");
        where = phones.toString();
        return where;
    }
    
    // quotes are doubled so the value stays inside the SQL literal
    private static String escapeLiteral(Object value) {
        // String.valueOf turns a null value into the text "null".
        return String.valueOf(value).replace("'", "''");
    }
    
    @Override
    public int getResult() {
        // Local operations record no outcome, so 0 is always returned.
        return 0;
    }
    
}
