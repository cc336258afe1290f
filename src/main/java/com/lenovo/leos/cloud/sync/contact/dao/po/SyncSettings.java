/*
 * Account name and type pair read from the contacts settings, with the default phone account's
 * name and type as constants.
 */
package com.lenovo.leos.cloud.sync.contact.dao.po;

public class SyncSettings {
    public static final String DFT_ACCOUNT_TYPE = "Local Phone Account";
    public static final String DFT_ACCOUNT_NAME = "Phone";
    public String accountName = null;
    public String accountType = null;
    
}
