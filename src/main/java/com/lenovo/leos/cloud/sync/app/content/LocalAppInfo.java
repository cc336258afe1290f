/*
 * Describes an app on the device, either installed or parsed from an apk file. newAppInfo picks
 * FileAppInfo when the published source path is not a non-empty file. Label and icon come from
 * PackageManager, and version data from a PackageInfo loaded on first use. Size and checksum come
 * from the apk at publicSourceDir. asJson emits package name, version code and the MD5 of the
 * signing public key, and compareTo ranks the app against a backed-up Version by version code.
 */
package com.lenovo.leos.cloud.sync.app.content;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.lenovo.leos.cloud.sync.app.NewIconCache;
import com.lenovo.leos.cloud.sync.app.utils.ByteArrayUtil;
import com.lenovo.leos.cloud.sync.app.utils.IOUtils;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.util.PublicKeyUtil;
import com.lenovo.leos.cloud.sync.common.util.SignatureUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalAppInfo extends SelectableAppInfo{

    /**
     * Keys used by asJson.
     */
    public static String PACKAGE_NAME = "pn";
    public static String VERSION_CODE = "vc";
    public static String PACKAGE_KEY = "pk";
    
    public static String TAG = "LocalAppInfo";
    
    /**
     * Unchecked error holding a numeric result and a message; the apk-file constructor throws it
     * with 404 when parsing fails.
     */
    public static class ParsedAppInfoException extends RuntimeException {
        private static final long serialVersionUID = -4058057167923440676L;
        
        private int result;
        
        private String errorMsg;
        
        public ParsedAppInfoException(int result, String errorMsg) {
            super();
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
    
    /**
     * True only when the published source path is a regular file with non-zero length.
     */
    public static boolean isAvailable(ApplicationInfo appInfo) {
        File app = new File(appInfo.publicSourceDir);
        return app.isFile() && app.length() > 0;
    }

    /**
     * When FileAppInfo cannot find a sibling apk, a plain LocalAppInfo over the original
     * ApplicationInfo is returned instead.
     */
    public static LocalAppInfo newAppInfo(Context context, ApplicationInfo mApplicationInfo) {
        LocalAppInfo appInfo = null;
        if (isAvailable(mApplicationInfo)) {
            appInfo = new LocalAppInfo(context, mApplicationInfo);
        } else {
            try {
                appInfo = new FileAppInfo(context, mApplicationInfo);
            } catch (IOException e) {
                e.printStackTrace();
                appInfo = new LocalAppInfo(context, mApplicationInfo);
            }
        }
        return appInfo;
    }

    protected ApplicationInfo mAppInfo;

    protected PackageInfo packageInfo;

    protected PackageManager pm;

    protected Resources res;

    protected Context context;
    
    /**
     * packageInfo starts null and is filled on demand by getPackageInfo.
     */
    public LocalAppInfo(Context context, ApplicationInfo mApplicationInfo) {
        super();
        this.mAppInfo = mApplicationInfo;
        this.pm = context.getPackageManager();
        this.context = context;
    }
    
    /**
     * Copies the ApplicationInfo, status, id and data backup time. packageInfo and res are not
     * copied, so PackageInfo is fetched again on demand.
     */
    public LocalAppInfo(LocalAppInfo appInfo){
        super();
        this.mAppInfo = new ApplicationInfo(appInfo.mAppInfo);
        this.pm = appInfo.context.getPackageManager();
        this.context = appInfo.context;
        setStatus(appInfo.getStatus());
        id = appInfo.id;
        dataBackupTime = appInfo.getDataBackupTime();
     
    }
    
    /**
     * Parses an apk that may not be installed; an unparseable file throws ParsedAppInfoException
     * with 404.
     */
    public LocalAppInfo(Context context, File apkFile){
        PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_ACTIVITIES);
        if(packageInfo == null){
            throw new ParsedAppInfoException(404, "the package could not be successfully parsed."+apkFile.getPath());
        }
        // Both source paths are pointed at the apk so that getSize, getChecksum and asFile read
        // this file.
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
        return (String) pm.getApplicationLabel(mAppInfo);
    }
    
    @Override
    public String getPackageName(){
        return mAppInfo.packageName;
    }

    public Drawable getIcon() {
        return mAppInfo.loadIcon(pm);
    }

    /**
     * Uses the cached bitmap when there is one. Otherwise it loads the drawable, sets it only if
     * the view does not already hold that same instance, and stores it in the cache.
     */
    public void loadIcon(ImageView image) {
        Bitmap icon = NewIconCache.get(image.getContext(), getPackageName());
        if (icon != null) {
            image.setImageBitmap(icon);
        } else {
            Drawable drawable = getIcon();
            if(image.getDrawable() != drawable){
                image.setImageDrawable(drawable);
            }
            NewIconCache.put(image.getContext(), getPackageName(), drawable);
        }
    }

    /**
     * Loaded once with flags 0. If the package is not installed, null is returned, and the field
     * stays null so the next call tries again.
     */
    public PackageInfo getPackageInfo() {
        PackageInfo info = null;
        try {
            if (packageInfo == null)
                packageInfo = pm.getPackageInfo(mAppInfo.packageName, 0);
            info = packageInfo;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return info;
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

    public String getVersionName() {
        return getPackageInfo() == null ? "" : getPackageInfo().versionName;
    }

    public int getVersionCode() {
        return getPackageInfo() == null ? 0 : getPackageInfo().versionCode;
    }

    /**
     * Returns 0 when the apk file does not exist.
     */
    public long getSize() {
        File app = new File(mAppInfo.publicSourceDir);
        return app.exists() ? app.length() : 0;
    }

    /**
     * The Adler32 value is cast to int and written out in base16. IOExceptions, including a
     * missing file, are caught here, so failure returns "ERROR" instead of throwing. A short read
     * puts fewer than 2048 bytes into the sum.
     */
    public static String doChecksum(String fileName) throws IOException {
        String sum = "ERROR";
        CheckedInputStream cis = null;
        try {
            cis = new CheckedInputStream(new FileInputStream(fileName),
                    new Adler32());
            byte[] buf = new byte[2048];
            // only the first block of the file goes into the checksum
            cis.read(buf);
            sum = ByteArrayUtil.base16(ByteArrayUtil.int2ByteArray((int) cis
                    .getChecksum().getValue()));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.cleanup(cis);
        }
        return sum;
    }

    /**
     * Because doChecksum catches its own IOExceptions, the length fallback below runs only on
     * other exceptions.
     */
    public String getChecksum() {
        String sum = "";
        try {
            sum = doChecksum(mAppInfo.publicSourceDir);
        } catch (Exception e) {
            e.printStackTrace();
            sum = Long.toString(new File(mAppInfo.publicSourceDir).length());
        }
        return sum;
    }

    /**
     * With more than one signature the key is read from the apk file at publicSourceDir; otherwise
     * it comes from the installed package. Any exception gives null, and an empty key gives "".
     */
    public String getPKMD5() {
        String md5 = null;
        try {
            Signature[] signs = SignatureUtil.getSignatures(context, getPackageName());
            String publickey = "";
            publickey = signs != null && signs.length > 1 ? 
            		PublicKeyUtil.getPublickKey(mAppInfo.publicSourceDir)
                    : SignatureUtil.getAPKPublicKey(context, getPackageName());
            md5 = parseToMD5(publickey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return md5;
    }

    private String parseToMD5(String str) {

		// An empty or null key yields "" without hashing.
		if (TextUtils.isEmpty(str)) {
			return "";
		}

		String result = "";
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			e.printStackTrace();
			return result;
		}
		md5.update(str.getBytes());
		result = ByteArrayUtil.base16(md5.digest());
		return result;

	}

    /**
     * Uses the pn, vc and pk keys; a JSONException is printed and the partly filled object is
     * returned.
     */
    public JSONObject asJson() {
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
     * Compares this installed app with a backed-up version by version code: -1 when the version
     * is newer, 0 when it is the same, 1 when this app is newer (or there is no version).
     */
    public int compareTo(Version version) {
        if (version == null) {
            return 1;
        }
        // Example: installed version code 12 against a backup at 15 gives -1; signum keeps the
        // result at -1, 0 or 1.
        return Integer.signum(Integer.compare(getVersionCode(), version.getVersionCode()));
    }

    public File asFile() {
        return new File(this.mAppInfo.publicSourceDir);
    }

    @SuppressWarnings("deprecation")
    public boolean isSystemApp() {
        return Devices.isSystemApp(mAppInfo);
    }

}
