/*
 * Counts, pages through, inserts, updates and deletes messages in the device SMS store, and lists
 * conversations, all through the content resolver. Most reads add a default filter that drops
 * drafts and rows without a thread or address. The size and traversal reads retry with a looser
 * filter, which keeps drafts, when the first query throws. Rows map to Sms objects by the fixed
 * column order of SMS_FIELDS, so every query feeding cursorToSms must use that projection. Bulk
 * delete runs at once, while single inserts, updates and deletes are queued as
 * ContentProviderOperation items in a list the caller owns. Conversation listing picks one of two
 * query paths by the ZUI version property and the SDK level.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.TextUtils;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.leos.cloud.lcp.common.util.DBUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.CancelAble;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsVisitor;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SysProp;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsDaoV2Impl implements SmsDaoV2 {
	/**
	 * True on API 29 and above; the ZUI single-statement path in queryConversation is taken only
	 * when this is false.
	 */
	private boolean isAndroidQ() {
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.P;
	}

    /**
     * cursorToSms reads by position in this order, index 0 _id through index 10 locked, so
     * inserting or reordering a name shifts every index read there.
     */
    public static final String[] SMS_FIELDS = {"_id", "thread_id", "address", "date", "read", "status", "type",
            "subject", "body", "service_center", "locked"};

    /**
     * Threads URI with simple=true; the fallback path in queryConversation reads indexes 0, 1, 2,
     * 3 and 7 of ALL_THREADS_PROJECTION from it.
     */
    Uri sAllThreadsUri = Telephony.Threads.CONTENT_URI.buildUpon().appendQueryParameter("simple", "true").build();
    String ALL_THREADS_PROJECTION[] = {"_id", "date", "message_count", "recipient_ids", "snippet", "snippet_cs", "read", "type", "error", "has_attachment"};
	/**
	 * Shared by all instances: null until the first queryConversation probes the sms table for a
	 * deleted column, then that answer is reused for the rest of the process.
	 */
	private static Boolean isExistDeletedColumn = null;
    public static final String DEF_WHERE;
	public static final String DEF_WHERE2;
	
    static {
    	// DEF_WHERE2 is the prefix alone and DEF_WHERE adds the draft clause; both begin with a
    	// space, so the buildQueryWhere helpers can append ' and ' plus a selection.
    	StringBuilder sbuilder = new StringBuilder();
    	sbuilder.append(" thread_id is not null and address is not null");
    	DEF_WHERE2 = sbuilder.toString();
    	// exclude drafts (type 3)
    	sbuilder.append(" and ( type").append(" != ").append(3).append(" ) ");
    	DEF_WHERE = sbuilder.toString();
    }

    /**
     * Taken from the application context when the object is built; used by every query and by the
     * direct delete.
     */
    private ContentResolver mContentResolver = ContextUtil.getContext()
            .getContentResolver();

    /**
     * Unlike the other reads, passes the caller's projection, filter and order straight through
     * with no default filter; the caller must close the returned cursor.
     */
    @Override
	public Cursor getSmsCursor(String[] columns, String selection,
			String[] selectionArgs, String sortOrder) {
    	return this.mContentResolver.query(Uri.parse("content://sms"), columns, 
    			selection, selectionArgs, sortOrder); 
	}
    
    /**
     * Counts rows matching the default filter plus the caller's selection, retrying once without
     * the draft clause if the first query throws. -1 means the retry also failed or no cursor came
     * back, so it is not a count.
     */
    @Override
    public int getSmsSize(String selection, String[] selectionArgs) {
        int result = -1;
        String whereSQL = buildQueryWhere(selection);
        Cursor cursor = null;
        try {
        	try {
        		cursor = mContentResolver.query(SMS_URI, SMS_FIELDS, whereSQL, selectionArgs, null);
        	} catch(Exception e) {
        		LogUtil.e(e);
            	cursor = mContentResolver.query(SMS_URI, SMS_FIELDS, buildQueryWhere2(selection), selectionArgs, null);
        	}
            if (cursor != null) {
            	result = cursor.getCount();
            }
        } catch(Exception e) {
            LogUtil.e(e);
        } finally {
            DBUtil.close(cursor);
        }
        return result;
    }

	/**
	 * Appends the caller's selection after DEF_WHERE with ' and ' and no parentheses, so an OR in
	 * the selection applies to the whole filter; null or empty input yields DEF_WHERE alone.
	 */
	private String buildQueryWhere(String selection) {
		String whereSQL = DEF_WHERE;
    	if(!TextUtils.isEmpty(selection)) {
    		whereSQL = DEF_WHERE + " and " + selection;
    	}
    	return whereSQL;
	}
	
	/**
	 * Same as buildQueryWhere but built on DEF_WHERE2, so drafts are kept; used only for the retry
	 * after the first query throws.
	 */
	private String buildQueryWhere2(String selection) {
		String whereSQL = DEF_WHERE2;
    	if(!TextUtils.isEmpty(selection)) {
    		whereSQL = DEF_WHERE2 + " and " + selection;
    	}
    	return whereSQL;
	}

    /**
     * Visits one page of messages. The page comes from appending LIMIT and OFFSET to sortOrder,
     * e.g. 'date desc' with pageSize 50 and offset 100 gives 'date desc LIMIT 50 OFFSET 100'.
     * Returns false for an empty page, a null cursor, an exception or a visitor returning false.
     * Returns true both when the page is fully visited and when cancelAble reports cancellation.
     */
    @Override
    public boolean traverseSms(SmsVisitor visitor, String selection, String[] selectionArgs, String sortOrder, int pageSize, int offset, CancelAble cancelAble) {
        String mSortOrder = sortOrder + " LIMIT " + pageSize + " OFFSET " + offset;
        String mSelection = buildQueryWhere(selection);
        Cursor cursor = null;
        try {
        	try {
        		cursor = mContentResolver.query(SMS_URI, SMS_FIELDS, mSelection, selectionArgs, mSortOrder);
        	} catch(Exception e) {
        		LogUtil.e(e);
            	cursor = mContentResolver.query(SMS_URI, SMS_FIELDS, buildQueryWhere2(selection), selectionArgs, mSortOrder);
        	}
        	if (cursor != null) {
    			// Size of this page only, not of all matching messages; the same value is passed
    			// to every onVisit call.
    			int countOfRecord = cursor.getCount();
                if(countOfRecord == 0) {
                    return false;
                }
                int pos = 0;
                while ((cursor.moveToNext())) {
                    if (cancelAble != null && cancelAble.isCancelled()) {
                        return true;
                    }
                    Sms sms = cursorToSms(cursor);
                    // pos counts from 0 within the page, so the row's index in the full ordering
                    // is offset + pos, e.g. pos 3 at offset 100 is 103.
                    if (!visitor.onVisit(sms, pos++, countOfRecord, offset)) {
                        return false;
                    }
                }
            } else {
                return false;
            }
    		
        } catch(Exception e) {
			LogUtil.e(e);
			return false;
		} finally {
            DBUtil.close(cursor);
		}
		return true;
	}
    
    /**
     * Reads by fixed index, so the cursor must come from a query whose projection is SMS_FIELDS.
     */
    private Sms cursorToSms(Cursor cursor) {
        Sms sms = new Sms();
        sms.setId(cursor.getInt(0));
        sms.setThreadId(cursor.getInt(1));
        sms.setAddress(cursor.getString(2));
        sms.setDate(cursor.getLong(3));
        sms.setRead(cursor.getInt(4));
        sms.setStatus(cursor.getInt(5));
        sms.setType(cursor.getInt(6));
        sms.setSubject(cursor.getString(7));
        sms.setBody(cursor.getString(8));
        sms.setServiceCenter(cursor.getString(9));
        sms.setLocked(cursor.getInt(10));
        return sms;
    }
    
    /**
     * True only when the probe cursor exists and has a column named key; a null cursor or any
     * exception gives false, which queryConversation then caches.
     */
    private boolean isExistColumn(String key){
        Cursor c = null;
        boolean result = false;
        try{
            // projection trick: select all columns of the sms table without rows
            c = mContentResolver.query(SMS_URI, new String[] {"* from sms LIMIT 0 --"}, null, null, null);
            int columnIndex = -1;
            if(c!=null){
                columnIndex = c.getColumnIndex(key);
            }
            if(columnIndex == -1){
                result = false;
            } else {
                result = true;
            }
        }catch (Exception e){
            LogUtil.e(e);
        }finally {
            DBUtil.close(c);
        }
        return result;
    }

    /**
     * Lists conversations with message count, address, body and dates. The ZUI path returns one
     * grouped page of threads, limited to messages dated strictly between startDate and endDate
     * when both are given. The other path reads every thread from the threads URI, then queries
     * each thread's messages. There pageSize and offset bound the messages read per thread, not
     * the number of threads, and the date range is not applied. Errors are logged and yield a
     * shorter or empty list.
     */
    @Override
    public List<SmsConversation> queryConversation(Long startDate, Long endDate, int pageSize, int offset){
        List<SmsConversation> smsConversationList = new ArrayList<SmsConversation>();
        List<SmsConversation> smsConversationListPaged = new ArrayList<SmsConversation>();
        if (isExistDeletedColumn == null) {
        	isExistDeletedColumn = isExistColumn("deleted");
        }
        // '1=1' keeps the later ' and ' concatenations valid when the table has no deleted column.
        String deleteWhere = isExistDeletedColumn ? "deleted == 0" : "1=1";
        StringBuilder totalCountSelectionBuilder = new StringBuilder();
        totalCountSelectionBuilder.append(deleteWhere);

        // ZUI below Android Q: query conversations in one raw statement through the projection
        int zuiVersion = getZuiVersion();
        // getZuiVersion gives -1 when the property is absent or unparsable, which routes to the
        // threads-URI path.
        if(zuiVersion != -1 && !isAndroidQ()) {
            if(startDate != null && endDate != null) {
                totalCountSelectionBuilder.append(" and a.date < ");
                totalCountSelectionBuilder.append(endDate);
                totalCountSelectionBuilder.append(" and a.date > ");
                totalCountSelectionBuilder.append(startDate);
            }
            // count(1) with GROUP BY b._id counts the non-draft messages with an address in each
            // thread after the filters. The trailing '--' comments out whatever SQL the provider
            // appends after the projection. Columns 0 to 6 are read by position below, so their
            // order must match the setters.
            String OUT=  "count(1) AS smsCount,"+
                    "a.address, " +
                    "a.body, " +
                    "b._id, " +
                    "b.recipient_ids, " +
                    "a.date as sms_date, "+
                    "b.date as thread_date "+
                    "from sms_restricted AS a,"+
                    "threads AS b "+
                    "where "+
                    "a.thread_id=b._id "+
                    "and "+
                    "a.address is not null "+
                    "and (a.type !=3) "+
                    "and " + totalCountSelectionBuilder.toString()+" " +
                    " GROUP BY b._id " +
                    "ORDER BY  " +
                    "a.date desc " +
                    "LIMIT " + pageSize + " OFFSET " + offset + " --";

            Cursor cmdCursor =null;
            try {
                // From API 26 the page is also passed as QUERY_ARG_LIMIT and QUERY_ARG_OFFSET in a
                // Bundle; the statement itself already carries LIMIT and OFFSET.
                if (Build.VERSION.SDK_INT >= 26) {
                    Bundle queryArgs = new Bundle();
                    queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, pageSize);
                    queryArgs.putInt(ContentResolver.QUERY_ARG_OFFSET, offset);
                    cmdCursor = mContentResolver.query(SMS_URI, new String[] {OUT}, queryArgs,null);
                } else {
                    cmdCursor =mContentResolver.query(SMS_URI, new String[] {OUT}, null, null, null);
                }
                while (cmdCursor!=null&&cmdCursor.moveToNext())
                {
                    SmsConversation smsConversation = new SmsConversation();
                    smsConversation.setCount(cmdCursor.getInt(0));
                    smsConversation.setAddress(cmdCursor.getString(1));
                    smsConversation.setContent(cmdCursor.getString(2));
                    smsConversation.setThreadId(cmdCursor.getInt(3));
                    smsConversation.setAddressIds(cmdCursor.getString(4));
                    smsConversation.setSmsDate(cmdCursor.getLong(5));
                    smsConversation.setThreadDate(cmdCursor.getLong(6));
                    smsConversationList.add(smsConversation);
                }
            }catch (Exception e){
                LogUtil.e(e);
            }finally {
                DBUtil.close(cmdCursor);
            }
            return smsConversationList;
        }

        Cursor cs = null;
        try {
            // A null cursor makes moveToNext throw; the catch then leaves the list empty, so the
            // method returns an empty list.
            cs = mContentResolver.query(sAllThreadsUri, ALL_THREADS_PROJECTION, null, null, "date DESC");
            while (cs.moveToNext()) {
                SmsConversation smsConversation = new SmsConversation();
                smsConversation.setThreadId(cs.getInt(0));
                smsConversation.setAddressIds(cs.getString(3));
                // This message_count is overwritten below by the number of rows read for the
                // thread.
                smsConversation.setCount(cs.getInt(2));
                smsConversation.setThreadDate(cs.getLong(1));
                smsConversation.setType(cs.getInt(7));
                smsConversationList.add(smsConversation);
            }
        }catch (Exception e){
            LogUtil.e(e);
        } finally {
            DBUtil.close(cs);
        }

        for(int i = 0;i < smsConversationList.size();i++) {
            SmsConversation smsConversation = smsConversationList.get(i);
            String selection = "(thread_id  =?  and type !=3) and " + totalCountSelectionBuilder.toString();
            String args[] = new String[] {""+smsConversation.getThreadId()};
            Cursor c = null;
            try{
                // Rows come newest first, so after the loop address, body and date hold the last
                // row read, the oldest in that thread's page; count is at most pageSize.
                c = mContentResolver.query(SMS_URI, SMS_FIELDS, selection, args, "date desc LIMIT " + pageSize + " OFFSET " + offset);
                int count = 0;
                while ((c!=null&&c.moveToNext())){
                    smsConversation.setAddress(c.getString(c.getColumnIndex("address")));
                    smsConversation.setContent(c.getString(c.getColumnIndex("body")));
                    smsConversation.setSmsDate(c.getLong(c.getColumnIndex("date")));
                    count++;
                }
                smsConversation.setCount(count);

                // A thread whose rows are all drafts, deleted or past the offset ends with count 0
                // and is dropped.
                if(smsConversation.getAddress()!=null&&smsConversation.getCount()>0){
                    smsConversationListPaged.add(smsConversation);
                }
            } catch(Exception e) {
                    LogUtil.e(e);
            } finally {
                DBUtil.close(c);
            }
        }
        return smsConversationListPaged;
    }

    /**
     * Only queues the delete by _id; building the operation changes nothing in the store.
     */
    @Override
    public void buildDeleteSms2Opertions(List<ContentProviderOperation> opers, int smsId) {
        opers.add(ContentProviderOperation.newDelete(SMS_URI)
                .withSelection("_id=?", new String[] {String.valueOf(smsId)}).build());
    }

    /**
     * Deletes at once with one IN clause, e.g. ids [3, 7, 9] give '_id in (3, 7, 9)'. Returns the
     * provider's count of deleted rows, or 0 when the delete throws.
     */
    @Override
    public int asycDeleteSms(List<Integer> idList) {
        StringBuffer where =new StringBuffer();
        int len = idList.size();
        int result = 0;
        for(int i=0; i<len;i++) {
            Integer id = idList.get(i);
            if(i>0) {
                where.append(", ");
            }
            where.append(id);
        }
        try {
            result = mContentResolver.delete(SMS_URI, "_id in (" + where + ")", null);
        } catch(Exception e) {
            LogUtil.w(e);
        }
        return result;
    }

    /**
     * Queues an insert; seen takes the read value, and thread_id is set only when positive,
     * otherwise the column is left out.
     */
    @Override
    public void buildInsertSms2Opertions(List<ContentProviderOperation> opers, Sms sms) {
        ContentProviderOperation.Builder cpo = ContentProviderOperation.newInsert(SMS_URI);
        cpo.withValue("address", sms.getAddress());
        cpo.withValue("date", sms.getDate());
        cpo.withValue("type", sms.getType());
        cpo.withValue("subject", sms.getSubject());
        cpo.withValue("body", sms.getBody());
        cpo.withValue("service_center", sms.getServiceCenter());
        cpo.withValue("locked", sms.getLocked());
        cpo.withValue("read", sms.getRead());
        cpo.withValue("seen", sms.getRead());
        if (sms.getThreadId() > 0) {
            cpo.withValue("thread_id", sms.getThreadId());
        }
        opers.add(cpo.build());
    }

	/**
	 * Queues an update of the locked flag only. Rows match on type, body and date instead of _id,
	 * so every row equal in all three gets the value and a row whose body differs matches nothing.
	 */
	@Override
	public void buildUpdateSms2Opertions(List<ContentProviderOperation> opers,
			Sms sms) {
		final ContentProviderOperation.Builder cpo = ContentProviderOperation.newUpdate(SMS_URI);
		String where = new StringBuffer()
				.append("type").append(" = ? ").append(" and ")
				.append("body").append(" = ? ").append(" and ")
				.append("date").append(" = ? ").toString();
		String[] selectionArgs = new String[] {""+sms.getType(), sms.getBody(), ""+sms.getDate()};
		cpo.withSelection(where, selectionArgs);
		cpo.withValue("locked", sms.getLocked());
		opers.add(cpo.build());
	}

    /**
     * Returns the thread id of the first row, in provider order, whose address contains
     * phoneNumber anywhere, e.g. '555' matches any address containing 555. No default filter, so
     * drafts count; 0 when nothing matches or the query fails.
     */
    @Override
    public int queryThreadIdByPhoneNumber(String phoneNumber){
        int result = 0;
        String selection = "address like ?";
        String args[] = new String[] {"%" + phoneNumber + "%"};
        Cursor cursor = null;
        try {
            cursor = mContentResolver.query(SMS_URI, SMS_FIELDS, selection, args, null);
            if (cursor != null) {
            	int count = cursor.getCount();
	        	if(count == 0) {
	        	} else {
	                if (cursor.moveToNext()) {
	                	Sms sms = cursorToSms(cursor);
	                    result = sms.getThreadId();
	                } else {
	                    result = count;
	                }
	        	}
            }
        } catch(Exception e) {
            LogUtil.e(e);
        } finally {
        	DBUtil.close(cursor);
		}
        return result;
    }

    /**
     * Column count from a query with every column; 0 for a null cursor. Exceptions are not caught
     * here and reach the caller.
     */
    @Override
    public int querySmsColumn() {
        int result;
        Cursor cursor = null;
        try {
            cursor = mContentResolver.query(SMS_URI, null, null, null, null);
            result = (cursor != null) ? cursor.getColumnCount() : 0;
        } finally {
            DBUtil.close(cursor);
        }
        return result;
    }

    /**
     * One formatted address per matching message, joined by commas, so three messages from one
     * number yield that number three times. Empty string when nothing matches; exceptions reach
     * the caller.
     */
    @Override
    public String getAddressesByThreadId(int threadId) {
        Cursor cursor = null;
        String phoneNumbers = "";
        try {
            String mSelection = buildQueryWhere("thread_id=?");
            cursor = mContentResolver.query(SMS_URI, new String[]{"address"},
                    mSelection, new String[]{String.valueOf(threadId)}, null);
            if (cursor != null) {
                StringBuffer sb = new StringBuffer();
                while (cursor.moveToNext()) {
                    String number = cursor.getString(0);
                    sb.append(SmsUtil.formatPhone(number) + ",");
                }
                String result = sb.toString();
                // drop the trailing comma
                phoneNumbers = result.isEmpty() ? "" : result.substring(0, result.length() - 1);
            }
        } finally {
            DBUtil.close(cursor);
        }
        return phoneNumbers;
    }

    /**
     * Uses the default filter, so drafts and rows without an address are excluded; exceptions
     * reach the caller.
     */
    @Override
    public List<Sms> getSmsListByThreadId(int threadId) {
        List<Sms> smsList = new ArrayList<Sms>();
        Cursor cursor = null;
        try {
            String mSelection = buildQueryWhere("thread_id=?");
            cursor = mContentResolver.query(SMS_URI, SMS_FIELDS,
                    mSelection, new String[]{String.valueOf(threadId)}, null);
            if (cursor != null) {
                Sms sms;
                while (cursor.moveToNext()) {
                    sms = cursorToSms(cursor);
                    smsList.add(sms);
                }
            }
        } finally {
            DBUtil.close(cursor);
        }
        return smsList;
    }

    /**
     * No date range, so on the ZUI path every thread is eligible.
     */
    @Override
    public List<SmsConversation> queryConversation(int pageSize, int offset) {
        return queryConversation(null, null, pageSize, offset);
    }

    /**
     * Linear scan comparing thread ids only; false when either argument is null.
     */
    private boolean contain(List<SmsConversation> smsConversationList, SmsConversation smsConversation) {
        if(smsConversationList == null || smsConversation == null) {
            return false;
        }
        for(int i = 0; i < smsConversationList.size(); i++) {
            if(smsConversationList.get(i).getThreadId() == smsConversation.getThreadId()) {
                return true;
            }
        }
        return false;
    }
    /**
     * Takes the first number in the ro.com.zui.version property and scales it by 100, e.g.
     * '11.567.2' matches '11.567' and gives 1156 after truncation, '3' gives 300. Returns -1 when
     * the property is empty, holds no digits or parsing throws.
     */
    private static int getZuiVersion(){
        String zuiVersion = SysProp.get("ro.com.zui.version", "");
        try{
            if(!TextUtils.isEmpty(zuiVersion)){
                String result = null;
                Pattern p = Pattern.compile("[0-9]*\\.?[0-9]+");
                Matcher m = p.matcher(zuiVersion);
                if(m.find()){
                    result = m.group();
                }
                if(result != null){
                    return new BigDecimal(result).movePointRight(2).intValue();
                }
            }
            return -1;
        }catch(Exception e){
            LogHelper.w("SmsDaoV2Impl"," a warning ", e);
        }
        return  -1;
    }

    /**
     * Only READ_SMS entries are checked, each by the probe in isExist; other permissions are
     * ignored, and null or an empty array returns true.
     */
    @Override
    public boolean permissionCheck(String ... permissions) {
        if(permissions!=null){
            boolean result = true;
            for (String permission:permissions) {
                if(Manifest.permission.READ_SMS.equals(permission)) {
                    result = result && isExist()>=0;
                }
            }
            return result;
        }else{
            return true;
        }
    }

    /**
     * Probes read access with a query on thread_id -1; permissionCheck uses only whether the
     * result is negative. Returns -1 for a null cursor or any exception, such as a denied read.
     */
    private int isExist(){
        Cursor cursor = null;
        try{
            String mSelection = buildQueryWhere("thread_id=?");
            cursor = mContentResolver.query(SMS_URI, SMS_FIELDS,
                    mSelection, new String[]{"-1"}, null);
            if(cursor == null) {
                return -1;
            }
            return cursor.getCount();
        }catch (Exception e){
            e.printStackTrace();
            return -1;
        }finally {
            if(cursor!=null){
                cursor.close();
            }
        }
    }
}
