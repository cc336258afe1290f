/* Stand-in for the account SDK's sign-in service (not served by any registry): the source (calling app) the sign-in pages were opened for. */
package com.lenovo.lsf.lenovoid.util;

public class SourceUtil {
    private static volatile String source;

    public static void setSource(String value) {
        source = value;
    }
}
