/*
 * Forms the cloud comparison key by appending the CRC string directly after the adler string.
 */
package com.lenovo.leos.cloud.sync.contact.timemachine.util;

public final class TimeMachineUtil {

	private TimeMachineUtil() {
	}

	/**
	 * 在云端对比资源时，采用Adler和（+）CRC的模式
	 */
	public static String getCrcAddAlgerChecksum(String adler,String crc) {
		return adler + crc;
	}
}
