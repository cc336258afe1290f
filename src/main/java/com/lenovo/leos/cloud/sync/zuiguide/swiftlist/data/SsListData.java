/*
 * Abstract base that gives each list-data subclass a public Activity set at construction.
 */
package com.lenovo.leos.cloud.sync.zuiguide.swiftlist.data;

import android.app.Activity;

public abstract class SsListData {
    public Activity activity;

    public SsListData(Activity activity) {
        this.activity = activity;
    }
};
