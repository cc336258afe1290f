/*
 * Holds one text message as a plain serializable record whose fields mirror the message columns
 * named in the trailing comments, and defines its equality and ordering. equals and hashCode
 * compare only the message content, leaving out id and threadId, so the same message read under
 * two different ids counts as equal. SmsComparator orders messages by address text and gives 0 for
 * equal messages.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po;

import java.io.Serializable;
import java.util.Comparator;

public class Sms implements Serializable {
    
    /**
     * id and threadId take no part in equals, hashCode or the comparator.
     */
    private int id;//_id
    private int threadId;//thread_id
    private String address;//address
    private long date;//date
    private int read;//read
    private int status;//status
    private int type;//type
	private String subject;//subject
    private String body;//body
    private String serviceCenter;//service_center
    private int locked;//locked
    
    /** 收件箱短消息 */
	public static final int MESSAGE_TYPE_INBOX = 1;
	/** 草稿箱短消息 */
	public static final int MESSAGE_TYPE_DRAFT = 3;

    public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setThreadId(int threadId) {
		this.threadId = threadId;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public void setRead(int read) {
		this.read = read;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setServiceCenter(String serviceCenter) {
		this.serviceCenter = serviceCenter;
	}

	public void setLocked(int locked) {
		this.locked = locked;
	}

	public int getThreadId() {
        return threadId;
    }

    public String getAddress() {
        return address;
    }

    public long getDate() {
        return date;
    }

    public int getRead() {
        return read;
    }

    public int getStatus() {
        return status;
    }

    public int getType() {
        return type;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public String getServiceCenter() {
        return serviceCenter;
    }

    public int getLocked() {
        return locked;
    }

	/**
	 * Lists every field, id and threadId included, each under its column name.
	 */
	@Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("_id:").append(id);
        sb.append("thread_id:").append(threadId);
        sb.append(",address:").append(address);
        sb.append(",date:").append(date);
        sb.append(",read:").append(read);
        sb.append(",status:").append(status);
        sb.append(",type:").append(type);
        sb.append(",subject:").append(subject);
        sb.append(",body:").append(body);
        sb.append(",service_center:").append(serviceCenter);
        sb.append(",locked:").append(locked);
        return sb.toString();
    }

	@Override
	public int hashCode() {
		// Combines the fields equals compares, leaving out id and threadId, in declaration order
		// with multiplier 31.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((address == null) ? 0 : address.hashCode());
		result = prime * result + ((body == null) ? 0 : body.hashCode());
		result = prime * result + (int) (date ^ (date >>> 32));
		result = prime * result + locked;
		result = prime * result + read;
		result = prime * result
				+ ((serviceCenter == null) ? 0 : serviceCenter.hashCode());
		result = prime * result + status;
		result = prime * result + ((subject == null) ? 0 : subject.hashCode());
		result = prime * result + type;
		return result;
	}

	/**
	 * Two null fields match, but a null field never matches a non-null one. Every field except id
	 * and threadId must match, and they are checked one by one, so the first difference returns
	 * false.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Sms other = (Sms) obj;
		if (address == null) {
			if (other.address != null)
				return false;
		} else if (!address.equals(other.address))
			return false;
		if (body == null) {
			if (other.body != null)
				return false;
		} else if (!body.equals(other.body))
			return false;
		if (date != other.date)
			return false;
		if (locked != other.locked)
			return false;
		if (read != other.read)
			return false;
		if (serviceCenter == null) {
			if (other.serviceCenter != null)
				return false;
		} else if (!serviceCenter.equals(other.serviceCenter))
			return false;
		if (status != other.status)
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

    /**
     * A non-null message sorts before null: compare(x, null) is -1 and compare(null, x) is 1.
     */
    public static  class SmsComparator  implements Comparator<Sms>, Serializable {
        @Override
        public int compare(Sms o1, Sms o2) {
            if (o2 == null) 
                return -1;
            
            if (o1 == null) 
                return 1;

            // Equal content gives 0 before the addresses are looked at. Unequal messages with the
            // same address also give 0, since the comparison falls through to equal strings.
            if(o1.equals(o2)){
            	return 0;
            }
            
            
            // A null address is compared as "", so it sorts before any non-empty address. The
            // order comes from String.compareTo and is not numeric: "100" sorts before "20"
            // because '1' is less than '2'.
            String compare1 = o1.address == null ? "" : o1.address;
            String compare2 = o2.address == null ? "" : o2.address;
            return compare1.compareTo(compare2);
        }
    }
}
