/* Stand-in for the account SDK's sign-in service (not served by any registry): account facts answered to the app. */
package com.lenovo.lsf.lenovoid;

public class AccountInfo {
    private String errorMessage;
    private boolean verified;
    private boolean binded;
    private String phoneNumber;
    private String userId;

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public void setBinded(boolean binded) {
        this.binded = binded;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
