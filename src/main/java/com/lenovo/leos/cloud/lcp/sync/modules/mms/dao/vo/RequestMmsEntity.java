/*
 * Holds one MMS message's fields and moves them between an Android Parcel, a JSON object keyed by
 * the RequestMmsColumns names, and plain getters and setters. writeToParcel and build must handle
 * the fields in the same order and with matching types, because a Parcel carries no field names.
 * toJson writes eleven fields and leaves out pduId and tmpFilepath; parse reads the same eleven
 * keys back, using defaults for absent ones, and parseFromPhoneList reads a smaller set under
 * other key names. equals and hashCode use those same eleven fields, so pduId and tmpFilepath
 * never affect equality.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestMmsEntity implements  Parcelable {
	/**
	 * Travels only through the Parcel and its getter and setter; it is absent from the JSON form
	 * and from equals and hashCode.
	 */
	public int pduId;
	public String address;
	public long date;
	public int read;
	public int type;
	public String subject;
	public String serviceCenter;
	public int locked;
	public String related;
	/**
	 * parseFromPhoneList fills this from the "body" key rather than from the ABST key.
	 */
	public String abst;
	public String messageClass;
	public int messageType;
	
	/**
	 * Filled from the FILE_PATH key by MmsPackageFileReader and carried through the Parcel, but
	 * toJson never writes it and equals ignores it.
	 */
	public String tmpFilepath;
	
	public RequestMmsEntity() {
		
	}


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
		return "RequestMmsEntity [pduId=" + pduId + ", address=" + address + ", date=" + date + ", read=" + read + ", type=" + type + ", subject=" + subject
				+ ", serviceCenter=" + serviceCenter + ", locked=" + locked + ", related=" + related + ", abst=" + abst
				+ ", messageClass=" + messageClass + ", messageType=" + messageType + ", tmpFilepath=" + tmpFilepath
				+ "]";
	}
	@Override
	public int hashCode() {
		// Each field is folded in with the multiplier 31, and a null string adds 0. The fields
		// must match the ones equals compares, or equal objects could hash differently.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((abst == null) ? 0 : abst.hashCode());
		result = prime * result + ((address == null) ? 0 : address.hashCode());
		// Folds the 64-bit date into an int by XOR-ing its high and low halves. For example, date
		// = (1L << 32) | 5 gives low bits 5 ^ 1 = 4, so 4 is added.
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
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing classes rather than using instanceof means a subclass instance never equals a
		// plain RequestMmsEntity, even when all fields match.
		if (getClass() != obj.getClass())
			return false;
		RequestMmsEntity other = (RequestMmsEntity) obj;
		if (abst == null) {
			if (other.abst != null)
				return false;
		} else if (!abst.equals(other.abst))
			return false;
		if (address == null) {
			if (other.address != null)
				return false;
		} else if (!address.equals(other.address))
			return false;
		if (date != other.date)
			return false;
		if (locked != other.locked)
			return false;
		if (messageClass == null) {
			if (other.messageClass != null)
				return false;
		} else if (!messageClass.equals(other.messageClass))
			return false;
		if (messageType != other.messageType)
			return false;
		if (related == null) {
			if (other.related != null)
				return false;
		} else if (!related.equals(other.related))
			return false;
		if (serviceCenter == null) {
			if (other.serviceCenter != null)
				return false;
		} else if (!serviceCenter.equals(other.serviceCenter))
			return false;
		if (read != other.read)
			return false;
		if (subject == null) {
			if (other.subject != null)
				return false;
		} else if (!subject.equals(other.subject))
			return false;
		if (type != other.type)
			return false;
		return true;
	}


	@Override
	public int describeContents() {
		// 0 means the parcelled contents include no special objects such as file descriptors.
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This write order is the only thing build relies on. Inserting, removing or reordering a
		// field here without the same change in build shifts every later read.
		dest.writeInt(this.pduId);
		dest.writeString(this.address);
		dest.writeLong(this.date);
		dest.writeInt(this.read);
		dest.writeInt(this.type);
		dest.writeString(this.subject);
		dest.writeString(this.serviceCenter);
		dest.writeInt(this.locked);
		dest.writeString(this.related);
		dest.writeString(this.abst);
		dest.writeString(this.messageClass);
		dest.writeInt(this.messageType);
		dest.writeString(this.tmpFilepath);
	}


	/**
	 * Android needs this static CREATOR to rebuild instances. createFromParcel delegates to build,
	 * and newArray returns an array of nulls of the requested size.
	 */
	public static final Parcelable.Creator<RequestMmsEntity> CREATOR = new Parcelable.Creator<RequestMmsEntity>() {
		@Override
		public RequestMmsEntity[] newArray(int paramInt) {
			return new RequestMmsEntity[paramInt];
		}

		@Override
		public RequestMmsEntity createFromParcel(Parcel paramParcel) {
			return build(paramParcel);
		}
	};

	
	/**
	 * Reads the fields in exactly the order writeToParcel wrote them, each with the matching read
	 * method (readLong for date, readInt for the int fields).
	 */
	protected static RequestMmsEntity build(Parcel parcel) {
		RequestMmsEntity entity = new RequestMmsEntity();
		entity.pduId=parcel.readInt();
		entity.address=parcel.readString();
		entity.date=parcel.readLong();
		entity.read=parcel.readInt();
		entity.type=parcel.readInt();
		entity.subject=parcel.readString();
		entity.serviceCenter=parcel.readString();
		entity.locked=parcel.readInt();
		entity.related=parcel.readString();
		entity.abst=parcel.readString();
		entity.messageClass=parcel.readString();
		entity.messageType=parcel.readInt();
		entity.tmpFilepath=parcel.readString();
		return entity;
	}


	/**
	 * These key names are shared by toJson, parse and MmsPackageFileReader. Only the reader uses
	 * FILE_PATH.
	 */
	public static interface RequestMmsColumns {
		public static final String ADDRESS = "address";
		public static final String DATE = "date";
 
		public static final String SUBJECT = "subject";
		public static final String LOCKED = "locked";
		public static final String SERVICE_CENTER = "service_center";
		public static final String READ = "read";
		public static final String TYPE = "type";
		 
		public static final String RELATED = "related";
		public static final String ABST = "abst";
		public static final String MESSAGE_CLASS = "message_class";
		public static final String MESSAGE_TYPE = "message_type";
		public static final String FILE_PATH = "file_path";
		
	}

	 /**
	  * A null string field is passed to put as null, so that key is left out of the object rather
	  * than stored.
	  */
	 public JSONObject toJson() throws JSONException {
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
	  * Overwrites the eleven JSON-backed fields of this instance and returns it, so calls can be
	  * chained. An absent key gives null for strings, -1 for date and 0 for ints. A present key
	  * whose value can't be converted makes the getter throw JSONException.
	  */
	 public RequestMmsEntity parse(JSONObject json) throws JSONException {
	    	address = getString(json , RequestMmsColumns.ADDRESS, null);
	   
	    	date = getLong(json ,RequestMmsColumns.DATE, -1);
	    	 
	    	read = getInt(json ,RequestMmsColumns.READ,0);
	    	type = getInt(json ,RequestMmsColumns.TYPE,0);
	    	 
	    	subject = getString(json , RequestMmsColumns.SUBJECT, null);
	    	serviceCenter = getString(json , RequestMmsColumns.SERVICE_CENTER, null);
	    	 
	    	locked= getInt(json,RequestMmsColumns.LOCKED,0);
	    	
	    	related = getString(json , RequestMmsColumns.RELATED, null);
	    	abst = getString(json , RequestMmsColumns.ABST, null);
	    	messageClass = getString(json , RequestMmsColumns.MESSAGE_CLASS, null);
	    	messageType = getInt(json ,RequestMmsColumns.MESSAGE_TYPE,0);
	    	 
	        return this;
	    }
	 
	 /**
	  * Reads the subject from "sub" and the body from "body" (into abst). Unlike parse, a missing
	  * type or locked becomes -1 instead of 0. Fields not read here keep whatever values they
	  * already had.
	  */
	 public RequestMmsEntity parseFromPhoneList(JSONObject json) throws JSONException {
	    	address = getString(json , "address", null);
	   
	    	date = getLong(json ,"date", -1);
	    	 
	 
	    	subject = getString(json , "sub", null);
	    	abst = getString(json, "body", null);
	  
	    	type = getInt(json,"type",-1);
	    	locked = getInt(json,"locked",-1);
	    	 
	        return this;
	    }
	    
	    /**
	     * These helpers fall back to the default only when the key is absent. A present key is
	     * read with the strict getter, which throws JSONException on a value it can't convert.
	     */
	    public static boolean getBoolean(JSONObject json, String key, boolean defaultValue) throws JSONException {
	        return json.has(key) ? json.getBoolean(key) : defaultValue;
	    }

	    public static String getString(JSONObject json, String key, String defaultValue) throws JSONException {
	        return json.has(key) ? json.getString(key) : defaultValue;
	    }

	    public static long getLong(JSONObject json, String key, long defaultValue) throws JSONException {
	        return json.has(key) ? json.getLong(key) : defaultValue;
	    }

	    public static int getInt(JSONObject json, String key, int defaultValue) throws JSONException {
	        return json.has(key) ? json.getInt(key) : defaultValue;
	    }
	     
	    
	
}
