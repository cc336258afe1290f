/*
 * Opens a contact's photo stream. It prefers the three-argument openContactPhotoInputStream found
 * by reflection, and otherwise uses the overloads linked directly. The reflected method and a
 * failed-lookup flag are cached in static fields, so the lookup runs at most until it either
 * succeeds or throws. The length helper measures a photo by reading its whole stream.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class ContactPhotoProxy {

    /**
     * Null until reflection finds a public static method with the expected signature.
     */
    private static Method hdPhotoMethod;
    /**
     * Set once the reflective lookup throws, so it is never attempted again.
     */
    private static boolean onlySD;

    private ContactPhotoProxy() {

    }

    private static void initPhotoMethod() {
        // If the method exists but is not public and static, neither field changes, and the lookup
        // repeats on each call.
        if (hdPhotoMethod == null && !onlySD) {
            try {
                trySetHDMethod();
            } catch (Exception e) {
                onlySD = true;
            }
        }
    }

    private static void trySetHDMethod() throws NoSuchMethodException {
        Method method = ContactsContract.Contacts.class.getMethod(
                "openContactPhotoInputStream",
                ContentResolver.class,
                Uri.class,
                boolean.class
        );
        int modifiers = method.getModifiers();
        if (!Modifier.isPublic(modifiers) || !Modifier.isStatic(modifiers)) {
            return;
        }
        hdPhotoMethod = method;
    }

    public static InputStream openContactPhotoInputStream(Context context, long rawContactId) {
        initPhotoMethod();
        // The id is appended to Contacts.CONTENT_URI, so it is resolved as a contact id.
        Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, rawContactId);
        if (hdPhotoMethod != null) {
            try {
                // Always asks for the high-resolution photo. If the invocation fails, this returns
                // null and does not fall back to another overload.
                return (InputStream) hdPhotoMethod.invoke(null, context.getContentResolver(), contactUri, true);
            } catch (Exception e) {
                LogUtil.w(e);
                return null;
            }
        }
        return Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri);
    }
    public static InputStream openContactPhotoInputStream(Context context, long rawContactId, boolean isHighres) {
        initPhotoMethod();
        Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, rawContactId);
        if (hdPhotoMethod != null) {
            try {
                return (InputStream) hdPhotoMethod.invoke(null, context.getContentResolver(), contactUri, isHighres);
            } catch (Exception e) {
                LogUtil.w(e);
                return null;
            }
        }
        // Without the reflected method, the flagged overload is called directly only on API 14 and
        // up. Older platforms get null.
        if (Build.VERSION.SDK_INT >= 14) {
            LogUtil.d("openContactPhoto","preferHighres");
            return Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri,isHighres);
        }
        return null;

    }
    /**
     * Returns the photo's total byte count. It returns 0 when there is no photo, and the bytes
     * counted so far if a read fails.
     */
    public static int getContactPhotoLength(Context context, long rawContactId) {
        initPhotoMethod();
        int length = 0;
        InputStream is = openContactPhotoInputStream(context, rawContactId);
        if (is != null) {
            try {
                // Reads in 4096-byte chunks. A 10000-byte photo is read as 4096, 4096 and 1808.
                byte[] data = new byte[4096];
                int len;
                for (; (len = is.read(data)) > 0;) {
                    length += len;
                }
                return length;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return length;
    }
}
