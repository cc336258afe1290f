/*
 * Static helpers for an account client: they check which account-provider packages are installed
 * and enabled, use that to pick an account type, and decide whether the device already holds an
 * account. They also hash a certificate's public-key modulus, classify user names and
 * social-network names, and cache avatar bitmaps on disk. Every package check works the same way:
 * a missing package and a disabled application both count as absent. callingCode and countryName
 * are process-wide mutable state, so a setter changes what stripCallingCode and the getters return
 * for every caller. saveBitmap and loadCachedBitmap must build the same per-user path, so a change
 * to one needs the same change in the other.
 */
package com.lenovo.lsf.lenovoid.utility;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import com.lenovo.lsf.lenovoid.data.ContactApkQuery;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class AccountUtils {
    /**
     * Default dialing prefix; stripCallingCode uses only its length, not its content, to decide
     * how many characters to remove.
     */
    private static String callingCode = "+86";
    private static String countryName = "中国";

    /**
     * Hashes only the modulus text taken from the public key's toString, so certificates that
     * share a key get the same hash. Two layouts are handled: "modulus: " ending at a newline, and
     * "modulus=" ending at a comma. If neither marker is found past index 0, the whole string is
     * hashed. Bytes that are not a parsable X.509 certificate give null.
     */
    public static String getCertificateHash(byte[] data) {
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            String pubKey = ((X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(data))).getPublicKey().toString();
            int index = pubKey.indexOf("modulus: ");
            if (index > 0) {
                // index + 9 skips the nine characters of "modulus: ", so only the value up to the
                // end of that line is kept.
                pubKey = pubKey.substring(index + 9, pubKey.indexOf("\n", pubKey.indexOf("modulus:")));
            } else {
                index = pubKey.indexOf("modulus=");
                if (index > 0) {
                    pubKey = pubKey.substring(index + 8, pubKey.indexOf(",", pubKey.indexOf("modulus=")));
                }
            }
            return md5Hex(pubKey);
        } catch (CertificateException ce) {
            LogUtil2.log("Utility", ce.getMessage());
            return null;
        }
    }

    /**
     * The lsf account value is returned only when this process is not the user app, the user app
     * is missing or disabled, and the lsf app is installed and enabled. Every other case,
     * including neither app being usable, gives the user-account value.
     */
    public static String getAccountPackage(Context context) {
        if ("com.lenovo.lsf.user".equals(context.getPackageName())) {
            return "com.lenovo.lsf.user.account";
        }
        if (AccountUtils.isUserAppEnabled(context)) {
            return "com.lenovo.lsf.user.account";
        }
        if (AccountUtils.isAccountAppEnabled(context)) {
            return "com.lenovo.lsf.account";
        }
        return "com.lenovo.lsf.user.account";
    }

    /**
     * Returns 0 both when the lsf app is missing and when it is disabled, so any threshold
     * comparison treats both cases as too old.
     */
    private static int getLsfVersionCode(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo("com.lenovo.lsf", 64);
            if (pi != null) {
                if (pi.applicationInfo.enabled) {
                    return pi.versionCode;
                }
                return 0;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return 0;
    }

    /**
     * Any name containing "@" counts as email and gives 2; everything else, null included, gives
     * 1.
     */
    public static int getLoginType(String userName) {
        boolean pureEmail = (userName != null && userName.contains("@")) ? true : false;
        return pureEmail ? 2 : 1;
    }

    public static boolean isUssOrEmpty(String userName) {
        if (TextUtils.isEmpty(userName)) {
            return true;
        }
        return userName.substring(0, 3).equalsIgnoreCase("USS");
    }

    /**
     * A missing or disabled lsf app yields version 0, so in that case only an enabled user app can
     * make this true.
     */
    public static boolean supportsAccountApp(Context context) {
        if (AccountUtils.isUserAppEnabled(context)) {
            return true;
        }
        if (AccountUtils.getLsfVersionCode(context) > 4500000) {
            return true;
        }
        return false;
    }

    public static boolean supportsAccountAppAlt(Context context) {
        if (AccountUtils.isUserAppEnabled(context)) {
            return true;
        }
        if (AccountUtils.getLsfVersionCode(context) > 4500000) {
            return true;
        }
        return false;
    }

    /**
     * Same test with a higher threshold: a version code of 4600000 passes supportsAccountApp but
     * fails here.
     */
    public static boolean supportsAccountAppNew(Context context) {
        if (AccountUtils.isUserAppEnabled(context)) {
            return true;
        }
        if (AccountUtils.getLsfVersionCode(context) > 4721900) {
            return true;
        }
        return false;
    }

    public static boolean isUserAppEnabled(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo("com.lenovo.lsf.user", 64);
            if (!(pi == null || !pi.applicationInfo.enabled)) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    /**
     * Any failure, from a malformed URL to a network or decode error, gives null; the stream is
     * closed on every path where it was opened.
     */
    public static Bitmap loadBitmapFromUrl(String urlString) {
        InputStream in = null;
        try {
            in = new URL(urlString).openStream();
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static boolean isAccountAppEnabled(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo("com.lenovo.lsf", 64);
            if (pi != null && pi.applicationInfo.enabled) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    public static void setCallingCode(String newCallingCode) {
        callingCode = newCallingCode;
    }

    public static void setCountryName(String newCountryName) {
        countryName = newCountryName;
    }

    /**
     * Drops as many leading characters as the current calling code has, without checking that they
     * match: with "+86", "+86123" becomes "123". Input containing "@" is treated as an email and
     * returned unchanged.
     */
    public static String stripCallingCode(String phone) {
        if (!phone.contains("@")) {
            return phone.substring(callingCode.length());
        }
        return phone;
    }

    public static String getCallingCode() {
        return callingCode;
    }

    public static String getCountryName() {
        return countryName;
    }

    public static int getSnsType(String snsName) {
        if (snsName.equals("google")) {
            return 5;
        }
        if (snsName.equals("facebook")) {
            return 6;
        }
        if (snsName.equals("sina")) {
            return 3;
        }
        if (snsName.equals("qqsns")) {
            return 4;
        }
        return 0;
    }

    /**
     * Inside the user app itself this always answers false. When the user app is enabled, the
     * config bean decides: a null bean means true, a bean without half_contact_apk returns its
     * is_contect_apk, and with half_contact_apk any installed contact apk means false. The lsf app
     * runs the same test only when the user app is missing or disabled, after disabled lsf apps
     * and version names starting V3.5., V4.0.0. or V4.0.5. are rejected.
     */
    public static boolean hasAccountOnDevice(Context context) {
        LenovoSetBean decideInfor;
        String[] apkPkg;
        try {
            if ("com.lenovo.lsf.user".equals(context.getPackageName())) {
                return false;
            }
            PackageManager pm = context.getPackageManager();
            boolean userAppChecked = false;
            try {
                PackageInfo pi = pm.getPackageInfo("com.lenovo.lsf.user", 64);
                if (pi != null && pi.applicationInfo.enabled) {
                    decideInfor = ConfigUtils.getLenovoSetBean(context);
                    if (decideInfor == null) {
                        return true;
                    }
                    if (!decideInfor.half_contact_apk) {
                        return decideInfor.is_contect_apk;
                    }
                    apkPkg = ContactApkQuery.getContactApkPackages(context);
                    if (apkPkg != null && apkPkg.length > 0) {
                        return false;
                    }
                    // Records that the user app has already run the contact-apk test, so the lsf
                    // check is skipped and control falls through to the account lookup.
                    userAppChecked = true;
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
            if (!userAppChecked) {
                PackageInfo pi = pm.getPackageInfo("com.lenovo.lsf", 64);
                if (pi == null || !pi.applicationInfo.enabled) {
                    return false;
                }
                if (pi.versionName.startsWith("V3.5.") || pi.versionName.startsWith("V4.0.0.") || pi.versionName.startsWith("V4.0.5.")) {
                    return false;
                }
                decideInfor = ConfigUtils.getLenovoSetBean(context);
                if (decideInfor == null) {
                    return true;
                }
                if (!decideInfor.half_contact_apk) {
                    return decideInfor.is_contect_apk;
                }
                apkPkg = ContactApkQuery.getContactApkPackages(context);
                if (apkPkg != null && apkPkg.length > 0) {
                    return false;
                }
            }
        } catch (Exception e4) {
            // Any failure while deciding, including a NameNotFoundException for the lsf package,
            // means no account.
            return false;
        }
        // No contact apk installed: fall back to looking for an existing account
        try {
            int permissionStatus = 0;
            // Before API 23 the status stays 0, which equals PackageManager.PERMISSION_GRANTED,
            // since the permission is granted at install there.
            if (Build.VERSION.SDK_INT >= 23) {
                permissionStatus = context.checkSelfPermission("android.permission.GET_ACCOUNTS");
            }
            if (permissionStatus == 0) {
                // Uses the same account type that getAccountPackage picks, so the lookup matches
                // the chosen provider.
                Account[] accounts = AccountManager.get(context).getAccountsByType(AccountUtils.getAccountPackage(context));
                if (accounts != null && accounts.length > 0) {
                    return true;
                }
            }
        } catch (Exception e2) {
        }
        return false;
    }

    /**
     * Returns 16 lowercase hex characters, positions 8 to 23 of the 32-character MD5 hex digest of
     * the UTF-8 bytes. Returns null if MD5 or UTF-8 is unavailable.
     */
    private static String md5Hex(String str) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            LogUtil2.log("Utility", e.getMessage());
        }
        if (digest == null) {
            return null;
        }
        try {
            digest.update(str.getBytes("UTF-8"));
            byte[] data = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < data.length; i++) {
                // Pads bytes below 16 to two digits, so 0x0a becomes "0a". This keeps the string
                // at 32 characters, which substring(8, 24) relies on.
                if ((data[i] & 0xff) < 16) {
                    hexString.append("0");
                }
                hexString.append(Long.toString((long) (data[i] & 0xff), 16));
            }
            return hexString.toString().substring(8, 24);
        } catch (UnsupportedEncodingException e2) {
            return null;
        }
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 3 dp at
        // density 1.5 gives 4.5 + 0.5 = 5 px.
        return (int) ((dp * context.getResources().getDisplayMetrics().density) + 0.5f);
    }

    /**
     * On API 21 and later the file goes to internal files; older versions use the external files
     * dir, which can be null when storage is unavailable. An existing file is replaced, and I/O
     * errors are swallowed, so the caller gets no sign of failure.
     */
    public static void saveBitmap(Context context, Bitmap bitmap, String username) {
        if (bitmap == null || context == null) {
            return;
        }
        File fsDir;
        if (Build.VERSION.SDK_INT >= 21) {
            fsDir = context.getFilesDir();
        } else {
            fsDir = context.getExternalFilesDir(null);
        }
        if (fsDir == null) {
            return;
        }
        File dir = new File(fsDir.getPath() + "/.lenovo/");
        File file = new File(fsDir.getPath() + "/.lenovo/" + username + ".jpg");
        OutputStream out = null;
        try {
            if (!dir.exists()) {
                dir.mkdirs();
            }
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } catch (IOException e) {
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns null for a null context, a missing storage directory or a missing file; otherwise it
     * decodes the file that saveBitmap wrote for the same username.
     */
    public static Bitmap loadCachedBitmap(Context context, String username) {
        if (context == null) {
            return null;
        }
        File fsDir = null;
        if (Build.VERSION.SDK_INT >= 21) {
            fsDir = context.getFilesDir();
        } else {
            fsDir = context.getExternalFilesDir(null);
        }
        if (fsDir == null) {
            return null;
        }
        if (new File(new StringBuilder().append(fsDir.getPath()).append("/.lenovo/").append(username).append(".jpg").toString()).exists()) {
            return BitmapFactory.decodeFile(new StringBuilder().append(fsDir.getPath()).append("/.lenovo/").append(username).append(".jpg").toString());
        }
        return null;
    }
}
