/* Stand-in for the account SDK's sign-in service (not served by any registry): the phone/e-mail bound to an account. */
package com.lenovo.lsf.lenovoid.query;

public class BindInfo {
    private final String name;
    private final String status;

    public BindInfo(String name, String status) {
        this.name = name;
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }
}
