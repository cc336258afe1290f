/*
 * Reads a sub-event backup reply exactly as MainEventBackupResponse does, adding no behavior.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol;

import org.json.JSONException;

public class SubEventBackupResponse extends MainEventBackupResponse {

    public SubEventBackupResponse(String jsonResp) throws JSONException {
        super(jsonResp);
    }
}
