/* Stand-in for the account SDK's sign-in service (not served by any registry): callback kept in CallbackRegistry; no caller invokes a member. */
package com.lenovo.lsf.lenovoid;

public interface OnNickNameCallBackListener {
}
