/*
 * Draws a TextView's text with a vertical gradient, rebuilding the shader on every draw from the
 * current measured height so it spans the view from top to bottom.
 */
package com.lenovo.leos.cloud.sync.settings.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;

public class GradientTextView extends TextView {

	public GradientTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    @Override
    protected void onDraw(Canvas canvas) {
    	int h = getMeasuredHeight();
        // vertical gradient from white to gray over the text
        LinearGradient linGrad = new LinearGradient(0, 0, 0, h,
        		0xFFFFFFFF,
        		getResources().getColor(R.color.v4_pwd_btn_gradient_gray),
                Shader.TileMode.CLAMP);
        // The shader must be on the paint before super.onDraw, which draws the text with that
        // paint; CLAMP keeps the end colours beyond the gradient range.
        getPaint().setShader(linGrad);
        super.onDraw(canvas);
    }
}
