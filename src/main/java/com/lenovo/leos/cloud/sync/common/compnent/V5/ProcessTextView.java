/*
 * A text view whose layer-drawable background shows progress: on each draw, the first layer's
 * bounds are set to the current percentage of the view's width before the text is drawn.
 * setProcess stores the percentage and turns the effect back on, setEnableProcess switches it, and
 * both request a redraw. Backgrounds that are not layer drawables are drawn unchanged.
 */
package com.lenovo.leos.cloud.sync.common.compnent.V5;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class ProcessTextView extends AppCompatTextView {

    private int currentX = 0;

    private boolean enableProcess = true;

    public ProcessTextView(Context context) {
        super(context);
        initView();
    }

    public ProcessTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public ProcessTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
    }

    /**
     * The value is a percentage; for example, 40 on a view 300 pixels wide gives a first layer 120
     * pixels wide. Values outside 0 to 100 are not clamped.
     */
    public void setProcess(int x) {
        enableProcess = true;
        currentX = x;
        invalidate();
    }

    public void setEnableProcess(boolean enableProcess) {
        this.enableProcess = enableProcess;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getBackground();
        if (enableProcess && drawable != null && (drawable instanceof LayerDrawable)) {
            // First layer is stretched to the current progress percentage of the width
            Drawable clipDrawable = ((LayerDrawable) drawable).getDrawable(0);
            clipDrawable.setBounds(0, 0, (int) ((currentX / 100.0f) * getWidth()), getHeight());
        }
        super.onDraw(canvas);
    }
}
