/* Stand-in for the account SDK's sign-in service (not served by any registry): same hand-over as AuthenCallbackOne. */
package com.lenovo.lsf.lenovoid;

class AuthenCallbackTwo extends AuthenCallbackOne {
    AuthenCallbackTwo(OnAuthenListener listener) {
        super(listener);
    }
}
