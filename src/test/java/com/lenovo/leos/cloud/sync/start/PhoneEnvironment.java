package com.lenovo.leos.cloud.sync.start;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * All-files access as on a phone: Environment.isExternalStorageManager() asks about the primary
 * shared storage, which Robolectric's environment lists for no user (the framework's own code then
 * fails on an empty list); the framework's check of that directory (app-ops, then the permission)
 * answers. Registered in robolectric.properties.
 */
@Implements(Environment.class)
public class PhoneEnvironment extends ShadowEnvironment {
    @Implementation
    protected static boolean isExternalStorageManager() {
        return Environment.isExternalStorageManager(Environment.getExternalStorageDirectory());
    }
}
