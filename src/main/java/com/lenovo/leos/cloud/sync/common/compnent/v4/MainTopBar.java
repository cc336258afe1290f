/*
 * A toolbar that fills itself from a layout. The constructor only reads a title from XML
 * attributes. initInflater must run before the other methods, because it inflates the layout, adds
 * it to this bar and looks up the title, tip, center title, left button and right buttons that the
 * setters use. The right text and image buttons start hidden; callers then set texts, drawables,
 * listeners and visibility. Most hide paths use GONE, while showRightImageBtn uses INVISIBLE so
 * the button keeps its space.
 */
package com.lenovo.leos.cloud.sync.common.compnent.v4;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;

public class MainTopBar extends LinearLayout {

	private Context context;
	private ImageView leftImageButton;
	private TextView titleView;
	private TextView tipView;
	private TextView titleCenter;
	private TextView rightTextButton;
	private TextView rightTextSmallButton;
	/**
	 * Public, so callers can reach the image button directly; it is null until initInflater runs.
	 */
	public ImageView rightImageButton;
	private View rightDotTip;
	private CharSequence topTitle;

	public MainTopBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MainTopBar);
		// Index 0 is the first attribute of the MainTopBar styleable; null means no title was
		// given, and initInflater then keeps the layout's own title text.
		topTitle = a.getString(0);
		a.recycle();
	}


	public void initInflater() {
		initInflater(-1);
	}

	public void initInflater(int layoutId) {
		// -1 is the marker for the default top bar layout.
		if (layoutId == -1)
			layoutId = R.layout.v4_main_top_bar;
		LayoutInflater inflater = LayoutInflater.from(getContext());

		// Inflated without a parent, so the layout root's own params are dropped; the params built
		// next make it full width with wrapped height.
		View root = inflater.inflate(layoutId, null);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		this.addView(root, lp);

		if (root != null) {
			titleView = (TextView) findViewById(R.id.title);
			rightTextButton = (TextView) findViewById(R.id.right_text_btn);
			rightTextButton.setVisibility(View.GONE);
			rightImageButton = (ImageView) findViewById(R.id.right_image_btn);
			rightImageButton.setVisibility(View.GONE);
			tipView = (TextView) findViewById(R.id.right_text_tip);
			leftImageButton = (ImageView) findViewById(R.id.left_image_btn);
			rightDotTip = findViewById(R.id.right_dot_tip);
			titleCenter = (TextView) findViewById(R.id.title_center);
			rightTextSmallButton = (TextView) findViewById(R.id.right_text_btn_small);
		}

		// Applied only after the lookups, because titleView is known only once the layout is in
		// place.
		if (topTitle != null) {
			titleView.setText(topTitle);
		}
	}
	
	public void setCenterTitle(int strId){
		titleCenter.setText(strId);
	}
	
	public void setRightTextSmallButton(int strId, View.OnClickListener listener) {
		rightTextSmallButton.setText(strId);
		if(listener != null)
			rightTextSmallButton.setOnClickListener(listener);
	}
	
	public void showCenterTitle(boolean isShow) {
		doShowView(titleCenter, isShow);
	}
	
	public void showRightTextSmallButton(boolean isShow) {
		doShowView(rightTextSmallButton, isShow);
	}
	
	public void setTipNum(int tipNum) {
		// Positive counts are shown as text, for example 3 shows "3". Zero or a negative count
		// clears the text and hides the tip, so it takes no space.
		if (tipNum > 0) {
			tipView.setText(String.valueOf(tipNum));
			tipView.setVisibility(View.VISIBLE);
		} else {
			tipView.setText("");
			tipView.setVisibility(View.GONE);
		}
	}

	public void setTitle(int str) {
		titleView.setText(str);
	}

	public void setTitleStyle() {

		// Left-aligned 20sp title and a 14sp colored right text button, overriding what the layout
		// set.
		titleView.setGravity(Gravity.LEFT);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

		rightTextButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		rightTextButton.setTextColor(getResources().getColor(R.color.ss_blue_color_v52));
	}

	public void setTitle(CharSequence str) {
		titleView.setText(str);
	}

	public TextView getTitleView() {
		return titleView;
	}

	public void initRightButtonText(int res, View.OnClickListener listener) {
		rightTextButton.setText(res);
		if(listener != null)
			rightTextButton.setOnClickListener(listener);
	}

	public void showClipTop() {
		// The top_clip_padding view is shown only from platform level 19; it is looked up on each
		// call, and on lower levels keeps its layout visibility.
		if (Build.VERSION.SDK_INT >= 19) {
			findViewById(R.id.top_clip_padding).setVisibility(View.VISIBLE);
		}
	}
	
	public void showRightTextBtn(boolean isShow) {
		doShowView(rightTextButton, isShow);
	}
	
	public void showRightImageBtn(boolean isShow) {
		// INVISIBLE keeps the button's space in the row, unlike showRightImageBtnGone below.
		rightImageButton.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
		
	}
	
	public void showRightImageBtnGone(boolean isShow) {
		rightImageButton.setVisibility(isShow ? View.VISIBLE : View.GONE);
	}
	
	public void showRightDotTip(boolean isShow) {
		doShowView(rightDotTip, isShow);
	}

	private void doShowView(View view, boolean isShow) {
		int visable = isShow ? View.VISIBLE : View.GONE;
		if (view.getVisibility() != visable)
			view.setVisibility(visable);
	}

	public void setOnClickLeftlistener(View.OnClickListener listener) {
		// A null listener is ignored, so these setters cannot clear an existing listener.
		if(listener != null)
			leftImageButton.setOnClickListener(listener);
	}

	public void setOnClickRightImagelistener(View.OnClickListener listener) {
		if(listener != null)
			rightImageButton.setOnClickListener(listener);
	}

	public void setOnClickRightTextlistener(View.OnClickListener listener) {
		if(listener != null)
			rightTextButton.setOnClickListener(listener);
	}

	public void hideLeftImage() {
		leftImageButton.setVisibility(View.GONE);
		// Hiding the left button also hides the title view.
		titleView.setVisibility(View.GONE);
	}

	public void enableLeftButton(boolean enabled) {
		leftImageButton.setEnabled(enabled);
	}
	
	public void enableRightButton(boolean enabled) {
		rightTextButton.setEnabled(enabled);
		rightImageButton.setEnabled(enabled);
	}
	
	public void setRightImageButtonDrawable(int resId) {
		rightImageButton.setImageResource(resId);
	}
	
	public void setLeftImageButtonDrawable(int resId) {
		leftImageButton.setImageResource(resId);
	}
	
	public void setChecked(boolean isCheckAll) {
		rightImageButton.setImageResource(isCheckAll?R.drawable.v4_check_all_false:R.drawable.v4_check_all_ture);
	}
}
