package com.lenovo.leos.cloud.sync.common.compnent.v4;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

import com.lenovo.leos.cloud.sync.R;

/**
 * A frame drawn around its content with a title set into the top edge, the edge broken where the
 * title stands (a task's row in the task list). titlePosition is the title's distance from the
 * left edge.
 */
public class TitleBorderLayout extends FrameLayout {
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String title;
    private float titlePosition;
    private float borderSize;

    public TitleBorderLayout(Context context) {
        this(context, null);
    }

    public TitleBorderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitleBorderLayout);
        title = a.getString(R.styleable.TitleBorderLayout_title);
        textPaint.setTextSize(a.getDimension(R.styleable.TitleBorderLayout_titleTextSize,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics())));
        textPaint.setColor(a.getColor(R.styleable.TitleBorderLayout_titleTextColor, 0xFF666666));
        titlePosition = a.getDimension(R.styleable.TitleBorderLayout_titlePosition, 16 * density);
        borderSize = a.getDimension(R.styleable.TitleBorderLayout_borderSize, density);
        borderPaint.setColor(a.getColor(R.styleable.TitleBorderLayout_borderColor, 0xFFDDDDDD));
        a.recycle();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderSize);
        setWillNotDraw(false);
    }

    public void setTitle(String title) {
        this.title = title;
        invalidate();
    }

    public String getTitle() {
        return title;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = borderSize / 2;
        float textHeight = textPaint.getTextSize();
        float top = textHeight / 2;
        float right = getWidth() - half;
        float bottom = getHeight() - half;
        if (title == null || title.length() == 0) {
            canvas.drawRect(half, top, right, bottom, borderPaint);
            return;
        }
        float gap = textHeight / 3;
        float textStart = Math.min(titlePosition, Math.max(half, right - textPaint.measureText(title) - 2 * gap));
        float textEnd = textStart + textPaint.measureText(title) + 2 * gap;
        canvas.drawLine(half, top, textStart, top, borderPaint);
        canvas.drawLine(Math.min(textEnd, right), top, right, top, borderPaint);
        canvas.drawLine(right, top, right, bottom, borderPaint);
        canvas.drawLine(right, bottom, half, bottom, borderPaint);
        canvas.drawLine(half, bottom, half, top, borderPaint);
        canvas.drawText(title, textStart + gap, textHeight * 0.85f, textPaint);
    }
}
