package com.lenovo.leos.cloud.sync.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * Starts the app under Robolectric as a phone does: the Application from the manifest, then the
 * manifest's launcher activity (or the activity/intent named), then the steps given, following each
 * activity that the app starts. For each screen it prints the activity and the texts shown and saves
 * a PNG into target/screens. The cloud servers' stand-in (stubserver) answers the app's requests.
 *
 * <pre>mvn -B -o test -Dtest=StartApp -Dsteps="..."</pre>
 * Steps, separated by ';': {@code activity=<class>}, {@code intent=<action>[|<uri>]},
 * {@code click=<text>} or {@code click=#<id name>}, {@code type=#<id name>=<text>} or
 * {@code type=[<hint>]=<text>}, {@code back},
 * {@code wait=<ms>}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.lenovo.leos.cloud.sync.common.system.LeSyncApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartApp {
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private int shot;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("APPLICATION " + app.getClass().getName());
        stubserver.CloudServer.start();
        stubphone.PhoneStandIns.register();
        String steps = System.getProperty("steps", "");
        boolean opened = false;
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            if (!opened && !step.startsWith("activity=") && !step.startsWith("intent=")) {
                open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            }
            opened = true;
            run(app, step);
        }
        if (!opened) open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        show();
    }

    private void run(Application app, String step) throws Exception {
        System.out.println("STEP " + step);
        if (step.startsWith("activity=")) {
            open(new Intent().setComponent(new ComponentName(app, step.substring(9))));
        } else if (step.startsWith("intent=")) {
            String[] a = step.substring(7).split("\\|", 2);
            Intent i = new Intent(a[0]);
            if (a.length > 1) i.setData(Uri.parse(a[1]));
            i.setPackage(app.getPackageName());
            open(i);
        } else if (step.startsWith("click=")) {
            View v = find(step.substring(6));
            while (v != null && !v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
            if (v == null) throw new IllegalStateException("no view " + step);
            show();
            v.performClick();
        } else if (step.startsWith("type=")) {
            String[] a = step.substring(5).split("=", 2);
            ((EditText) find(a[0])).setText(a[1]);
        } else if (step.equals("back")) {
            show();
            top().get().onBackPressed();
        } else if (step.startsWith("wait=")) {
            long ms = Long.parseLong(step.substring(5));
            Thread.sleep(ms);
            shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
        }
        settle(app);
    }

    /** Runs the main looper and follows each activity that the app started. */
    private void settle(Application app) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                System.out.println("STARTED (outside) " + next);
                continue;
            }
            open(next);
        }
        while (!screens.isEmpty() && top().get().isFinishing()) {
            screens.pop().pause().stop().destroy();
        }
    }

    private void open(Intent intent) {
        if (intent == null) throw new IllegalStateException("no launcher activity in the manifest");
        if (intent.getComponent() == null) {
            android.content.pm.ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(intent, 0);
            if (r == null) throw new IllegalStateException("nothing handles " + intent);
            intent.setComponent(new ComponentName(r.activityInfo.packageName, r.activityInfo.name));
        }
        if (!screens.isEmpty()) show();
        try {
            String name = intent.getComponent().getClassName();
            Class<? extends Activity> cls = Class.forName(resolveAlias(name)).asSubclass(Activity.class);
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
            screens.push(c);
            c.setup().visible();
            settle(RuntimeEnvironment.getApplication());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private String resolveAlias(String name) {
        try {
            android.content.pm.ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), name), 0);
            return info.targetActivity != null ? info.targetActivity : name;
        } catch (Exception e) {
            return name;
        }
    }

    private ActivityController<? extends Activity> top() {
        return screens.peek();
    }

    private View find(String what) {
        View root = top().get().getWindow().getDecorView();
        // A dialog on top (privacy consent, permission tips) takes the taps, as on a phone.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) root = dialog.getWindow().getDecorView();
        if (what.startsWith("#")) {
            Activity a = top().get();
            int id = a.getResources().getIdentifier(what.substring(1), "id", a.getPackageName());
            return id == 0 ? null : root.findViewById(id);
        }
        List<View> found = new ArrayList<>();
        collect(root, found);
        for (View v : found) {
            if (v instanceof TextView && v.isClickable() && what.contentEquals(((TextView) v).getText())) return v;
        }
        for (View v : found) {
            if (v instanceof TextView && what.contentEquals(((TextView) v).getText())) return v;
            if (v instanceof EditText && what.equals("[" + ((EditText) v).getHint() + "]")) return v;
        }
        return null;
    }

    private static void collect(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** Prints the top screen's texts and saves its PNG. */
    private void show() throws RuntimeException {
        if (screens.isEmpty()) return;
        Activity a = top().get();
        View root = a.getWindow().getDecorView();
        System.out.println("SCREEN " + a.getClass().getName());
        List<View> views = new ArrayList<>();
        collect(root, views);
        for (View v : views) {
            if (v instanceof TextView) {
                CharSequence t = ((TextView) v).getText();
                if (t.length() == 0 && v instanceof EditText) t = "[" + ((EditText) v).getHint() + "]";
                if (t != null && t.length() > 0) System.out.println("  TEXT " + t);
            }
        }
        int w = 720, h = 1280;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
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
}
