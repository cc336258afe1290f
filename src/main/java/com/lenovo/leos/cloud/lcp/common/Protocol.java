/*
 * Contract for objects that serialize themselves to a byte array.
 */
package com.lenovo.leos.cloud.lcp.common;

import java.io.UnsupportedEncodingException;

public interface Protocol {
	public byte[] toBytes() throws UnsupportedEncodingException;
}
