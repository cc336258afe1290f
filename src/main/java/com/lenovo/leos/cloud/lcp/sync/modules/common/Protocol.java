package com.lenovo.leos.cloud.lcp.sync.modules.common;

import java.io.UnsupportedEncodingException;

/**
 * A message of the sync protocol that serialises itself to the bytes sent to the server or
 * written into a backup package.
 */
public interface Protocol {

	byte[] toBytes() throws UnsupportedEncodingException;
}
