/*
 * Holds the fields of one MMS message and converts them to and from JSON. toJson writes eleven
 * message fields under the RequestMmsColumns keys; parse reads the same keys back.
 * parseFromPhoneList reads a different key set into a subset of the fields. Both parse methods
 * fill the object in place and return it. The static getters return a caller-supplied default when
 * a key is absent. equals and hashCode cover the same eleven fields, so pduId and tmpFilepath
 * never affect equality.
 */
package com.lenovo.leos.cloud.sync.mms.protocol;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestMmsEntity {

	/**
	 * Identifies the stored message PDU; the backup task zips the message by this id. It is left
	 * out of toJson, parse, equals and hashCode.
	 */
	public int pduId;

	public int read;

	public String serviceCenter;

	public String address;

	public long date;

	public int type;

	public String messageClass;

	public int messageType;

	public String subject;

	public int locked;

	public String related;

	public String abst;

	/**
	 * Path of the zipped message, set by the backup task just before upload. Like pduId, it takes
	 * no part in JSON, equality or hashing.
	 */
	public String tmpFilepath;

	public int getPduId() {
		return pduId;
	}

	public void setPduId(int pduId) {
		this.pduId = pduId;
	}

	public String getTmpFilepath() {
		return tmpFilepath;
	}

	public void setTmpFilepath(String tmpFilepath) {
		this.tmpFilepath = tmpFilepath;
	}

	public int getRead() {
		return read;
	}

	public void setRead(int read) {
		this.read = read;
	}

	public String getServiceCenter() {
		return serviceCenter;
	}

	public void setServiceCenter(String serviceCenter) {
		this.serviceCenter = serviceCenter;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public int getLocked() {
		return locked;
	}

	public void setLocked(int locked) {
		this.locked = locked;
	}

	public String getRelated() {
		return related;
	}

	public void setRelated(String related) {
		this.related = related;
	}

	public String getAbst() {
		return abst;
	}

	public void setAbst(String abst) {
		this.abst = abst;
	}

	public String getMessageClass() {
		return messageClass;
	}

	public void setMessageClass(String messageClass) {
		this.messageClass = messageClass;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	@Override
	public String toString() {
		return "RequestMmsEntity [pduId=" + pduId + ", address=" + address + ", date=" + date + ", read=" + read
				+ ", type=" + type + ", subject=" + subject + ", serviceCenter=" + serviceCenter + ", locked=" + locked
				+ ", related=" + related + ", abst=" + abst + ", messageClass=" + messageClass + ", messageType="
				+ messageType + ", tmpFilepath=" + tmpFilepath + "]";
	}

	/**
	 * Combines the same eleven fields that equals compares, with null strings contributing 0. The
	 * long date is folded into an int by XOR with its high 32 bits. For example, date 2^32+5 gives
	 * (2^32+5) ^ 1 = 2^32+4, whose int cast is 4.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((abst == null) ? 0 : abst.hashCode());
		result = prime * result + ((address == null) ? 0 : address.hashCode());
		result = prime * result + (int) (date ^ (date >>> 32));
		result = prime * result + locked;
		result = prime * result + ((messageClass == null) ? 0 : messageClass.hashCode());
		result = prime * result + messageType;
		result = prime * result + ((related == null) ? 0 : related.hashCode());
		result = prime * result + ((serviceCenter == null) ? 0 : serviceCenter.hashCode());
		result = prime * result + read;
		result = prime * result + ((subject == null) ? 0 : subject.hashCode());
		result = prime * result + type;
		return result;
	}

	/**
	 * Two entities that differ only in pduId or tmpFilepath compare equal. String fields match
	 * when both are null or both are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		RequestMmsEntity other = (RequestMmsEntity) obj;
		if (abst == null) {
			if (other.abst != null) {
				return false;
			}
		} else if (!abst.equals(other.abst)) {
			return false;
		}
		if (address == null) {
			if (other.address != null) {
				return false;
			}
		} else if (!address.equals(other.address)) {
			return false;
		}
		if (date != other.date) {
			return false;
		}
		if (locked != other.locked) {
			return false;
		}
		if (messageClass == null) {
			if (other.messageClass != null) {
				return false;
			}
		} else if (!messageClass.equals(other.messageClass)) {
			return false;
		}
		if (messageType != other.messageType) {
			return false;
		}
		if (related == null) {
			if (other.related != null) {
				return false;
			}
		} else if (!related.equals(other.related)) {
			return false;
		}
		if (serviceCenter == null) {
			if (other.serviceCenter != null) {
				return false;
			}
		} else if (!serviceCenter.equals(other.serviceCenter)) {
			return false;
		}
		if (read != other.read) {
			return false;
		}
		if (subject == null) {
			if (other.subject != null) {
				return false;
			}
		} else if (!subject.equals(other.subject)) {
			return false;
		}
		if (type != other.type) {
			return false;
		}
		return true;
	}

	/**
	 * Tell server about relevant info of mms that will be backed up.
	 */
	public JSONObject toJson() throws JSONException {
		// Calling put with a null string removes the key instead of storing it, so null fields are
		// absent from the output. parse then restores them to null through its defaults.
		JSONObject json = new JSONObject();
		json.put(RequestMmsColumns.ADDRESS, address);
		json.put(RequestMmsColumns.DATE, date);
		json.put(RequestMmsColumns.READ, read);
		json.put(RequestMmsColumns.TYPE, type);
		json.put(RequestMmsColumns.SUBJECT, subject);
		json.put(RequestMmsColumns.SERVICE_CENTER, serviceCenter);
		json.put(RequestMmsColumns.LOCKED, locked);
		json.put(RequestMmsColumns.RELATED, related);
		json.put(RequestMmsColumns.ABST, abst);
		json.put(RequestMmsColumns.MESSAGE_CLASS, messageClass);
		json.put(RequestMmsColumns.MESSAGE_TYPE, messageType);
		return json;
	}

	/**
	 * Key names shared by toJson and parse. The backup task's address, date and type matching also
	 * uses them.
	 */
	public interface RequestMmsColumns {
		public static final String ADDRESS = "address";
		public static final String DATE = "date";
		public static final String READ = "read";
		public static final String TYPE = "type";
		public static final String SUBJECT = "subject";
		public static final String SERVICE_CENTER = "service_center";
		public static final String LOCKED = "locked";
		public static final String RELATED = "related";
		public static final String ABST = "abst";
		public static final String MESSAGE_CLASS = "message_class";
		public static final String MESSAGE_TYPE = "message_type";
	}

	/**
	 * Each absent key takes a default: null for strings, -1 for date and 0 for ints. pduId and
	 * tmpFilepath keep whatever they held before.
	 */
	public RequestMmsEntity parse(JSONObject json) throws JSONException {
		address = getString(json, RequestMmsColumns.ADDRESS, null);
		date = getLong(json, RequestMmsColumns.DATE, -1);
		read = getInt(json, RequestMmsColumns.READ, 0);
		type = getInt(json, RequestMmsColumns.TYPE, 0);
		subject = getString(json, RequestMmsColumns.SUBJECT, null);
		serviceCenter = getString(json, RequestMmsColumns.SERVICE_CENTER, null);
		locked = getInt(json, RequestMmsColumns.LOCKED, 0);
		related = getString(json, RequestMmsColumns.RELATED, null);
		abst = getString(json, RequestMmsColumns.ABST, null);
		messageClass = getString(json, RequestMmsColumns.MESSAGE_CLASS, null);
		messageType = getInt(json, RequestMmsColumns.MESSAGE_TYPE, 0);
		return this;
	}

	/** Reads an mms entry from the phone's mms list. */
	public RequestMmsEntity parseFromPhoneList(JSONObject json) throws JSONException {
		address = getString(json, "address", null);
		date = getLong(json, "date", -1);
		subject = getString(json, "sub", null);
		abst = getString(json, "body", null);
		type = getInt(json, "type", -1);
		locked = getInt(json, "locked", -1);
		return this;
	}

	/**
	 * The four getters fall back to def only when the key is missing. A present key is read with
	 * the matching JSONObject getter, which throws JSONException when the value cannot be
	 * converted to the requested type.
	 */
	public static boolean getBoolean(JSONObject json, String name, boolean def) throws JSONException {
		boolean value = def;
		if (json.has(name)) {
			value = json.getBoolean(name);
		}
		return value;
	}

	public static String getString(JSONObject json, String name, String def) throws JSONException {
		String value = def;
		if (json.has(name)) {
			value = json.getString(name);
		}
		return value;
	}

	public static long getLong(JSONObject json, String name, long def) throws JSONException {
		long value = def;
		if (json.has(name)) {
			value = json.getLong(name);
		}
		return value;
	}

	public static int getInt(JSONObject json, String name, int def) throws JSONException {
		int value = def;
		if (json.has(name)) {
			value = json.getInt(name);
		}
		return value;
	}

}
