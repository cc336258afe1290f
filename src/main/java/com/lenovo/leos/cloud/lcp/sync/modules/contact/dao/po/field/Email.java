/*
 * Email field: sets its mimetype to EMAIL, maps text flags to numeric type ids and back through
 * FLAG_2_TYPE, and gives WORK as its null-flag value.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field;

public class Email extends Field {

	private static final long serialVersionUID = 7886846275949680208L;
	public static final String FLAG_HOME = "HOME";
	public static final String FLAG_WORK = "WORK";
	public static final String FLAG_OTHER = "OTHER";
	public static final String FLAG_MOBILE = "MOBILE";

	/**
	 * Ids 0 to 4 each map to one flag; CUSTOM has no FLAG constant, and an id outside this range
	 * gives a null flag name.
	 */
	public static final Bimap<String, Integer> FLAG_2_TYPE = new Bimap<String, Integer>();
	static {
		FLAG_2_TYPE.add("CUSTOM", 0);
		FLAG_2_TYPE.add("HOME", 1);
		FLAG_2_TYPE.add("WORK", 2);
		FLAG_2_TYPE.add("OTHER", 3);
		FLAG_2_TYPE.add("MOBILE", 4);
	}

	public Email() {
		super();
		this.mimetype = "EMAIL";
	}

	@Override
	protected Integer getTypeId(String typeName) {
		return FLAG_2_TYPE.getV(typeName);
	}

	@Override
	protected String getFlagName(int typeId) {
		return FLAG_2_TYPE.getK(typeId);
	}

	@Override
	protected String getNullFlagValue() {
		return FLAG_WORK;
	}
}
