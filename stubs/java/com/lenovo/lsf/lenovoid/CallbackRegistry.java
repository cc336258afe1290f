/* Stand-in for the account SDK's sign-in service (not served by any registry): the process-wide callbacks, and the ST request waiting for a sign-in. */
package com.lenovo.lsf.lenovoid;

public class CallbackRegistry {
    private static final CallbackRegistry INSTANCE = new CallbackRegistry();

    public OnThirdLoginListener thirdLoginCallback;
    public OnVerifyListener verifyCallback;
    public OnNickNameCallBackListener nickNameCallback;
    public OnPhotoCallBackListener photoCallback;
    /** The ST request that opened the sign-in page; answered when the page closes. */
    public String pendingAppid;
    public OnSTInfoListener pendingStListener;

    public static CallbackRegistry getInstance() {
        return INSTANCE;
    }
}
