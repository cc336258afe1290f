/*
 * Loads an object's state from a string and reports success.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json;

public interface IUnpackable {
	  public boolean unpack(String input);
}
