package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.vcard;

import android.content.Context;

import ezvcard.VCard;

/**
 * Receives the entries of a vCard file being restored: onVCardStarted() once, onEntry() for each
 * parsed entry, onVCardEnded() once.
 */
public interface VCardInterpreter {

    /**
     * @param context gives the resolver the entries are stored through.
     */
    void onVCardStarted(Context context);

    /**
     * @return true when the entry was stored.
     */
    boolean onEntry(VCard entry);

    void onVCardEnded();
}
