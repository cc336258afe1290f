package com.lenovo.leos.cloud.sync.combine.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One contact row of a merge group: the contact id, name, first number and photo bytes.
 * isCheacked is 1 when the row is ticked for merging; finish marks a group already merged and
 * isExist a contact still present on the phone.
 */
public class CheckItem implements Parcelable {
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

	public CheckItem() {
	}

	// SelectContactsActivity returns the checked rows in its result intent, so a row travels
	// whole as a Parcelable.
	protected CheckItem(Parcel in) {
		checkItemId = in.readInt() == 1 ? in.readInt() : null;
		userName = in.readString();
		phoneNumber = in.readString();
		image = in.createByteArray();
		isCheacked = in.readInt();
		finish = in.readInt() == 1;
		isExist = in.readInt() == 1;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(checkItemId != null ? 1 : 0);
		if (checkItemId != null) {
			dest.writeInt(checkItemId);
		}
		dest.writeString(userName);
		dest.writeString(phoneNumber);
		dest.writeByteArray(image);
		dest.writeInt(isCheacked);
		dest.writeInt(finish ? 1 : 0);
		dest.writeInt(isExist ? 1 : 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<CheckItem> CREATOR = new Creator<CheckItem>() {
		@Override
		public CheckItem createFromParcel(Parcel in) {
			return new CheckItem(in);
		}

		@Override
		public CheckItem[] newArray(int size) {
			return new CheckItem[size];
		}
	};
}
