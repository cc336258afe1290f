package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.vcard;

/**
 * Lets a caller rewrite each phone number before it goes into a vCard.
 */
public interface VCardPhoneNumberTranslationCallback {
    String onValueReceived(String number, int type, String label, boolean isPrimary);
}
