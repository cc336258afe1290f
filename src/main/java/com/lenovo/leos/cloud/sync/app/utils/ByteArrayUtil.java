package com.lenovo.leos.cloud.sync.app.utils;

public final class ByteArrayUtil {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private ByteArrayUtil() {
    }

    /** Lower-case hex of the bytes, two digits each: {0x0f, 0xa0} gives "0fa0". */
    public static String base16(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
        }
        return sb.toString();
    }

    /** The int as four bytes, most significant first. */
    public static byte[] int2ByteArray(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }
}
