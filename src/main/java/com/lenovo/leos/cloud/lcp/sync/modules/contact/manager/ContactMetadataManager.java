/*
 * Contract for computing and caching the summary of local contact changes, with a reset that marks
 * the cached result stale.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.manager;

import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo.LocalChange;

public interface ContactMetadataManager {
	
	public void resetLastestLocalChange();
	public LocalChange getLastestLocalChange();
	public LocalChange getLastestLocalChange(Task task);
	public LocalChange queryLocalChangeByVersion(Task task);

}
