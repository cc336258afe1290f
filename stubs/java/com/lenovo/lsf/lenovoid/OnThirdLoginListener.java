/* Stand-in for the account SDK's sign-in service (not served by any registry): third-party login choice. */
package com.lenovo.lsf.lenovoid;

public interface OnThirdLoginListener {
    void chooseThridPlatform(String account);
}
