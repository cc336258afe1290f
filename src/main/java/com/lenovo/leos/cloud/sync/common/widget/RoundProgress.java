/*
 * Draws a circular progress indicator: a full ring in one color, an arc clockwise from the top in
 * another color sized by progress over max, an optional drawable inside the ring and an optional
 * percentage below it. Attribute values are read once in the constructor, onMeasure sizes the view
 * from the radius and the text metrics, and onDraw recomputes the geometry on every frame.
 * setProgress clamps the value and schedules a redraw through postInvalidate, which Android allows
 * from any thread.
 */
package com.lenovo.leos.cloud.sync.common.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.R;

/**
 * 圆环加载进度view，可以直接显示更新的百分比
 */
public class RoundProgress extends View {
	private static final String TAG = "RoundProgress";
	
	/**
	 * 显示在中间的图片
	 */
	private Drawable midIcon;
	/**
	 * 画圆环和图片用到的矩形
	 */
	RectF ovalRectF = new RectF();
	/**
	 * 圆环的颜色
	 */
	private int roundColor;
	/**
	 * 圆环加载的颜色，旋转覆盖在圆环之上的
	 */
	private int roundProgressColor;
	/**
	 * 画文字的paint
	 */
	private Paint textPaint = new Paint();
	/**
	 * 画圆环的paint
	 */
	private Paint paint = new Paint();
	/**
	 * 进度值的文字大小
	 */
	private float textSize;
	/**
	 * 文字颜色
	 */
	private ColorStateList textColor;
	/**
	 * 圆环的宽度
	 */
	private float roundWidth;
	/**
	 * 圆环的半径
	 */
	private float radius;
	/**
	 * 是否显示进度文字
	 */
	private boolean textIsDisplayable;
	/**
	 * 未指定半径时，从中心距离中减去的偏移量
	 */
	private int bgIconOffset;
	/**
	 * 圆环与下方文字之间的间隔
	 */
	private float drawableSpace;
	private int textLayout = 3;
	private double max;
	private double progress;
	
	/**
	 * x坐标的偏移量
	 */
	private float midIconOffsetX;
	/**
	 * y坐标的偏移量
	 */
	private float midIconOffsetY;
	/**
	 * 画实心还是空心园
	 */
	private int style;
	
	
	/**
	 * Style value that draws the ring as an outline; any other value fills it.
	 */
	public static final int STROKE = 0;

	public RoundProgress(Context context) {
		this(context, null);
	}

	public RoundProgress(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundProgress(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.RoundProgress);
		roundColor = array.getColor(9, Color.parseColor("#CCCCCC"));// 圆环的颜色
		roundProgressColor = array.getColor(10, Color.parseColor("#579DFF"));// 圆环进度的颜色
		ColorStateList textColor = array.getColorStateList(1);// 字体颜色
		textSize = array.getDimensionPixelSize(0, 15);
		roundWidth = array.getDimension(11, 2);// 圆环的宽度
		radius = array.getDimension(8, -1);
		drawableSpace = array.getDimension(3, 0);
		textLayout = array.getInt(14, 3);
		max = array.getInteger(4, 100);// 总进度
		textIsDisplayable = array.getBoolean(13, true);// 是否显示进度文字
		style = array.getInt(12, STROKE);
		midIcon = array.getDrawable(5);
		progress = array.getInt(2, 0);
		midIconOffsetX = array.getDimension(6, 0);
		midIconOffsetY = array.getDimension(7, 0);
		array.recycle();

		// Falls back to green when no text color attribute is given.
		if (null == textColor) {
			this.textColor = ColorStateList.valueOf(Color.GREEN);
		} else {
			this.textColor = textColor;
		}
	}
	
