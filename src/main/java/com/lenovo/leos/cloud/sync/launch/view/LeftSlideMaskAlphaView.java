/*
 * Full-size view that, on API 14 and up, fills its canvas with black whose alpha falls as the
 * slider opens.
 */
package com.lenovo.leos.cloud.sync.launch.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class LeftSlideMaskAlphaView extends View {

    private Paint mFadePaint = new Paint();

    public LeftSlideMaskAlphaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            canvas.save();
            mFadePaint = new Paint();
            // Alpha is |1 - percentOpen| times 255: closed gives 255, half open (0.5) gives 127,
            // and fully open gives 0.
            int v = (int) (Math.abs(1 - LeTabHost.getPercentOpen()) * 0xff);
            mFadePaint.setColor(Color.argb(v, 0, 0, 0));
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), mFadePaint);
            super.dispatchDraw(canvas);
            canvas.restore();
        } else {
            super.dispatchDraw(canvas);
        }
    }

}
