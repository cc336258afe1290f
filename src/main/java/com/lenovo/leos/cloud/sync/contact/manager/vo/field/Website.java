package com.lenovo.leos.cloud.sync.contact.manager.vo.field;

public class Website extends Field {
	private static final long serialVersionUID = -616130069421577394L;
	public static final String FLAG_HOMEPAGE = "HOMEPAGE";
	public static final String FLAG_BLOG = "BLOG";
	public static final String FLAG_PROFILE = "PROFILE";
	public static final String FLAG_HOME = "HOME";
	public static final String FLAG_WORK = "WORK";
	public static final String FLAG_FTP = "FTP";
	public static final String FLAG_OTHER = "OTHER";
	/**
	 * Ids run 0 to 7 in the order the constants are declared, with CUSTOM at 0.
	 */
	public static final Bimap<String, Integer> FLAG_2_TYPE = new Bimap<String, Integer>();
	static {
		FLAG_2_TYPE.add("CUSTOM", 0);
		FLAG_2_TYPE.add(FLAG_HOMEPAGE, 1);
		FLAG_2_TYPE.add(FLAG_BLOG, 2);
		FLAG_2_TYPE.add(FLAG_PROFILE, 3);
		FLAG_2_TYPE.add(FLAG_HOME, 4);
		FLAG_2_TYPE.add(FLAG_WORK, 5);
		FLAG_2_TYPE.add(FLAG_FTP, 6);
		FLAG_2_TYPE.add(FLAG_OTHER, 7);
	}

	public Website() {
		this.mimetype = "WEBSITES";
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
		// Websites with no flag default to WORK.
		return Website.FLAG_WORK;
	}
}
