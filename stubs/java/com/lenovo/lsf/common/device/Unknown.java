/* Stand-in for the account SDK's device layer (not served by any registry): the value for a fact that could not be read (compared by reference). */
package com.lenovo.lsf.common.device;

public final class Unknown {
    public static final String STRING = new String("unknown");

    private Unknown() {
    }
}
