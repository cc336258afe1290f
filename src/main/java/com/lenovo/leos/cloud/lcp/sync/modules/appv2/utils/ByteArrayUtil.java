package com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils;

/**
 * 字节数组的转换：整数转为大端序的 4 个字节，字节数组转为小写十六进制串。
 */
public final class ByteArrayUtil {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private ByteArrayUtil() {
    }

    public static byte[] int2ByteArray(int value) {
        return new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    public static String base16(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
            out[i * 2 + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(out);
    }
}
