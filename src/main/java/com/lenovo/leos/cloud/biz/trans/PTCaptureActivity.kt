/*
 * Hosts a camera preview on a SurfaceView, starts a CaptureHandler for decoding, and acts on each
 * decoded result passed to handleDecode. Camera setup in initCamera runs only when the surface
 * exists, the activity is resumed and camera permission is held. onResume, surfaceCreated and
 * onPermissionResult each try it, and onPause tears down the handler and the camera driver.
 * handleDecode stops the preview and routes the result. URIs go to tryStartSession, which opens
 * lesync links or fetches configuration and reports the scan before opening PTChooserActivity.
 * Matching text goes to QR login, and anything else to a result panel with a copy button.
 * pageStart and scanStartPoint are kept across recreation and feed the tracking durations.
 */
package com.lenovo.leos.cloud.biz.trans

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.Vibrator
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewStub
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.google.zxing.BarcodeFormat
import com.google.zxing.DecodeHintType
import com.google.zxing.Result
import com.google.zxing.ResultPoint
import com.google.zxing.client.result.ParsedResultType
import com.google.zxing.client.result.ResultParser
import com.lenovo.base.lib.LogHelper
import com.lenovo.base.lib.device.DeviceInfo
import com.lenovo.base.lib.ui.StatusBarUtil
import com.lenovo.leos.cloud.biz.trans.camera.CameraManager
import com.lenovo.leos.cloud.biz.trans.net.InterConfig
import com.lenovo.leos.cloud.biz.trans.net.InterStatus
import com.lenovo.leos.cloud.biz.trans.net.PTSession
import com.lenovo.leos.cloud.biz.trans.scan.CaptureHandler
import com.lenovo.leos.cloud.biz.trans.view.ScannerView
import com.lenovo.leos.cloud.biz.trans.view.TitleView
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.util.DialogEvent
import com.lenovo.leos.cloud.sync.UIv5.util.StandardDialogFragment
import com.lenovo.leos.cloud.sync.common.DialogHelper
import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity
import com.lenovo.leos.cloud.sync.common.util.TextUtil
import com.lenovo.leos.cloud.sync.common.util.ToastUtil
import com.lenovo.leos.cloud.v5track.V5TraceEx
import com.lenovo.lsf.lenovoid.LenovoIDApi

import java.io.IOException
import java.util.Vector
import java.util.regex.Pattern

/**
 * This activity opens the camera and does the actual scanning on a background thread. It draws a
 * viewfinder to help the user place the barcode correctly, shows feedback as the image processing
 * is happening, and then overlays the results when a scan is successful.
 */
@SuppressLint("Registered")
class PTCaptureActivity : SyncReaperActivity(), SurfaceHolder.Callback {
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed. onResume and onPermissionResult read
     * it because surfaceCreated is not called again while the surface survives a pause.
     */
    private var hasSurface: Boolean = false

    /**
     * Created in initCamera after the driver opens, then quit and cleared in onPause. While it is
     * null, decodeOrStoreSavedBitmap keeps a result instead of sending it.
     */
    private var handler: CaptureHandler? = null
    /**
     * Result parked while handler was null, until decodeOrStoreSavedBitmap next runs with a live
     * handler.
     */
    private var savedResultToShow: Result? = null

    /**
     * decodeFormats and characterSet are reset to null in onResume and passed to CaptureHandler as
     * they are.
     */
    private var decodeFormats: Vector<BarcodeFormat>? = null
    private var characterSet: String? = null

    /**
     * Set true in onResume; gates playBeepSoundAndVibrate.
     */
    private var vibrate: Boolean = false
    private var mDialog_connecting: Dialog? = null
    private var mDialog_timeout: Dialog? = null

    var scanView: ScannerView? = null
    private var decodeHints: Map<DecodeHintType, *>? = null
    var titleView:TitleView? = null
    var otherResult: View? = null
    var cameraManager: CameraManager? = null
    /**
     * True between onResume and onPause. initCamera refuses to open the camera outside that
     * window, so a late surface callback or permission result cannot open it while paused.
     */
    private var isResumed: Boolean =false

