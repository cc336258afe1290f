/*
 * Declares a contact inserter built from an Android Context and a Contact, with insert and
 * insertBatch methods whose bodies are empty.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.contact.property;

import android.content.Context;

public class ContactInserter {
    public ContactInserter(Context context,Contact contact) {

    }

    public void insert() {

    }

    public void insertBatch() {

    }



}