	/**
	 * Loads the drawable by resource id and schedules a redraw so it shows at once.
	 */
	public void setMidDrawable(int id)
	{
		midIcon=this.getContext().getResources().getDrawable(id);
		this.postInvalidate();
	}
	

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int modeType = MeasureSpec.getMode(widthMeasureSpec);
		switch (modeType) {
		case MeasureSpec.AT_MOST:
			LogUtil.d(TAG, "width AT_MOST " + width +" radius "+radius);
			// Width is the larger of the ring diameter and the width of max followed by "%" (a
			// double, so 100 prints as "100.0%"), plus horizontal padding, capped by the parent's
			// size.
			width = (int) Math.min(Math.max(radius * 2, measureText(max+ "%")) + getPaddingLeft() + getPaddingRight(), width);
			break;
		case MeasureSpec.EXACTLY:
			LogUtil.d(TAG, "width EXACTLY " + width + " radius "+radius);
			break;
		case MeasureSpec.UNSPECIFIED:
			LogUtil.d(TAG, "width UNSPECIFIED " + width +" radius "+radius);
			// Same content width as AT_MOST but with no cap from the parent.
			width = (int) Math.max(radius * 2, measureText(max+ "%")) + getPaddingLeft() + getPaddingRight();
			break;
		default:
			LogUtil.d(TAG, "width default " + width+" radius "+radius);
		}

