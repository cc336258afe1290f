/*
 * Styles an EditText once at construction: selector background, hint color, 4dp padding on every
 * side and, from platform level 12, a custom cursor drawable. The two padding setters later change
 * one side and reuse the shared padding for the rest.
 */
package com.lenovo.leos.cloud.sync.common.compnent.v4;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.EditText;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;

import java.lang.reflect.Field;

public class BlueBorderEditText extends EditText {
	Context context;
	/**
	 * Static, so all instances share it; each constructor recomputes it from its own context
	 * before initStyle reads it.
	 */
	private static int PADDING;
	public BlueBorderEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		PADDING = ApplicationUtil.dip2px(context, 4);
		this.context = context;
		initStyle();
	}

	public void setPaddingLeft(int left) {
		// Bottom is a fixed 5dp here, not the shared padding.
		setPadding(left, PADDING, PADDING, ApplicationUtil.dip2px(context, 5));
	}
	
	public void setPaddingBottom(int bottom) {
		setPadding(PADDING, PADDING, PADDING, bottom);
	}

	private void initStyle() {
		setBackgroundResource(R.drawable.v4_edittext_selector);
		setHintTextColor(getResources().getColor(R.color.v4_searchbar_hint_text));
		setPadding(PADDING, PADDING, PADDING, PADDING);
		if (Build.VERSION.SDK_INT >= 12) {
			// set the cursor drawable through the private TextView field
        	Class<?> superclass = this.getClass().getSuperclass().getSuperclass(); 
        	Field f=null; 
        	try { 
                    // getDeclaredField searches only the class it is called on, so this needs the
                    // class two levels above the runtime class to be TextView, as it is for a
                    // direct instance.
                    f = superclass.getDeclaredField("mCursorDrawableRes"); 
                    f.setAccessible(true); 
                    f.set(this, R.drawable.v4_edittext_cursor); 
              } catch (Exception e) { 
                    e.printStackTrace(); 
              } 
        }
		
	}
}
