/*
 * Draws the scanning overlay above a camera preview, using the framing rectangles from
 * cameraManager. While no result bitmap is set, onDraw dims the area outside the frame, strokes
 * rounded corner marks, blinks a center crosshair and plots candidate points. It then reschedules
 * itself for the frame region only. Points arrive through addPossibleResultPoint into a list that
 * onDraw swaps out on each pass, and both sides lock that list object. drawResultBitmap switches
 * to showing a decoded image in the frame, and drawViewfinder recycles it and returns to live
 * scanning.
 */
package com.lenovo.leos.cloud.biz.trans.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import com.google.zxing.ResultPoint
import com.lenovo.leos.cloud.biz.trans.camera.CameraManager
import com.lenovo.leos.cloud.sync.R

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder corners
 * and partial transparency outside them, as well as a blinking crosshair and result
 * points.
 *
 */
class ScannerView(context: Context, attrs: AttributeSet) : View(context, attrs) {
    /**
     * Stroke width of the corner marks and radius of their rounded bends, in pixels.
     */
    private var radius = 10

    private val paint = Paint()
    private val maskColor = resources.getColor(R.color.viewfinder_mask)
    private val resultColor = resources.getColor(R.color.result_view)
    private val frameColor = resources.getColor(R.color.viewfinder_frame)
    private val laserColor = resources.getColor(R.color.qrcode_green_lighter)
    private val cornerColor = resources.getColor(R.color.vibeui_qrcode_color)
    private val resultPointColor = resources.getColor(R.color.possible_result_points)
    private var scannerAlpha: Int = 0
    /**
     * Points gathered since the last draw; onDraw replaces this with a fresh list each time it is
     * non-empty.
     */
    private var possibleResultPoints: MutableList<ResultPoint> = ArrayList(5)
    /**
     * Points shown in the previous draw, redrawn once smaller and fainter, then dropped.
     */
    private var lastPossibleResultPoints: MutableList<ResultPoint>? = null

    var cameraManager: CameraManager? = null

    private val mPath: Path = Path()

    var adjustHeadHi = 0

