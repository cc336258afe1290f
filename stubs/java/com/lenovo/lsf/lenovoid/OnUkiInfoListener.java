/* Stand-in for the account SDK's sign-in service (not served by any registry): user profile (UKI) callback. */
package com.lenovo.lsf.lenovoid;

public interface OnUkiInfoListener {
    void onResult(UkiInfo ukiInfo);
}
