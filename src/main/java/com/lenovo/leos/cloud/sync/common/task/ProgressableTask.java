package com.lenovo.leos.cloud.sync.common.task;

import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;

/**
 * Joins Progressable and Task into one type for holders.
 */
public interface ProgressableTask extends Progressable, Task {
	
}
