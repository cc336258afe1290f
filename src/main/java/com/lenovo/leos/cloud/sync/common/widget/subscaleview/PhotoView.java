package com.lenovo.leos.cloud.sync.common.widget.subscaleview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * A photo that fits the view and can be zoomed by pinching or double-tapping (up to the maximum
 * scale) and moved while zoomed. A cover bitmap (a play mark for videos) can be drawn in the middle.
 */
public class PhotoView extends AppCompatImageView {
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    private final Matrix matrix = new Matrix();
    private final float[] values = new float[9];
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private float maxScale = 2f;
    private boolean zoomEnabled = true;
    private Bitmap coverBitmap;
    private ImageSource source;
    private ValueAnimator animator;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scaleBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (currentScale() <= fitScale() + 0.001f) {
                    return false;
                }
                matrix.postTranslate(-dx, -dy);
                keepInBounds();
                setImageMatrix(matrix);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!zoomEnabled) {
                    return false;
                }
                if (currentScale() > fitScale() + 0.001f) {
                    animateTo(fitMatrix(0, 0, 0, 0), 200);
                } else {
                    scaleBy(Math.min(DOUBLE_TAP_SCALE, maxScale), e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }
        });
    }

    public void setImage(ImageSource imageSource) {
        ImageSource old = source;
        source = imageSource;
        super.setImageBitmap(imageSource.getBitmap());
        if (old != null && !old.isCached() && old.getBitmap() != imageSource.getBitmap()) {
            old.getBitmap().recycle();
        }
        resetToFit();
    }

    public float getMaxScale() {
        return maxScale;
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    public void setZoomEnabled(boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
        if (!zoomEnabled) {
            resetToFit();
        }
    }

    public void setCoverBitmap(Bitmap coverBitmap) {
        this.coverBitmap = coverBitmap;
        invalidate();
    }

    /**
     * Fits the photo into the view less the given padding, centred, sliding there in duration ms.
     */
    public void zoomToCenterWithPadding(int left, int top, int right, int bottom, int duration) {
        animateTo(fitMatrix(left, top, right, bottom), duration);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetToFit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = gestureDetector.onTouchEvent(event);
        if (zoomEnabled) {
            handled |= scaleDetector.onTouchEvent(event);
        }
        return handled || super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap cover = coverBitmap;
        if (cover != null && !cover.isRecycled()) {
            canvas.drawBitmap(cover, (getWidth() - cover.getWidth()) / 2f, (getHeight() - cover.getHeight()) / 2f, null);
        }
    }

    private void resetToFit() {
        if (animator != null) {
            animator.cancel();
        }
        matrix.set(fitMatrix(0, 0, 0, 0));
        setImageMatrix(matrix);
    }

    private Matrix fitMatrix(int left, int top, int right, int bottom) {
        Matrix m = new Matrix();
        if (getDrawable() == null || getWidth() == 0 || getHeight() == 0) {
            return m;
        }
        RectF src = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        RectF dst = new RectF(left, top, Math.max(left + 1, getWidth() - right), Math.max(top + 1, getHeight() - bottom));
        m.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        return m;
    }

    private float fitScale() {
        fitMatrix(0, 0, 0, 0).getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private float currentScale() {
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private void scaleBy(float factor, float focusX, float focusY) {
        float fit = fitScale();
        float target = Math.max(fit, Math.min(fit * maxScale, currentScale() * factor));
        float applied = target / currentScale();
        matrix.postScale(applied, applied, focusX, focusY);
        keepInBounds();
        setImageMatrix(matrix);
    }

    private void keepInBounds() {
        if (getDrawable() == null) {
            return;
        }
        RectF rect = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        matrix.mapRect(rect);
        float dx = 0;
        float dy = 0;
        if (rect.width() <= getWidth()) {
            dx = (getWidth() - rect.width()) / 2 - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < getWidth()) {
            dx = getWidth() - rect.right;
        }
        if (rect.height() <= getHeight()) {
            dy = (getHeight() - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < getHeight()) {
            dy = getHeight() - rect.bottom;
        }
        matrix.postTranslate(dx, dy);
    }

    private void animateTo(final Matrix target, int duration) {
        if (animator != null) {
            animator.cancel();
        }
        final float[] from = new float[9];
        final float[] to = new float[9];
        matrix.getValues(from);
        target.getValues(to);
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(Math.max(0, duration));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) animation.getAnimatedValue();
                float[] v = new float[9];
                for (int i = 0; i < 9; i++) {
                    v[i] = from[i] + (to[i] - from[i]) * f;
                }
                matrix.setValues(v);
                setImageMatrix(matrix);
            }
        });
        animator.start();
    }
}
