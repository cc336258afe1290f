/*
 * Wraps an installed app or an APK file, reading name, icon, version and size through the
 * context's PackageManager. newAppInfo chooses the class: a nonempty regular file at
 * publicSourceDir gives a plain LocalAppInfo, and otherwise a FileAppInfo searches nearby files,
 * with a plain object as the fallback if that search fails. Version data comes from a PackageInfo
 * that is fetched on demand and kept in a field. The checksum is an Adler32 of the package file,
 * and asJson sends the package name, version code and an MD5 of the signing public key.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.app.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.ByteArrayUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.app.util.Devices;
import com.lenovo.leos.cloud.lcp.sync.modules.app.util.PublicKeyUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.app.util.SignatureUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describe: Local Launcher App info
 */
public class LocalAppInfo extends SelectableAppInfo {
    public static final String TAG = "LocalAppInfo";
    public static final String PACKAGE_NAME = "pn";
    public static final String VERSION_CODE = "vc";
    public static final String PACKAGE_KEY = "pk";

    /**
     * Loaded on first need by getPackageInfo, unless a constructor or setPackageInfo has already
     * set it.
     */
    protected PackageInfo packageInfo;
    protected ApplicationInfo mAppInfo;
    protected PackageManager pm;
    protected Context context;
    /**
     * Stays null until setResources is called.
     */
    protected Resources res;

    /**
     * True only when publicSourceDir names a regular file of at least one byte.
     */
    public static boolean isAvailable(ApplicationInfo appInfo) {
        File app = new File(appInfo.publicSourceDir);
        return app.isFile() && app.length() > 0;
    }

    public static LocalAppInfo newAppInfo(Context context,
                                          ApplicationInfo mApplicationInfo) {
        LocalAppInfo info;

        if (isAvailable(mApplicationInfo)) {
            info = new LocalAppInfo(context, mApplicationInfo);
        } else {
            try {
                info = new FileAppInfo(context, mApplicationInfo);
            } catch (IOException e) {
                e.printStackTrace();
                info = new LocalAppInfo(context, mApplicationInfo);
            }
        }
        return info;
    }

    public LocalAppInfo(Context context, ApplicationInfo mApplicationInfo) {
        this.mAppInfo = mApplicationInfo;
        this.pm = context.getPackageManager();
        this.context = context;
    }

    /**
     * Copies the ApplicationInfo, status, id and data backup time; packageInfo is not copied and
     * is fetched again when needed.
     */
    public LocalAppInfo(LocalAppInfo appInfo) {
        this.mAppInfo = new ApplicationInfo(appInfo.mAppInfo);
        this.pm = appInfo.context.getPackageManager();
        this.context = appInfo.context;
        this.setStatus(appInfo.getStatus());
        this.id = appInfo.id;
        this.dataBackupTime = appInfo.getDataBackupTime();
    }

    /**
     * Builds from an APK file that need not be installed, and throws ParsedAppInfoException with
     * 404 if it cannot be parsed. The source dirs are pointed at the file so getSize, getChecksum
     * and asFile use it. This constructor also sets the context field.
     */
    public LocalAppInfo(Context context, File apkFile) {
        PackageInfo packageInfo = context.getPackageManager()
                .getPackageArchiveInfo(apkFile.getPath(),
                        PackageManager.GET_ACTIVITIES);
        if (packageInfo == null) {
            throw new ParsedAppInfoException(404,
                    "the package could not be successfully parsed."
                            + apkFile.getPath());
        }
        packageInfo.applicationInfo.sourceDir = apkFile.getPath();
        packageInfo.applicationInfo.publicSourceDir = apkFile.getPath();
        this.mAppInfo = packageInfo.applicationInfo;
        this.packageInfo = packageInfo;
        this.pm = context.getPackageManager();
        this.context = context;
    }

    public ApplicationInfo getAppInfo() {
        return mAppInfo;
    }

    @Override
    public String getName() {
        // The label comes back as a CharSequence and is cast to String.
        return (String) pm.getApplicationLabel(mAppInfo);
    }

    @Override
    public String getPackageName() {
        return mAppInfo.packageName;
    }

    public Drawable getIcon() {
        return mAppInfo.loadIcon(pm);
    }

    @Override
    public void loadIcon(ImageView image) {

    }

