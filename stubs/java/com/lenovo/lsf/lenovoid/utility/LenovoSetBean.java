/* Stand-in for the account SDK's sign-in service (not served by any registry): the sign-in options the app reads and sets. */
package com.lenovo.lsf.lenovoid.utility;

public class LenovoSetBean {
    /** Offer phone-number sign-in / registration. */
    public boolean login_coo_phone = true;
    /** Offer e-mail sign-in / registration. */
    public boolean login_coo_mail = true;
    /** The app holds the contacts itself (decides whether a device account is used). */
    public boolean is_contect_apk = false;
    /** Let installed contact apps decide instead of is_contect_apk. */
    public boolean half_contact_apk = false;
}
