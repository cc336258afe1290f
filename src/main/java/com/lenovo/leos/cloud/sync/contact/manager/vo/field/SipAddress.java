package com.lenovo.leos.cloud.sync.contact.manager.vo.field;

public class SipAddress extends Field {
	private static final long serialVersionUID = 4616354628948599638L;
	public static final String FLAG_HOME = "HOME";
	public static final String FLAG_WORK = "WORK";
	public static final String FLAG_OTHER = "OTHER";
	/**
	 * Ids are 0 to 3, with CUSTOM at 0.
	 */
	public static final Bimap<String, Integer> FLAG_2_TYPE = new Bimap<String, Integer>();
	static {
		FLAG_2_TYPE.add("CUSTOM", 0);
		FLAG_2_TYPE.add(FLAG_HOME, 1);
		FLAG_2_TYPE.add(FLAG_WORK, 2);
		FLAG_2_TYPE.add(FLAG_OTHER, 3);
	}

	public SipAddress() {
		this.mimetype = "SIPADDRESS";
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
		// SIP addresses with no flag default to WORK.
		return SipAddress.FLAG_WORK;
	}
}
