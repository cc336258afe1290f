/* Stand-in for the account SDK's sign-in service (not served by any registry): logout callback. */
package com.lenovo.lsf.lenovoid;

public interface OnLogoutFinishListener {
    void onLogoutFinish();
}
