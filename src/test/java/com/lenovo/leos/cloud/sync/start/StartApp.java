package com.lenovo.leos.cloud.sync.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Starts the app under Robolectric as a phone does: the Application from the manifest, then the
 * manifest's launcher activity (or the activity/intent named), then the steps given, following each
 * activity that the app starts. For each screen it prints the activity and the texts shown and saves
 * a PNG into target/screens; each dialog shown (DIALOG) and toast (TOAST) is printed. The cloud
 * servers' stand-in (stubserver) answers the app's requests, and the phone's stand-ins (stubphone)
 * hold the user's data. The README lists the steps ({@code -Dsteps="a;b;..."}).
 *
 * <pre>mvn -B -o test -Dtest=StartApp -Dsteps="..."</pre>
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.lenovo.leos.cloud.sync.common.system.LeSyncApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartApp {
    private static final int W = 720;
    private static final int H = 1280;
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /** Screens paused and stopped under another one. */
    private final Set<Activity> stopped = Collections.newSetFromMap(new IdentityHashMap<>());
    /** Who started each screen, and with which request code (-1: not for a result). */
    private final Map<Activity, Object[]> callers = new IdentityHashMap<>();
    /** Other apps' screens on top of the app: [caller activity, request intent, request code]. */
    private final Deque<Object[]> outside = new ArrayDeque<>();
    private final Set<Dialog> dialogsShown = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<Activity, Object> permissionAsked = new IdentityHashMap<>();
    private final Map<Activity, Object> permissionShown = new IdentityHashMap<>();
    private int toastsShown;
    private int shot;

    /** Each run is a fresh phone: what an earlier run left in the phone's /data goes before the app starts. */
    @BeforeClass
    public static void freshPhone() {
        File[] left = new File(System.getenv("ANDROID_DATA")).listFiles();
        if (left != null) for (File f : left) kotlin.io.FilesKt.deleteRecursively(f);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("APPLICATION " + app.getClass().getName());
        // The phone's default uncaught-exception handler, which the app's handlers pass each throwable on to:
        // it logs the crash as the phone does (the run goes on).
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            System.out.println("FATAL EXCEPTION: " + t.getName());
            e.printStackTrace(System.out);
        });
        // The first bitmap decoded (or copied to a buffer) on a worker thread aborts the JVM under native
        // graphics: a PNG and a JPEG are decoded and pixels copied here first.
        Bitmap warm = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        for (Bitmap.CompressFormat format : new Bitmap.CompressFormat[] {Bitmap.CompressFormat.PNG, Bitmap.CompressFormat.JPEG}) {
            ByteArrayOutputStream img = new ByteArrayOutputStream();
            warm.compress(format, 90, img);
            BitmapFactory.decodeByteArray(img.toByteArray(), 0, img.size());
            try {
                android.graphics.ImageDecoder.decodeBitmap(
                        android.graphics.ImageDecoder.createSource(java.nio.ByteBuffer.wrap(img.toByteArray())));
            } catch (java.io.IOException e) {
                System.out.println("WARM-UP " + e);
            }
        }
        warm.copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        warm.copyPixelsFromBuffer(java.nio.ByteBuffer.allocate(4));
        File[] old = new File(System.getProperty("screens.dir", "target/screens")).listFiles();
        for (int i = 0; old != null && i < old.length; i++) old[i].delete();
        stubserver.CloudServer.start();
        stubphone.PhoneStandIns.register();
        stubphone.PhoneApps.registerSystemApps();
        // An intent that no installed app handles fails as on a phone.
        shadowOf(app).checkActivities(true);
        settle(app); // what the application started before any screen
        String steps = System.getProperty("steps", "");
        boolean opened = false;
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            opened |= !screens.isEmpty(); // a step before it (insert=, broadcast=) may have opened a screen
            if (!opened && (step.startsWith("activity=") || step.startsWith("intent=") || step.equals("back")
                    || step.startsWith("click=") || step.startsWith("type=") || step.startsWith("menu=")
                    || step.startsWith("wait="))) {
                opened = true;
                if (!step.startsWith("activity=") && !step.startsWith("intent=")) {
                    open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), null, -1);
                }
            }
            run(app, step);
        }
        if (!opened && screens.isEmpty()) {
            open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), null, -1);
        }
        show();
    }

    private void run(Application app, String step) throws Exception {
        System.out.println("STEP " + step);
        if (step.startsWith("activity=")) {
            String[] a = step.substring(9).split("\\|", 2);
            Intent i = new Intent().setComponent(new ComponentName(app, a[0]));
            if (a.length > 1) extras(i, a[1]);
            open(i, null, -1);
        } else if (step.startsWith("intent=")) {
            open(intent(step.substring(7), app.getPackageName()), null, -1);
        } else if (step.startsWith("broadcast=")) {
            Intent i = intent(step.substring(10), null);
            app.sendBroadcast(i);
            System.out.println("BROADCAST " + i);
        } else if (step.startsWith("click=")) {
            click(step.substring(6));
        } else if (step.startsWith("menu=")) {
            menu(step.substring(5));
        } else if (step.startsWith("type=")) {
            String[] a = step.substring(5).split("=", 2);
            View v = find(a[0]);
            if (!(v instanceof EditText)) throw new IllegalStateException("no field " + step);
            ((EditText) v).setText(a[1]);
        } else if (step.equals("back")) {
            show();
            if (!outside.isEmpty()) {
                returnFromOutside();
            } else {
                top().get().onBackPressed();
            }
        } else if (step.startsWith("wait=")) {
            long ms = Long.parseLong(step.substring(5));
            for (long left = ms; left > 0; left -= 250) {
                Thread.sleep(Math.min(250, left));
                shadowOf(Looper.getMainLooper()).idleFor(Math.min(250, left), TimeUnit.MILLISECONDS);
                report();
            }
        } else if (step.startsWith("grant=")) {
            grant(app, step.substring(6).split(","));
        } else if (step.startsWith("insert=")) {
            String[] a = step.substring(7).split("\\|", 2);
            Uri uri = Uri.parse(a[0]);
            Uri row = app.getContentResolver().insert(uri, values(a.length > 1 ? a[1] : ""));
            app.getContentResolver().notifyChange(uri, null);
            System.out.println("INSERTED " + row);
        } else if (step.startsWith("delete=")) {
            Uri uri = Uri.parse(step.substring(7));
            int n = app.getContentResolver().delete(uri, null, null);
            app.getContentResolver().notifyChange(uri, null);
            System.out.println("DELETED " + uri + " rows=" + n);
        } else if (step.startsWith("query=")) {
            query(app, Uri.parse(step.substring(6)));
        } else if (step.startsWith("file=")) {
            String[] a = step.substring(5).split("=", 2);
            file(a[0], a.length > 1 ? a[1] : "");
        } else if (step.startsWith("ls=")) {
            File dir = new File(Environment.getExternalStorageDirectory(), step.substring(3));
            if (!dir.exists()) System.out.println("LS " + step.substring(3) + " (none)");
            ls(Environment.getExternalStorageDirectory(), dir);
        } else if (step.startsWith("app=")) {
            String[] a = step.substring(4).split("\\|");
            File apk = stubphone.PhoneApps.install(a[0], a.length > 1 ? a[1] : a[0],
                    a.length > 2 ? Integer.parseInt(a[2]) : 1, a.length > 3 && "share".equals(a[3]));
            System.out.println("APP " + a[0] + " " + apk + " " + apk.length());
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + a[0])));
        } else if (step.startsWith("uninstall=")) {
            stubphone.PhoneApps.uninstall(step.substring(10));
            System.out.println("UNINSTALLED " + step.substring(10));
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + step.substring(10))));
        } else if (step.startsWith("unused=")) {
            // The account's last use on the server lies longer back than its verification allows.
            String id = com.lenovo.lsf.lenovoid.data.DataStorage.getInstance().get(app, "Userid", step.substring(7));
            stubserver.CloudServer.makeLongUnused(id);
            System.out.println("UNUSED " + step.substring(7) + " user=" + id);
        } else if (step.startsWith("wifi=")) {
            stubphone.PhoneStandIns.setWifi("on".equals(step.substring(5)));
            app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        } else if (step.startsWith("rm=")) {
            rm(step.substring(3));
        } else if (step.startsWith("sync=")) {
            sync(step.substring(5));
        } else if (step.startsWith("remote=")) {
            remote(app, step.substring(7));
        } else if (step.startsWith("hold=")) {
            hold(step.substring(5));
        } else if (step.startsWith("clock=+")) {
            clock(app, Long.parseLong(step.substring(7)));
        } else if (step.startsWith("update=")) {
            String[] a = step.substring(7).split("\\|", 2);
            int n = app.getContentResolver().update(Uri.parse(a[0]), values(a.length > 1 ? a[1] : ""), null, null);
            System.out.println("UPDATED " + a[0] + " rows=" + n);
        } else if (step.startsWith("notification=")) {
            notification(app, step.substring(13));
        } else if (step.startsWith("scan=")) {
            scan(step.substring(5));
        } else if (step.startsWith("touch=")) {
            touch(step.substring(6));
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
        settle(app);
        frames();
        settle(app);
    }

    /**
     * Frames pass as on a phone, 16 ms each, until the views stand still (at most 40): Robolectric draws no window,
     * and what moves in draw passes (computeScroll: a drawer sliding open, a pager turning) moves only then. Each
     * view's computeScroll runs without a drawing, which would start a spinner's endless animation (and with it
     * Robolectric's clock).
     */
    private void frames() {
        if (screens.isEmpty()) return;
        View root = top().get().getWindow().getDecorView();
        String before = null;
        for (int i = 0; i < 40; i++) {
            if (i > 0) shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
            layout(root);
            String now = scroll(root, new StringBuilder()).toString();
            if (now.equals(before)) return;
            before = now;
        }
    }

    /** Runs computeScroll of the view and those in it, and notes where each then stands. */
    private static StringBuilder scroll(View v, StringBuilder where) {
        v.computeScroll();
        where.append(v.getLeft()).append(',').append(v.getTop()).append(',').append(v.getScrollX()).append(',')
                .append(v.getScrollY()).append(';');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) scroll(((ViewGroup) v).getChildAt(i), where);
        }
        return where;
    }

    /** {@code <action>[|<uri>][|<key>=<value>,...]}; an intent of the app's own goes to its package. */
    private static Intent intent(String spec, String pkg) {
        String[] a = spec.split("\\|", 3);
        Intent i = new Intent(a[0]);
        if (a.length > 1 && !a[1].isEmpty()) i.setData(Uri.parse(a[1]));
        if (a.length > 2) extras(i, a[2]);
        if (pkg != null && RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(
                new Intent(i).setPackage(pkg), 0) != null) {
            i.setPackage(pkg);
        }
        return i;
    }

    private static void extras(Intent i, String spec) {
        ContentValues v = values(spec);
        for (String key : v.keySet()) {
            Object o = v.get(key);
            if (o instanceof Long && (Long) o == ((Long) o).intValue()) i.putExtra(key, ((Long) o).intValue());
            else if (o instanceof Long) i.putExtra(key, (Long) o);
            else if ("true".equals(o) || "false".equals(o)) i.putExtra(key, Boolean.parseBoolean((String) o));
            else i.putExtra(key, (String) o);
        }
    }

    /** {@code <column>=<value>,...} (a "\," is a comma in a value); whole numbers are numbers. */
    private static ContentValues values(String spec) {
        ContentValues v = new ContentValues();
        for (String pair : spec.split("(?<!\\\\),")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            String value = kv.length > 1 ? kv[1].replace("\\,", ",") : "";
            if (value.matches("-?(0|[1-9][0-9]{0,17})")) v.put(kv[0], Long.parseLong(value));
            else v.put(kv[0], value);
        }
        return v;
    }

    private static void query(Application app, Uri uri) {
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            System.out.println("QUERY " + uri + " rows=" + (c == null ? 0 : c.getCount()));
            while (c != null && c.moveToNext()) {
                StringBuilder row = new StringBuilder("  ROW");
                for (int i = 0; i < c.getColumnCount(); i++) {
                    if (c.isNull(i)) continue;
                    String value = c.getType(i) == Cursor.FIELD_TYPE_BLOB ? "<" + c.getBlob(i).length + " bytes>"
                            : c.getString(i);
                    row.append(' ').append(c.getColumnName(i)).append('=').append(value);
                }
                System.out.println(row);
            }
        }
    }

    /** A file in shared storage; a picture gets a small solid image of a colour made from the text. */
    private static void file(String path, String text) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        String lower = path.toLowerCase();
        try (FileOutputStream out = new FileOutputStream(f)) {
            if (lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")) {
                int color;
                try {
                    color = Color.parseColor(text);
                } catch (IllegalArgumentException e) {
                    color = Color.HSVToColor(new float[] {Math.floorMod(text.hashCode(), 360), 0.8f, 0.9f});
                }
                Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
                bmp.eraseColor(color);
                bmp.compress(lower.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
            } else {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
        }
        f.setLastModified(System.currentTimeMillis());
        System.out.println("FILE " + f + " " + f.length());
    }

    private static void ls(File base, File f) {
        File[] children = f.listFiles();
        if (children == null) {
            if (f.isFile()) System.out.println("LS " + base.toURI().relativize(f.toURI()).getPath() + " " + f.length());
            return;
        }
        java.util.Arrays.sort(children);
        for (File child : children) ls(base, child);
    }

    /** The user taps "Allow": the permissions are granted and the screen that asked gets its answer. */
    private void grant(Application app, String[] names) {
        List<String> perms = new ArrayList<>();
        for (String name : names) perms.add(name.contains(".") ? name : "android.permission." + name);
        shadowOf(app).grantPermissions(perms.toArray(new String[0]));
        if (perms.contains(Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
            AppOpsManager ops = (AppOpsManager) app.getSystemService(android.content.Context.APP_OPS_SERVICE);
            shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid, app.getPackageName(),
                    AppOpsManager.MODE_ALLOWED);
        }
        System.out.println("GRANTED " + perms);
        if (!outside.isEmpty()) {
            returnFromOutside();
            return;
        }
        if (screens.isEmpty()) return;
        Activity a = top().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        if (asked == null || permissionAsked.get(a) == asked) return;
        permissionAsked.put(a, asked);
        int[] results = new int[asked.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = a.checkSelfPermission(asked.requestedPermissions[i]);
        }
        // The system prompt pauses the screen; it gets the answer, then resumes.
        top().pause();
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        top().resume();
    }

    private void click(String what) {
        View v = find(what);
        if (v == null) throw new IllegalStateException("no view " + what);
        show();
        // A tap on a list or grid row is the list's item click, unless a view in the row takes it.
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.isClickable()) {
                // A disabled control takes no tap, as on a phone.
                if (p.isEnabled()) p.performClick();
                else System.out.println("DISABLED " + what);
                return;
            }
            if (p.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) p.getParent();
                int position = list.getPositionForView(p);
                list.performItemClick(p, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        throw new IllegalStateException("nothing takes a tap on " + what);
    }

    /** Taps an item of the showing popup menu, or of the top screen's options menu. */
    private void menu(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        if (popup != null && ((ShadowPopupMenu) Shadow.extract(popup)).isShowing()) {
            MenuItem item = item(popup.getMenu(), title);
            if (item != null) {
                popup.dismiss();
                ((ShadowPopupMenu) Shadow.extract(popup)).getOnMenuItemClickListener().onMenuItemClick(item);
                return;
            }
        }
        Activity a = top().get();
        Menu menu = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        MenuItem item = item(menu, title);
        if (item == null) {
            // A popup window's rows (an overflow list, a custom popup) are tapped as views.
            click(title);
            return;
        }
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }

    private static MenuItem item(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle() != null && title.contentEquals(item.getTitle())) return item;
            if (item.hasSubMenu() && item(item.getSubMenu(), title) != null) return item(item.getSubMenu(), title);
        }
        return null;
    }

    /** Runs the main looper, follows each activity that the app started, and prints what it shows. */
    private void settle(Application app) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            Activity caller = screens.isEmpty() ? null : top().get();
            int requestCode = -1;
            if (caller != null) {
                ShadowActivity.IntentForResult r;
                while ((r = shadowOf(caller).getNextStartedActivityForResult()) != null && r.intent != next) {
                }
                if (r != null) requestCode = r.requestCode;
            }
            Intent target = next;
            if (next.getComponent() == null) {
                ResolveInfo r = app.getPackageManager().resolveActivity(next, 0);
                if (r != null && app.getPackageName().equals(r.activityInfo.packageName)) {
                    target = new Intent(next).setComponent(
                            new ComponentName(r.activityInfo.packageName, r.activityInfo.name));
                }
            }
            if (target.getComponent() == null || !app.getPackageName().equals(target.getComponent().getPackageName())) {
                System.out.println("STARTED (outside) " + next + (next.getExtras() == null ? "" : " " + next.getExtras()));
                if (caller != null) {
                    pauseTop();
                    outside.push(new Object[] {caller, next, requestCode});
                }
                continue;
            }
            open(target, caller, requestCode, next);
        }
        // Finished screens go; the one below comes back with the result it asked for.
        boolean resume = false;
        for (java.util.Iterator<ActivityController<? extends Activity>> it = screens.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> c = it.next();
            if (!c.get().isFinishing()) continue;
            boolean wasTop = c == top();
            it.remove();
            finish(c);
            resume |= wasTop;
        }
        if (resume && !screens.isEmpty() && outside.isEmpty()) {
            resumeTop();
            shadowOf(Looper.getMainLooper()).idle();
            if (screens.stream().anyMatch(c -> c.get().isFinishing()) || shadowOf(app).peekNextStartedActivity() != null) {
                settle(app);
                return;
            }
        }
        report();
    }

    private void finish(ActivityController<? extends Activity> c) {
        Activity a = c.get();
        if (!stopped.remove(a)) c.pause().stop();
        Object[] caller = callers.remove(a);
        if (caller != null && (Integer) caller[2] >= 0) {
            Activity to = (Activity) caller[0];
            try {
                shadowOf(to).receiveResult((Intent) caller[1], shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
            } catch (RuntimeException e) {
                System.out.println("RESULT not delivered: " + e);
            }
        }
        c.destroy();
    }

    /** The user comes back from another app's screen (its result is "cancelled", as a settings page gives). */
    private void returnFromOutside() {
        Object[] o = outside.pop();
        if ((Integer) o[2] >= 0) {
            shadowOf((Activity) o[0]).receiveResult((Intent) o[1], Activity.RESULT_CANCELED, null);
        }
        if (outside.isEmpty() && !screens.isEmpty()) resumeTop();
    }

    private void pauseTop() {
        if (screens.isEmpty() || stopped.contains(top().get()) || top().get().isFinishing()) return;
        top().pause().stop();
        stopped.add(top().get());
    }

    private void resumeTop() {
        if (stopped.remove(top().get())) top().restart().resume();
    }

    /** A dialog shown and each toast since the last look are printed. */
    private void report() {
        if (!screens.isEmpty()) {
            ShadowActivity.PermissionsRequest asked = shadowOf(top().get()).getLastRequestedPermission();
            if (asked != null && permissionShown.put(top().get(), asked) != asked) {
                System.out.println("PERMISSION asked " + java.util.Arrays.toString(asked.requestedPermissions));
            }
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing() || !dialogsShown.add(d)) continue;
            System.out.println("DIALOG " + d.getClass().getName() + ": " + texts(d.getWindow().getDecorView()));
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            Object text = field(Shadow.extract(toasts.get(toastsShown)), "text");
            View own = toasts.get(toastsShown).getView();
            if (text == null && own != null) text = texts(own); // a toast of the app's own view
            System.out.println("TOAST " + text);
        }
    }

    /** The texts a window's views show, joined with " | ". */
    private static String texts(View root) {
        List<View> views = new ArrayList<>();
        collect(root, views);
        StringBuilder texts = new StringBuilder();
        for (View v : views) {
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                texts.append(texts.length() == 0 ? "" : " | ").append(((TextView) v).getText());
            }
        }
        return texts.toString();
    }

    private static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private void open(Intent intent, Activity caller, int requestCode) {
        open(intent, caller, requestCode, intent);
    }

    /** sent: the intent as the app sent it, which its result is matched against. */
    private void open(Intent intent, Activity caller, int requestCode, Intent sent) {
        if (intent == null) throw new IllegalStateException("no launcher activity in the manifest");
        Application app = RuntimeEnvironment.getApplication();
        if (intent.getComponent() == null) {
            ResolveInfo r = app.getPackageManager().resolveActivity(intent, 0);
            if (r == null) throw new IllegalStateException("nothing handles " + intent);
            intent.setComponent(new ComponentName(r.activityInfo.packageName, r.activityInfo.name));
        }
        String name = resolveAlias(intent.getComponent().getClassName());
        if (!screens.isEmpty()) show();
        // FLAG_ACTIVITY_CLEAR_TOP (or a single-top/-task screen already there) closes the screens above it.
        ActivityController<? extends Activity> there = null;
        for (ActivityController<? extends Activity> c : screens) {
            if (c.get().getClass().getName().equals(name) && !c.get().isFinishing()) {
                there = c;
                break;
            }
        }
        int mode = launchMode(app, name);
        boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                || mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
        boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                || mode != ActivityInfo.LAUNCH_MULTIPLE;
        if (there != null && (clearTop || (singleTop && there == top()))) {
            while (top() != there) finish(screens.pop());
            if (singleTop) {
                there.newIntent(intent);
                if (stopped.contains(there.get())) resumeTop();
                settle(app);
                return;
            }
            finish(screens.pop());
        }
        pauseTop();
        try {
            Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
            screens.push(c);
            if (caller != null) callers.put(c.get(), new Object[] {caller, sent, requestCode});
            c.setup().visible();
            settle(app);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int launchMode(Application app, String name) {
        try {
            return app.getPackageManager().getActivityInfo(new ComponentName(app, name), 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            return ActivityInfo.LAUNCH_MULTIPLE;
        }
    }

    private String resolveAlias(String name) {
        try {
            ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), name), 0);
            return info.targetActivity != null ? info.targetActivity : name;
        } catch (Exception e) {
            return name;
        }
    }

    private ActivityController<? extends Activity> top() {
        return screens.peek();
    }

    /** The view of a text, hint ([hint]) or id (#name), on the topmost window that has it. */
    private View find(String what) {
        List<View> roots = new ArrayList<>();
        // Dialogs and popups on top take the taps, as on a phone.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) roots.add(0, d.getWindow().getDecorView());
        }
        roots.addAll(windows());
        roots.add(top().get().getWindow().getDecorView());
        for (View root : roots) {
            if (root.getVisibility() != View.VISIBLE) continue;
            layout(root);
            View v = findIn(root, what);
            if (v != null) return v;
        }
        // A row the list has scrolled away (or not yet laid out): the user scrolls until it shows.
        for (View root : roots) {
            List<View> all = new ArrayList<>();
            collect(root, all);
            for (View list : all) {
                if (!(list instanceof android.widget.AbsListView)) continue;
                for (int i = 0; i < ((android.widget.AbsListView) list).getCount(); i++) {
                    ((android.widget.AbsListView) list).setSelection(i);
                    layout(root);
                    View v = findIn(root, what);
                    if (v != null) return v;
                }
            }
        }
        return null;
    }

    /** The app's popup windows that are showing, topmost first. */
    @SuppressWarnings("unchecked")
    private static List<View> windows() {
        List<View> out = new ArrayList<>();
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            List<View> views = new ArrayList<>((List<View>) field(instance, "mViews"));
            Collections.reverse(views);
            for (View v : views) {
                if (v.getClass().getName().contains("PopupDecorView") || v.getClass().getName().contains("PopupBackground")) {
                    out.add(v);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // no popups
        }
        return out;
    }

    private View findIn(View root, String what) {
        if (what.startsWith("#")) {
            Activity a = top().get();
            int id = a.getResources().getIdentifier(what.substring(1), "id", a.getPackageName());
            if (id == 0) return null;
            List<View> all = new ArrayList<>();
            collect(root, all);
            View first = null;
            for (View v : all) {
                if (v.getId() != id) continue;
                if (onScreen(v)) return v;
                if (first == null) first = v;
            }
            return first != null ? first : root.findViewById(id);
        }
        List<View> found = new ArrayList<>();
        collect(root, found);
        // What is on the screen first (a pager's other pages and scrolled-away rows come after).
        List<View> offScreen = new ArrayList<>();
        for (View v : found) {
            if (!onScreen(v)) offScreen.add(v);
        }
        found.removeAll(offScreen);
        found.addAll(offScreen);
        for (View v : found) {
            if (v instanceof TextView && v.isClickable() && what.contentEquals(((TextView) v).getText())) return v;
        }
        for (View v : found) {
            if (v instanceof TextView && what.contentEquals(((TextView) v).getText())) return v;
            if (v instanceof EditText && what.equals("[" + ((EditText) v).getHint() + "]")) return v;
            if (v.getContentDescription() != null && what.contentEquals(v.getContentDescription())) return v;
        }
        return null;
    }

    /** Whether a view shows on the 720x1280 screen (Robolectric's own window is smaller). */
    private static boolean onScreen(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        android.graphics.Rect r = new android.graphics.Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight());
        for (android.view.ViewParent p = v.getParent(); p instanceof View; p = p.getParent()) {
            View pv = (View) p;
            pv.getLocationInWindow(at);
            if (!r.intersect(at[0], at[1], at[0] + pv.getWidth(), at[1] + pv.getHeight())) return false;
        }
        return r.intersect(0, 0, W, H);
    }

    private static void collect(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** Lays a window out at the phone's 720x1280 (a dialog or popup at most that). */
    private void layout(View root) {
        boolean screen = !screens.isEmpty() && root == top().get().getWindow().getDecorView();
        int mode = screen ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST;
        root.measure(View.MeasureSpec.makeMeasureSpec(W, mode), View.MeasureSpec.makeMeasureSpec(H, mode));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
    }

    /** Prints the top screen's texts (and a showing dialog's) and saves its PNG. */
    private void show() throws RuntimeException {
        if (screens.isEmpty()) return;
        Activity a = top().get();
        View root = a.getWindow().getDecorView();
        System.out.println("SCREEN " + a.getClass().getName());
        layout(root);
        List<View> views = new ArrayList<>();
        collect(root, views);
        for (View v : views) {
            if (v instanceof TextView) {
                CharSequence t = ((TextView) v).getText();
                if (t.length() == 0 && v instanceof EditText) t = "[" + ((EditText) v).getHint() + "]";
                if (t != null && t.length() > 0) System.out.println("  TEXT " + t);
            } else if (v instanceof android.webkit.WebView && ((android.webkit.WebView) v).getUrl() != null) {
                System.out.println("  WEB " + ((android.webkit.WebView) v).getUrl());
            }
        }
        Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing()) continue;
            View dv = d.getWindow().getDecorView();
            layout(dv);
            Canvas canvas = new Canvas(bmp);
            canvas.drawColor(0x66000000);
            canvas.translate((W - dv.getWidth()) / 2f, (H - dv.getHeight()) / 2f);
            dv.draw(canvas);
        }
        File dir = new File(System.getProperty("screens.dir", "target/screens"));
        dir.mkdirs();
        File png = new File(dir, String.format("%02d-%s.png", ++shot, a.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        System.out.println("  PNG " + png);
    }

    /** The user deletes a file under shared storage (as with a file manager). */
    private static void rm(String path) {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        System.out.println("RM " + path + (f.delete() ? "" : " (none)"));
    }

    /** sync=<authority>[|<key>=<value>,...]: the system runs the app's sync adapter for the signed-in account. */
    private static void sync(String spec) throws Exception {
        String[] a = spec.split("\\|", 2);
        Intent i = new Intent();
        if (a.length > 1) extras(i, a[1]);
        android.content.SyncResult r = stubphone.SyncManagerStandIn.run(new android.accounts.Account(
                com.lenovo.leos.cloud.lcp.wrap.LsfWrapper.getUserName(RuntimeEnvironment.getApplication()), "com.lenovo.lsf.account"), a[0], i.getExtras());
        System.out.println("SYNC " + a[0] + " -> " + r);
    }

    /** remote=<method>[|<text>]: another app binds RemoteTaskService and calls it; its callback prints what it hears. */
    private static void remote(Application app, String spec) throws Exception {
        String[] a = spec.split("\\|", 2);
        Intent bind = new Intent().setClassName(app, com.lenovo.leos.cloud.sync.remote.service.RemoteTaskService.class.getName());
        com.lenovo.leos.cloud.sync.remote.aidl.IRemoteTaskService s = com.lenovo.leos.cloud.sync.remote.aidl.IRemoteTaskService.Stub
                .asInterface(Robolectric.buildService(com.lenovo.leos.cloud.sync.remote.service.RemoteTaskService.class, bind)
                        .create().get().onBind(bind));
        s.registerCallback(new com.lenovo.leos.cloud.sync.remote.aidl.IRemoteTaskCallback.Stub() {
            @Override
            public void onProgress(int progress) {
                System.out.println("REMOTE progress " + progress);
            }

            @Override
            public void onFinish(String message) {
                System.out.println("REMOTE finish " + message.trim().replace('\n', ' '));
            }
        });
        Class<?> api = com.lenovo.leos.cloud.sync.remote.aidl.IRemoteTaskService.class;
        Object r = a.length > 1 ? api.getMethod(a[0], String.class).invoke(s, a[1]) : api.getMethod(a[0]).invoke(s);
        System.out.println("REMOTE " + a[0] + " -> " + r);
    }

    /**
     * hold=<text> or hold=#<id>: a long press on the view, or on the first one around it that takes
     * one (a list or grid row: as its list takes it, the item's long click or its context menu).
     */
    private void hold(String what) {
        View v = find(what);
        if (v == null) throw new IllegalStateException("no view " + what);
        show();
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.isLongClickable()) {
                p.performLongClick();
                return;
            }
            if (p.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) p.getParent();
                AdapterView.OnItemLongClickListener l = list.getOnItemLongClickListener();
                if (l == null || !l.onItemLongClick(list, p, list.getPositionForView(p), p.getId())) {
                    list.showContextMenuForChild(p);
                }
                return;
            }
        }
        throw new IllegalStateException("nothing takes a long press on " + what);
    }

    /**
     * clock=+<ms>: the phone's clock moves on by ms. Robolectric moves its own clock; the app's
     * classes read the host's, which no step can move, so each time the app stored in its settings
     * (a past wall-clock time) is set ms earlier instead: to the app, that much time has passed.
     */
    private static void clock(Application app, long ms) {
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(ms));
        String[] files = new File(app.getDataDir(), "shared_prefs").list();
        long now = System.currentTimeMillis();
        for (int i = 0; files != null && i < files.length; i++) {
            android.content.SharedPreferences p = app.getSharedPreferences(files[i].replace(".xml", ""), 0);
            android.content.SharedPreferences.Editor e = p.edit();
            for (Map.Entry<String, ?> v : p.getAll().entrySet()) {
                if (v.getValue() instanceof Long && (Long) v.getValue() > 1000000000000L && (Long) v.getValue() <= now) {
                    e.putLong(v.getKey(), (Long) v.getValue() - ms);
                }
            }
            e.commit();
        }
        System.out.println("CLOCK +" + ms + " ms");
    }

    /** notification=<title>: the user taps the app's posted notification of that title (its content intent is sent). */
    private static void notification(Application app, String title) throws Exception {
        android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        for (android.app.Notification n : shadowOf(nm).getAllNotifications()) {
            if (title.contentEquals(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)))) {
                System.out.println("NOTIFICATION " + title + ": " + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
                n.contentIntent.send();
                return;
            }
        }
        throw new IllegalStateException("no notification " + title);
    }

    /**
     * scan=<text>: the camera of the capture screen (its surface made, as the window does) reads a code
     * of that text, handed on as its decoder hands a result; scan= alone reads the code the top screen
     * shows, as another phone's camera would, and prints it (SCAN <text>); on the capture screen, the code read last.
     */
    private String lastScan;

    private void scan(String text) throws Exception {
        Activity a = top().get();
        if (text.isEmpty() && a instanceof com.lenovo.leos.cloud.biz.trans.PTCaptureActivity) {
            text = lastScan;
        } else if (text.isEmpty()) {
            View root = a.getWindow().getDecorView();
            layout(root);
            Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            int[] px = new int[W * H];
            bmp.getPixels(px, 0, W, 0, 0, W, H);
            try {
                lastScan = new com.google.zxing.MultiFormatReader().decode(new com.google.zxing.BinaryBitmap(
                        new com.google.zxing.common.HybridBinarizer(new com.google.zxing.RGBLuminanceSource(W, H, px)))).getText();
                System.out.println("SCAN " + lastScan);
            } catch (com.google.zxing.NotFoundException e) {
                System.out.println("SCAN (no code on the screen)");
            }
            return;
        }
        com.lenovo.leos.cloud.biz.trans.PTCaptureActivity capture = (com.lenovo.leos.cloud.biz.trans.PTCaptureActivity) a;
        android.view.SurfaceView surface = a.findViewById(com.lenovo.leos.cloud.sync.R.id.preview_view);
        if (capture.getHandler() == null) {
            for (android.view.SurfaceHolder.Callback c : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
                c.surfaceCreated(surface.getHolder());
            }
        }
        android.os.Message.obtain(capture.getHandler(), com.lenovo.leos.cloud.sync.R.id.decode_succeeded,
                new com.google.zxing.Result(text, null, null, com.google.zxing.BarcodeFormat.QR_CODE)).sendToTarget();
        System.out.println("SCAN " + text);
    }

    /** touch=<text> or touch=#<id>: a finger down and up on the view's centre. */
    private void touch(String what) {
        View v = find(what);
        if (v == null) throw new IllegalStateException("no view " + what);
        show();
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        View root = v.getRootView();
        long now = android.os.SystemClock.uptimeMillis();
        for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            android.view.MotionEvent e = android.view.MotionEvent.obtain(now, now, action, x, y, 0);
            root.dispatchTouchEvent(e);
            e.recycle();
        }
    }
}
