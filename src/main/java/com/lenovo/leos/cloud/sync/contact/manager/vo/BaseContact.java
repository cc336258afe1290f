/*
 * Minimal contact view holding a row id, a display name and phone numbers, with a loose match
 * test.
 */
package com.lenovo.leos.cloud.sync.contact.manager.vo;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class BaseContact {
    public int _id;
    public String display_name;
    public List<String> phoneList = new ArrayList<String>();
    /**
     * True only when this display name is non-empty and equals the other's ignoring case, and some
     * non-empty number in the other's list is also in this list; e.g. "Ann" with ["555"] matches
     * "ANN" with ["", "555"]. A non-BaseContact argument throws ClassCastException, which is
     * swallowed, giving false.
     */
    public boolean like(Object o) {
        boolean result = false;
        if(o != null)
            try {
                BaseContact bc = (BaseContact) o;
                if(!TextUtils.isEmpty(this.display_name) && this.display_name.equalsIgnoreCase(bc.display_name)) {
                    if(phoneList != null && bc.phoneList != null) {
                        for(String phoneNum: bc.phoneList) {
                            if(!TextUtils.isEmpty(phoneNum) && this.phoneList.contains(phoneNum)) {
                                result = true;
                                break;
                            }
                        }
                    }
                }
            } catch(Exception e) {}
        return result;
    }
}
