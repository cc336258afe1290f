/*
 * Email field that translates its text flag to and from the platform Email type constants through
 * the two-way FLAG_2_TYPE table, and defaults the flag to WORK when a data row yields none.
 */
package com.lenovo.leos.cloud.sync.contact.manager.vo.field;

import android.provider.ContactsContract.CommonDataKinds;

public class Email extends Field {
	public static final Bimap<String, Integer> FLAG_2_TYPE;
	public static final String FLAG_HOME = "HOME";
	public static final String FLAG_MOBILE = "MOBILE";
	public static final String FLAG_OTHER = "OTHER";
	public static final String FLAG_WORK = "WORK";
	
	static {
		FLAG_2_TYPE = new Bimap<String, Integer>();
		FLAG_2_TYPE.add(FLAG_CUSTOM, CommonDataKinds.Email.TYPE_CUSTOM);
		FLAG_2_TYPE.add(FLAG_HOME, CommonDataKinds.Email.TYPE_HOME);
		FLAG_2_TYPE.add(FLAG_WORK, CommonDataKinds.Email.TYPE_WORK);
		FLAG_2_TYPE.add(FLAG_OTHER, CommonDataKinds.Email.TYPE_OTHER);
		FLAG_2_TYPE.add(FLAG_MOBILE, CommonDataKinds.Email.TYPE_MOBILE);
	}
	
	public Email() {
		mimetype = MIMETYPE_EMAIL;
	}

	@Override
	protected Integer getTypeId(String flagStr) {
		// A flag not in the table gives null, which makes Field.flagToData store it as type 0 with
		// the flag text as the label.
		return FLAG_2_TYPE.getV(flagStr);
	}

	@Override
    protected String getFlagName(int flagId) {
        return FLAG_2_TYPE.getK(flagId);
    }

    @Override
    protected String getNullFlagValue() {
        return FLAG_WORK; 
    }

}
