/*
 * Callback for a file search: once per found document, then once at the end.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.service;

import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.entity.DocumentEntity;

public interface OnSearchFileListener {

	/**返回是否终止搜索*/
	boolean onSearchProgress(DocumentEntity entity);
	
	void onFinish();
	
}
