/*
 * Defines the operation codes: 1 for backup and 2 for restore.
 */
package com.lenovo.leos.cloud.sync.sdcard.view;

public class OnekeySelectorDialog {

    public static final int OPERATION_TYPE_BACKUP = 1;
    public static final int OPERATION_TYPE_REGAIN = 2;

}
