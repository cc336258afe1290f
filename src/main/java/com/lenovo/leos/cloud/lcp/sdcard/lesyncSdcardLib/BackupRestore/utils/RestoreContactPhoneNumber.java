/*
 * Holds one phone number and its integer type; the private no-argument constructor leaves outside
 * code only the two-argument one.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils;

/**
 * 联系人电话
 * 
 */
public class RestoreContactPhoneNumber {
    public String number;
    public int type;

    private RestoreContactPhoneNumber() {

    }

    public RestoreContactPhoneNumber(String number, int type) {
        this.number = number;
        this.type = type;
    }

}
