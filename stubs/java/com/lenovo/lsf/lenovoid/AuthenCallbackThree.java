/* Stand-in for the account SDK's sign-in service (not served by any registry): same hand-over as AuthenCallbackOne. */
package com.lenovo.lsf.lenovoid;

class AuthenCallbackThree extends AuthenCallbackOne {
    AuthenCallbackThree(OnAuthenListener listener) {
        super(listener);
    }
}
