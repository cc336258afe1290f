/* Stand-in for the account SDK's sign-in service (not served by any registry): ST (service ticket) callback. */
package com.lenovo.lsf.lenovoid;

public interface OnSTInfoListener {
    void onResult(STInfo stInfo);
}