    /**
     * A failed lookup is not stored, so the next call tries again; null means no package is
     * installed under this name.
     */
    public PackageInfo getPackageInfo() {
        try {
            if (packageInfo == null)
                packageInfo = pm.getPackageInfo(mAppInfo.packageName, 0);
            return packageInfo;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public void setPackageInfo(PackageInfo packageInfo) {
        this.packageInfo = packageInfo;
    }

    public Resources getResources() {
        return res;
    }

    public void setResources(Resources res) {
        this.res = res;
    }

    @Override
    public String getVersionName() {
        return getPackageInfo() == null ? "" : getPackageInfo().versionName;
    }

    @Override
    public int getVersionCode() {
        return getPackageInfo() == null ? 0 : getPackageInfo().versionCode;
    }

    @Override
    public long getSize() {
        // The 0 for a missing file is what AppInfoLoader.isMoved treats as a moved app.
        File app = new File(mAppInfo.publicSourceDir);
        return app.exists() ? app.length() : 0;
    }

    /**
     * Reads the whole file in 8 KB chunks through an Adler32 checked stream, then converts the
     * checksum's low 32 bits with int2ByteArray and encodes them with base16. An IOException is
     * printed and gives "ERROR" instead of being thrown, and the stream is closed in every case.
     */
    public static String doChecksum(String fileName) throws IOException {
        CheckedInputStream cis = null;
        String s;
        try {
            cis = new CheckedInputStream(new FileInputStream(fileName),
                    new Adler32());
            byte[] buf = new byte[8192];
            // The loop body is empty because reading alone updates the checksum.
            while (cis.read(buf) >= 0) {
            }
            s = ByteArrayUtil.base16(ByteArrayUtil.int2ByteArray(((int) cis.getChecksum().getValue())));
        } catch (IOException e) {
            e.printStackTrace();
            s = "ERROR";
        } finally {
            IOUtil.close(cis);
        }
        return s;
    }

    @Override
    public String getChecksum() {
        String s;
        try {
            // doChecksum already returns "ERROR" on an IOException, so this fallback to the file
            // length as text runs only for other exceptions.
            s = doChecksum(mAppInfo.publicSourceDir);
        } catch (Exception e) {
            e.printStackTrace();
            s = Long.toString(new File(mAppInfo.publicSourceDir).length());
        }
        return s;
    }

    /**
     * Returns the MD5 of the signing public key as base16 text, an empty string for an empty key,
     * or null if any step throws.
     */
    public String getPKMD5() {
        String str = null;
        try {
            Signature[] signatures = SignatureUtil.getSignatures(context,
                    getPackageName());
            String publicKey;
            // With more than one signature the key is read from the package file by PublicKeyUtil;
            // otherwise SignatureUtil looks it up by package name.
            if (signatures != null && signatures.length > 1) {
                publicKey = PublicKeyUtil.getPublickKey(mAppInfo.publicSourceDir);
            } else {
                publicKey = SignatureUtil.getAPKPublicKey(context,getPackageName());

            }
            str = parseToMD5(publicKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    private String parseToMD5(String str)
            throws UnsupportedEncodingException {
        String md5 = null;
        // An empty or null key yields an empty string without hashing.
        if (TextUtils.isEmpty(str)) {
            md5 = "";
        } else {
            MessageDigest messageDigest;
            try {
                messageDigest = MessageDigest.getInstance("MD5");
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
            messageDigest.update(str.getBytes("UTF-8"));
            md5 = ByteArrayUtil.base16(messageDigest.digest());
        }
        return md5;
    }

    @Override
    public JSONObject asJson() {
        // Uses the short keys pn, vc and pk; a JSONException is printed and the partly filled
        // object is returned.
        JSONObject bean = new JSONObject();
        try {
            bean.put(PACKAGE_NAME, getPackageName());
            bean.put(VERSION_CODE, getVersionCode());
            bean.put(PACKAGE_KEY, getPKMD5());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bean;
    }

    /**
     * FileAppInfo overrides this to return the file it found beside the missing one.
     */
    public File asFile() {
        return new File(mAppInfo.publicSourceDir);
    }

    public boolean isSystemApp() {
        return Devices.isSystemApp(mAppInfo);
    }

    /**
     * Carries a numeric result code, 404 from the APK-file constructor, and a message, which are
     * read back through getResult and getErrorMsg.
     */
    public static class ParsedAppInfoException extends RuntimeException {

        private static final long serialVersionUID = -4058057167923440676L;
        private int result;
        private String errorMsg;
        public ParsedAppInfoException(int result,String errorMsg){
            this.result = result;
            this.errorMsg = errorMsg;
        }
        public int getResult() {
            return result;
        }
        public String getErrorMsg() {
            return errorMsg;
        }
    }

}
