package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po;

import java.io.Serializable;

/**
 * One message thread as the lists and the selected-conversation tasks show it: the thread, its
 * address(es), message count, last message and dates, and the contact name it was matched to
 * (type 1 when a contact matched, 0 otherwise). Lists sort by the pinyin the name cache sets.
 */
public class SmsConversation implements Serializable, Comparable<SmsConversation> {
	private static final long serialVersionUID = -1804556130516214302L;

	private int threadId;
	private String address;
	private String addressIds;
	private String name;
	private String pinyin;
	private String content;
	private int count;
	private long smsDate;
	private long threadDate;
	private int type;

	public int getThreadId() {
		return threadId;
	}

	public void setThreadId(int threadId) {
		this.threadId = threadId;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddressIds() {
		return addressIds;
	}

	public void setAddressIds(String addressIds) {
		this.addressIds = addressIds;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public long getSmsDate() {
		return smsDate;
	}

	public void setSmsDate(long smsDate) {
		this.smsDate = smsDate;
	}

	public long getThreadDate() {
		return threadDate;
	}

	public void setThreadDate(long threadDate) {
		this.threadDate = threadDate;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Orders by pinyin ignoring case; a conversation without one sorts last.
	 */
	@Override
	public int compareTo(SmsConversation other) {
		if (pinyin == null) {
			return other.pinyin == null ? 0 : 1;
		}
		if (other.pinyin == null) {
			return -1;
		}
		return pinyin.compareToIgnoreCase(other.pinyin);
	}
}
