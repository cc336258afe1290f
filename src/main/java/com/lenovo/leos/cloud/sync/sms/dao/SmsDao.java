package com.lenovo.leos.cloud.sync.sms.dao;

import android.content.Context;

import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;
import com.lenovo.leos.cloud.sync.sms.dao.po.SmsConversation;

import java.util.List;
import java.util.Map;

/** Reads and writes the phone's SMS table for the SMS backup and restore. */
public interface SmsDao {

	/** Called for each message of a traversal; returning false stops it. */
	interface Visitor {
		boolean onVisit(Sms sms, int index, int total);
	}

	void traverseSms(Context context, Visitor visitor, String where, String[] selectionArgs, String orderBy);

	void traverseAllSms(Context context, Visitor visitor, String orderBy);

	void delSms(Context context, int _id);

	void delSmsOpertion(Context context, int _id);

	void commitDelSmsLastBatch(Context context, List<Integer> delSmsList);

	String createSms(Context context, Sms sms);

	void addSms(Context context, Sms sms, Map<String, Integer[]> smsUid2Id);

	void updateSms(Context context, Sms sms);

	String doQueryLocalSmsNumber(Context context);

	String doQueryLocalSmsNumber(Context context, List<String> blackList);

	List<SmsConversation> getSmsConversation(Context context);

	List<SmsConversation> getSmsConversation(Context context, List<String> blackList);

	void getSelectSms(Context context, Visitor visitor, String where, String[] selectionArgs, String orderBy,
			List<Boolean> deleteBooleans, List<SmsConversation> smsConversation);

	void getSmsRestoreSelectSms(Context context, Visitor visitor, String where, String[] selectionArgs,
			String orderBy, List<Boolean> deleteBooleans, List<SmsConversation> smsConversation);

	List<SmsConversation> getSmsConversationName(List<SmsConversation> smsConversationList, Context context);
}