		int height = MeasureSpec.getSize(heightMeasureSpec);
		modeType = MeasureSpec.getMode(heightMeasureSpec);
		switch (modeType) {
		case MeasureSpec.AT_MOST:
			LogUtil.d(TAG, "height AT_MOST " + height +" radius "+radius);
			// Height is the diameter plus vertical padding plus the text band from getExtraHeight,
			// capped by the parent's size.
			height = (int) Math.min(radius * 2 + getPaddingTop() + getPaddingBottom()+getExtraHeight(), height);
			break;
		case MeasureSpec.EXACTLY:
			LogUtil.d(TAG, "height EXACTLY " + height +" radius "+radius);
			break;
		case MeasureSpec.UNSPECIFIED:
			LogUtil.d(TAG, "height UNSPECIFIED " + height +" radius "+radius);
			height = (int) (radius * 2 + getPaddingTop() + getPaddingBottom()) + getExtraHeight();
			break;
		default:
			LogUtil.d(TAG, "height default " + height+" radius "+radius);
		}
		setMeasuredDimension(width, height);
	}
	
	/**
	 * Text band below the ring: the gap plus one line of text height, or zero when the text is
	 * hidden.
	 */
	private int getExtraHeight()
	{
		return textIsDisplayable?((int)(drawableSpace)+measureTextHeight()):0;
	}

	/**
	 * 测量文字宽度
	 * 
	 * @param var
	 * @return
	 */
	private int measureText(String var) {
		if (this.textIsDisplayable) {
			this.textPaint.setStrokeWidth(0);
			this.textPaint.setColor(this.textColor.getDefaultColor());
			this.textPaint.setTextSize(this.textSize);
			this.textPaint.setTypeface(Typeface.DEFAULT);
			return (int) textPaint.measureText(var);
		} else {
			return 0;
		}
	}

	/**
	 * Ascent is negative, so descent minus ascent is the full line height.
	 */
	private int measureTextHeight() {
		if (this.textIsDisplayable) {
			this.textPaint.setStrokeWidth(0);
			this.textPaint.setColor(this.textColor.getDefaultColor());
			this.textPaint.setTextSize(this.textSize);
			this.textPaint.setTypeface(Typeface.DEFAULT);
			Paint.FontMetricsInt fontMetricsInt = textPaint.getFontMetricsInt();
			return fontMetricsInt.descent - fontMetricsInt.ascent;
		} else {
			return 0;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int paddingTop = getPaddingTop();
		int paddingLeft = getPaddingLeft();
		int paddingRight = getPaddingRight();
		float center = (getWidth() - paddingLeft - paddingRight) / 2.0f;// 获取圆心的x坐标
		float realRadius;
		// A given radius is shrunk by the ring width; otherwise the radius follows from half the
		// content width less bgIconOffset.
		if (radius > 0) {
			realRadius = radius - roundWidth;
		} else {
			realRadius = center - bgIconOffset;
		}
		// The bounds are inset by half the stroke width so the stroke, drawn centered on the path,
		// stays within the circle.
		ovalRectF.set(center - realRadius + (roundWidth / 2), paddingTop + (roundWidth / 2), center + realRadius
				- (roundWidth / 2), paddingTop + (2 * realRadius) - (roundWidth / 2));// 用于定义的圆弧的形状大小范围
		paint.setColor(roundColor);// 设置外环颜色
		paint.setStyle(style == STROKE ? Paint.Style.STROKE : Paint.Style.FILL);
		paint.setStrokeWidth(roundWidth);
		paint.setAntiAlias(true);
		paint.setStrokeCap(Paint.Cap.ROUND);
		// A start angle of -90 degrees is 12 o'clock, and the full 360 degree sweep draws the
		// background ring.
		canvas.drawArc(ovalRectF, -90, 360, false, paint);
		
		
		paint.setStrokeWidth(roundWidth);
		paint.setColor(roundProgressColor);
		// Example: progress 25 of max 100 sweeps 90 degrees, a quarter circle clockwise from the
		// top. Negative progress draws no arc.
		if (progress >= 0) {
			canvas.drawArc(ovalRectF, -90, 360 * ((float) progress / (float) max), false, paint); 
		}

		// The icon is drawn only in stroke style, in the ring's square shrunk by the X and Y
		// offsets on each side.
		if (null != midIcon && style == STROKE) {
			ovalRectF.set(center - realRadius + midIconOffsetX, paddingTop + midIconOffsetY, center + realRadius
					- midIconOffsetX, paddingTop + (2 * realRadius) - midIconOffsetY);
			midIcon.setBounds((int) ovalRectF.left, (int) ovalRectF.top, (int) ovalRectF.right,
					(int) ovalRectF.bottom);
			midIcon.draw(canvas);
		}

		// 画文字
		if (textIsDisplayable) {
			textPaint.setColor(this.textColor.getColorForState(this.getDrawableState(),
					this.textColor.getDefaultColor()));

			textPaint.setAntiAlias(true); // 设置画笔为抗锯齿
			textPaint.setTextSize(textSize); // 设置百分比文字大小
			// The cast truncates: progress 33.9 of 100 shows as 33%.
			int percent = (int) ((float) progress / (float) max * 100); // 进度百分比
			float textWidth = measureText(percent+"%");
			// 文字画在圆环下方
			int textY = (int) (paddingTop + radius * 2 + drawableSpace);
			float textX =(int) (center -(textWidth  / 2.0f));
			canvas.drawText(percent + "%", textX, textY-textPaint.getFontMetricsInt().ascent, textPaint); // 画进度
		}
	}

	public synchronized double getMax() {
		return max;
	}

	/**
	 * Negative values throw; the new max is not redrawn until the next invalidation.
	 */
	public synchronized void setMax(double max) {
		if (max < 0) {
			throw new IllegalArgumentException("max not less than 0");
		}
		this.max = max;
	}

	public synchronized double getProgress() {
		return progress;
	}

	/**
	 * Values above max are stored as max; any value that ends up at or below max is logged and
	 * triggers a redraw.
	 */
	public synchronized void setProgress(double progress) {
		if (progress < 0) {
			this.progress = progress;
		}
		if (progress > max) {
			progress = max;
		}
		if (progress <= max) {
			this.progress = progress;
			LogUtil.d(TAG, "setProgress " + progress);
			postInvalidate();
		}

	}

	public int getCricleColor() {
		return roundColor;
	}

	/**
	 * These setters only store values; they show on the next draw, and none of them requests one.
	 */
	public void setCricleColor(int cricleColor) {
		this.roundColor = cricleColor;
	}

	public int getCricleProgressColor() {
		return roundProgressColor;
	}

	public void setCricleProgressColor(int cricleProgressColor) {
		this.roundProgressColor = cricleProgressColor;
	}

	public float getTextSize() {
		return textSize;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

	public float getRoundWidth() {
		return roundWidth;
	}

	public void setRoundWidth(float roundWidth) {
		this.roundWidth = roundWidth;
	}

}
