package com.lenovo.leos.cloud.sync.calllog.dao.po;

/**
 * One number's call history as the cloud list shows it: address, latest call type and date,
 * number of calls, and the name and location looked up for the number.
 */
public class CalllogConversaion {
	private String address;
	private String name;
	private String pinyin;
	private String geoLocation;
	private int count;
	private int type;
	private long date;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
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

	public String getGeoLocation() {
		return geoLocation;
	}

	public void setGeoLocation(String geoLocation) {
		this.geoLocation = geoLocation;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	@Override
	public String toString() {
		return "CalllogConversaion[address=" + address + ", name=" + name + ", count=" + count
				+ ", type=" + type + ", date=" + date + "]";
	}
}
