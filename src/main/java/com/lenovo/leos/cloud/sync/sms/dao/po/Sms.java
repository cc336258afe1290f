package com.lenovo.leos.cloud.sync.sms.dao.po;

import java.io.Serializable;
import java.util.Comparator;

/**
 * One row of the phone's SMS table, as read by the SMS dao in SMS_FIELDS order.
 */
public class Sms implements Serializable {
	private static final long serialVersionUID = 1L;

	public int id;
	public int threadId;
	public String address;
	public long date;
	public int read;
	public int status;
	public int type;
	public String subject;
	public String body;
	public String serviceCenter;
	public int locked;

	/**
	 * Identity of the message content, independent of the row id, thread and lock: the same
	 * message read on two phones, or before and after a restore, gives the same uid.
	 */
	public String uid() {
		StringBuilder sb = new StringBuilder();
		sb.append(address == null ? "" : address).append('|');
		sb.append(date).append('|');
		sb.append(type).append('|');
		sb.append(body == null ? "" : body);
		return sb.toString();
	}

	@Override
	public String toString() {
		return "_id:" + id + "thread_id:" + threadId + ",address:" + address + ",date:" + date
				+ ",read:" + read + ",status:" + status + ",type:" + type + ",subject:" + subject
				+ ",body:" + body + ",service_center:" + serviceCenter + ",locked:" + locked;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((address == null) ? 0 : address.hashCode());
		result = prime * result + ((body == null) ? 0 : body.hashCode());
		result = prime * result + (int) (date ^ (date >>> 32));
		result = prime * result + locked;
		result = prime * result + read;
		result = prime * result + ((serviceCenter == null) ? 0 : serviceCenter.hashCode());
		result = prime * result + status;
		result = prime * result + ((subject == null) ? 0 : subject.hashCode());
		result = prime * result + type;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Sms other = (Sms) obj;
		return eq(address, other.address) && eq(body, other.body) && date == other.date
				&& locked == other.locked && read == other.read
				&& eq(serviceCenter, other.serviceCenter) && status == other.status
				&& eq(subject, other.subject) && type == other.type;
	}

	private static boolean eq(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/** Orders messages by address, a null address counting as "". */
	public static class SmsComparator implements Comparator<Sms>, Serializable {
		private static final long serialVersionUID = 1L;

		@Override
		public int compare(Sms o1, Sms o2) {
			if (o2 == null)
				return -1;
			if (o1 == null)
				return 1;
			if (o1.equals(o2)) {
				return 0;
			}
			String compare1 = o1.address == null ? "" : o1.address;
			String compare2 = o2.address == null ? "" : o2.address;
			return compare1.compareTo(compare2);
		}
	}
}
