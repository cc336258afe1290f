package com.lenovo.leos.cloud.sync.contact.manager.vo.field;

public class SocialNetwork extends Field {
	private static final long serialVersionUID = -1068850064895231045L;
	public static final String FLAG_KIXIN = "KIXIN";
	public static final String FLAG_RENREN = "RENREN";
	public static final String FLAG_YAHOO = "YAHOO";
	public static final String FLAG_OTHER = "OTHER";
	/**
	 * Unlike the other fields, there is no CUSTOM entry here and ids start at 1. Type 0 therefore
	 * has no flag name.
	 */
	public static final Bimap<String, Integer> FLAG_2_TYPE = new Bimap<String, Integer>();
	static {
		FLAG_2_TYPE.add(FLAG_KIXIN, 1);
		FLAG_2_TYPE.add(FLAG_RENREN, 2);
		FLAG_2_TYPE.add(FLAG_YAHOO, 3);
		FLAG_2_TYPE.add(FLAG_OTHER, 4);
	}

	public SocialNetwork() {
		this.mimetype = "SOCIALNETWORK";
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
		// With no flag, the default is KIXIN.
		return SocialNetwork.FLAG_KIXIN;
	}

}
