package com.lenovo.leos.cloud.sync.common.compnent.v4;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

/**
 * A frame drawn as a rounded border whose top edge is broken by a title, around a task row's
 * status. The title is set by the list as the row is bound.
 */
public class TitleBorderLayout extends FrameLayout {

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF border = new RectF();
    private final float radius;
    private final float gap;
    private String title;

    public TitleBorderLayout(Context context) {
        this(context, null);
    }

    public TitleBorderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.GRAY);
        borderPaint.setStrokeWidth(dp(1));
        titlePaint.setColor(Color.DKGRAY);
        titlePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
        radius = dp(4);
        gap = dp(4);
        int pad = (int) (titlePaint.getTextSize() + dp(4));
        setPadding(pad / 2, pad, pad / 2, pad / 2);
    }

    public void setTitle(String title) {
        this.title = title;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = borderPaint.getStrokeWidth() / 2;
        float top = titlePaint.getTextSize() / 2;
        border.set(half, top, getWidth() - half, getHeight() - half);
        if (title == null || title.length() == 0) {
            canvas.drawRoundRect(border, radius, radius, borderPaint);
            return;
        }
        float textStart = radius + gap * 2;
        float textWidth = titlePaint.measureText(title);
        // The border is drawn around the title's place, leaving the top edge open behind it.
        canvas.save();
        canvas.clipOutRect(textStart - gap, 0, textStart + textWidth + gap, top + half * 2 + 1);
        canvas.drawRoundRect(border, radius, radius, borderPaint);
        canvas.restore();
        canvas.drawText(title, textStart, top - (titlePaint.ascent() + titlePaint.descent()) / 2, titlePaint);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