    @SuppressLint("DrawAllocation")
    public override fun onDraw(canvas: Canvas) {
        // Nothing is drawn until cameraManager is set and both framing rectangles are available.
        val frame = cameraManager?.framingRect ?: return
        val previewFrame = cameraManager?.framingRectInPreview ?: return

        val myFrame = Rect(frame)
        val width = canvas.width
        val height = canvas.height


        // Draw the exterior (i.e. outside the framing rect) darkened
        paint.color = if (resultBitmap != null) resultColor else maskColor

        // Four bands surround the frame, and the +1 leaves the frame's right and bottom edge
        // pixels uncovered.
        canvas.drawRect(0f, 0f, width.toFloat(), myFrame.top.toFloat(), paint)
        canvas.drawRect(0f, myFrame.top.toFloat(), myFrame.left.toFloat(), (myFrame.bottom + 1).toFloat(), paint)
        canvas.drawRect((myFrame.right + 1).toFloat(), myFrame.top.toFloat(), width.toFloat(), (myFrame.bottom + 1).toFloat(), paint)
        canvas.drawRect(0f, (myFrame.bottom + 1).toFloat(), width.toFloat(), height.toFloat(), paint)

        val shownBitmap = resultBitmap
        if (shownBitmap != null) {
            // Draw the opaque result bitmap over the scanning rectangle
            paint.alpha = OPAQUE
            canvas.drawBitmap(shownBitmap, null, frame, paint)
        }

        if (resultBitmap == null) {

            // 畫四個角落的圖示
            paint.color = cornerColor
            paint.strokeCap = Paint.Cap.ROUND

            paint.style = Paint.Style.STROKE
            paint.strokeWidth = radius.toFloat()
            mPath.reset()
            // Each corner mark is a 40 px straight run, a quarter arc and another straight run.
            // With radius 10 the top-left mark reaches 50 px down and 50 px right of the corner.
            mPath.moveTo(myFrame.left.toFloat(), (myFrame.top + radius + 40).toFloat())
            mPath.lineTo(myFrame.left.toFloat(), (myFrame.top + radius).toFloat())
            mPath.addArc(myFrame.left.toFloat(), myFrame.top.toFloat(), myFrame.left + radius * 2.toFloat(), myFrame.top + radius * 2.toFloat(), 180f, 90f)
            mPath.lineTo((myFrame.left + radius + 40).toFloat(), myFrame.top.toFloat())
            canvas.drawPath(mPath, paint)

            mPath.reset()
            mPath.moveTo((myFrame.right - radius - 40).toFloat(), myFrame.top.toFloat())
            mPath.lineTo((myFrame.right - radius).toFloat(), myFrame.top.toFloat())
            mPath.addArc((myFrame.right - radius * 2).toFloat(), myFrame.top.toFloat(), myFrame.right.toFloat(),
                    (myFrame.top + radius * 2).toFloat(), 270f, 90f)
            mPath.lineTo(myFrame.right.toFloat(), (myFrame.top + radius + 40).toFloat())
            canvas.drawPath(mPath, paint)

            mPath.reset()
            mPath.moveTo(myFrame.left.toFloat(), (myFrame.bottom - radius - 40).toFloat())
            mPath.lineTo(myFrame.left.toFloat(), (myFrame.bottom - radius).toFloat())
            mPath.addArc(myFrame.left.toFloat(), myFrame.bottom - radius * 2.toFloat(), myFrame.left + radius * 2.toFloat(), myFrame.bottom.toFloat(), 180f, -90f)
            mPath.lineTo((myFrame.left + radius + 40).toFloat(), myFrame.bottom.toFloat())
            canvas.drawPath(mPath, paint)

            mPath.reset()
            mPath.moveTo((myFrame.right - radius - 40).toFloat(), myFrame.bottom.toFloat())
            mPath.lineTo((myFrame.right - radius).toFloat(), myFrame.bottom.toFloat())
            mPath.addArc((myFrame.right - radius * 2.toFloat()), myFrame.bottom.toFloat() - radius * 2, myFrame.right.toFloat(), myFrame.bottom.toFloat(),
                    90f, -90f)
            mPath.lineTo(myFrame.right.toFloat(), (myFrame.bottom - radius - 40).toFloat())
            canvas.drawPath(mPath, paint)

            // Reset drops the stroke style and width, so the crosshair rectangles below are
            // filled.
            paint.reset()

            // 畫出中間小十字型
            paint.color = cornerColor
            paint.alpha = SCANNER_ALPHA[scannerAlpha]
            // The crosshair is two 80 by 2 px bars crossing at the frame center.
            val x = myFrame.width() / 2 + myFrame.left
            val y = myFrame.height() / 2 + myFrame.top
            canvas.drawRect((x - 40).toFloat(), (y - 1).toFloat(), (x + 40).toFloat(), (y + 1).toFloat(), paint)
            canvas.drawRect((x - 1).toFloat(), (y - 40).toFloat(), (x + 1).toFloat(), (y + 40).toFloat(), paint)

            // The counter advances on every draw and the alpha index steps on every third one. At
            // the 400 ms repaint rate, the crosshair changes opacity about every 1.2 s, and the
            // counter returns to 0 once its old value reaches 100.
            var tt = scannerLineOffset++
            if (tt < 100) {
                if (scannerLineOffset % 3 == 0) {
                    scannerAlpha = (scannerAlpha + 1) % SCANNER_ALPHA.size
                }
            } else {
                scannerLineOffset = 0
            }

            // Maps preview coordinates onto the on-screen frame: a 600 px wide frame over a 300 px
            // preview gives scaleX 2, so a point at x 10 is drawn at frame.left + 20.
            val scaleX = myFrame.width().toFloat() / previewFrame.width()
            val scaleY = myFrame.height().toFloat() / previewFrame.height()

            val currentPossible = possibleResultPoints
            val currentLast = lastPossibleResultPoints
            val frameLeft = frame.left
            val frameTop = frame.top
            if (currentPossible.isEmpty()) {
                lastPossibleResultPoints = null
            } else {
                // The collecting list is swapped for a new one, so points added from now on go to
                // the next draw, and the current ones become the faded set.
                possibleResultPoints = ArrayList(5)
                lastPossibleResultPoints = currentPossible
                paint.alpha = CURRENT_POINT_OPACITY
                paint.color = resultPointColor
                // addPossibleResultPoint locks the same list object, so this iteration does not
                // overlap an add to it.
                synchronized(currentPossible) {
                    for (point in currentPossible) {
                        canvas.drawCircle(
                            (frameLeft + (point.x * scaleX).toInt()).toFloat(),
                            (frameTop + (point.y * scaleY).toInt()).toFloat(),
                            POINT_SIZE.toFloat(),
                            paint
                        )
                    }
                }
            }
            if (currentLast != null) {
                // Previous points use half opacity (0xA0 / 2 = 80) and half the dot size.
                paint.alpha = CURRENT_POINT_OPACITY / 2
                paint.color = resultPointColor
                synchronized(currentLast) {
                    val radius = POINT_SIZE / 2.0f
                    for (point in currentLast) {
                        canvas.drawCircle(
                            (frameLeft + (point.x * scaleX).toInt()).toFloat(),
                            (frameTop + (point.y * scaleY).toInt()).toFloat(),
                            radius,
                            paint
                        )
                    }
                }
            }

            // Request another update at the animation interval, but don't repaint the entire viewfinder mask.
            postInvalidateDelayed(
                ANIMATION_DELAY,
                frame.left,
                frame.top,
                frame.right,
                frame.bottom)

        }
    }

