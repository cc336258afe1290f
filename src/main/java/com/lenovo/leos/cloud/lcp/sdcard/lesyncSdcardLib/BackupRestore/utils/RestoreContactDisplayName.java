/*
 * Holds a contact's name; the constructor sets only displayName, so sortKey stays null until
 * assigned directly.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils;

/**
 * 联系人名称
 * 
 */
public class RestoreContactDisplayName {
    public String displayName;  // 联系人
    public String sortKey;  // 联系人拼音字母

    public RestoreContactDisplayName(String name){
        this.displayName = name;
    }

}
