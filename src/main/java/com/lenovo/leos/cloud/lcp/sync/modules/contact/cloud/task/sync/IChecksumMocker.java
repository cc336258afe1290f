package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo.LocalChange;

/**
 * Builds, from the local changes alone, the checksum answer the server would give when nothing
 * changed in the cloud, so a sync can skip the checksum request.
 */
public interface IChecksumMocker {

	SyncChecksumResponse checksum(LocalChange localChange) throws BusinessException;
}
