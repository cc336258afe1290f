/*
 * Wraps the reply to a device-delete request, relying on the inherited result and error accessors.
 */
package com.lenovo.leos.cloud.sync.lebackup.cloud.protocol;

public class BackupDeleteDeviceResponse extends AbsBackupServiceResult {

    public BackupDeleteDeviceResponse(String result) {
        super(result);
    }

}
