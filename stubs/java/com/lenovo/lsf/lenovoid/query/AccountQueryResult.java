/* Stand-in for the account SDK's sign-in service (not served by any registry): the answer of an account query. */
package com.lenovo.lsf.lenovoid.query;

public class AccountQueryResult {
    private String error;
    private String userName;
    private String userId;
    private boolean verified;
    private BindInfo bindInfo;
    private String location;

    static AccountQueryResult error(String code) {
        AccountQueryResult result = new AccountQueryResult();
        result.error = code;
        return result;
    }

    static AccountQueryResult of(String userName, String userId, String location) {
        AccountQueryResult result = new AccountQueryResult();
        result.userName = userName;
        result.userId = userId;
        result.verified = true;
        result.bindInfo = new BindInfo(userName, "1");
        result.location = location;
        return result;
    }

    public String getError() {
        return error;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isVerified() {
        return verified;
    }

    public BindInfo getBindInfo() {
        return bindInfo;
    }

    public String getLocation() {
        return location;
    }
}
