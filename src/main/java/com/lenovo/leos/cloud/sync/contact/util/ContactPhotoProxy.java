/*
 * Opens a contact's photo stream, preferring the
 * ContactsContract.Contacts.openContactPhotoInputStream overload that takes a boolean (called with
 * true, the platform's high-resolution flag), looked up by reflection, and otherwise using the
 * two-argument form. The lookup runs lazily and its outcome is held in two static fields that
 * every call shares. getContactPhotoLength measures a photo by reading its whole stream.
 */
package com.lenovo.leos.cloud.sync.contact.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class ContactPhotoProxy {
    private static Method hdPhotoMethod;

    private static boolean onlySD = false;

    private static void initPhotoMethod() {
        // When getMethod throws, onlySD blocks every later attempt. If the method exists but is
        // not public and static, both fields stay unchanged and the lookup repeats on each call.
        if (hdPhotoMethod == null && !onlySD) {
            try {
                trySetHDMethod();
            } catch (Exception e) {
                onlySD = true;
            }
        }
    }

    private static void trySetHDMethod() throws NoSuchMethodException {
        Method method = ContactsContract.Contacts.class.getMethod("openContactPhotoInputStream",
                new Class[] { ContentResolver.class, Uri.class, boolean.class });
        if (Modifier.isPublic(method.getModifiers()) && Modifier.isStatic(method.getModifiers())) {
            hdPhotoMethod = method;
        }
    }

    public static InputStream openContactPhotoInputStream(Context context, long contactId) {
        initPhotoMethod();
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        // A failure of the reflective call returns null; the two-argument form is not tried as a
        // fallback.
        if (hdPhotoMethod != null)
            try {
                return (InputStream) hdPhotoMethod.invoke(null, new Object[] { context.getContentResolver(),
                        contactUri, true });
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        return ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri);
    }

    public static int getContactPhotoLength(Context context, long contactId) {
        initPhotoMethod();
        int length = 0;
        InputStream in = openContactPhotoInputStream(context, contactId);
        // A contact without a photo gives a null stream and a length of 0.
        if (in != null) {
            try {
                byte[] buffer = new byte[4096];
                int len;
                // Reads until read returns 0 or -1. Example: a 10,000-byte photo reads 4096, 4096,
                // then 1808. The stream is closed in the finally block, even after a failed read.
                while ((len = in.read(buffer)) > 0)
                    length += len;

            } catch (Exception e) {
                // a failed read returns the bytes counted so far
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return length;
    }
}
