package com.lenovo.leos.cloud.sync.contact.manager.vo.field;

public class Nickname extends Field {

    public static final String FLAG_DEFAULT = "DEFAULT";
    public static final String FLAG_OTHER_NAME = "OTHER_NAME";
    public static final String FLAG_MAIDEN_NAME = "MAIDEN_NAME";
    public static final String FLAG_SHORT_NAME = "SHORT_NAME";
    public static final String FLAG_INITIALS = "INITIALS";
    /**
     * Type numbers for data2; 0 is custom, with the label in data3, handled by the base
     * flagToData.
     */
    public static final Bimap<String, Integer> FLAG_2_TYPE = new Bimap<String, Integer>();
    static {
        FLAG_2_TYPE.add(FLAG_CUSTOM, 0);
        FLAG_2_TYPE.add(FLAG_DEFAULT, 1);
        FLAG_2_TYPE.add(FLAG_OTHER_NAME, 2);
        FLAG_2_TYPE.add(FLAG_MAIDEN_NAME, 3);
        FLAG_2_TYPE.add(FLAG_SHORT_NAME, 4);
        FLAG_2_TYPE.add(FLAG_INITIALS, 5);
    }

    public Nickname() {
        this.mimetype = "NICKNAME";
    }

    @Override
    protected Integer getTypeId(String flag) {
        return FLAG_2_TYPE.getV(flag);
    }

    @Override
    protected String getFlagName(int typeId) {
        return FLAG_2_TYPE.getK(typeId);
    }

    /**
     * A row with no type reads as DEFAULT rather than NA_FLAG.
     */
    @Override
    protected String getNullFlagValue() {
        return FLAG_DEFAULT;
    }

	private static final long serialVersionUID = -9168364562160608019L;

}
