package com.lenovo.leos.cloud.sync.contact.manager.vo.field;

public class Relation extends Field {
	private static final long serialVersionUID = 7417773134321598257L;
	public static final String FLAG_ASSISTANT = "ASSISTANT";
	public static final String FLAG_BROTHER = "BROTHER";
	public static final String FLAG_CHILD = "CHILD";
	public static final String FLAG_DOMESTIC_PARTNER = "DOMESTIC_PARTNER";
	public static final String FLAG_FATHER = "FATHER";
	public static final String FLAG_FRIEND = "FRIEND";
	public static final String FLAG_MANAGER = "MANAGER";
	public static final String FLAG_MOTHER = "MOTHER";
	public static final String FLAG_PARENT = "PARENT";
	public static final String FLAG_PARTNER = "PARTNER";
	public static final String FLAG_REFERRED_BY = "REFERRED_BY";
	public static final String FLAG_RELATIVE = "RELATIVE";
	public static final String FLAG_SISTER = "SISTER";
	public static final String FLAG_SPOUSE = "SPOUSE";
	/**
	 * Type ids run 0 to 14 in the order the constants are declared. CUSTOM takes 0. Changing a
	 * number changes how stored types are read.
	 */
	public static final Bimap<String, Integer> FLAG_2_TYPE = new Bimap<String, Integer>();
	static {
		FLAG_2_TYPE.add("CUSTOM", 0);
		FLAG_2_TYPE.add(FLAG_ASSISTANT, 1);
		FLAG_2_TYPE.add(FLAG_BROTHER, 2);
		FLAG_2_TYPE.add(FLAG_CHILD, 3);
		FLAG_2_TYPE.add(FLAG_DOMESTIC_PARTNER, 4);
		FLAG_2_TYPE.add(FLAG_FATHER, 5);
		FLAG_2_TYPE.add(FLAG_FRIEND, 6);
		FLAG_2_TYPE.add(FLAG_MANAGER, 7);
		FLAG_2_TYPE.add(FLAG_MOTHER, 8);
		FLAG_2_TYPE.add(FLAG_PARENT, 9);
		FLAG_2_TYPE.add(FLAG_PARTNER, 10);
		FLAG_2_TYPE.add(FLAG_REFERRED_BY, 11);
		FLAG_2_TYPE.add(FLAG_RELATIVE, 12);
		FLAG_2_TYPE.add(FLAG_SISTER, 13);
		FLAG_2_TYPE.add(FLAG_SPOUSE, 14);
	}

	public Relation() {
		this.mimetype = "RELATION";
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
	protected String getNullFlagValue() {
		// Relations with no flag default to RELATIVE.
		return Relation.FLAG_RELATIVE;
	}
}
