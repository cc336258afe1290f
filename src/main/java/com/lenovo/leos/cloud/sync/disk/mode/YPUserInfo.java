package com.lenovo.leos.cloud.sync.disk.mode;

/**
 * The cloud-disk account: name, mobile, storage region, and quota and used space in bytes.
 * A quota of -1 means the account could not be read.
 */
public class YPUserInfo {
	private String name;
	private String mobile;
	private String region;
	private long quota;
	private long used;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public long getQuota() {
		return quota;
	}

	public void setQuota(long quota) {
		this.quota = quota;
	}

	public long getUsed() {
		return used;
	}

	public void setUsed(long used) {
		this.used = used;
	}
}
