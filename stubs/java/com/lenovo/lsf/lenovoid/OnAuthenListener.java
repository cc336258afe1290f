/* Stand-in for the account SDK's sign-in service (not served by any registry): result of a sign-in / ST request. */
package com.lenovo.lsf.lenovoid;

public interface OnAuthenListener {
    void onFinished(boolean resultOK, String data);
}