    // Handles the connect timeout and the camera restart messages
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val what = msg.what

            // Posted by handleDecode after each decode; when it fires, any connecting dialog is
            // closed.
            if (what == QR_CONNECT_TIMEOUT) {
                removeMessages(QR_CONNECT_TIMEOUT)
                mDialog_connecting?.dismiss()
                showWifiConnectFailDialog(null)

            } else if (what == CAMERA_RESET_TIMEOUT) {
                // Asks only the capture handler to restart; unlike CAMERA_RESTART it does not call
                // startPreview first.
                removeMessages(CAMERA_RESET_TIMEOUT)
                handler?.sendEmptyMessage(R.id.restart_preview)
            } else if (what == CAMERA_RESTART) {
                // Posted after a failed QR login to restart the preview that handleDecode stopped.
                // If handler is null because the activity is paused, the restart request is
                // dropped by the safe call.
                cameraManager?.startPreview()
                handler?.sendEmptyMessage(R.id.restart_preview)
            }
        }
    }
    /**
     * Epoch milliseconds, with -1 meaning unset. pageStart feeds the page duration in onDestroy,
     * and scanStartPoint feeds the tracking events sent after a scan.
     */
    private var pageStart = -1L
    private var scanStartPoint = -1L
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogHelper.d(TAG, "onCreate")
        // On recreation the saved start is kept, so durations span the whole visit. A bundle
        // without the key falls back to the current time.
        pageStart = savedInstanceState?.getLong(ARG_PAGE_START, System.currentTimeMillis())
                ?: System.currentTimeMillis()
        // Keeps -1 when nothing was saved, so the first successful initCamera sets it.
        scanStartPoint = savedInstanceState?.getLong(ARG_SCAN_START_POINT, scanStartPoint)
                ?: scanStartPoint

        // The page-enter event is logged only on first creation, not on recreation.
        if (savedInstanceState == null) {
            V5TraceEx.pageReplacement("oldScan", "2", null)
        }
        setContentView(R.layout.scan_main)
        StatusBarUtil.setStatusBarColor(window, resources.getColor(R.color.vibeui_title_bg), false)
        setTitleOnClickListener(R.string.qrcode_scan)

        val surfaceView = findViewById<View>(R.id.preview_view) as SurfaceView
        val surfaceHolder = surfaceView.holder
        // Registered before the surface exists, so surfaceCreated can start the camera.
        surfaceHolder.addCallback(this)
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
        // The outcome arrives in onPermissionResult; until then initCamera returns early on the
        // permission check.
        if (checkCallingOrSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), false)
        }
        hasSurface = false
        DeviceInfo.initVirtualDeviceId()
    }

    /**
     * Bound by the anchor "PermissionWarning" to the dialog from onPermissionResult. The positive
     * button closes the activity, since scanning cannot proceed without the camera.
     */
    @DialogEvent(anchor = "PermissionWarning")
    private fun onPermissionWarningConfirmed(dialogFragment: DialogFragment, which: Int) {
        dialogFragment.dismiss()
        if (which == DialogInterface.BUTTON_POSITIVE) {
            finish()
        }
    }

    /**
     * Any false entry in granted, even one for another permission in the same request, shows a
     * non-cancelable warning and stops. When all are granted and the surface already exists,
     * surfaceCreated will not fire again, so the camera is opened here.
     */
    override fun onPermissionResult(array: Array<String>, granted: Array<Boolean>) {
        if(array.contains(Manifest.permission.CAMERA)) {
            for( b in granted) {
                if (!b) {
                    var dialogFragment = StandardDialogFragment()
                    var builder = DialogHelper.ArgsBuilder()
                            .title(getString(R.string.dialog_reminder))
                            .message(getString(R.string.permission_not_granted_tip))
                            .positiveBtn(getString(R.string.text_ok))
                            .cancelable(false)
                            .anchor("PermissionWarning")
                            .build()
                    showDialog(dialogFragment, builder)
                    return
                }
            }

            if( hasSurface){
                val surfaceView = findViewById<View>(R.id.preview_view) as SurfaceView
                initCamera(surfaceView.holder)
            }
        }
    }

    /**
     * The !! calls throw if the layout has no vibe_title_pt view; the title button finishes the
     * activity.
     */
    fun setTitleOnClickListener(resid: Int) {
        titleView = findViewById<TitleView>(R.id.vibe_title_pt)
        titleView!!.setTitleName(getString(resid))
        titleView!!.onTitleBtnClick {
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        isResumed = true
        LogHelper.d(TAG, "onResume")

        // A new CameraManager is made on each resume, after onPause closed the driver of the
        // previous one. scanView gets the same instance.
        cameraManager = CameraManager(application)
        // Starts a configuration fetch that tryStartSession later checks with hasConfig before
        // falling back to syncFetch.
        InterConfig.asynFetch()
        scanView = findViewById<View>(R.id.scaner_view) as ScannerView?
        scanView?.cameraManager = cameraManager

        val surfaceView = findViewById<View>(R.id.preview_view) as SurfaceView
        val surfaceHolder = surfaceView.holder
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still
            // exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder)
        }

        decodeFormats = null
        characterSet = null

        vibrate = true


    }

    override fun onPause() {
        super.onPause()
        isResumed = false
        LogHelper.d(TAG, "onPause")
        // Only the connect timeout is dropped here; CAMERA_RESTART and CAMERA_RESET_TIMEOUT stay
        // queued until onDestroy.
        mHandler.removeMessages(QR_CONNECT_TIMEOUT)
        mDialog_connecting?.dismiss()
        LogHelper.d(TAG, "onPause1")
        // The decoding loop is stopped before closeDriver closes the camera under it. Nulling the
        // field lets initCamera build a fresh handler on the next resume.
        if (handler != null) {
            handler!!.quitSynchronously()
            handler = null
        }
        LogHelper.d(TAG, "onPause2")
        cameraManager?.closeDriver()

    }

    override fun onDestroy() {
        LogHelper.d(TAG, "onDestroy")
        // Reports total milliseconds since pageStart, skipped on configuration change because the
        // restored pageStart carries on. For example, opened at 10000 and left at 25000 reports
        // "15000".
        if(!isChangingConfigurations) {
            V5TraceEx.pageReplacement("oldScan", "3", (System.currentTimeMillis() - pageStart).toString())
        }
        // Pending restarts are removed so they cannot touch the camera after destruction.
        mHandler.removeMessages(CAMERA_RESET_TIMEOUT)
        mHandler.removeMessages(CAMERA_RESTART)
        cameraManager?.closeDriver()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong(ARG_PAGE_START, pageStart)
        outState.putLong(ARG_SCAN_START_POINT, scanStartPoint)
    }

    /**
     * Guards run in order: not resumed returns quietly, a null holder throws, missing permission
     * returns, and an already open camera returns. IOException or RuntimeException while opening
     * or creating the handler finishes the activity.
     */
    private fun initCamera(surfaceHolder: SurfaceHolder?) {
        if(!isResumed) {
            LogHelper.w(TAG, "initCamera when do not resumed")
            return
        }
        if (surfaceHolder == null) {
            throw IllegalStateException("No SurfaceHolder provided")
        }
        if (checkCallingOrSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            LogUtil.d(TAG, "need CAMERA permission ")
            return
        }
        if (cameraManager?.isOpen ?: false) {
            LogUtil.w(TAG, "initCamera() while already open -- late SurfaceView callback?")
            return
        }
        try {
            cameraManager!!.openDriver(surfaceHolder)
            // Creating the handler starts the preview, which can also throw a
            // RuntimeException.
            if (handler == null) {
                handler = CaptureHandler(this, decodeFormats, decodeHints, characterSet, cameraManager)
            }

            // Only the first successful init sets it, so scan durations count from the first
            // preview.
            if(scanStartPoint < 0) {
                scanStartPoint = System.currentTimeMillis()
            }
            // Flushes any result parked while no handler existed.
            decodeOrStoreSavedBitmap(null, null)
        } catch (ioe: IOException) {
            ioe.printStackTrace()
            LogUtil.e(TAG, "initCamera " + ioe)
            finish()
        } catch (e: RuntimeException) {
            e.printStackTrace()
            LogUtil.e(TAG, "initCamera " + e)
            finish()
        }

    }

    /**
     * Without a handler, result replaces the saved one; a null result clears it. With a handler,
     * the newest non-null result is sent as decode_succeeded and the slot is cleared. From
     * initCamera, (null, null) sends only a result saved earlier.
     */
    private fun decodeOrStoreSavedBitmap(bitmap: Bitmap?, result: Result?) {
        // Bitmap isn't used
        if (handler == null) {
            savedResultToShow = result
        } else {
            if (result != null) {
                savedResultToShow = result
            }
            if (savedResultToShow != null) {
                val message = Message.obtain(handler, R.id.decode_succeeded, savedResultToShow)
                handler!!.sendMessage(message)
            }
            savedResultToShow = null
        }
    }

    /**
     * The hasSurface check ignores a repeated callback for a surface already in use.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        LogUtil.d(TAG, "surfaceCreated " + holder.surfaceFrame)
        if (!hasSurface) {
            hasSurface = true
            initCamera(holder)
        }
    }

    /**
     * The camera is not closed here; onPause does that.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        hasSurface = false
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

    }

    /**
     * Returns the capture handler, which is null while paused.
     */
    fun getHandler(): Handler? {
        return handler
    }

    fun drawViewfinder() {
        scanView!!.drawViewfinder()

    }
    /**
     * A barcode bitmap, when present, triggers vibration and point overlays. The preview is then
     * stopped, and it resumes only through CAMERA_RESTART or a new resume. QR_CONNECT_TIMEOUT is
     * rearmed for every result.
     */
    fun handleDecode(rawResult:Result, barcode:Bitmap?, scaleFactor:Float) {
        if (barcode != null) {
            playBeepSoundAndVibrate()
            drawResultPoints(barcode, scaleFactor, rawResult)
            scanView!!.drawResultBitmap(barcode)
        }

        cameraManager?.stopPreview()

        val scannedText = rawResult.text
        val result = ResultParser.parseResult(rawResult)
        val type = result.type

        LogHelper.d(TAG, "scanned msg is: <" + scannedText + "> type is:<" + type + ">")

        // The text branch needs a logged-in user and a match of 13 digits, then 10 digits or
        // uppercase letters, then a colon. For example, "1234567890123ABCDE12345:x" matches.
        if (type === ParsedResultType.URI) {
            var uri = Uri.parse(scannedText)
            tryStartSession(uri, rawResult, type)

        } else if(type === ParsedResultType.TEXT && scannedText != null && LsfWrapper.isUserLogin(this) && Pattern.matches("^[0-9]{13}[0-9A-Z]{10}:.*", scannedText)) {
            // 扫描二维码登录
            loginWithQrCode(scannedText)

        } else {
            showFailGui(rawResult, type)
        }

        mHandler.removeMessages(QR_CONNECT_TIMEOUT)
        // DEFAULT_TIMEOUT is 45 * 1000, giving a 45000 ms delay.
        mHandler.sendEmptyMessageDelayed(QR_CONNECT_TIMEOUT, DEFAULT_TIMEOUT.toLong())

    }

    private fun loginWithQrCode(qrcode: String) {

        // On success only a toast is shown and the preview stays stopped. On failure
        // CAMERA_RESTART is posted after SHORT_TIMEOUT*2, which is 2000 ms.
        LenovoIDApi.loginByQrScan(this, qrcode) { success, resultList ->
            if (success) {  //success
                ToastUtil.showMessage(this, R.string.login_success)

            } else { //failed
                ToastUtil.showMessage(this, R.string.login_fail)
                mHandler.removeMessages(CAMERA_RESTART)
                mHandler.sendEmptyMessageDelayed(CAMERA_RESTART, SHORT_TIMEOUT*2.toLong())
                LogUtil.w(TAG, "loginWithQrCode error $resultList")
            }
        }

    }

    private fun tryStartSession(uri: Uri?, rawResult: Result, type: ParsedResultType) {
        if (uri != null && uri.isHierarchical) {
            if (uri.scheme == "lesync") {
                V5TraceEx.performanceEventC("scanCode", "oldScan", null, null, null, null, "2", null, null,
                        (System.currentTimeMillis() - scanStartPoint).toString())
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = uri
                    startActivity(intent)
                } catch (e: Exception) {
                    LogUtil.e(TAG, "$uri open failed $e")
                }
                return
            }
            PTSession.transferId = uri.getQueryParameter(TRANSFERID)
            if (TextUtil.isNullOrEmptyWithoutTrim(PTSession.transferId)) {
                showFailGui(rawResult, type)
            } else {
                PTSession.deputy.handle {
                    if (InterConfig.hasConfig()) {
                        showChooseGui(rawResult, type)
                    } else {
                        InterConfig.syncFetch()
                        if (InterConfig.hasConfig()) {
                            showChooseGui(rawResult, type)
                        } else {
                            showFailGui(rawResult, type)
                        }
                    }
                }
            }
        } else {
            showFailGui(rawResult, type)
        }
    }

    /**
     * Reports BARCODE_SCANNED. If that returns true, result "1" is tracked and the chooser opens
     * while this activity finishes; otherwise the fail panel is shown. UI steps go through
     * runOnUiThread.
     */
    private fun showChooseGui(rawResult: Result, type: ParsedResultType) {
        PTSession.deputy.handle {
            if (InterStatus.report(InterStatus.StatusType.BARCODE_SCANNED)) {
                V5TraceEx.performanceEventC("scanCode", "oldScan", null, null, null, null, "1", null, null,
                        (System.currentTimeMillis() - scanStartPoint).toString())
                runOnUiThread {
                    val intent = Intent().setClass(this@PTCaptureActivity,
                            PTChooserActivity::class.java)
                    startActivity(intent)
                    finish()
                }
            } else {
                runOnUiThread {
                    showFailGui(rawResult, type)
                }
            }
        }
    }

    /**
     * Tracks result "3". A ViewStub inflates only once, so otherResult caches the inflated panel
     * and later failures reuse it. The copy status label stays invisible until copyResult sets it.
     */
    private fun showFailGui(rawResult: Result, type: ParsedResultType) {
        V5TraceEx.performanceEventC("scanCode", "oldScan", null, null, null, null, "3", null, null,
                (System.currentTimeMillis() - scanStartPoint).toString())
        runOnUiThread {
            findViewById<View>(R.id.qrcode_hint_tv)?.visibility = View.GONE
            otherResult = otherResult ?: (findViewById<View>(R.id.scanner_capture_other_result_stub) as ViewStub).inflate()
            otherResult?.findViewById<TextView>(R.id.scanner_capture_result_content_title)
                    ?.text = resources.getString(R.string.scanner_other_result_type_text)
            otherResult?.findViewById<TextView>(R.id.scanner_capture_result_content_str)
                    ?.text = rawResult.text
            otherResult?.findViewById<TextView>(R.id.scanner_capture_result_btn)
                    ?.setOnClickListener {
                        copyResult(rawResult.text)
                    }
            otherResult?.findViewById<TextView>(R.id.scanner_capture_result_op_result_btn)?.visibility = View.INVISIBLE
        }
    }

    /**
     * A missing clipboard service or null or empty text shows the failure label instead of
     * copying.
     */
    private fun copyResult(text: String?) {
        val clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        if (null != clipboardManager && !text.isNullOrEmpty()) {
            val clipData = ClipData.newPlainText("Share", text)
            clipboardManager.setPrimaryClip(clipData)
            otherResult?.findViewById<TextView>(R.id.scanner_capture_result_op_result_btn)?.apply {
                setText(R.string.scanner_other_result_op_btn)
                visibility = View.VISIBLE
            }
        } else {
            otherResult?.findViewById<TextView>(R.id.scanner_capture_result_op_result_btn)?.apply {
                setText(resources.getString(R.string.scanner_other_result_op_btn_failed))
                visibility = View.VISIBLE
            }
        }
    }

    /**
     * Superimpose a line for 1D or dots for 2D to highlight the key features of
     * the barcode.

     * @param barcode
     * *          A bitmap of the captured image.
     * *
     * @param rawResult
     * *          The decoded results which contains the points to draw.
     */
    private fun drawResultPoints(barcode: Bitmap, scaleFactor: Float, rawResult: Result) {
        // Points are multiplied by scaleFactor, so (50, 20) with scale 0.5 is drawn at (25, 10).
        // Two points draw a 4px line. Four points on UPC_A or EAN_13 draw two lines at the paint's
        // default stroke width. Other cases draw 10px dots, skipping null points.
        val points = rawResult.resultPoints
        if (points != null && points.size > 0) {
            val canvas = Canvas(barcode)
            val paint = Paint()
            paint.color = resources.getColor(R.color.cardview_dark_background)
            if (points.size == 2) {
                paint.strokeWidth = 4.0f
                drawLine(canvas, paint, points[0], points[1], scaleFactor)
            } else if (points.size == 4 && (rawResult.barcodeFormat === BarcodeFormat.UPC_A || rawResult.barcodeFormat === BarcodeFormat.EAN_13)) {
                // Hacky special case -- draw two lines, for the barcode and
                // metadata
                drawLine(canvas, paint, points[0], points[1], scaleFactor)
                drawLine(canvas, paint, points[2], points[3], scaleFactor)
            } else {
                paint.strokeWidth = 10.0f
                for (point in points) {
                    if (point != null) {
                        canvas.drawPoint(scaleFactor * point.x, scaleFactor
                                * point.y, paint)
                    }
                }
            }
        }
    }

    /**
     * Vibrates for VIBRATE_DURATION, which is 200 ms.
     */
    private fun playBeepSoundAndVibrate() {
        if (vibrate) {
            val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            vibrator.vibrate(VIBRATE_DURATION)
        }
    }

    /**
     * Dismisses the connecting dialog if one is showing.
     */
    private fun showWifiConnectFailDialog(reason: String?) {

        mDialog_connecting?.dismiss()

    }


    companion object {

        val TAG = PTCaptureActivity::class.java.simpleName

        /**
         * What codes handled by mHandler; they must stay distinct from one another.
         */
        val QR_CONNECT_TIMEOUT = 1

        val CAMERA_RESET_TIMEOUT = 2
        val CAMERA_RESTART = 3

        /**
         * Query parameter read from scanned URIs into PTSession.transferId.
         */
        private val TRANSFERID = "transferid"

        /**
         * Milliseconds; doubled to 2000 for the camera restart after a failed login.
         */
        val SHORT_TIMEOUT = 1000

        val DEFAULT_TIMEOUT = 45 * 1000

        /**
         * Vibration length in milliseconds.
         */
        private val VIBRATE_DURATION = 200L


        /**
         * Bundle keys for pageStart and scanStartPoint, written in onSaveInstanceState and read in
         * onCreate.
         */
        private val ARG_PAGE_START = "PAGE_START"
        private val ARG_SCAN_START_POINT = "SCAN_START_POINT"

        /**
         * Draws the scaled segment only when both points are non-null.
         */
        private fun drawLine(canvas: Canvas, paint: Paint, a: ResultPoint?, b: ResultPoint?, scaleFactor: Float) {
            if (a != null && b != null) {
                canvas.drawLine(scaleFactor * a.x, scaleFactor * a.y, scaleFactor * b.x, scaleFactor * b.y, paint)
            }
        }
    }


}
