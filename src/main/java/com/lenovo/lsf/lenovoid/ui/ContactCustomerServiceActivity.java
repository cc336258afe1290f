/*
 * Shows the contact-customer-service layout, found by name at runtime through ResourceUtil, and
 * overrides getDetailText to return a string resource looked up the same way.
 */
package com.lenovo.lsf.lenovoid.ui;

import android.os.Bundle;

import com.lenovo.lsf.lenovoid.util.ResourceUtil;

/**
 * Class function:  联系客服页面显示
 */
public class ContactCustomerServiceActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.findIdentifier(this, "layout", "com_lenovo_lsf_activity_contact_customer_service"));
    }

    @Override
    public final String getDetailText() {
        return getString(ResourceUtil.findIdentifier(this, "string", "com_lenovo_lsf_verifycode3_detail"));
    }
}
