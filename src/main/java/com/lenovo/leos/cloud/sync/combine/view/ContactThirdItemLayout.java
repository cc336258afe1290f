/*
 * Lays out up to eight contact name cells as two rows of four and fills the cell that a linear
 * index selects. getItem turns index i into row i/4 and column i%4, so 5 gives row 1, column 1,
 * and it makes that row and cell visible. Indices from 8 up get no cell. addView writes a
 * shortened name into the cell, but the eighth cell instead shows "..." with a transparent
 * background and no drawables.
 */
package com.lenovo.leos.cloud.sync.combine.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.combine.service.entity.ContactSimpleInfo;
import com.lenovo.leos.cloud.sync.common.util.StringUtils;
import com.lenovo.leos.cloud.sync.common.util.TextUtil;

public class ContactThirdItemLayout extends LinearLayout {
	private static final int ROW = 2; //显示的行号
	private static final int COLUMN = 4; //显示的列号

	public ContactThirdItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addView(int i,ContactSimpleInfo info) { //修改在第i个位置上的姓名
		TextView tv = getItem(i);
		String name = info.getName();
		if (tv != null) {
			if (i + 1 >= ROW * COLUMN) {
				// 换下背景
				Resources res = getContext().getResources();
				tv.setBackgroundColor(res.getColor(R.color.transparent));
				tv.setCompoundDrawables(null, null, null, null);
				name = "...";
			}
			// Passes a length of 3 to TextUtil.getFixedSequence when StringUtils.hasChinese
			// reports Chinese, and 6 otherwise.
			tv.setText(TextUtil.getFixedSequence(name, StringUtils.hasChinese(name)?3:6, true));
		}
	}
	
	private TextView getItem(int i) {
		TextView tv = null;
		int row = i / COLUMN;
		int column = i % COLUMN;
		if(ROW > row && COLUMN > column) {
			ViewGroup vg = (ViewGroup)getChildAt(row);
			if (vg != null) {
				vg.setVisibility(View.VISIBLE);
				View view = vg.getChildAt(column);
				tv = (TextView) view;
				view.setVisibility(View.VISIBLE);
			}
		}
		return tv;
	}
}
