/*
 * Runs after a restore and pages through SMS conversations 1000 at a time. For each conversation
 * whose address is in the restored set and whose thread date differs from its latest message date,
 * it inserts a temporary sent message into that thread and deletes it right away.
 * processAfterRestore drives the paging and progress, and inserAndDelTempSms applies each batch of
 * inserts and then deletes those rows by their returned uris. The Callback lets the caller follow
 * progress and cancel.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDaoV2;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDaoV2Impl;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 恢复短信处理，把恢复的电话号码插入一条临时短信，使会话置顶，然后再把临时短信删除。
 */
public class SmsRestoreProcessor {
    private static final int BATCH_COMMIT_CNT = 50;
    private static final int MAX_PROCESS_SMS_COUNT = 1000;

	/** Callback for this process */
	public static interface Callback {
		void progress(int cur, int total);

		boolean isCancelled();
	}

	public static void processAfterRestore(Set<String> addresses,
			Callback callback) {
		SmsDaoV2 smsDao = new SmsDaoV2Impl();
		// total is the number of restored addresses. With null addresses, the first page is
		// fetched, size stays 0, and the loop ends.
		int total = addresses != null ? addresses.size() : 0;

		int offset = 0;
		int alreadyCompleted = 0;

		while (!isCancelled(callback)) {
			int size = 0;
			List<SmsConversation> conversations = smsDao.queryConversation(
					MAX_PROCESS_SMS_COUNT, offset);
			if (addresses != null && conversations != null
					&& (size = conversations.size()) > 0) {
			    Map<String, Integer> threadAddressMap = new HashMap<String, Integer>();
				for (SmsConversation conv : conversations) {
					int threadId = conv.getThreadId();
					String address = conv.getAddress();
					if (addresses.contains(address)) {
						// Each matched address counts as done; one that needs work is taken back
						// out and counted again once its temp message is committed.
						alreadyCompleted++;

						if (conv.getThreadDate() == conv.getSmsDate()) {
							// conversation is already top status.
						} else {
							// a new conversation, to process.
							alreadyCompleted--;
							// Keyed by address, so two matching conversations with the same
							// address in one page keep the later thread id.
							threadAddressMap.put(address, threadId);
						}
					}
				}

				List<ContentProviderOperation> opts = new ArrayList<ContentProviderOperation>();
				Iterator<Map.Entry<String, Integer>> iter = threadAddressMap.entrySet()
				        .iterator();
				while (iter.hasNext() && !isCancelled(callback)) {
				    Map.Entry<String, Integer> entry = iter.next();
				    Sms sms = newTempSms(entry.getKey(),
				            entry.getValue());
				    smsDao.buildInsertSms2Opertions(opts, sms);
					// Commits every 50 temp inserts and adds 50 to the completed count.
					if (opts.size() >= BATCH_COMMIT_CNT) {
						inserAndDelTempSms(opts);
						alreadyCompleted += BATCH_COMMIT_CNT;
						progress(callback, alreadyCompleted, total);
					}
				}

				if (isCancelled(callback)) {
					break;
				}

				if (opts.size() > 0) {
					// Captured before the call because inserAndDelTempSms clears opts.
					int remaining = opts.size();
				    inserAndDelTempSms(opts);
					alreadyCompleted += remaining;
					progress(callback, alreadyCompleted, total);
				}
			}

			// offset advances by the page size; an empty or missing page ends the paging.
			offset += size;
			if (size <= 0) {
				break;
			}
		}
	}

	private static Sms newTempSms(String address,
			int threadId) {
		Sms sms = new Sms();
		sms.setAddress(address);
		sms.setDate(System.currentTimeMillis());
		// sent
		sms.setType(2);
		sms.setRead(1);
		sms.setThreadId(threadId);

		sms.setBody("sms restore temp message, pls delete.");
		return sms;
	}

	private static void inserAndDelTempSms(List<ContentProviderOperation> opts) {
		if (opts == null || opts.size() == 0) {
			return;
		}
		try {
			try {
				ContentProviderResult[] result = ContextUtil.getContext()
						.getContentResolver()
						.applyBatch(SmsDaoV2.SMS_URI.getAuthority(), (ArrayList<ContentProviderOperation>)opts);
				
				List<ContentProviderOperation> opts2 = new ArrayList<ContentProviderOperation>();
				// Each insert result's uri names a new temp row, so deleting by those uris removes
				// exactly the messages just added. If the insert batch throws, no delete is
				// attempted and the exception is only logged.
				for (ContentProviderResult it : result) {
					opts2.add(ContentProviderOperation.newDelete(it.uri)
							.build());
				}
				ContextUtil.getContext().getContentResolver()
						.applyBatch(SmsDaoV2.SMS_URI.getAuthority(), (ArrayList<ContentProviderOperation>)opts2);
			} catch (Exception e) {
				LogUtil.w(e);
			}
		} finally {
			// Clearing in finally lets the caller reuse the same list for the next batch, whether
			// or not the provider calls succeeded.
			opts.clear();
		}
	}

	static boolean isCancelled(Callback callback) {
		// With a null callback the process is never cancelled and progress goes unreported.
		return callback != null ? callback.isCancelled() : false;
	}

	static void progress(Callback callback, int cur, int total) {
		if (callback != null) {
			callback.progress(cur, total);
		}
	}

}
