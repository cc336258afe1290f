/*
 * Reads and writes text messages through the platform SMS content provider. Queries keep only rows
 * with a thread and an address, and usually only received (type 1) or sent (type 2) messages.
 * Traversal methods turn rows into Sms objects and pass each to a Visitor, which can stop the walk
 * by returning false. Conversation methods return one summary per thread and can attach contact
 * names. Inserts and deletes can be queued in the shared ops list and sent as batches, so callers
 * must flush the last partial batch themselves.
 */
package com.lenovo.leos.cloud.sync.sms.dao;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.contact.dao.impl.RawConatactDaoImpl;
import com.lenovo.leos.cloud.sync.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;
import com.lenovo.leos.cloud.sync.sms.dao.po.SmsConversation;
import com.lenovo.leos.cloud.sync.sms.util.SmsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SmsDaoImpl implements SmsDao{
	
    /**
     * Values of the provider's type column. The queries below filter on 1 and 2, and doTraverseSms
     * skips 3.
     */
    public static final int MESSAGE_TYPE_ALL    = 0;
    public static final int MESSAGE_TYPE_INBOX  = 1;
    public static final int MESSAGE_TYPE_SENT   = 2;
    public static final int MESSAGE_TYPE_DRAFT  = 3;
    public static final int MESSAGE_TYPE_OUTBOX = 4;
    public static final int MESSAGE_TYPE_FAILED = 5; // for failed outgoing messages
    public static final int MESSAGE_TYPE_QUEUED = 6; // for messages to send later
	private static final Uri SMS_URI = Uri.parse("content://sms"); 
	public static final  Uri SMS_ALL = Uri.parse("content://sms");
    public static final  Uri SMS_CONVERSATION = Uri.parse("content://sms/conversations");
    /**
     * Static and not final, so one change affects every instance. Both the insert queue and the
     * delete queue use it as their batch limit.
     */
    public static int MAX_OPS_IN_ONE_BATCH = 50;
    /**
     * cursorToSms reads these columns by position (0 is _id, 6 is type, 10 is locked), so
     * reordering this array changes which field gets which value.
     */
    private static final String[] SMS_FIELDS = {
                                "_id",
                                "thread_id",
                                "address",
                                "date",
                                "read",
                                "status",
                                "type",
                                "subject",
                                "body",
                                "service_center",
                                "locked"};
    
	/**
	 * Pending operations shared by addSms and delSmsOpertion. It is emptied only by applyBatch or
	 * digestDBBatchOperation.
	 */
	private ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
	/**
	 * Holds the Sms objects queued by addSms in the same order as their insert operations.
	 * applyBatch pairs result i with entry i, which holds only while ops contains nothing but
	 * those inserts.
	 */
	private List<Sms> temSmsList = new ArrayList<Sms>();

	
	/**
	 * Walks a single unpaged cursor. doTraverseSms also drops drafts, which the type filter
	 * already excludes.
	 */
	public void traverseSmsold(Context context, Visitor visitor,
			String where, String[] selectionArgs, String orderBy) {
		Cursor cursor = getSmsCursor(context , where, selectionArgs, orderBy);
		try {
			if(cursor != null) {
				doTraverseSms(context, cursor, visitor);
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
	}
	
	
	@Override
	public void traverseSms(Context context, Visitor visitor,
			String where, String[] selectionArgs, String orderBy) {
    	ContentResolver cr = context.getContentResolver();
    	StringBuilder whereTemp =  new StringBuilder( " thread_id is not null and address is not null and (sms.type=1 or sms.type=2)");
    	if(where != null) {
    		whereTemp.append(" and ");
    		whereTemp.append(where);
    	}
    	// This first query only counts the matching rows. The count is passed to the visitor as
    	// the total for every page.
    	Cursor temCursor = cr.query(SMS_URI, SMS_FIELDS, whereTemp.toString(),
                selectionArgs, orderBy);
    	int totalSmsNum = 0;
    	if(temCursor == null){
    		return;
    	}else{
    		totalSmsNum = temCursor.getCount();
    		temCursor.close();
    	}
    	if(totalSmsNum != 0){
    		Cursor cursor = null;
    		int index = 0;
    		int COUNT = 1000;
    		int total = 0;
    		// position handed to the visitor, counted over all pages
    		int n = 0;
    		while(true){
        		// Pages through the rows 1000 at a time by appending LIMIT and OFFSET to the sort
        		// clause. With 2500 rows the offsets are 0, 1000 and 2000. The third page returns
        		// 500 rows, and the fourth returns 0, which ends the loop.
        		String temOrderBy = orderBy + " LIMIT " + COUNT + " OFFSET " + index;
        		cursor = null;
                try {   
                	cursor = cr.query(SMS_URI, SMS_FIELDS, whereTemp.toString(),
                            selectionArgs, temOrderBy);
                	if(cursor != null){
                		total = cursor.getCount();
                	}else{
                		break;
                	}
                	if(total== 0){
                		break;
                	}
                	while (cursor.moveToNext()){
                		// Rows with a null _id are skipped without advancing n, so n counts only
                		// the messages actually visited.
                		if(!cursor.isNull(0)){
                			Sms sms = cursorToSms(cursor);
                    		boolean goon = visitor.onVisit(sms, n++, totalSmsNum);
                    		if(!goon) {
                    			// Returning here still runs the finally block, so the current
                    			// page's cursor is closed.
                    			return;
                    		}
                		}
                	}
                	// The offset moves forward by the number of rows this page returned, not by
                	// COUNT.
                	index += total;
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}finally{
					if(cursor != null){
						cursor.close();
					}
				}
        	}
    	}	
	}

	@Override
	public void traverseAllSms(Context context, Visitor visitor, String orderBy) {
		Cursor cursor = getSmsCursor(context, null, null, orderBy);
		try {
			if(cursor != null) {
				doTraverseSms(context, cursor, visitor);
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * The type placeholder is always bound to "2" as the first argument, and the caller's
	 * arguments move one slot to the right. So any ? in where must correspond, in order, to
	 * selectionArgs after that slot. For example, {"5"} becomes {"2","5"}.
	 */
	public Cursor getSmsCursor(Context context, String where,
			String[] selectionArgs, String orderBy) {
    	ContentResolver cr = context.getContentResolver();
    	StringBuilder whereTemp =  new StringBuilder( " thread_id is not null and address is not null and (sms.type=1 or sms.type=?)");
    	String[] temWhere;
    	if(selectionArgs == null){
    		temWhere = new String[1];
    	}else{
    		temWhere = new String[selectionArgs.length + 1];
    	}
    	if(where != null) {
    		whereTemp.append(" and ");
    		whereTemp.append(where);
    	}
    	if(selectionArgs != null){
    		temWhere[0] = "2";
    		System.arraycopy(selectionArgs, 0, temWhere, 1, selectionArgs.length);
    	}else{
			temWhere[0] = "2";
		}
    	Cursor cursor = cr.query(SMS_URI, SMS_FIELDS, whereTemp.toString(),
    			temWhere, orderBy);
    	return cursor;
	}
	
	/**
	 * No selection at all, so drafts and rows without a thread are included, with whatever columns
	 * the caller asks for.
	 */
	public Cursor getAutobackupCheckCursor(Context context,String[] autobackupCheck){
        Cursor cursor = context.getContentResolver().query(Uri.parse("content://sms"),
                autobackupCheck, null, null, null);
		return cursor;
	}
	
	/**
	 * Same filter and argument shifting as the other getSmsCursor, but with a caller-chosen
	 * projection. Cursors from here must not go through cursorToSms unless the projection matches
	 * SMS_FIELDS.
	 */
	public Cursor getSmsCursor(Context context,String[] temTelField, String where,
			String[] selectionArgs, String orderBy) {
    	ContentResolver cr = context.getContentResolver();
    	StringBuilder whereTemp =  new StringBuilder( " thread_id is not null and address is not null  and (sms.type=1 or sms.type=?)");
    	String[] temWhere;
    	if(selectionArgs == null){
    		temWhere = new String[1];
    	}else{
    		temWhere = new String[selectionArgs.length + 1];
    	}
    	if(where != null) {
    		whereTemp.append(" and ");
    		whereTemp.append(where);
    	}
    	if(selectionArgs != null){
    		temWhere[0] = "2";
    		System.arraycopy(selectionArgs, 0, temWhere, 1, selectionArgs.length);
    	}else{
			temWhere[0] = "2";
		}
    	Cursor cursor = cr.query(SMS_URI, temTelField, whereTemp.toString(),
    			temWhere, orderBy);
    	
    	
    	return cursor;
	}
	
    /**
     * Each row has the message count at column 0, address at 1, body at 2 and thread id at 3, with
     * one row per thread.
     */
    private Cursor getSmsConversationCursor(Context context) {
    	ContentResolver cr = context.getContentResolver();
    	// the projection carries the whole query; the trailing "--" comments out what the provider appends
    	String[] strs = new String[]{
    			"count(1) AS smsCount,a.address , a.body, b._id  from sms AS a,threads AS b where a.thread_id=b._id and a.address is not null and (a.type=1 or a.type=2)  " +
    			"GROUP BY b._id ORDER BY  a.date desc  --"
    	};
    	Cursor cursor = cr.query(SMS_URI,strs,null,null,null);
    	return cursor;
	}
	/**
	 * Builds a quoted list for NOT IN, doubling single quotes, so O'Neil becomes 'O''Neil'. A null
	 * entry is appended as the text null inside quotes. A null or empty list falls back to the
	 * unfiltered query.
	 */
	private Cursor getSmsConversationCursor(Context context, List<String> blackList) {
		Cursor cursor;
		if (blackList != null && !blackList.isEmpty()) {
			StringBuilder blackListSelect = new StringBuilder();
			for (int i = 0;i < blackList.size();i++) {
				if (i != 0) {
					blackListSelect.append(",");
				}
				String phone = blackList.get(i);
				blackListSelect.append("'").append(phone == null ? null : phone.replace("'", "''")).append("'");
			}
			ContentResolver cr = context.getContentResolver();
		    	String where = "count(1) AS smsCount,a.address , a.body, b._id  from sms AS a,threads AS b where a.thread_id=b._id and a.address is not null " +
		    			"and (a.type=1 or a.type=2) and a.address not in ("+blackListSelect+") " +
		    			"GROUP BY b._id ORDER BY  a.date desc  --";
		    	cursor = cr.query(SMS_URI,new String[]{where},null,null,null);
		} else {
			cursor = getSmsConversationCursor(context);
		}
    	return cursor;
	}
	/**
	 * Returns every received or sent message in one thread, newest first, with address, body and
	 * type at columns 0 to 2.
	 */
	private Cursor getSmsConversationCursor(int id, Context context) {
    	ContentResolver cr = context.getContentResolver();
    	String where = " sms.address is not null and (sms.type=1 or sms.type=2) and sms.thread_id = ? ";
    	String[] projection = new String[] {
                "address",
                "body",
                "type"
        		};
    	String[] selectionArgs = new String[]{id+""};
    	String sortOrder = " sms.date desc";
    	Cursor cur = cr.query(SMS_URI, projection, where, selectionArgs, sortOrder);
    	return cur;
	}
	
	/**
	 * total is the cursor's full row count, including drafts and null-id rows that are skipped. So
	 * the last index handed to the visitor can be lower than total minus one.
	 */
	private void doTraverseSms(Context context, Cursor cursor, Visitor visitor) {
		int index = 0;
		int total = cursor.getCount();
		while (cursor.moveToNext()){
			if(!cursor.isNull(0) && cursor.getInt(6) != MESSAGE_TYPE_DRAFT){
        		Sms sms = cursorToSms(cursor);
        		boolean goon = visitor.onVisit(sms, index++, total);
        		if(!goon){
        			break;
        		}
        	}
		}
	}
	
	/**
	 * Reads by column position, so the cursor must come from a query that uses SMS_FIELDS.
	 */
	private Sms cursorToSms(Cursor cursor){
		Sms sms = new Sms();
        sms.id         = cursor.getInt(0);
        sms.threadId   = cursor.getInt(1);
        sms.address    = cursor.getString(2);
        sms.date       = cursor.getLong(3);
        sms.read       = cursor.getInt(4);
        sms.status     = cursor.getInt(5);
        sms.type       = cursor.getInt(6);
        sms.subject    = cursor.getString(7);
        sms.body       = cursor.getString(8);
        sms.serviceCenter = cursor.getString(9);
        sms.locked     = cursor.getInt(10);
        return sms;
	}

	@Override
	public void delSms(Context context, int _id){
		ContentResolver cr = context.getContentResolver();
		cr.delete(SMS_URI, "_id=?", new String[]{String.valueOf(_id)});
		
	}

	@Override
	public void delSmsOpertion(Context context, int _id){
		deleteRawContactDataById(context, _id);
	}
	
    private ContentProviderOperation newDeleteSmsOpertion(int _id){
        return ContentProviderOperation.newDelete(SMS_URI)
                .withSelection("_id=?", new String[]{String.valueOf(_id)})
                .build();
    }

    private void deleteRawContactDataById(Context context, int id){
        // The check runs before the add, so the 51st call commits the first 50 and then queues
        // itself. A batch therefore never exceeds the limit.
        if (ops.size() >= MAX_OPS_IN_ONE_BATCH) {
            commit(context, ops);
        }
        ops.add(newDeleteSmsOpertion(id));
    }


	@Override
	public void commitDelSmsLastBatch(final Context context, final List<Integer> delSmsList) {
		Thread delThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				// Ids are joined as "3, 8, 15" to form a single IN clause.
				StringBuffer idSb = new StringBuffer();
				int count = delSmsList.size();
				for (int i = 0; i < count; i++) {
					Integer smsId = delSmsList.get(i);
					if(i != 0){
						idSb.append(", ");
					}
					idSb.append(smsId);
				}
				ContentResolver cr = context.getContentResolver();
				int deleteCount = cr.delete(SMS_URI, "_id in (" + idSb + ")", null);
				Log.d("SmsDaoImpl", "应该删除：" + count + ",-----实际删除重复短信个数：" + deleteCount);
			}
			
		});
		delThread.start();
	}

	private void commit(Context context,
			ArrayList<ContentProviderOperation> ops) {
		digestDBBatchOperation(context, ops);
	}
	
    /**
     * ops is cleared whether the batch succeeds or fails, so a failed batch is dropped rather than
     * retried. Returns null when ops is empty or the batch fails.
     */
    protected ContentProviderResult[] digestDBBatchOperation(Context context, ArrayList<ContentProviderOperation> ops){
    	ContentProviderResult[] results = null;
        if (ops != null && ops.size() > 0) {
        	try {
        		results = context.getContentResolver().applyBatch(SMS_ALL.getAuthority(), ops);
        		ops.clear();
        	} catch (Exception e) {
        		e.printStackTrace();
        		ops.clear();
        		// On failure the stored commit size is roughly halved: 150 becomes 76, then 39,
        		// then 20.
        		int commitSize = SettingTools.readInt(context, "CONTACT_DB_COMMIT_SIZE", 150);
        		commitSize = commitSize/2 + 1;
        		SettingTools.saveInt(context, "CONTACT_DB_COMMIT_SIZE", commitSize);
			}
        }
        return results;
    }


	@Override
	public String createSms(Context context, Sms sms) {
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("address", sms.address);
		values.put("date", sms.date);
		values.put("type", sms.type);
		values.put("subject", sms.subject);
		values.put("body", sms.body);
		values.put("service_center", sms.serviceCenter);
		values.put("locked", sms.locked);
		values.put("read", 1);
		
		Uri uri = cr.insert(SMS_URI, values);
		return uri == null ? null : uri.getLastPathSegment();
	}

	@Override
	public void addSms(Context context, Sms sms , Map<String, Integer[]> smsUid2Id) {
		if(ops == null){
			Log.e("aa", "SmsBatch->addInsertSms() :SmsBatch->init()must call first");
			return ;
		}else{
			// The message is recorded before its operation, keeping temSmsList and ops the same
			// length.
			temSmsList.add(sms);
			ContentProviderOperation.Builder insertBuilder = ContentProviderOperation.newInsert(SMS_ALL);
			insertBuilder.withValue("address", sms.address);
			insertBuilder.withValue("date", sms.date);
			insertBuilder.withValue("type", sms.type);
			insertBuilder.withValue("subject", sms.subject);
			insertBuilder.withValue("body", sms.body);
			insertBuilder.withValue("service_center", sms.serviceCenter);
			insertBuilder.withValue("locked", sms.locked);
			insertBuilder.withValue("read", 1);
			
			ops.add(insertBuilder.build());
			// Unlike the delete queue, this flushes after adding, as soon as the queue reaches the
			// limit. Callers must call applyBatch once more to send a final partial batch.
			if (ops.size() >= MAX_OPS_IN_ONE_BATCH) {
				applyBatch(context, smsUid2Id);
			}
		}
	}
	/**
	 * For each non-null result, maps the message's uid to a pair: the new row id (taken as the
	 * digits left in the result's text form) and the locked flag.
	 */
	public void applyBatch(Context context , Map<String, Integer[]> smsUid2Id) {
		if(ops == null){
			Log.e("aa", "SmsBatch->addInsertSms() :SmsBatch->init()must call first");
			return ;
		}else{
			try {
				ContentProviderResult[] insertRes = context.getContentResolver().applyBatch(SMS_ALL.getAuthority(), ops);
				for(int i = 0 ; i < insertRes.length; i++){
					if(insertRes[i] != null){
						smsUid2Id.put(temSmsList.get(i).uid(), new Integer[]{Integer.valueOf(insertRes[i].toString().replaceAll("\\D", "")), temSmsList.get(i).locked});
					}
				}
			} catch (RemoteException e1) {
				Log.e("ab", "SmsBatch->applyBatch" + e1.getMessage());
				e1.printStackTrace();
			} catch (OperationApplicationException e1) {
				Log.e("ac", "SmsBatch->applyBatch" + e1.getMessage());
				e1.printStackTrace();
			} catch (UnsupportedOperationException e) {
				throw e;
			} catch (Exception e) {
				Log.e("ac", "SmsBatch->applyBatch" + e.getMessage());
				e.printStackTrace();
			} finally{
				temSmsList.clear();
				ops.clear();
			}
		}
	
	}

	@Override
	public void updateSms(Context context, Sms sms) {
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("address", sms.address);
		values.put("date", sms.date);
		values.put("type", sms.type);
		values.put("subject", sms.subject);
		values.put("body", sms.body);
		values.put("service_center", sms.serviceCenter);
		values.put("locked", sms.locked);
		cr.update(SMS_URI, values, "_id=?", new String[]{String.valueOf(sms.id)});
	}

	@Override
	public String doQueryLocalSmsNumber(Context context) {
		return doQueryLocalSmsNumber(context,null);
	}

	@Override
	public String doQueryLocalSmsNumber(Context context, List<String> blackList) {
		Cursor cursor = getSmsConversationCursor(context, blackList);
		int countInt = 0;
		try {
			while(cursor.moveToNext()){
				String address = cursor.getString(1);
				if (!SmsUtil.isBlackListContainsPhone(blackList,address)) {
					countInt += cursor.getInt(0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			 if(cursor != null) {
				 cursor.close();
			 }
		}
		return String.valueOf(countInt);
	}
	
	@Override
	public List<SmsConversation> getSmsConversation(Context context) {
		return getSmsConversation(context,null);
	}


	@Override
	public List<SmsConversation> getSmsConversation(Context context, List<String> blackList) {
		List<SmsConversation> smsConversationList = new ArrayList<SmsConversation>();
		long start = System.currentTimeMillis();
		Cursor cursor = getSmsConversationCursor(context, blackList);
		try {
			while(cursor.moveToNext()){
				SmsConversation s  = new SmsConversation();
				 s.count = cursor.getInt(0);
				 s.address = cursor.getString(1);
				 if (!SmsUtil.isBlackListContainsPhone(blackList, s.address)) {
					 s.content = cursor.getString(2);
					 s.thread_id = cursor.getInt(3);
					 if(!smsConversationList.contains(s)){
						 if(s.address != null){
							 smsConversationList.add(s);
						 }
					 }
				 }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			 if(cursor != null){
				 cursor.close();
			 }
		}
		long end = System.currentTimeMillis();
		long dur = end - start; 
		System.out.println("sms查询用时:" + dur);
		return smsConversationList;
	}
	
	
   /**
    * Sets s.name to the contact's display name when the address maps to a contact id, and
    * otherwise to the address itself.
    */
   private void setSmsConatactName(Map<String, String> map ,
			RawConatactDaoImpl rawDao, SmsConversation s , Context context) {
        String displayNameId = "";
		String address = "";
        if(s.address != null){
			 if(map != null){
				 displayNameId = getConatactId(map, s.address);
			 }
			 if ( TextUtils.isEmpty(displayNameId)) {
				 address = s.address;
			 } else {
				 RawContact r = rawDao.getExtendRawContactInfo(Integer.parseInt(displayNameId));
				 address = (r == null ? s.address : r.displayName);
			 }
			 s.name = address;
		 }
	}

   /**
    * Replaces count with the number of messages in the thread. Address and content come from the
    * newest one, with a null address stored as "".
    */
   private void setSmsCountAddressContent(SmsConversation s , Context context){
	   Cursor c = null;
		try {
			c = getSmsConversationCursor(s.thread_id, context);
			int count = c.getCount();
			if(count != 0 && c.moveToNext()){
				s.count = count;
				s.address = c.getString(0) == null ? "" : c.getString(0);
				s.content = c.getString(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(c!= null){
				c.close();
			}
		}
	}
   
	/**
	 * Tries the address exactly first. If that misses, it tries once with the "+86" prefix
	 * removed, or once with it added. For example, "+865551234" is retried as "5551234". Returns
	 * null when neither form is in the map.
	 */
	private String getConatactId(Map<String, String> map , String address){
		String temNo;
		String displayNameId = null;
		boolean startsWith = address.startsWith("+86");
		if ( map.get(address)!= null) {
			temNo = address.replaceAll("[^\\d|+]", "");
			displayNameId = map.get(address);
		} else {
			if ( startsWith ) {
				address = address.replace("+86", "");
				if (map.get(address) != null) {
					displayNameId =  map.get(address);
				}
			} else if (!startsWith) {
				address = "+86"+address;
				if (map.get(address) != null) {
					displayNameId =  map.get(address);
				}
			}
		}
		return displayNameId;
	
	}


	@Override
	public void getSelectSms(Context context, Visitor visitor, String where, String[] selectionArgs, String orderBy , List<Boolean> deleteBooleans , List<SmsConversation> smsConversation) {
		StringBuilder temSelectedSb = new StringBuilder();
		int listSize = deleteBooleans.size();
		for (int i = 0; i < listSize; i++) {
			if(deleteBooleans.get(i)){
				SmsConversation sc = smsConversation.get(i);
				temSelectedSb.append("'");
				temSelectedSb.append(sc.thread_id);
				temSelectedSb.append("'");
				temSelectedSb.append(",");
			}
		}
		if(temSelectedSb.length() <= 0){
			traverseSms(context, visitor, where, selectionArgs, orderBy);
		}else{
			// Drops the trailing comma left by the loop.
			temSelectedSb.deleteCharAt(temSelectedSb.length() - 1);
			String s = "";
			if (where != null) {
				s = " and " + where;
			}
			traverseSms(context, visitor, " thread_id in (" + temSelectedSb.toString() + ") " + s, selectionArgs, orderBy);
			
		}
		
	}
	
	@Override
	public void getSmsRestoreSelectSms(Context context, Visitor visitor, String where, String[] selectionArgs, String orderBy , List<Boolean> deleteBooleans , List<SmsConversation> smsConversation) {
		StringBuilder temSelectedSb = new StringBuilder();
		int listSize = deleteBooleans.size();
		for (int i = 0; i < listSize; i++) {
			if(deleteBooleans.get(i)){
				SmsConversation sc = smsConversation.get(i);
				temSelectedSb.append("'");
				temSelectedSb.append(sc.address == null ? null : sc.address.replace("'", "''"));
				temSelectedSb.append("'");
				temSelectedSb.append(",");
			}
		}
		if(temSelectedSb.length() <= 0){
			traverseSms(context, visitor, where, selectionArgs, orderBy);
		}else{
			temSelectedSb.deleteCharAt(temSelectedSb.length() - 1);
			String s = "";
			if (where != null) {
				s = " and " + where;
			}
			traverseSms(context, visitor, " sms.address in (" + temSelectedSb.toString() + ") " + s, selectionArgs, orderBy);
			
		}
		
	}

	@Override
	public List<SmsConversation> getSmsConversationName(List<SmsConversation> smsConversationList, Context context) {
		if(smsConversationList.size() != 0){
			RawConatactDaoImpl rawDao = new RawConatactDaoImpl(context);
			Map<String, String> map = rawDao.loadAllPhoneNo2DisplayNameMap();
			for (SmsConversation smsConversation : smsConversationList) {
				 String address = SmsUtil.formatPhone(smsConversation.address);
		         String displayNameId = "";
				 String name = "";
				 if(map != null){
					 displayNameId = getConatactId(map, address);
				 }
				 if ( TextUtils.isEmpty(displayNameId)) {
					 name = smsConversation.address;
				 } else {
					 // The map's values are contact ids stored as strings. A value that is not
					 // numeric makes parseInt throw out of this method.
					 RawContact r = rawDao.getExtendRawContactInfo(Integer.parseInt(displayNameId));
					 name = (r == null ? smsConversation.address : r.displayName);
				 }
				 smsConversation.name = name;
			}
		}
		return smsConversationList;
	}
	
	
	
}
