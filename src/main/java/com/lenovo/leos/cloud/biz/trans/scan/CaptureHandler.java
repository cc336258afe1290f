package com.lenovo.leos.cloud.biz.trans.scan;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.lenovo.leos.cloud.biz.trans.PTCaptureActivity;
import com.lenovo.leos.cloud.biz.trans.camera.CameraManager;
import com.lenovo.leos.cloud.sync.R;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Runs the scan screen's decoding: preview frames go one at a time to a decoding thread, which
 * looks for a code in the framing square; a found code is handed to the screen (with a thumbnail
 * of the square), a miss asks for the next frame. R.id.restart_preview starts over after a result.
 */
public final class CaptureHandler extends Handler {

    private enum State { PREVIEW, SUCCESS, DONE }

    private final PTCaptureActivity activity;
    private final CameraManager cameraManager;
    private final DecodeThread decodeThread;
    private State state;

    public CaptureHandler(PTCaptureActivity activity, Collection<BarcodeFormat> decodeFormats,
            Map<DecodeHintType, ?> baseHints, String characterSet, CameraManager cameraManager) {
        this.activity = activity;
        this.cameraManager = cameraManager;
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        if (baseHints != null) {
            hints.putAll(baseHints);
        }
        if (decodeFormats != null && !decodeFormats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        } else if (!hints.containsKey(DecodeHintType.POSSIBLE_FORMATS)) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, java.util.EnumSet.of(BarcodeFormat.QR_CODE));
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        decodeThread = new DecodeThread(hints);
        decodeThread.start();
        state = State.SUCCESS;
        cameraManager.startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == R.id.restart_preview) {
            restartPreviewAndDecode();
        } else if (message.what == R.id.decode_succeeded) {
            state = State.SUCCESS;
            DecodeExtras extras = DecodeExtras.from(message);
            activity.handleDecode((Result) message.obj, extras.barcode, extras.scaleFactor);
        } else if (message.what == R.id.decode_failed) {
            // Nothing found in this frame: look at the next one.
            state = State.PREVIEW;
            cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
        }
    }

    /** Stops decoding and the preview; returns once the decoding thread has ended. */
    public void quitSynchronously() {
        state = State.DONE;
        cameraManager.stopPreview();
        Message.obtain(decodeThread.getHandler(), R.id.quit).sendToTarget();
        try {
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // leave it
        }
        removeMessages(R.id.decode_succeeded);
        removeMessages(R.id.decode_failed);
    }

    private void restartPreviewAndDecode() {
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            cameraManager.startPreview();
            cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
            activity.drawViewfinder();
        }
    }

    /** What a decode_succeeded message carries beside the result. */
    private static final class DecodeExtras {
        Bitmap barcode;
        float scaleFactor = 1F;

        static DecodeExtras from(Message message) {
            Object extra = message.getData() == null ? null : message.getData().getParcelable("barcode_bitmap");
            DecodeExtras b = new DecodeExtras();
            if (extra instanceof Bitmap) {
                b.barcode = (Bitmap) extra;
                b.scaleFactor = message.getData().getFloat("barcode_scaled_factor", 1F);
            }
            return b;
        }
    }

    /** The thread frames are decoded on. */
    private final class DecodeThread extends Thread {
        private final Map<DecodeHintType, Object> hints;
        private final CountDownLatch ready = new CountDownLatch(1);
        private Handler handler;

        DecodeThread(Map<DecodeHintType, Object> hints) {
            super("ScanDecode");
            this.hints = hints;
        }

        Handler getHandler() {
            try {
                ready.await();
            } catch (InterruptedException e) {
                // continue with what there is
            }
            return handler;
        }

        @Override
        public void run() {
            Looper.prepare();
            final MultiFormatReader reader = new MultiFormatReader();
            reader.setHints(hints);
            handler = new Handler() {
                @Override
                public void handleMessage(Message message) {
                    if (message.what == R.id.decode) {
                        decode(reader, (byte[]) message.obj, message.arg1, message.arg2);
                    } else if (message.what == R.id.quit) {
                        Looper.myLooper().quit();
                    }
                }
            };
            ready.countDown();
            Looper.loop();
        }

        /** width and height are the landscape preview frame's; the screen looks at it upright. */
        private void decode(MultiFormatReader reader, byte[] data, int width, int height) {
            if (state == CaptureHandler.State.DONE || data == null) {
                return;
            }
            byte[] upright = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    upright[x * height + height - y - 1] = data[x + y * width];
                }
            }
            Result result = null;
            PlanarYUVLuminanceSource source = null;
            Rect rect = cameraManager.getFramingRectInPreview();
            if (rect != null) {
                int left = Math.max(0, rect.left);
                int top = Math.max(0, rect.top);
                int w = Math.min(rect.width(), height - left);
                int h = Math.min(rect.height(), width - top);
                if (w > 0 && h > 0) {
                    source = new PlanarYUVLuminanceSource(upright, height, width, left, top, w, h, false);
                    try {
                        result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
                    } catch (ReaderException re) {
                        // no code in this frame
                    } finally {
                        reader.reset();
                    }
                }
            }
            if (result != null) {
                Message message = Message.obtain(CaptureHandler.this, R.id.decode_succeeded, result);
                android.os.Bundle extras = new android.os.Bundle();
                int[] pixels = source.renderThumbnail();
                int tw = source.getThumbnailWidth();
                int th = source.getThumbnailHeight();
                extras.putParcelable("barcode_bitmap", Bitmap.createBitmap(pixels, 0, tw, tw, th, Bitmap.Config.ARGB_8888));
                extras.putFloat("barcode_scaled_factor", (float) tw / source.getWidth());
                message.setData(extras);
                message.sendToTarget();
            } else {
                Message.obtain(CaptureHandler.this, R.id.decode_failed).sendToTarget();
            }
        }
    }
}
