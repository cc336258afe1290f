/* Stand-in for the account SDK's sign-in service (not served by any registry): login status. */
package com.lenovo.lsf.lenovoid;

public enum LOGIN_STATUS {
    ONLINE, OFFLINE
}
