/*
 * Sub-event backup request that reuses the main event request format and methods unchanged, so its
 * items have the same shape.
 */
package com.lenovo.leos.cloud.sync.calendar.protocol;

import org.json.JSONException;

/**
 * <br>类说明：子日程备份请求协议
 */
public class SubEventBackupRequest extends MainEventBackupRequest {
  
    public SubEventBackupRequest() throws JSONException {
        super();        
    }
}
