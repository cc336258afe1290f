/*
 * Carries the raw whitelist and quota strings of a backup config plus a changed flag.
 */
package com.lenovo.leos.cloud.sync.lebackup.model;

import java.io.Serializable;

public class BackupConfigInfo implements Serializable {
    public String whiteListString;
    public String quotaString;
    public boolean dataChanged;
}
