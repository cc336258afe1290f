/*
 * Builds a full-width dialog anchored to the bottom of the window, with the pop_anim window
 * animation and a checkbox that starts checked. It also restyles the base dialog's parts. The
 * title gets 17sp text, the bottom panel gets the header_height and no top margin, and the buttons
 * get 17sp text in the ss_blue_color_v52 color. The checkbox accessors need onCreate to have run,
 * because the checkbox is looked up only there.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.leos.cloud.sync.R;

/**
 * 操作一点通对话框
 */
public class CATCustomDialog extends CustomDialog {
    private Context context;
    public CATCustomDialog(Context context) {
        super(context, R.style.MyDialog,false, null);
        this.context = context;
    }

    protected void onCreate(Bundle savedInstanceState) {

        View view = LayoutInflater.from(mContext).inflate(R.layout.v5_cat_custom_dialog_new,null);
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM); // 此处可以设置dialog显示的位置
        WindowManager.LayoutParams lp = window.getAttributes();
        // MATCH_PARENT width makes the dialog span the window, and the height wraps its content.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        window.setWindowAnimations(R.style.pop_anim); // 添加动画

        // This is the only place checkbox is assigned, so setCheckbox and getCheckbox before
        // onCreate meet a null field.
        checkbox=(CheckBox) view.findViewById(R.id.v5_cat_checkbox);
        checkbox.setChecked(true);

        // setView comes before super.onCreate, the same order used by every dialog subclass in
        // these files that sets its view in onCreate.
        setView(view);
        super.onCreate(savedInstanceState);

    }

    private CheckBox checkbox;

    @Override
    protected void setupView() {
        super.setupView();

        mTvTitle.setTextSize(17);
        ViewGroup.MarginLayoutParams params;
        // When the panel has no layout params yet, new LinearLayout params are made with height 0.
        // The height is overwritten just below, so either way the panel ends at header_height with
        // a top margin of 0.
        if(mBottomPanel.getLayoutParams() != null) {
            params = (ViewGroup.MarginLayoutParams) mBottomPanel.getLayoutParams();
        }
        else {
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        }
        params.height = this.context.getResources().getDimensionPixelOffset(R.dimen.header_height);
        params.topMargin = 0;
        mBottomPanel.setLayoutParams(params);
        setBtnTextColor(Color.parseColor("#579DFF"),Color.parseColor("#579DFF"));
    }

    @Override
    protected int setupButtons() {
        // The base count of visible buttons is returned unchanged; only the size and color of
        // buttons that exist are altered.
        int visibleBtnCount = super.setupButtons();
        if (mButtonNegative != null) {
            LogHelper.d("","setupButtons");
            mButtonNegative.setTextSize(17);
            mButtonNegative.setTextColor(mContext.getResources().getColor(R.color.ss_blue_color_v52));
        }

        if (mButtonPositive != null) {
            mButtonPositive.setTextSize(17);
            mButtonPositive.setTextColor(mContext.getResources().getColor(R.color.ss_blue_color_v52));
        }
        return visibleBtnCount;
    }

    public void setCheckbox(boolean checked){
        checkbox.setChecked(checked);
    }
    public boolean getCheckbox(){
        return  checkbox.isChecked();
    }

    /**
     * This always returns true.
     */
    public Boolean isAllowBackgroundData() {
        return true;
    }

}
