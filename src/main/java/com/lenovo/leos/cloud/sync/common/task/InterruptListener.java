/*
 * Declares a single callback, onInterrupt, that hands its listener a Bundle.
 */
package com.lenovo.leos.cloud.sync.common.task;

import android.os.Bundle;

public interface InterruptListener {
	
	void onInterrupt(Bundle extr);

}
