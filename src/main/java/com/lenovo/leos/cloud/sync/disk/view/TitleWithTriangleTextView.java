package com.lenovo.leos.cloud.sync.disk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The cloud-disk title: the folder name followed by a small down-pointing triangle telling
 * that a tap opens the folder path.
 */
public class TitleWithTriangleTextView extends TextView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final int triangleSize;

    public TitleWithTriangleTextView(Context context) {
        this(context, null);
    }

    public TitleWithTriangleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        triangleSize = (int) (8 * context.getResources().getDisplayMetrics().density);
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight() + triangleSize * 2, getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(getCurrentTextColor());
        float textWidth = getPaint().measureText(getText().toString());
        float left = Math.min(getPaddingLeft() + textWidth + triangleSize / 2f, getWidth() - triangleSize * 1.5f);
        float top = getHeight() / 2f - triangleSize / 4f;
        path.reset();
        path.moveTo(left, top);
        path.lineTo(left + triangleSize, top);
        path.lineTo(left + triangleSize / 2f, top + triangleSize / 2f);
        path.close();
        canvas.drawPath(path, paint);
    }
}
