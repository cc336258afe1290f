package com.lenovo.leos.cloud.biz.trans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.lenovo.leos.cloud.biz.trans.net.InterConfig;
import com.lenovo.leos.cloud.biz.trans.net.PTSession;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.zuiguide.activity.util.TransferConfig;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.CloudServer;

/**
 * The scanning phone of a phone transfer: the code its camera reads (through the capture screen's
 * decoder handler) starts the session with the code's transfer id and opens the data chooser; a
 * code without a transfer id only shows its text.
 */
@RunWith(RobolectricTestRunner.class)
public class PTCaptureSessionTest {
    @BeforeClass
    public static void startServer() {
        CloudServer.start();
    }

    @AfterClass
    public static void stopServer() {
        CloudServer.stop();
    }

    private static PTCaptureActivity scan(String text) throws Exception {
        stubphone.PhoneStandIns.register();
        InterConfig.INSTANCE.setResponse(null); // fetched again from this run's server
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PTCaptureActivity capture = Robolectric.buildActivity(PTCaptureActivity.class).setup().get();
        SurfaceView surface = capture.findViewById(R.id.preview_view);
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(surface.getHolder());
        }
        Message.obtain(capture.getHandler(), R.id.decode_succeeded, new Result(text, null, null, BarcodeFormat.QR_CODE)).sendToTarget();
        // The session starts on its own thread; a text that is no session's shows at once.
        for (int i = 0; i < 100 && shadowOf(capture).peekNextStartedActivity() == null
                && capture.findViewById(R.id.scanner_capture_result_content_str) == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return capture;
    }

    @Test
    public void codeWithTransferIdStartsTheSessionOtherTextIsShown() throws Exception {
        Intent next = shadowOf(scan("https://pimapi.example/onekeymigt/v1/syncit?transferid=t-1")).getNextStartedActivity();
        assertEquals(PTChooserActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("t-1", PTSession.INSTANCE.getTransferId());

        PTCaptureActivity other = scan("https://pimapi.example/onekeymigt/v1/syncit");
        assertNull(shadowOf(other).getNextStartedActivity());
        assertEquals("https://pimapi.example/onekeymigt/v1/syncit",
                ((TextView) other.findViewById(R.id.scanner_capture_result_content_str)).getText().toString());
    }

    @Test
    public void theCodePageRecreatedKeepsTheTransferIdItPollsFor() throws Exception {
        stubphone.PhoneStandIns.register();
        boolean privacy = SettingTools.readBoolean("PRIVACY_DIALOG", false);
        TransferConfig config = TransferConfig.getCachdeConfig();
        SettingTools.saveBoolean("PRIVACY_DIALOG", true);
        TransferConfig.setCachdeConfig(null);
        ActivityController<ShowCodeActivity> page = Robolectric.buildActivity(ShowCodeActivity.class).setup();
        try {
            for (int i = 0; i < 100 && TransferConfig.getTransferId() == null; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            String shown = TransferConfig.getTransferId();
            assertNotNull(shown);
            page.recreate();
            for (int i = 0; i < 20; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(shown, TransferConfig.getTransferId());
        } finally {
            // SettingTools keeps one app's settings for the whole run and a later test's app start
            // reads PRIVACY_DIALOG; the page's status polling runs until the page ends.
            page.pause().stop().destroy();
            SettingTools.saveBoolean("PRIVACY_DIALOG", privacy);
            TransferConfig.setCachdeConfig(config);
        }
    }
}
