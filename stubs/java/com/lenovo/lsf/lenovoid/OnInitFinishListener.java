/* Stand-in for the account SDK's sign-in service (not served by any registry): init callback. */
package com.lenovo.lsf.lenovoid;

public interface OnInitFinishListener {
    void onInitFinish();
}
