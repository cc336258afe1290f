/* Stand-in for the account SDK's sign-in service (not served by any registry): the root layout of the one-key sign-in page. */
package com.lenovo.lsf.lenovoid.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class KeyboardLayout extends RelativeLayout {
    public KeyboardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
