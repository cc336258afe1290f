/* Stand-in for the account SDK's sign-in service (not served by any registry): the account signed in on this app (no device account). */
package com.lenovo.lsf.lenovoid.userauth;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.lsf.lenovoid.data.DataStorage;

import java.security.SecureRandom;
import java.util.UUID;

public class NormalUserAuth {
    private static final String CURRENT = "Current";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The signed-in name, or null when no one is signed in. */
    public static String getAccountName(Context context) {
        return DataStorage.getInstance().get(context, CURRENT, "account");
    }

    public static String getUserId(Context context) {
        String name = getAccountName(context);
        return name == null ? null : DataStorage.getInstance().get(context, "Userid", name);
    }

    /**
     * Signs name in. A name seen for the first time gets a new numeric user id, kept with its
     * password; a known name must give the same password. Returns null on success, else the
     * error code.
     */
    public static String signIn(Context context, String name, String password) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(password)) {
            return "USS-C0203";
        }
        DataStorage storage = DataStorage.getInstance();
        String saved = storage.get(context, "Password", name);
        if (saved == null) {
            register(context, name, password);
        } else if (!saved.equals(password)) {
            return "USS-0101";
        }
        storage.store(context, CURRENT, "account", name, null);
        return null;
    }

    public static boolean exists(Context context, String name) {
        return !TextUtils.isEmpty(name) && DataStorage.getInstance().get(context, "Password", name) != null;
    }

    /** Creates the account name; false when it exists or name or password is empty. */
    public static boolean register(Context context, String name, String password) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(password) || exists(context, name)) {
            return false;
        }
        DataStorage storage = DataStorage.getInstance();
        storage.store(context, "Password", name, password, null);
        storage.saveValue(context, name, String.valueOf(10000000L + RANDOM.nextInt(90000000)));
        return true;
    }

    /** Replaces the password of name when oldPassword is its password. */
    public static boolean changePassword(Context context, String name, String oldPassword, String newPassword) {
        DataStorage storage = DataStorage.getInstance();
        String saved = name == null ? null : storage.get(context, "Password", name);
        if (saved == null || !saved.equals(oldPassword) || TextUtils.isEmpty(newPassword)) {
            return false;
        }
        storage.store(context, "Password", name, newPassword, null);
        return true;
    }

    /** Drops the ticket of name for appid, so the next request issues a new one. */
    public static void dropSt(Context context, String name, String appid) {
        DataStorage.getInstance().store(context, "St", name + "|" + appid, null, null);
    }

    /**
     * The service ticket of name for appid, issued on first request: "ST-<user id>-<random hex>",
     * so a server stand-in can tell whose ticket it is.
     */
    public static String getSt(Context context, String name, String appid) {
        DataStorage storage = DataStorage.getInstance();
        String key = name + "|" + appid;
        String st = storage.get(context, "St", key);
        if (st == null) {
            st = "ST-" + storage.get(context, "Userid", name) + "-" + UUID.randomUUID().toString().replace("-", "");
            storage.store(context, "St", key, st, null);
        }
        return st;
    }

    /** The name a ticket was issued to, or null for an unknown ticket. */
    public static String getNameBySt(Context context, String st) {
        String key = st == null ? null : DataStorage.getInstance().findName(context, "St", st);
        return key == null ? null : key.substring(0, key.lastIndexOf('|'));
    }

    /** Signs the current account out and drops its tickets. */
    static void signOut(Context context, String name) {
        DataStorage storage = DataStorage.getInstance();
        storage.store(context, CURRENT, "account", null, null);
        storage.removeAll(context, "St", name + "|");
    }
}
