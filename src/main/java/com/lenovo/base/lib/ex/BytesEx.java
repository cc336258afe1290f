/*
 * Treats a null byte array and a zero-length array alike as empty.
 */
package com.lenovo.base.lib.ex;

public class BytesEx {
    public static boolean isEmpty(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return true;
        } else {
            return false;
        }
    }
}
