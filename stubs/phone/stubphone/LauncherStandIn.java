/* Stand-in for the phone's launcher (com.syteza.launcher, a system app the code talks to):
 * installed with the meta-data that enters it in the system backup and the app's backup list; its
 * data is its home-screen layout (BackupManagerStandIn.dataOf). It answers the app's layout
 * broadcasts: a backup keeps a copy of the layout with its time, a restore puts the copy back, and
 * the time asked is the copy's; its settings provider keeps the values the app gets and sets. */
package stubphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LauncherStandIn extends BroadcastReceiver {
    public static final String PACKAGE = "com.syteza.launcher";
    private static final String ASKS = "com.lenovo.leos.cloud.sync.launcher.";
    private static final String PERMISSION = "com.lenovo.leos.cloud.sync.permission.COMMON_SERVICE_MANAGER";

    /** Installs the launcher on the running phone, fresh: its default layout, no backup. */
    static void register() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = "/system/app/" + PACKAGE + ".apk";
        Bundle meta = new Bundle();
        meta.putBoolean("A_Le_backup", true);
        meta.putBoolean("D_Le_backup", true);
        meta.putBoolean("D_Le_default", true);
        meta.putInt("D_Le_name", R.string.more_entry_desktop);
        meta.putInt("D_Le_desc", R.string.more_entry_desktop);
        meta.putInt("D_Le_icon", R.drawable.lebackup_app_manage_item_default_icon);
        info.applicationInfo.metaData = meta;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        ShadowPackageManager.resources.put(PACKAGE, app.getResources());

        IntentFilter asks = new IntentFilter();
        for (String ask : new String[]{"backup", "restore", "get_time"}) {
            asks.addAction(ASKS + ask);
        }
        ComponentName receiver = new ComponentName(PACKAGE, LauncherStandIn.class.getName());
        pm.addReceiverIfNotPresent(receiver);
        pm.addIntentFilterForReceiver(receiver, asks);
        // The launcher holds the permission the app's broadcasts ask of their receivers.
        shadowOf(app).grantPermissions(PERMISSION);
        app.registerReceiver(new LauncherStandIn(), asks, Context.RECEIVER_EXPORTED);

        ProviderInfo provider = new ProviderInfo();
        provider.authority = "com.syteza.launcher.settings.export";
        ShadowContentResolver.registerProviderInternal(provider.authority,
                Robolectric.buildContentProvider(Settings.class).create(provider).get());
        File layout = BackupManagerStandIn.dataOf(PACKAGE);
        try {
            Files.write(layout.toPath(), "dock: Phone, Messages, Browser, Camera\n".getBytes(StandardCharsets.UTF_8));
            Files.deleteIfExists(copy().toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The copy a backup keeps. */
    private static File copy() {
        return BackupManagerStandIn.dataOf(PACKAGE + ".backup");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        File layout = BackupManagerStandIn.dataOf(PACKAGE);
        Intent answer = new Intent().setPackage(context.getPackageName());
        try {
            switch (intent.getAction().substring(ASKS.length())) {
                case "backup":
                    Files.copy(layout.toPath(), copy().toPath(), StandardCopyOption.REPLACE_EXISTING);
                    context.sendBroadcast(new Intent("com.syteza.launcher.RETURN_PROGRESS").setPackage(context.getPackageName())
                            .putExtra("progress", layout.length()).putExtra("total_size", layout.length()));
                    answer.setAction("com.syteza.launcher.BACKUP_RESULT").putExtra("backup", true).putExtra("success", true);
                    break;
                case "restore":
                    answer.setAction("com.syteza.launcher.BACKUP_RESULT").putExtra("backup", false);
                    if (copy().exists()) {
                        Files.copy(copy().toPath(), layout.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        answer.putExtra("success", true);
                    } else {
                        answer.putExtra("success", false).putExtra("errMsg", "no layout backup");
                    }
                    break;
                default:
                    answer.setAction("com.syteza.launcher.RETURN_TIME")
                            .putExtra("backup_time", copy().exists() ? String.valueOf(copy().lastModified()) : "");
            }
        } catch (IOException e) {
            answer.setAction("com.syteza.launcher.BACKUP_RESULT").putExtra("backup", intent.getAction().endsWith("backup"))
                    .putExtra("success", false).putExtra("errMsg", String.valueOf(e));
        }
        context.sendBroadcast(answer);
    }

    /** The launcher's exported settings: call("getValue"|"setValue", {name[, value]}). */
    public static final class Settings extends ContentProvider {
        private final Map<String, String> values = new ConcurrentHashMap<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            String name = extras.getString("name");
            if ("setValue".equals(method)) {
                values.put(name, extras.getString("value"));
            }
            Bundle out = new Bundle();
            out.putString("value", values.get(name));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
