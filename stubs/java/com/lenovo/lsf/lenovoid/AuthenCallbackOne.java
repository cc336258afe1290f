/* Stand-in for the account SDK's sign-in service (not served by any registry): hands an ST result to an OnAuthenListener: the ticket, or the error code. */
package com.lenovo.lsf.lenovoid;

class AuthenCallbackOne implements OnSTInfoListener {
    private final OnAuthenListener listener;

    AuthenCallbackOne(OnAuthenListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(STInfo stInfo) {
        if (listener == null) {
            return;
        }
        if (stInfo.isStinfo()) {
            listener.onFinished(true, stInfo.getSt());
        } else {
            listener.onFinished(false, stInfo.getErrorCode());
        }
    }
}
