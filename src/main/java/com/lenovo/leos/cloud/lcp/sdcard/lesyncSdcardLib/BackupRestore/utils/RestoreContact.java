/*
 * Holds one contact for restore: a display name plus its list of phone numbers, both stored as
 * given in public fields.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils;

import java.util.List;

public  class RestoreContact {
    public RestoreContactDisplayName displayName;
    public List<RestoreContactPhoneNumber> phone;

    public RestoreContact(RestoreContactDisplayName dname,List<RestoreContactPhoneNumber> phone) {
        this.displayName = dname;
        this.phone = phone;
    }
}
