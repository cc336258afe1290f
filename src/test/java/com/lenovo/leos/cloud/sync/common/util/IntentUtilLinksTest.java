package com.lenovo.leos.cloud.sync.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.webkit.SslErrorHandler;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.activity.v6.PayActivity;
import com.lenovo.leos.cloud.sync.common.webview.LeWebChromeClient;
import com.lenovo.leos.cloud.sync.common.webview.LeWebViewClient;
import com.lenovo.leos.cloud.sync.common.webview.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.TimeUnit;

/** The app's own links reach the screens that handle them. */
@RunWith(RobolectricTestRunner.class)
public class IntentUtilLinksTest {
    @Test
    public void webAndSpaceLinksOpenTheirScreens() {
        Context context = RuntimeEnvironment.getApplication();
        Intent web = IntentUtil.getIntent(context, "https://pim.cloudsync.example/lesynch5/space-use?from=5");
        assertEquals(WebViewActivity.class.getName(),
                context.getPackageManager().resolveActivity(web, 0).activityInfo.name);

        Intent space = new Intent(Intent.ACTION_VIEW, Uri.parse("lesync://ptn/backup_space_error.do?requiredSpace=10"));
        assertEquals(PayActivity.class.getName(),
                context.getPackageManager().resolveActivity(space, 0).activityInfo.name);
    }

    /** A space link whose requiredSpace is empty still shows the offer page once the user's space is known. */
    @Test
    public void spaceLinkWithEmptyRequiredSpaceShowsThePage() throws Exception {
        Intent space = new Intent(Intent.ACTION_VIEW, Uri.parse("lesync://ptn/backup_space_error.do?requiredSpace="));
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, space).setup().get();
        for (int i = 0; i < 100 && pay.getSupportFragmentManager().findFragmentById(R.id.content) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertNotNull(pay.getSupportFragmentManager().findFragmentById(R.id.content));
    }

    /** The web screen opens the app's own pages, and not a link to a site outside its servers. */
    @Test
    public void onlyTheAppsOwnPagesOpenInItsWebScreen() {
        Context context = RuntimeEnvironment.getApplication();
        Intent own = IntentUtil.getIntent(context, Config.getSpaceUseUrl() + "?from=5");
        assertFalse(Robolectric.buildActivity(WebViewActivity.class, own).setup().get().isFinishing());
        Intent outside = IntentUtil.getIntent(context, "https://news.example.org/today");
        assertTrue(Robolectric.buildActivity(WebViewActivity.class, outside).setup().get().isFinishing());
    }

    /** A page whose certificate fails the check is not loaded, whichever button is tapped. */
    @Test
    public void aCertificateErrorNeverLoadsThePage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final StringBuilder answers = new StringBuilder();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.append("proceed ");
            }

            @Override
            public void cancel() {
                answers.append("cancel ");
            }
        };
        new LeWebViewClient(activity, null, null, null, null).onReceivedSslError(null, handler,
                new SslError(SslError.SSL_EXPIRED, (SslCertificate) null, "https://pim.cloudsync.example/"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancel ", answers.toString());
    }

    /** A page's video turns the screen to landscape in full screen, and back when it leaves it. */
    @Test
    public void leavingFullScreenVideoTurnsTheScreenBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        WebView webView = new WebView(activity);
        new FrameLayout(activity).addView(webView);
        LeWebChromeClient client = new LeWebChromeClient(activity, webView, null);
        client.onShowCustomView(new View(activity), () -> { });
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        client.onHideCustomView();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }
}
