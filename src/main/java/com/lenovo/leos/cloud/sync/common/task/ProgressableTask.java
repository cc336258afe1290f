/*
 * Combines Progressable and Task into one type.
 */
package com.lenovo.leos.cloud.sync.common.task;

public interface ProgressableTask extends Progressable, Task {
	
}
