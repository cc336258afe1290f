/* Stand-in for the account SDK's sign-in service (not served by any registry): a service ticket or the error code of a failed request. */
package com.lenovo.lsf.lenovoid;

public class STInfo {
    private final String st;
    private final String errorCode;

    private STInfo(String st, String errorCode) {
        this.st = st;
        this.errorCode = errorCode;
    }

    public static STInfo ticket(String st) {
        return new STInfo(st, null);
    }

    public static STInfo error(String errorCode) {
        return new STInfo(null, errorCode);
    }

    public boolean isStinfo() {
        return st != null;
    }

    public String getSt() {
        return st;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
