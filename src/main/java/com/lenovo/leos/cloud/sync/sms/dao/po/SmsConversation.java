package com.lenovo.leos.cloud.sync.sms.dao.po;

import java.io.Serializable;

/**
 * One SMS thread as the lists show it: the address, the shown name, the latest body and the
 * number of messages. Two conversations are equal when their addresses are.
 */
public class SmsConversation implements Serializable {
	private static final long serialVersionUID = 1L;

	public int thread_id;
	public String address;
	public String name;
	public String content;
	public int count;

	public int getThread_id() {
		return thread_id;
	}

	public String getAddress() {
		return address;
	}

	public String getName() {
		return name;
	}

	public String getContent() {
		return content;
	}

	public int getCount() {
		return count;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof SmsConversation)) {
			return false;
		}
		SmsConversation other = (SmsConversation) o;
		return address == null ? other.address == null : address.equals(other.address);
	}

	@Override
	public int hashCode() {
		return address == null ? 0 : address.hashCode();
	}

	@Override
	public String toString() {
		return "SmsConversation[thread_id=" + thread_id + ", address=" + address + ", name=" + name
				+ ", count=" + count + "]";
	}
}
