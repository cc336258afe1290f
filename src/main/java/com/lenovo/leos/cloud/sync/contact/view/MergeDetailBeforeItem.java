/*
 * Builds a vertical white list row in code that holds a single TextView, then fills it from a
 * SimpleContactInfo. The name is passed through TextUtil.getSubSequence(name, 8, true) and shown
 * larger and in black, with the formatted phone numbers on the lines below it. init runs in the
 * constructor, so mPhone exists before setData is called.
 */
package com.lenovo.leos.cloud.sync.contact.view;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.clearup.SimpleContactInfo;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.PhoneUtil;
import com.lenovo.leos.cloud.sync.common.util.TextUtil;

public class MergeDetailBeforeItem extends LinearLayout {
	
	private TextView mPhone;

	public MergeDetailBeforeItem(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		setBackgroundColor(getResources().getColor(R.color.v4_white));
		setMinimumHeight(getResources().getDimensionPixelOffset(R.dimen.list_item_height));
		setOrientation(LinearLayout.VERTICAL);
		setPadding(getResources().getDimensionPixelOffset(R.dimen.margin), 
				   getResources().getDimensionPixelOffset(R.dimen.margin_s), 
				   getResources().getDimensionPixelOffset(R.dimen.margin), 
				   getResources().getDimensionPixelOffset(R.dimen.margin_s));
		
		mPhone = new TextView(context);
		mPhone.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mPhone.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_ms));
		mPhone.setTextColor(getResources().getColor(R.color.v4_black_60));
		// The 1.2 line-spacing multiplier puts extra room between the name line and the number
		// lines that share this one TextView.
		mPhone.setLineSpacing(0.0f, 1.2f);
		addView(mPhone);
	}

	public void setData(SimpleContactInfo info) {
		// Name starts empty, so a null or blank name leaves the text beginning with "\n", and the
		// size and color spans below then cover zero characters.
		String name = "";
		if (!TextUtil.isNullOrEmptyWithTrim(info.name)) {
			name += TextUtil.getSubSequence(info.name, 8, true);
		}
		// The spans cover only the name, from 0 to name.length(). For the name "Ann" that is 0 to
		// 3, so the newline and numbers keep the TextView's own smaller size and color.
		SpannableStringBuilder builder = TextUtil.setTextSize(name + "\n" + PhoneUtil.formatEnterPhone(info.phoneNumber),
				0, name.length(), getResources().getDimensionPixelSize(R.dimen.text_size_m));
		builder = TextUtil.foregroundColorForText(builder, 0, name.length(), getResources().getColor(R.color.v4_black));
		mPhone.setText(builder);
		
		// phoneNumber is read here and in formatEnterPhone, so it must be non-null.
		if (info.phoneNumber.size() == 1){
			setGravity(Gravity.CENTER_VERTICAL);		//一个号码则上下居中
		}
	}
	




}
