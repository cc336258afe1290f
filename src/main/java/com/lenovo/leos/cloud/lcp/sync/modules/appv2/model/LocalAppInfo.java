/*
 * Describes one Android app, either installed on the device or an APK file on disk, for app sync.
 * It gathers the label, version, APK size, an MD5 of the signing public key and an Adler-32
 * checksum of the file, and turns them into JSON, a Version record or a Parcel. Instances come
 * from newAppInfo for installed apps, the File constructor for loose archives, a Parcel, or a copy
 * of another instance. The installed-app path caches the key MD5 per package name in a static
 * table, so building the same package again skips the key lookup. Parcelling writes and reads
 * fields in one fixed order.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.StringUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.ByteArrayUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.PublicKeyUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.app.util.SignatureUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.Map;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalAppInfo extends AppInfo implements Parcelable {
    public static final String TAG = "AppManagerImpl";
    /**
     * Maps package name to key MD5 and is filled by findPackageMd5. Hashtable is synchronized, so
     * constructions on several threads can share it. Empty MD5s are stored but treated as misses,
     * so they are computed again next time.
     */
    private static Map<String, String> appMd5Map = new Hashtable<String, String>();
    protected PackageInfo packageInfo;
    protected Resources res;//不支持序列化
    private String packageMd5;//包的MD5值

    private String dataDir;
    private String excludeDataDir;


    public LocalAppInfo(){

    }
    /**
     * Not written to the Parcel, so it is null on the receiving side.
     */
    private File dataZipFile;
    public File getDataZipFile() {
        return this.dataZipFile;
    }
    public void setDataZipFile(final File dataZipFile) {
        this.dataZipFile = dataZipFile;
    }

    /**
     * True only when publicSourceDir names a regular file longer than zero bytes; a missing path,
     * a directory or an empty file gives false.
     */
    public static boolean isAvailable(final ApplicationInfo appInfo) {
        final File appFile = new File(appInfo.publicSourceDir);
        return appFile.isFile() && (appFile.length() > 0);
    }
    /**
     * An installed app whose APK is readable is wrapped directly. Otherwise FileAppInfo is tried;
     * if its constructor throws IOException, the error is printed and a plain LocalAppInfo is
     * still returned.
     */
    public static LocalAppInfo newAppInfo(final Context context, final ApplicationInfo appInfo) {
        if(isAvailable(appInfo)) {
            return new LocalAppInfo(context, appInfo);
        } else { // 从已安装的目录中寻找APK
            try {
                return new FileAppInfo(context, appInfo);
            } catch(final IOException e) {
                e.printStackTrace();
            }
            return new LocalAppInfo(context, appInfo);
        }
    }

    /**
     * Unchecked error thrown by the File constructor when an archive cannot be parsed. The code
     * and text are held in result and errorMsg; getMessage() stays null because nothing is passed
     * to the superclass.
     */
    public static class ParsedAppInfoException extends RuntimeException {
        private static final long serialVersionUID = -4058057167923440676L;
        private int result;
        private String errorMsg;

        public ParsedAppInfoException(final int result, final String errorMsg) {
            this.result = result;
            this.errorMsg = errorMsg;
        }

        public int getResult() {
            return this.result;
        }

        public String getErrorMsg() {
            return this.errorMsg;
        }

    }
    /**
     * The label is trimmed, and size is set only if the APK exists. The MD5 lookup runs before
     * getPackageInfo inside one try, so if it throws, packageInfo also stays null and the version
     * name and code read as empty and zero.
     */
    public LocalAppInfo(final Context context, final ApplicationInfo appInfo) {
        this.appInfo = appInfo;
        final PackageManager pm = context.getPackageManager();

        this.name = StringUtil.trim((String) pm.getApplicationLabel(this.appInfo));

        final File file = new File(this.appInfo.publicSourceDir);
        if (file.exists()) {
            this.size = file.length();
        }

        try {
            this.packageMd5 = findPackageMd5(context, pm);
            this.packageInfo = pm.getPackageInfo(this.getPackageName(), 0);//补充packageInfo属性
        } catch (final Exception e) {
            LogUtil.w(e);
        }
    }

    /**
     * Checks the cache first: a non-empty entry for the package name is returned as is. Otherwise
     * the key MD5 is computed and stored, even when it is empty.
     */
    private String findPackageMd5(final Context context, final PackageManager pm) {
        String md5 = appMd5Map.get(this.appInfo.packageName);
        if (!TextUtils.isEmpty(md5)) {
            return md5;
        }
        md5 = calcSignMd5(context, pm);
        appMd5Map.put(this.appInfo.packageName, md5);
        return md5;
    }

    /**
     * When SignatureUtil finds signatures for the package, the public key is read from the APK at
     * publicSourceDir. Otherwise it is requested through getAPKPublicKey, and a failure there is
     * logged and leaves the key null. A null or empty key makes the result an empty string.
     */
    private String calcSignMd5(final Context context, final PackageManager pm) {
        String pk = null;
        //根据包名拉取相应的系统应用签名文件
        final Signature[] signatures = SignatureUtil.getSignatures(context, this.getPackageName());
        if (signatures != null && signatures.length > 0) {//若该包名在系统目录下有对应安装文件（包括系统应用和第三方应用），先尝试从对应apk中获取pk
            pk = PublicKeyUtil.getPublickKey(this.appInfo.publicSourceDir);
        } else {//从系统层获取pk
            try {
                pk = SignatureUtil.getAPKPublicKey(context, this.getPackageName());
            } catch (final Exception e) {
                LogUtil.w(e);
            }
        }
        LogHelper.d("", "MD5-TEST11-pn=" + getPackageName() + ",parseToMD5(pk)=" + parseToMD5(pk));
        return this.parseToMD5(pk);
    }
    /**
     * Builds an instance from an APK file that need not be installed. A null parse result or an
     * empty package name throws ParsedAppInfoException with code 404. Both source paths are
     * pointed at the file, so label, icon, size, checksum and key reads use it. Unlike the
     * installed-app constructor, this one leaves the size field unset and does not use the MD5
     * cache.
     */
    public LocalAppInfo(final Context context, final File file) {
        //设置 假的 应用程序信息
        final PackageInfo info = context.getPackageManager().getPackageArchiveInfo(file.getPath(), PackageManager.GET_ACTIVITIES);
        if(info == null || TextUtils.isEmpty(info.packageName)) {
            throw new ParsedAppInfoException(404, "the package could not be successfully parsed." + file.getPath());
        }
        info.applicationInfo.sourceDir = file.getPath();
        info.applicationInfo.publicSourceDir = file.getPath();

        this.appInfo = info.applicationInfo;
        this.packageInfo = info;

        this.name = StringUtil.trim((String) context.getPackageManager().getApplicationLabel(this.appInfo));

        // Any failure while getting the key is printed and leaves packageMd5 null rather than
        // empty.
        try {
            final Signature[] signatures = SignatureUtil.getSignatures(context, this.getPackageName());

            String pk = null;
            if (signatures != null && signatures.length > 0) {
                //设置公钥信息
                pk = PublicKeyUtil.getPublickKey(this.appInfo.publicSourceDir);
            } else {
                pk = SignatureUtil.getAPKPublicKey(context, this.getPackageName());
            }
            this.packageMd5 = this.parseToMD5(pk);//设置签名信息
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
    public String getDataDir() {
        return this.dataDir;
    }
    public void setDataDir(final String dataDir) {
        this.dataDir = dataDir;
    }
    public String getExcludeDataDir() {
        return this.excludeDataDir;
    }
    public void setExcludeDataDir(final String excludeDataDir) {
        this.excludeDataDir = excludeDataDir;
    }

    /**
     * Prefers the package name from the ApplicationInfo and falls back to the inherited value only
     * when appInfo is null.
     */
    @Override
    public String getPackageName() {
        if (this.appInfo != null) {
            return this.appInfo.packageName;
        }
        return super.getPackageName();
    }

    /**
     * Returns the inherited icon if one is set. Otherwise it loads the icon from PackageManager on
     * each call without storing it, and returns null if there is no appInfo or loading fails.
     */
    public Drawable getIcon(final Context context) {
        Drawable icon = getIcon();
        if (icon == null && appInfo != null) {
            try {
                icon = appInfo.loadIcon(context.getPackageManager());
            } catch (final Exception e) {
                LogUtil.w(e);
            }
        }
        return icon;
    }

    /**
     * Unlike getIcon(Context), this stores the loaded icon in the inherited field and takes its
     * context from ContextUtil. The view is set only when it does not already show the same
     * drawable object. Without appInfo the load throws inside the try, is logged, and the view is
     * left unchanged.
     */
    public void loadIcon(final ImageView iconView) {
        Drawable icon = getIcon();
        if (icon == null) {
            final Context context = ContextUtil.getContext();
            try {
                icon = appInfo.loadIcon(context.getPackageManager());
            } catch (final Exception e) {
                LogUtil.w(e);
            }
        }

        if (icon != null && iconView.getDrawable() != icon) {
            iconView.setImageDrawable(icon);
        }

        // Stored even when null, so a failed load is tried again on the next call.
        this.icon = icon;
    }
    public PackageInfo getPackageInfo() {
        return this.packageInfo;
    }
    public void setPackageInfo(final PackageInfo packageInfo) {
        this.packageInfo = packageInfo;
    }

    public Resources getResources() {
        return this.res;
    }
    public void setResources(final Resources res) {
        this.res = res;
    }
    /**
     * Returns an empty string, never null, when there is no PackageInfo or it has no version name.
     */
    public String getVersionName() {
        final String versionName = ((getPackageInfo() == null)
                ? "" : getPackageInfo().versionName);
        return versionName == null ? "" : versionName;
    }
    /**
     * Zero when no PackageInfo is present, for instance after a failed lookup in the installed-app
     * constructor.
     */
    public int getVersionCode() {
        return (getPackageInfo() == null) ? 0 : getPackageInfo().versionCode;
    }
    /**
     * Reads the file on every call instead of using the size field. Returns 0 when appInfo is null
     * or the file is missing.
     */
    public long getSize() {
        long size = 0L;
        if (appInfo != null) {
            final File file = new File(appInfo.publicSourceDir);
            if (file.exists()) {
                size = file.length();
            }
        }
        return size;
    }
    /**
     * An IOException from opening or reading the file is logged and rethrown, so getChecksum falls
     * back to the file length.
     */
    public static String doChecksum(final String fileName) throws IOException {
        CheckedInputStream cis = null;
        try {
            // Compute Adler-32 checksum
            cis = new CheckedInputStream(new FileInputStream(fileName), new Adler32());
            final byte[] buffer = new byte[8192];
            while (cis.read(buffer) >= 0) {
                // read the whole file so the checksum covers every byte
            }
            // getValue() holds the unsigned 32-bit sum in a long, and the int cast keeps all 32
            // bits. For example, 0xFFFFFFFFL becomes -1, which has the same four bytes for the hex
            // output.
            final int check = (int) cis.getChecksum().getValue();
            return ByteArrayUtil.base16(ByteArrayUtil.int2ByteArray(check));
        } catch (final IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            IOUtil.close(cis);
        }
    }

    /**
     * On any failure the file length in decimal is returned instead; a 2048-byte APK gives "2048"
     * and a missing one gives "0".
     */
    public String getChecksum() {
        try {
            return doChecksum(appInfo.publicSourceDir);
        } catch (final Exception e) {
            e.printStackTrace();
            return Long.toString(new File(appInfo.publicSourceDir).length());
        }
    }

    /**
     *
     * @return 包和签名的md5
     */
    public String getPKMD5() {
        return this.packageMd5;
    }

    public void setPKMD5(final String packageMd5) {
        this.packageMd5 = packageMd5;
    }

    /**
     * Takes the MD5 of the key string's bytes in the default charset and renders it with
     * ByteArrayUtil.base16. A null or empty key, or no MD5 provider, gives an empty string, which
     * asJson then sends as "pk".
     */
    private String parseToMD5(final String pk) {
        if (TextUtils.isEmpty(pk)) {
            return "";
        }
        MessageDigest msgDigest;
        try {
            msgDigest = MessageDigest.getInstance("MD5");
        } catch (final Exception e) {
            e.printStackTrace();
            return "";
        }
        msgDigest.update(pk.getBytes());
        final byte[] bytes = msgDigest.digest();

        return ByteArrayUtil.base16(bytes);
    }

    /**
     * Uses the same keys as PACKAGE_NAME, VERSION_CODE and PACKAGE_KEY. A JSONException is
     * printed, and the object is returned with whatever was put before it.
     */
    public JSONObject asJson() {
        final JSONObject json = new JSONObject();
        try {
            json.put("pn", getPackageName());
            json.put("vc", getVersionCode());
            json.put("pk", getPKMD5());
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static final String PACKAGE_NAME = "pn";//包名
    public static final String VERSION_CODE = "vc";//版本
    public static final String PACKAGE_KEY = "pk";//包和签名的key

    /**
     * The Version's md5 field receives getChecksum(), an Adler-32 hex string or the file-length
     * fallback, not an MD5. match is always 0 here.
     */
    public Version getVersion() {
        final Version version = new Version();
        version.setMd5(getChecksum());
        version.setSize(getSize());
        version.setVersionCode(getVersionCode());
        version.setVersionName(getVersionName());
        version.setMatch(0);
        return version;
    }

    /**
     * Returns null without appInfo; the returned File may not exist.
     */
    public File asFile() {
        if(appInfo != null) {
            return new File(appInfo.publicSourceDir);
        }
        return null;
    }
    public boolean isSystemApp() {
        return LocalAppUtils.isSystemApp(appInfo);
    }

    /**
     * Writes in the exact order that LocalAppInfo(Parcel) reads. Null data sizes are written as 0,
     * so they come back as 0 rather than null. res, icon, the size field and dataZipFile are not
     * written.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeParcelable(appInfo, 0);
        dest.writeParcelable(packageInfo, 1);
        dest.writeSerializable(appStatus);
        dest.writeString(name);
        dest.writeString(packageMd5);
        dest.writeLong(appDataSize == null ? 0 : appDataSize);
        dest.writeLong(zipedDataSize == null ? 0 : zipedDataSize);
        dest.writeString(dataDir);
        dest.writeString(excludeDataDir);
    }
    /**
     * Reads in writeToParcel's order and uses one class loader for both parcelables. A change to
     * either side must be mirrored on the other.
     */
    public LocalAppInfo(final Parcel parcel) {
        final ClassLoader classLoader = Version.class.getClassLoader();
        appInfo = parcel.readParcelable(classLoader);
        packageInfo = parcel.readParcelable(classLoader);
        appStatus = (AppStatus) parcel.readSerializable();
        name = parcel.readString();
        packageMd5 = parcel.readString();
        appDataSize = parcel.readLong();
        zipedDataSize = parcel.readLong();
        dataDir = parcel.readString();
        excludeDataDir = parcel.readString();
    }

    /**
     * Copies the trimmed name, appInfo, the same PackageInfo object, the key MD5 and both data
     * dirs. Status, data sizes, icon, resources and dataZipFile are not copied.
     */
    public LocalAppInfo(final LocalAppInfo localAppInfo) {
        name = StringUtil.trim(localAppInfo.getName());
        appInfo = localAppInfo.getAppInfo();
        packageInfo = localAppInfo.getPackageInfo();
        packageMd5 = localAppInfo.getPKMD5();

        dataDir = localAppInfo.getDataDir();
        excludeDataDir = localAppInfo.getExcludeDataDir();
    }

    public static final Creator<LocalAppInfo> CREATOR = new Creator<LocalAppInfo>() {

        @Override
        public LocalAppInfo createFromParcel(final Parcel source) {
            return new LocalAppInfo(source);
        }


        @Override
        public LocalAppInfo[] newArray(final int size) {
            return new LocalAppInfo[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "LocalAppInfo [mAppInfo=" + appInfo + ", packageInfo=" + packageInfo + ", res=" + res + "]";
    }

}
