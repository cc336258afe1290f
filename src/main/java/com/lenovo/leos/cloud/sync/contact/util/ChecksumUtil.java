package com.lenovo.leos.cloud.sync.contact.util;

import java.nio.charset.StandardCharsets;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * Adler-32 and CRC-32 checksums as decimal strings, the form the sync protocol compares. A
 * contact is checked by both over the UTF-8 bytes of its field text.
 */
public final class ChecksumUtil {
	private ChecksumUtil() {
	}

	public static String adler32(byte[] bytes) {
		return compute(new Adler32(), bytes);
	}

	public static String crc32(byte[] bytes) {
		return compute(new CRC32(), bytes);
	}

	/** { Adler-32, CRC-32 } of the text's UTF-8 bytes. */
	public static String[] computeChecksum(String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		return new String[] { adler32(bytes), crc32(bytes) };
	}

	private static String compute(Checksum checksum, byte[] bytes) {
		checksum.update(bytes, 0, bytes.length);
		return String.valueOf(checksum.getValue());
	}
}
