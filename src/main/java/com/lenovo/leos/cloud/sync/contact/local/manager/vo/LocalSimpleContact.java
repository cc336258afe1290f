package com.lenovo.leos.cloud.sync.contact.local.manager.vo;

import java.util.List;

/**
 * A phone or SIM contact as the local-contact check lists it: name, pinyin for sorting,
 * phone numbers and emails. index is the entry's place on the SIM card. Lists sort by pinyin.
 */
public class LocalSimpleContact implements Comparable<LocalSimpleContact> {
	private int cid;
	private String displayName;
	private String pinyinName;
	private List<String> phoneNum;
	private List<String> emailList;
	private String emails;
	private int index;

	public int getCid() {
		return cid;
	}

	public void setCid(int cid) {
		this.cid = cid;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getPinyinName() {
		return pinyinName;
	}

	public void setPinyinName(String pinyinName) {
		this.pinyinName = pinyinName;
	}

	public List<String> getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(List<String> phoneNum) {
		this.phoneNum = phoneNum;
	}

	public List<String> getEmailList() {
		return emailList;
	}

	public void setEmailList(List<String> emailList) {
		this.emailList = emailList;
	}

	public String getEmails() {
		return emails;
	}

	public void setEmails(String emails) {
		this.emails = emails;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Orders by pinyin name ignoring case; a contact without one sorts last.
	 */
	@Override
	public int compareTo(LocalSimpleContact other) {
		if (pinyinName == null) {
			return other.pinyinName == null ? 0 : 1;
		}
		if (other.pinyinName == null) {
			return -1;
		}
		return pinyinName.compareToIgnoreCase(other.pinyinName);
	}
}
