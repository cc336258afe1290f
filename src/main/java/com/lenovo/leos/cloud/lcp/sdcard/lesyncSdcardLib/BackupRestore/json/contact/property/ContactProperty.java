package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.contact.property;

import android.content.ContentValues;

import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.IPackable;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.IUnpackable;

import org.json.JSONObject;

/**
 *
 * Base class for contact related properties
 *
 */
public abstract  class ContactProperty implements IPackable,IUnpackable {
    //Serializes this property to JSON for backup
    //@see IPackable
    public JSONObject pack() {
        // The default returns null. Contact puts each element's pack() result into its JSON
        // arrays, so listed properties override this.
        return null;
    }

    //Parses this object from a JSON string
    public boolean unpack(String contactPropertyJson) {
        // The default accepts any string without parsing it.
        return true;
    }
    //Values inserted into the contacts provider on restore.
    public abstract ContentValues getContentValues();
}
