/*
 * Lets an object supply its data as Android ContentValues.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json;

import android.content.ContentValues;

public interface IContentValues {
	  ContentValues getContentValues();
}
