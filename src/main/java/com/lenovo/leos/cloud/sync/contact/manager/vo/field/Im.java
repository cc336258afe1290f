package com.lenovo.leos.cloud.sync.contact.manager.vo.field;

import com.lenovo.leos.cloud.sync.contact.dao.po.Data;

/**
 * Stores the IM protocol as its flag, in data5 with custom protocol text in data6, instead of the
 * data2/data3 type columns. FLAG_2_TYPE is not used by these overrides.
 */
public class Im extends Field {
	
	public static final String PROTOCOL_CUSTOM       = "CUSTOM";
    public static final String PROTOCOL_AIM          = "AIM";
    public static final String PROTOCOL_GOOGLE_TALK  = "GOOGLE_TALK";
    public static final String PROTOCOL_ICQ          = "ICQ";
    public static final String PROTOCOL_JABBER       = "JABBER";
    public static final String PROTOCOL_MSN          = "MSN";
    public static final String PROTOCOL_SKYPE        = "SKYPE";
    public static final String PROTOCOL_QQ           = "QQ";
    public static final String PROTOCOL_YAHOO        = "YAHOO";
    public static final String PROTOCOL_NETMEETING   = "NETMEETING";


    public static final String FLAG_HOME      = "HOME";
    public static final String FLAG_WORK      = "WORK";
    public static final String FLAG_OTHER     = "OTHER";
    public static final Bimap<String, Integer> FLAG_2_TYPE = new Bimap<String, Integer>();
    static {
        FLAG_2_TYPE.add(FLAG_CUSTOM, 0);
        FLAG_2_TYPE.add(FLAG_HOME, 1);
        FLAG_2_TYPE.add(FLAG_WORK, 2);
        FLAG_2_TYPE.add(FLAG_OTHER, 3);
    }

    /**
     * Protocol numbers for data5, where -1 means custom. Each number must map to one name, because
     * lookups go in both directions.
     */
    public static final Bimap<String, Integer> PROTOCOL_2_DATA = new Bimap<String, Integer>();
    static {
        PROTOCOL_2_DATA.add(PROTOCOL_CUSTOM, -1);
        PROTOCOL_2_DATA.add(PROTOCOL_AIM, 0);
        PROTOCOL_2_DATA.add(PROTOCOL_GOOGLE_TALK, 5);
        PROTOCOL_2_DATA.add(PROTOCOL_ICQ, 6);
        PROTOCOL_2_DATA.add(PROTOCOL_JABBER, 7);
        PROTOCOL_2_DATA.add(PROTOCOL_MSN, 1);
        PROTOCOL_2_DATA.add(PROTOCOL_SKYPE, 3);
        PROTOCOL_2_DATA.add(PROTOCOL_QQ, 4);
        PROTOCOL_2_DATA.add(PROTOCOL_YAHOO, 2);
        PROTOCOL_2_DATA.add(PROTOCOL_NETMEETING, 8);
    }
    
    public Im() {
        this.mimetype = "IM";
    }
    /**
     * An unknown protocol is written as custom: -1 in data5 and the flag text in data6.
     */
    @Override
    protected void flagToData(Data data) {
    	
        Integer type = PROTOCOL_2_DATA.getV(this.flag);
         if (null == type) {
           data.data5 = String.valueOf(-1);
           data.data6 = this.flag;
        } else {
           data.data5 = String.valueOf(type);
        }
    }
	 /**
	  * Reverse of flagToData: -1 takes the name from data6. A non-numeric data5 is logged, and a
	  * null result falls back to QQ.
	  */
	 @Override
	    protected void fetchFlagFromData(Data data) {
	           if (null != data && null != data.data5) {
	                  try {
	                         int type = Integer.parseInt(data.data5);
	                         if (-1 == type) {
	                                this.flag = data.data6;
	                         } else {
	                                this.flag = getFlagName(type);
	                         }
	                  } catch (Exception e) {
	                         e.printStackTrace();
	                  }
	           }
	           if (this.flag == null) {
	                  this.flag = getNullFlagValue();
	           }
	    }
    /**
     * Both type hooks point at the protocol table, so getFlagName turns data5 numbers into
     * protocol names.
     */
    @Override
    protected Integer getTypeId(String flag) {
        return PROTOCOL_2_DATA.getV(flag);
    }

    @Override
    protected String getFlagName(int typeId) {
        return PROTOCOL_2_DATA.getK(typeId);
    }
    
    private static final long serialVersionUID = -111698962985104225L;

    /**
     * Unlike the base class, this also requires equal flags, so the same handle under two
     * protocols is unequal. The inherited hashCode ignores flag and still gives equal fields equal
     * hashes.
     */
    @Override
    public boolean equals(Object another) {
    	if (another == null || !(another instanceof Field)) {
            return false;
     }
     if (!this.mimetype.equals(((Field)another).mimetype)) {
            return false;
     }
     if(!this.flag.equals(((Field)another).flag)){
    	 return false;
     }
     if (!this.toString().equals(another.toString())) {
            return false;
     }
     return true;
    }
    
    
    @Override
    protected String getNullFlagValue() {
        return PROTOCOL_QQ;
    }
}
