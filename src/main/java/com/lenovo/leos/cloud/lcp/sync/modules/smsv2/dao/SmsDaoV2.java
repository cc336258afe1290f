package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.net.Uri;

import com.lenovo.leos.cloud.lcp.sync.modules.common.CancelAble;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsVisitor;

import java.util.List;

/**
 * 短信处理接口
 */
public interface SmsDaoV2 {

	/**
	 * SmsRestoreTaskAdapter.commit takes the applyBatch authority from this URI.
	 */
	Uri SMS_URI = Uri.parse("content://sms");

	int MESSAGE_TYPE_ALL = 0;

	int MESSAGE_TYPE_INBOX = 1;

	int MESSAGE_TYPE_SENT = 2;
	
	/**
	 * saveSms2Db skips messages of this type.
	 */
	int MESSAGE_TYPE_DRAFT = 3;

	int MESSAGE_TYPE_OUTBOX = 4;

	int MESSAGE_TYPE_FAILED = 5; // for failed outgoing messages

	int MESSAGE_TYPE_QUEUED = 6; // for messages to send later

	/**
	 * Sorts locked messages first, then newest date, then body; DEFAULT_SORT_ORDER drops the
	 * locked key.
	 */
	String DEFAULT_SORT_ORDER_LOCKED = " locked desc,date DESC,body ";
	String DEFAULT_SORT_ORDER = " date DESC,body ";
    
	String getAddressesByThreadId(int threadId);
	
	List<SmsConversation> queryConversation(int limit, int offset);
	
	List<SmsConversation> queryConversation(Long start, Long end, int limit, int offset);
	
	/**
	 * saveSms2Db calls this for each new message and then checks the list size to decide on a
	 * commit.
	 */
	void buildInsertSms2Opertions(List<ContentProviderOperation> ops, Sms sms);
	
	void buildUpdateSms2Opertions(List<ContentProviderOperation> ops, Sms sms);
	
	void buildDeleteSms2Opertions(List<ContentProviderOperation> ops,
			int smsId);
	
	int queryThreadIdByPhoneNumber(String address);
	
	Cursor getSmsCursor(String[] projection, String where, String[] selectionArgs, String sortOrder);
	
	int querySmsColumn();
	
	List<Sms> getSmsListByThreadId(int threadId);
	
	int getSmsSize(String where, String[] selectionArgs);
	
	int asycDeleteSms(List<Integer> threadIds);

	boolean permissionCheck(String... permissions);

	/***
	 * 对安卓短信进行遍历
	 */
	boolean traverseSms(SmsVisitor smsVisitor, String where, String[] selectionArgs, String sortOrder, int sizeOfBatch, int maxWaitMillis, CancelAble cancelAble);

}
