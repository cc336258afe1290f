package com.lenovo.leos.cloud.lcp.sync.modules.bookmark.cloud.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.common.Protocol;

/**
 * A message of the bookmark sync protocol (JSON, sent as UTF-8 bytes).
 */
public interface BookmarkProtocol extends Protocol {

	@Override
	byte[] toBytes();
}
