/*
 * Draws a vertical index of A to Z plus "#", splitting the padded height into equal slots and
 * drawing a grey circle behind the chosen letter. Touches map to slots. While the finger moves,
 * each change of slot goes to an OnTouchingLetterChangedListener and is shown in an optional
 * TextView. On release the bar asks the listener for its current selection, marks that letter and
 * hides the TextView.
 */
package com.lenovo.leos.cloud.sync.contact.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;

/**
 * 字母表方式显示的SideBar
 */
public class SideBar extends View {
	// 触摸事件
	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
	// 显示的字母表
	public static String[] indexLetters = { "A", "B", "C", "D", "E", "F", "G",
			"H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
			"U", "V", "W", "X", "Y", "Z", "#" };
	// 默认选中位置
	private int choose = 0;
	private Paint paint = new Paint();
	private Paint selectedPaint = new Paint();
	private TextView mTextDialog;
	Rect mRect = new Rect();

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(widthMeasureSpec, getDefaultSize(
				getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	public SideBar(Context context) {
		super(context);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	/**
	 * Picks the slot whose letter equals c, or slot 0 ("A") when none matches; for example 'C'
	 * selects index 2.
	 */
	public void setChoose(char c) {
		int index = 0;
		for (int i = 0; i < indexLetters.length; i++) {
			if (c == indexLetters[i].charAt(0)) {
				index = i;
				break;
			}
		}
		if (index != c) {
			choose = index;
			invalidate();
		}
	}

	/**
	 * 为SideBar设置显示字母的TextView
	 *
	 */
	public void setTextView(TextView mTextDialog) {
		this.mTextDialog = mTextDialog;
	}

	public void setOnTouchingLetterChangedListener(
			OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
		this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		// Integer slot height: with 550 px of padded height and 27 letters each slot is 20 px, and
		// the 10 px left over stay blank at the bottom.
		int singleHeight = (getHeight() - getPaddingBottom() - getPaddingTop())
				/ indexLetters.length;
		for (int i = 0; i < indexLetters.length; i++) {
			// The paint is reset at the end of every pass, so color, typeface, antialiasing and
			// size must be set again for each letter.
			paint.setColor(getContext().getResources().getColor(
					R.color.sync_preview_phonenumber));
			paint.setTypeface(Typeface.DEFAULT);
			paint.setAntiAlias(true);
			paint.setTextSize(getContext().getResources().getDimension(
					R.dimen.sidebar_a_z_size));

			float xPos = (width - paint.measureText(indexLetters[i])) / 2;

			mRect.setEmpty();
			paint.getTextBounds(indexLetters[i], 0, indexLetters[i].length(),
					mRect);

			// Puts the baseline so the glyph's bounds are centered in the slot: a 20 px slot and
			// 10 px text give a baseline at 20*i + 15 + top padding.
			float yPos = singleHeight * i + (singleHeight + mRect.height()) / 2
					+ getPaddingTop();
			if (i == choose) {
				selectedPaint.setColor(Color.parseColor("#ededed"));
				// The circle is centered in the slot, and its radius is half the smaller of the
				// width and the slot height so it fits both ways.
				canvas.drawCircle(width / 2, singleHeight * i + singleHeight
						/ 2 + getPaddingTop(),
						Math.min(width / 2, singleHeight / 2), selectedPaint);
			}

			canvas.drawText(indexLetters[i], xPos, yPos, paint);
			paint.reset();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final float y = event.getY();
		final int oldChoose = choose;
		final OnTouchingLetterChangedListener listener = onTouchingLetterChangedListener;
		// Turns y into a slot by taking its fraction of the padded height times 27 and truncating.
		// For example, 300 px into 540 px gives 15, which is "P". The clamp below sends touches
		// above or below the bar to "A" or "#".
		int c = (int) ((y - getPaddingTop()) / (getHeight()
				- getPaddingBottom() - getPaddingTop()) * indexLetters.length);
		if (c < 0) {
			c = 0;
		} else if (c >= indexLetters.length) {
			c = indexLetters.length - 1;
		}
		switch (action) {
		case MotionEvent.ACTION_UP:
			if (listener != null) {
				// The listener's int is cast to char and matched against the letters, so it has to
				// be a letter's char code; any other value selects "A".
				setChoose((char) listener.getCurrentSelection());
				invalidate();
			}
			if (mTextDialog != null) {
				mTextDialog.setVisibility(View.INVISIBLE);
			}

			break;
		default:
			// Down, move and any other non-up action land here, and the listener fires only when
			// the touched slot differs from the current choice.
			if (oldChoose != c) {
				if (c >= 0 && c < indexLetters.length) {
					if (listener != null) {
						listener.onTouchingLetterChanged(indexLetters[c]);
					}
					if (mTextDialog != null) {
						mTextDialog.setText(indexLetters[c]);
						mTextDialog.setVisibility(View.VISIBLE);
					}
					choose = c;
					invalidate();
				}
			}
			break;
		}
		// Every event is consumed, whether or not a listener is set.
		return true;
	}

	public interface OnTouchingLetterChangedListener {
		/**
		 * Read on ACTION_UP as a char code to re-mark the bar.
		 */
		public int getCurrentSelection();

		public void onTouchingLetterChanged(String s);
	}

}
