/*
 * Sub-event backup reply, parsed exactly like the main event backup reply, with the same data
 * array and visitor.
 */
package com.lenovo.leos.cloud.sync.calendar.protocol;

import org.json.JSONException;

/**
 * <br>类说明：子日程备份响应协议
 */
public class SubEventBackupResponse extends MainEventBackupResponse {

    public SubEventBackupResponse(String jsonResp) throws JSONException {
        super(jsonResp);
    }
    
}
