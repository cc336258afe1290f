/*
 * Lets an object turn its state into a JSONObject.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json;

import org.json.JSONObject;

public interface IPackable {
	 public JSONObject pack();
}
