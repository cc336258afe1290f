/*
 * A view that paints four solid white corner fills with rounded inner edges, so that content
 * framed beneath it appears to have rounded corners. The radius is 7 dp, turned into pixels when
 * the view is built. On each draw, every corner path starts at the view's corner and runs a short
 * way along an edge. It then follows a 90-degree arc that fits a square twice the radius wide and
 * heads back to the corner. Sizes come from getWidth and getHeight at draw time, so the shape
 * follows the laid-out size.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lenovo.leos.cloud.sync.R;

public class TimeForeground extends View {


    private Context context;
    Paint paint;
    int corner;
    public TimeForeground(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    public TimeForeground(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public TimeForeground(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TimeForeground(Context context) {
        super(context);
        initView(context);
    }


    /**
     * Every constructor calls this; the stored context is used later to look up the fill colour.
     */
    public void initView(Context context){
        corner = dip2px(context,7);
        this.context = context;

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Paint and paths are rebuilt on every draw.
        paint = new Paint();
        paint.setAntiAlias(true);// 抗锯齿
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(context.getResources().getColor(R.color.white));

        Path roundLeftTop = new Path();
        roundLeftTop.moveTo(0,0);
        roundLeftTop.lineTo(0,corner/2);
        // 在矩形边框内作扇形
        int left, top, right, bottom, startAngle, sweepAngle;
        left = 0;
        top = 0;
        right = corner*2;
        bottom = corner*2;
        // Angles are in degrees, clockwise from the positive x axis because y grows downward: 180
        // to 270 runs from (0, corner) on the left edge up to (corner, 0) on the top edge.
        startAngle = 180;
        sweepAngle = 90;
        roundLeftTop.arcTo(new RectF(left, top, right, bottom), startAngle, sweepAngle);
        //回到原点
        roundLeftTop.lineTo(0, 0);
        // 封闭此多边形
        roundLeftTop.close();
        canvas.drawPath(roundLeftTop, paint);



        Path roundRightTop = new Path();
        roundRightTop.moveTo(getWidth(),0);
        roundRightTop.lineTo(getWidth()-corner/2,0);

        right = getWidth();
        top = 0;
        left = getWidth()-corner*2;
        bottom = corner*2;
        startAngle = 270;
        sweepAngle = 90;
        roundRightTop.arcTo(new RectF(left, top, right, bottom), startAngle, sweepAngle);

        roundRightTop.lineTo(getWidth(), 0);
        roundRightTop.close();
        canvas.drawPath(roundRightTop, paint);

        // The two bottom paths are not closed explicitly, but a filled path is drawn as if closed,
        // so they fill the same way as the top ones.
        Path roundLeftBottom = new Path();
        roundLeftBottom.moveTo(0,getHeight());
        // 左下角
        roundLeftBottom.lineTo(corner/2,getHeight());
        left = 0;
        top = getHeight()-corner*2;
        right = corner*2;
        bottom = getHeight();
        startAngle = 90;
        sweepAngle = 90;
        roundLeftBottom.arcTo(new RectF(left, top, right, bottom), startAngle, sweepAngle);
        roundLeftBottom.lineTo(0,getHeight());
        canvas.drawPath(roundLeftBottom, paint);


        Path roundRightBottom = new Path();
        roundRightBottom.moveTo(getWidth(),getHeight());
        // 右下角
        roundRightBottom.lineTo(getWidth(),getHeight()-corner/2);
        left = getWidth()-corner*2;
        top = getHeight()-corner*2;
        right = getWidth();
        bottom = getHeight();
        startAngle = 0;
        sweepAngle = 90;
        roundRightBottom.arcTo(new RectF(left, top, right, bottom), startAngle, sweepAngle);

        roundRightBottom.lineTo(getWidth(), getHeight());
        canvas.drawPath(roundRightBottom, paint);


        super.onDraw(canvas);
    }
    /**
     * 把dp转化成px
     */
    public  int dip2px(Context context, float dpValue) {
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 7 dp at density 2.75
        // gives 19.25 + 0.5, which truncates to 19.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
