package com.lenovo.leos.cloud.sync.contact.protocol.v2;

import android.os.Bundle;

/**
 * Called once per item during a traversal.
 */
public interface Visitor {
	/**
	 * Return false to stop the walk. GroupBackupResponse ignores the return value.
	 */
	boolean onVisit(Bundle b);
}
