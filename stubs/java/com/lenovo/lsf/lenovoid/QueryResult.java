/* Stand-in for the account SDK's sign-in service (not served by any registry): contact facts of an account (phone or e-mail, area code). */
package com.lenovo.lsf.lenovoid;

public class QueryResult {
    private final String phone;
    private final String email;
    private final String areaCode;

    public QueryResult(String phone, String email, String areaCode) {
        this.phone = phone;
        this.email = email;
        this.areaCode = areaCode;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getAreaCode() {
        return areaCode;
    }
}
