package com.lenovo.leos.cloud.sync.combine.model;

/**
 * One contact row of a merge group: the contact id, name, first number and photo bytes.
 * isCheacked is 1 when the row is ticked for merging; finish marks a group already merged and
 * isExist a contact still present on the phone.
 */
public class CheckItem {
	private Integer checkItemId;
	private String userName;
	private String phoneNumber;
	private byte[] image;
	private int isCheacked;
	private boolean finish;
	public boolean isExist = true;

	public Integer getCheckItemId() {
		return checkItemId;
	}

	public void setCheckItemId(Integer checkItemId) {
		this.checkItemId = checkItemId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public byte[] getImage() {
		return image;
	}

	public void setImage(byte[] image) {
		this.image = image;
	}

	public int getIsCheacked() {
		return isCheacked;
	}

	public void setIsCheacked(int isCheacked) {
		this.isCheacked = isCheacked;
	}

	public boolean isFinish() {
		return finish;
	}

	public void setFinish(boolean finish) {
		this.finish = finish;
	}
}
