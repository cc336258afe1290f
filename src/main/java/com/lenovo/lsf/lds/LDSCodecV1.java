package com.lenovo.lsf.lds;

import java.io.UnsupportedEncodingException;

/**
 * LDS Encode/Decode class version 1
 * 
 */
public class LDSCodecV1 {
	
	private static final String MARK = "EM";	// Mark of the encoded data.
	private static final String VERSION = "01";	// Version of the encoded data.
	private static final char[] FOUR_BIT_CHAR_DIC = "ABCDEFGHIJKLMNOP".toCharArray();	// The character dictionary.
	
	private LDSCodecV1 () {
		
	}
	
	/**
	 * Encode the entity.
	 * @param entity the Entity.
	 * @return the encoded String.
	 * @throws UnsupportedEncodingException
	 */
	public static String encode (final String entity) throws UnsupportedEncodingException {
		
		if(null == entity || entity.isEmpty()) {
			return entity;
		}
		
		StringBuilder builder = new StringBuilder();
		
		// Append the encoded data mark.
		builder.append(MARK);
		
		// Append the encoded data version.
		builder.append(VERSION);
				
		byte[] bytes = entity.getBytes("UTF-8");
		
		int half = bytes.length / 2;
		for (int i = 0; i < half; i++) {
			appendByteChar(builder, bytes[bytes.length - i - 1]);// append the last byte.
			appendByteChar(builder, bytes[i]);	// and append the first byte.
		}
		
		// Append the middle bytes if needed.
		if (bytes.length % 2 != 0) {
			appendByteChar(builder, bytes[half]);
		}
		
		return builder.toString();
	}
	
	/**
	 * Decode the encoded string.
	 * 
	 * @param encoded The encoded data.
	 * @return The decode String.
	 * @throws UnsupportedEncodingException
	 */
	public static String decode (final String encoded) throws UnsupportedEncodingException {
		
		if(null == encoded || encoded.length() < 4 || !encoded.startsWith(MARK)) {
			return encoded;
		}
		
		if(encoded.length() == 4) {
			return "";
		}
		
		String version = encoded.substring(2, 4);
		if(!VERSION.equals(version)) {
			throw new UnsupportedEncodingException("Bad EM version :" + version);
		}
		char[] chars = encoded.substring(4).toCharArray();
		
		byte[] bytes = new byte[chars.length / 2];
		
		int half = bytes.length / 2;
		for (int i = 0; i < half; i++) {
			bytes[i] = getCharAt(chars, 2 * i + 1);// first byte.
			bytes[bytes.length - i - 1] = getCharAt(chars, (2 * i));// last byte.
		}

		if (bytes.length % 2 != 0) {
			bytes[half] = getCharAt(chars, (bytes.length - 1));//  Get the middle byte.
		}

		return new String(bytes, "UTF-8");
		
	}
	
	/**
	 * Encode a byte to two char in [A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P] , then append the two char in StringBuilder.
	 * 
	 * @param builder The StringBuilder.
	 * @param b the byte need to be encoded.
	 */
	private static void appendByteChar(final StringBuilder builder, final byte b) {
		int unsigned = b & 0xff;// convert the byte to unsigned int.
		builder.append(FOUR_BIT_CHAR_DIC[unsigned >> 4]);		// Append the high bits of the byte.
		builder.append(FOUR_BIT_CHAR_DIC[unsigned & 0x0f]);	// Append the low bits of the byte.
	}
	
	/**
	 * Parse the two chars of the byte at the given position in the char[].
	 *         The high bits are in front of the low bits.
	 * @param chars the char[]
	 * @param position the position 
	 * @return
	 */
	private static byte getCharAt(final char[] chars,final int position) {
		return (byte) ((((chars[position * 2] - FOUR_BIT_CHAR_DIC[0]) << 4) + (chars[position * 2 + 1] - FOUR_BIT_CHAR_DIC[0])));
	}
}
