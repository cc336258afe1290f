/*
 * Declares three response key constants, for total size, used size and added space, on top of the
 * shared remote result type.
 */
package com.lenovo.leos.cloud.sync.activities.task;

import com.lenovo.leos.cloud.sync.app.http.result.RemoteResult;

public class ActivitiesResult extends RemoteResult {

    public static final String KEY_TOTAL_SIZE = "allsize";
    public static final String KEY_USED_SIZE = "usesize";
    public static final String KEY_ADD = "spaceadd";

}