    /**
     * Draw counter that drives the crosshair blink; the stepping is done in onDraw.
     */
    private var scannerLineOffset = 0

    fun drawViewfinder() {
        // Recycles the result image, so a bitmap passed to drawResultBitmap must not be used
        // elsewhere afterwards. invalidate here is the UI-thread variant.
        val resultBitmap = this.resultBitmap
        if (resultBitmap != null) {
            resultBitmap.recycle()
        }
        this.resultBitmap = null
        invalidate()
    }

    /**
     * Draw a bitmap with the result points highlighted instead of the live scanning display.
     *
     * @param barcode An image of the decoded barcode.
     */
    fun drawResultBitmap(barcode: Bitmap) {
        // postInvalidate lets this be called off the UI thread; the bitmap is drawn scaled into
        // the framing rectangle.
        resultBitmap = barcode
        postInvalidate()
    }

    fun addPossibleResultPoint(point: ResultPoint) {
        val points = possibleResultPoints
        synchronized(points) {
            points.add(point)
            val size = points.size
            // Once the list passes 20 entries, the oldest are cut so that 10 remain: at 21
            // entries, subList(0, 11) is cleared.
            if (size > MAX_RESULT_POINTS) {
                // trim it
                points.subList(0, size - MAX_RESULT_POINTS / 2).clear()
            }
        }
    }

    companion object {

        private const val TAG = "ViewfinderView"
        /**
         * Delay in milliseconds between animation repaints.
         */
        private const val ANIMATION_DELAY = 400L
        private const val OPAQUE = 0xFF

        /**
         * Alpha values cycled through for the crosshair blinking effect.
         */
        private val SCANNER_ALPHA = intArrayOf(0, 64, 128, 192, 255, 192, 128, 64)

    }

    /**
     * Alpha for points from the current draw, out of 255.
     */
    private val CURRENT_POINT_OPACITY = 0xA0
    private val MAX_RESULT_POINTS = 20
    private val POINT_SIZE = 6
    /**
     * While this is non-null, onDraw tints the mask with resultColor, draws this image and skips
     * the corners, crosshair, points and repaint scheduling.
     */
    private var resultBitmap: Bitmap? = null


}
