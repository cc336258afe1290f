package com.lenovo.leos.cloud.lcp.sync.modules.contact.util;

import java.nio.charset.StandardCharsets;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * Checksums the sync protocols compare to tell whether a record changed: Adler-32 and CRC-32 of
 * the data, each written as a decimal number.
 */
public final class ChecksumUtil {

	private ChecksumUtil() {
	}

	public static String adler32(byte[] data) {
		return compute(new Adler32(), data);
	}

	public static String crc32(byte[] data) {
		return compute(new CRC32(), data);
	}

	/**
	 * Checksums of the UTF-8 bytes of a checksum string: { adler32, crc32 }.
	 */
	public static String[] computeChecksum(String checksumString) {
		byte[] data = checksumString.getBytes(StandardCharsets.UTF_8);
		return new String[] { adler32(data), crc32(data) };
	}

	private static String compute(Checksum checksum, byte[] data) {
		if (data != null) {
			checksum.update(data, 0, data.length);
		}
		return String.valueOf(checksum.getValue());
	}
}
