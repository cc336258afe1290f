package stubphone;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the phone's package manager side: the other apps installed on the phone. An app is
 * a real APK (a binary manifest made by Debian's aapt, signed with its own key by the JDK's
 * jarsigner) whose package, label and version the caller gives, with one launcher activity; it is
 * installed as the package manager reports it (source dir, signatures, install time); a messaging
 * or social app may take shared text (an ACTION_SEND text/plain activity). Also the
 * phone's own system screens that other apps' intents reach: the settings pages, the package
 * installer, the share chooser and the permission prompt.
 */
public final class PhoneApps {
    private static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    private static final String PASS = "phoneapps";

    private PhoneApps() {
    }

    /** Installs an app (one that takes shared text too when share is set) and returns its APK file. */
    public static File install(String pkg, String label, int versionCode, boolean share) throws Exception {
        File dir = new File(System.getProperty("phone.apps.dir", "target/phone-apps"), pkg).getAbsoluteFile();
        dir.mkdirs();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + pkg + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\""
                + versionCode + ".0\"><application android:label=\"" + label + "\" android:hasCode=\"false\">"
                + "<activity android:name=\".MainActivity\" android:exported=\"true\"><intent-filter>"
                + "<action android:name=\"android.intent.action.MAIN\"/>"
                + "<category android:name=\"android.intent.category.LAUNCHER\"/></intent-filter></activity>"
                + "</application></manifest>").getBytes(StandardCharsets.UTF_8));
        File unsigned = new File(dir, "unsigned.apk");
        // A new name each install (the package manager keeps what it read of an APK by its path);
        // an earlier install's APK goes.
        for (File old : dir.listFiles((d, name) -> name.startsWith(pkg + "-") && name.endsWith(".apk"))) {
            old.delete();
        }
        File apk = new File(dir, pkg + "-" + System.nanoTime() + ".apk");
        File keys = new File(dir, "key.p12");
        keys.delete();
        String bin = System.getProperty("java.home") + "/bin/";
        run("aapt", "package", "-f", "-M", manifest.getPath(), "-I", FRAMEWORK, "-F", unsigned.getPath());
        run(bin + "keytool", "-genkeypair", "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", PASS,
                "-alias", "app", "-keyalg", "RSA", "-keysize", "2048", "-validity", "10000", "-dname", "CN=" + label);
        run(bin + "jarsigner", "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", PASS,
                "-signedjar", apk.getPath(), unsigned.getPath(), "app");
        unsigned.delete();

        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_ACTIVITIES);
        if (info == null) {
            throw new IllegalStateException("unreadable apk " + apk);
        }
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.icon = android.R.drawable.sym_def_app_icon; // the phone's default app icon
        info.applicationInfo.name = null;
        info.applicationInfo.dataDir = new File(dir, "data").getPath();
        info.firstInstallTime = info.lastUpdateTime = System.currentTimeMillis();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            ks.load(in, PASS.toCharArray());
        }
        info.signatures = new Signature[] {new Signature(ks.getCertificate("app").getEncoded())};
        info.activities = null; // registered below with its launcher filter
        ShadowPackageManager spm = shadowOf(pm);
        spm.installPackage(info);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        launcher.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
        ActivityInfo mainInfo = spm.addActivityIfNotPresent(main);
        mainInfo.exported = true;
        mainInfo.icon = android.R.drawable.sym_def_app_icon;
        spm.addIntentFilterForActivity(main, launcher);
        if (share) {
            add(pkg, pkg + ".ShareActivity", "text/plain", Intent.ACTION_SEND);
        }
        return apk;
    }

    /** Removes an installed app. */
    public static void uninstall(String pkg) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(pkg);
    }

    /** The phone's system screens: settings pages, the package installer, the chooser and the permission prompt. */
    public static void registerSystemApps() {
        add("com.android.settings", "com.android.settings.SubSettings", null, Settings.ACTION_SETTINGS,
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION,
                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Settings.ACTION_WIFI_SETTINGS,
                Settings.ACTION_WIRELESS_SETTINGS, Settings.ACTION_APPLICATION_SETTINGS);
        add("com.android.packageinstaller", "com.android.packageinstaller.InstallStart",
                "application/vnd.android.package-archive", Intent.ACTION_VIEW, Intent.ACTION_INSTALL_PACKAGE);
        add("android", "com.android.internal.app.ChooserActivity", null, Intent.ACTION_CHOOSER);
        // The permission prompt's package is the one the package manager names for it.
        String prompt = RuntimeEnvironment.getApplication().getPackageManager().getPermissionControllerPackageName();
        add(prompt, "com.android.permissioncontroller.permission.ui.GrantPermissionsActivity",
                null, "android.content.pm.action.REQUEST_PERMISSIONS");
        // System apps, as the package manager of a phone reports them: flagged, with their APK paths.
        ShadowPackageManager spm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        for (String pkg : new String[] {"com.android.settings", "com.android.packageinstaller", "android",
                prompt}) {
            android.content.pm.ApplicationInfo system = spm.getInternalMutablePackageInfo(pkg).applicationInfo;
            system.flags |= android.content.pm.ApplicationInfo.FLAG_SYSTEM;
            system.sourceDir = system.publicSourceDir = "/system/app/" + pkg + ".apk";
        }
    }

    private static void add(String pkg, String cls, String type, String... actions) {
        ShadowPackageManager spm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName(pkg, cls);
        ActivityInfo activity = spm.addActivityIfNotPresent(component);
        activity.exported = true;
        activity.icon = android.R.drawable.sym_def_app_icon;
        for (String action : actions) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if (type != null) {
                if (!type.startsWith("text/")) {
                    filter.addDataScheme("file");
                    filter.addDataScheme("content");
                }
                try {
                    filter.addDataType(type);
                } catch (IntentFilter.MalformedMimeTypeException e) {
                    throw new IllegalArgumentException(e);
                }
            }
            spm.addIntentFilterForActivity(component, filter);
        }
    }

    private static void run(String... command) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] out = p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) {
            throw new IOException(Arrays.toString(command) + ": " + new String(out, StandardCharsets.UTF_8));
        }
    }
}
