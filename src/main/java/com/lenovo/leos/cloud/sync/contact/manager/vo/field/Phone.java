package com.lenovo.leos.cloud.sync.contact.manager.vo.field;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.FieldFormatUtil;

public final class Phone extends Field {
	private static final long serialVersionUID = 8226147029855136303L;
	public static final String FLAG_CALLBACK = "CALLBACK";
	public static final String FLAG_CAR = "CAR";
	public static final String FLAG_COMPANY_MAIN = "COMPANY_MAIN";
	public static final String FLAG_FAX_HOME = "FAX_HOME";
	public static final String FLAG_FAX_WORK = "FAX_WORK";
	public static final String FLAG_HOME = "HOME";
	public static final String FLAG_ISDN = "ISDN";
	public static final String FLAG_MAIN = "MAIN";
	public static final String FLAG_MOBILE = "MOBILE";
	public static final String FLAG_OTHER = "OTHER";
	public static final String FLAG_OTHER_FAX = "OTHER_FAX";
	public static final String FLAG_PAGER = "PAGER";
	public static final String FLAG_RADIO = "RADIO";
	public static final String FLAG_TELEX = "TELEX";
	public static final String FLAG_TTY_TDD = "TTY_TDD";
	public static final String FLAG_WORK = "WORK";
	public static final String FLAG_WORK_MOBILE = "WORK_MOBILE";
	public static final String FLAG_WORK_PAGER = "WORK_PAGER";
	public static final String FLAG_MMS = "MMS";
	public static final String FLAG_ASSISTANT = "ASSISTANT";
	/**
	 * Maps each flag name to a numeric type id. Each name and each number is used once here, so a
	 * lookup works in both directions.
	 */
	public static final Bimap<String, Integer> FLAG_2_TYPE = new Bimap<String, Integer>();
	static {
		// CUSTOM has no FLAG_ constant but still takes type 0.
		FLAG_2_TYPE.add("CUSTOM", 0);
		FLAG_2_TYPE.add(FLAG_ASSISTANT, 19);
		FLAG_2_TYPE.add(FLAG_CALLBACK, 8);
		FLAG_2_TYPE.add(FLAG_CAR, 9);
		FLAG_2_TYPE.add(FLAG_COMPANY_MAIN, 10);
		FLAG_2_TYPE.add(FLAG_FAX_WORK, 4);
		FLAG_2_TYPE.add(FLAG_FAX_HOME, 5);
		FLAG_2_TYPE.add(FLAG_HOME, 1);
		FLAG_2_TYPE.add(FLAG_ISDN, 11);
		FLAG_2_TYPE.add(FLAG_MAIN, 12);
		FLAG_2_TYPE.add(FLAG_MMS, 20);
		FLAG_2_TYPE.add(FLAG_MOBILE, 2);
		FLAG_2_TYPE.add(FLAG_OTHER, 7);
		FLAG_2_TYPE.add(FLAG_OTHER_FAX, 13);
		FLAG_2_TYPE.add(FLAG_PAGER, 6);
		FLAG_2_TYPE.add(FLAG_RADIO, 14);
		FLAG_2_TYPE.add(FLAG_TELEX, 15);
		FLAG_2_TYPE.add(FLAG_TTY_TDD, 16);
		FLAG_2_TYPE.add(FLAG_WORK, 3);
		FLAG_2_TYPE.add(FLAG_WORK_MOBILE, 17);
		FLAG_2_TYPE.add(FLAG_WORK_PAGER, 18);
	}

	public Phone() {
		this.mimetype = "PHONE";
	}

	@Override
	protected Integer getTypeId(String flag) {
		return FLAG_2_TYPE.getV(flag);
	}

	@Override
	protected String getFlagName(int type) {
		return FLAG_2_TYPE.getK(type);
	}

	@Override
	public String toString() {
		// Only a String value yields digits. A null or non-string value yields an empty string.
		if (null == value) {
			return "";
		}
		if (value instanceof String) {
			// Keeps digits only, e.g. "+86 (10) 555-1234" becomes "86105551234".
			return ((String) value).replaceAll("[^0-9]", "");
		}
		return "";
	}

	@Override
	public boolean equals(Object object) {
		if (null != object && object instanceof Field) {
			Field f = (Field) object;
			// Any Field with the same mimetype can match, not only a Phone. Both sides are
			// compared by their formatPhone result.
			if (this.mimetype.equals(f.mimetype)) {
				String val1 = FieldFormatUtil.formatPhone(this.toString());
				String val2 = FieldFormatUtil.formatPhone(((Field) object).toString());
				if (val1.equals(val2)) {
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	protected String getNullFlagValue() {
		// Flag used when none is set. Phones default to WORK.
		return Phone.FLAG_WORK;
	}
}
