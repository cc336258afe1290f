package com.lenovo.leos.cloud.sync.contact.icc.entity;

import android.text.TextUtils;

/**
 * One SIM phonebook entry. Two entries are equal when name, numbers and emails match; the card
 * slot and the index on the card are not part of equality, so the same entry read from two
 * providers counts once.
 */
public class IccContact {
	private String name;
	private String number;
	private String number2;
	private String emails;
	private int index;
	private int simCardType;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getNumber2() {
		return number2;
	}

	public void setNumber2(String number2) {
		this.number2 = number2;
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

	public int getSimCardType() {
		return simCardType;
	}

	public void setSimCardType(int simCardType) {
		this.simCardType = simCardType;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof IccContact)) {
			return false;
		}
		IccContact other = (IccContact) o;
		return TextUtils.equals(name, other.name) && TextUtils.equals(number, other.number)
				&& TextUtils.equals(number2, other.number2) && TextUtils.equals(emails, other.emails);
	}

	@Override
	public int hashCode() {
		int h = name == null ? 0 : name.hashCode();
		h = 31 * h + (number == null ? 0 : number.hashCode());
		h = 31 * h + (number2 == null ? 0 : number2.hashCode());
		return 31 * h + (emails == null ? 0 : emails.hashCode());
	}

	@Override
	public String toString() {
		return "IccContact[name=" + name + ", number=" + number + ", number2=" + number2
				+ ", emails=" + emails + ", index=" + index + ", simCardType=" + simCardType + "]";
	}
}
