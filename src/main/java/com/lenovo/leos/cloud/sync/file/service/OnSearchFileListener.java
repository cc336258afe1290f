/*
 * Callback for a document scan, taking each found entity and a final finish signal.
 */
package com.lenovo.leos.cloud.sync.file.service;

import com.lenovo.leos.cloud.sync.file.entity.DocumentEntity;

public interface OnSearchFileListener {

    public boolean onSearchProgress(DocumentEntity temp);

    public void onFinish();
}
