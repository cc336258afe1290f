/*
 * Builds a reusable dialog from one common layout. Callers store a title, a message or a custom
 * view, up to three buttons with optional backgrounds and colours, and placement options before
 * the first show. onCreate then inflates the layout, looks up its views in setupView and applies
 * the stored values in build. setupButtons shows only buttons with non-empty text. It picks
 * rounded backgrounds and divider visibility from how many buttons are shown and whether they
 * stack, and wraps each listener in a Message for the internal ButtonHandler. A click sends a copy
 * of that Message and, by default, then queues a dismiss on the same handler, so the listener runs
 * first.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;

import java.lang.ref.WeakReference;

/**
 * 公共对话框
 */
public class CustomDialog extends Dialog implements DialogInterface {
    protected LinearLayout dialogRootLayout;
    protected ViewStub mViewExtra;
    protected CharSequence mTitle, mMessage;
    /**
     * When true, a button click still runs its listener but does not queue the dismiss, so closing
     * the dialog is left to the caller.
     */
    protected boolean mCustomDismissAction = false;
    protected boolean mCancelOnTouchOutside = false;
    protected Button mButtonPositive, mButtonNeutral;
    protected Button mButtonNegative;
    protected CharSequence mPositiveButtonText, mNeutralButtonText;
    protected CharSequence mNegativeButtonText;
    /**
     * Templates built in setButton. Each click sends a fresh copy made by Message.obtain, so the
     * stored message is never consumed and fires on every click. Null means the button only
     * dismisses.
     */
    protected Message mButtonPositiveMessage, mButtonNeutralMessage;
    protected Message mButtonNegativeMessage;
    protected TextView mTvTitle;
    protected LinearLayout mBottomPanelContent;
    /**
     * -1 means unset and keeps the default styling in setupButtons. The Left pair styles the
     * positive button, Right the negative and Middle the neutral; each value is a resource id.
     */
    protected int mLeftBtnBg = -1, mLeftBtnColor = -1;
    protected int mRightBtnBg = -1, mRightBtnColor = -1;
    protected int mMiddleBtnBg = -1, mMiddleBtnColor = -1;
    /**
     * -1 leaves the layout's own root background and title colour in place.
     */
    protected int mDialogRootBg = -1, mTitleColorId = -1;
    protected TextView mTvMessage;
    protected View mBtnWeight,mBtnWeight1; // 按钮间的分割线
    protected int mIconId = -1;
    protected DialogInterface.OnClickListener mPositiveButtonListener, mNeutralButtonListener;
    protected DialogInterface.OnClickListener mNegativeButtonListener;
    protected View mContentView;
    protected View mBottomPanel;
    protected View mMsgPanel;
    protected View mTitleLayout;
    protected Context mContext;
    protected ViewGroup mContentPanel;
    protected ViewGroup.LayoutParams mContentViewParams;
    /**
     * -1 keeps the content panel's own padding.
     */
    protected int mContentPanelPaddingLeftRight = -1;
    private int contentGravity = Gravity.CENTER;
    /**
     * Window gravity written once in onCreate; needCenter and the full-width check in show also
     * depend on it.
     */
    private int gravity = Gravity.CENTER;
    private int titleTextAlignment = Gravity.CENTER;
    private boolean isHalfBottom = false;
    private boolean verticalAligned = false;
    /**
     * Delivers button listener calls and the deferred dismiss. It is created in the constructor,
     * so it exists before setupButtons asks it for messages.
     */
    protected Handler mHandler;
    protected boolean mEnableSkin = false;
    private Object tag;

    /**
     * Every other constructor funnels here. init must run before the dialog is created, because
     * setupButtons draws messages from the handler it makes.
     */
    public CustomDialog(Context context, int theme, boolean cancelable, OnCancelListener cancelListener) {
        super(context, theme);
        setCancelable(cancelable);
        if(cancelListener != null)  setOnCancelListener(cancelListener);
        init(context);
    }

    // 隐藏按钮间的分割线
    public void hideHorizontalBtnDividers() {
        // Both divider fields are null until setupView runs, so call this only after the dialog
        // has been created.
        mBtnWeight.setVisibility(View.GONE);
        mBtnWeight1.setVisibility(View.GONE);
    }

    // 设置单行文本的对齐方式
    public void setTitleTextAlignment(int alige) {
        // Read by dynamicGravity whenever the text fits on one line, for the message as well as
        // the title.
        this.titleTextAlignment = alige;
    }

    // 设置对话框最外层的gravity
    public void setGravity(int g) {
        // Set this before the first show, since onCreate copies it into the window attributes only
        // once.
        this.gravity = g;
    }

    // 是否以底部偏移方式显示对话框
    public void setHalfBottom(boolean halfBottom){
        // Read on every show. It adds a vertical margin and skips the full-width rule.
        this.isHalfBottom = halfBottom;
    }

    // 设置按钮的水平垂直对齐模式
    public void setButtonsVerticalAligned(boolean verticalAligned) {
        // Read by setupButtons and justDividerSize during build, so it must be set before
        // creation.
        this.verticalAligned = verticalAligned;
    }

    // 设置对话框内容显示的对齐方式
    public void setContentGravity(int contentGravity){
        this.contentGravity = contentGravity;
    }

    public void show() {
        // On the first call, super.show creates the dialog and runs onCreate, which sets the
        // window gravity tested below.
        super.show();
        // 竖屏且位于底部时宽度铺满屏幕
        if (!isHalfBottom && (ApplicationUtil.screenWidth < ApplicationUtil.screenHight) && ((getWindow().getAttributes().gravity & Gravity.BOTTOM) == Gravity.BOTTOM)) {
            // Gravity is tested as a bit mask, so BOTTOM combined with CENTER_HORIZONTAL still
            // matches. On a 1080 by 2340 screen, params.width becomes 1080.
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.width = ApplicationUtil.screenWidth;
            getWindow().setAttributes(params);
        }
        if(isHalfBottom){
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // verticalMargin is a fraction of the available height. On a 2000-pixel-tall display
            // the window sits about 300 pixels from its gravity edge.
            params.verticalMargin = 0.15f;
            getWindow().setAttributes(params);
        }
    }

    public CustomDialog(Context context) {
        // Uses the default dialog theme, is cancelable and has no cancel listener.
        this(context, R.style.v4_Dialog, true, null);
    }

    public CustomDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        this(context, R.style.v4_Dialog, cancelable, cancelListener);
    }

    public void setCancelDialogOnTouchOutside(boolean mCancelOnTouchOutside) {
        // Applied only in onCreate through setCanceledOnTouchOutside, so calling this after
        // creation has no effect.
        this.mCancelOnTouchOutside = mCancelOnTouchOutside;
    }
    
    private void init(Context context) {
        mContext = context;
        mHandler = new ButtonHandler(this);
    }

    public TextView getTitleView() {
        return mTvTitle;
    }
    public TextView getMsgView() {
        return mTvMessage;
    }
    public ViewStub getViewExtra() {
        return mViewExtra;
    }

    /**
     * -1 means no extra spacing was requested. setupView applies any value of zero or more when
     * the views are found, and the setter applies it at once if they already exist.
     */
    private float lineSpaceAdd = -1;
    public void setContentLineAdd(float spaceAdd) {
        lineSpaceAdd = spaceAdd;
        if (mTvMessage != null) {
            mTvMessage.setLineSpacing(spaceAdd, 1.0f);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window mWindow = getWindow();
        if(mWindow != null) {
            // Must come before setContentView, because window features cannot be requested after
            // content is added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Dialogs whose gravity is not exactly BOTTOM get translucent status and navigation
            // bars on KitKat and later.
            if (needCenter() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
            WindowManager.LayoutParams WMLayoutParams = getWindow().getAttributes();
            if(WMLayoutParams != null) {
                // The window wraps its content. show may later widen a bottom-anchored dialog to
                // the screen width.
                WMLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                WMLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                WMLayoutParams.gravity = gravity;
                getWindow().setAttributes(WMLayoutParams);
            }
        }

        // Order matters. setupView needs the inflated layout, build needs the views it found, and
        // cancel-on-touch-outside is applied last from the stored flag.
        setContentView(R.layout.v5_common_dialog);
        setupView();
        build();
        setCanceledOnTouchOutside(mCancelOnTouchOutside);
    }

    protected void setupView() {
        // Every view used later is looked up here. These fields stay null until this runs, which
        // is why the setters that touch views check for null.
        mTvTitle = (TextView) findViewById(R.id.dialog_title);
        mTitleLayout = findViewById(R.id.dialog_title_layout);
        mContentPanel = (ViewGroup) findViewById(R.id.dialog_content);
        mBottomPanel = findViewById(R.id.dialog_bottom);
        mBottomPanelContent = (LinearLayout) findViewById(R.id.dialog_bottom_content);
        mBtnWeight = findViewById(R.id.btn_weight);
        mBtnWeight1 = findViewById(R.id.btn_weight1);
        dialogRootLayout = (LinearLayout) findViewById(com.lenovo.base.lib.R.id.dialog_root);
        abovedividerBtn = findViewById(R.id.dialog_bottom_divider);

        mMsgPanel = findViewById(R.id.dialog_msg_panel);
        mTvMessage = (TextView) findViewById(R.id.dialog_msg);
        // A negative stored value means nothing was requested, so the layout's own spacing stays.
        if(lineSpaceAdd >= 0) mTvMessage.setLineSpacing(lineSpaceAdd, 1.0f);
        mTvMessage.setGravity(contentGravity);
        // LinkMovementMethod makes links in a Spanned message clickable.
        mTvMessage.setMovementMethod(LinkMovementMethod.getInstance());
        mViewExtra = (ViewStub) findViewById(R.id.view_extra);
    }
    
    /**
     * Applies the stored fields to the views once, at creation. Setters called afterwards only
     * change fields and have no visible effect unless they touch views themselves.
     */
    private void build() {
        boolean hasTitle = true;
        // TextUtils.isEmpty treats null and "" alike. Either one hides both the title text and its
        // layout.
        if (!TextUtils.isEmpty(mTitle)) {
            mTvTitle.setText(mTitle);
            dynamicGravity(mTvTitle);
            mTvTitle.setVisibility(View.VISIBLE);
        } else {
            mTvTitle.setVisibility(View.GONE);
            hasTitle = false;
        }
        if (hasTitle)
            mTitleLayout.setVisibility(View.VISIBLE);
        else
            mTitleLayout.setVisibility(View.GONE);
        // 设置对话框根布局背景
        if (mDialogRootBg != -1) {
            dialogRootLayout.setBackgroundResource(mDialogRootBg);
        }
        if (mTitleColorId != -1) {
            // mTitleColorId is passed as a colour value, not resolved as a resource.
            mTvTitle.setTextColor(mTitleColorId);
        }

        // prepare the dialog content view
        if (mContentView != null) {
            // A custom view wins over a message. The panel is cleared first so only this view
            // shows; without explicit params it fills the width and wraps its height.
            mContentPanel.removeAllViews();
            ViewGroup.LayoutParams layoutParams = mContentViewParams == null ? new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) : mContentViewParams;
            mContentPanel.addView(mContentView, layoutParams);
        } else if (mMessage != null) {
            // A message is used only when no custom view is set. A non-null but empty message
            // still shows the panel.
            createMsgView();
            mTvMessage.setText(mMessage);
            dynamicGravity(mTvMessage);
            mContentPanel.setVisibility(View.VISIBLE);
        } else {
            // With neither a view nor a message, the panel is hidden. A visible title then gets
            // the top and bottom margins defined for a title shown alone.
            mContentPanel.setVisibility(View.GONE);
            if (mTvTitle.getVisibility() == View.VISIBLE) { // if has title
                LinearLayout.LayoutParams tvTtitleParams = (LinearLayout.LayoutParams) mTvTitle.getLayoutParams();
                if (tvTtitleParams != null) {
                    tvTtitleParams.setMargins(0, (int) getContext().getResources().getDimension(R.dimen.custom_dialog_single_title_margin_top), 0, (int) getContext().getResources().getDimension(R.dimen.custom_dialog_single_title_margin_bottom));
                }
            }
        }

        // 设置 button buttom
        int btNum = setupButtons();
        // If no button has text, both the bottom panel and the divider above it are hidden.
        if (btNum <= 0) {
            mBottomPanel.setVisibility(View.GONE);
            abovedividerBtn.setVisibility(View.GONE);
        }
        if (mContentPanelPaddingLeftRight != -1) {
            // Only left and right padding come from the setting; top and bottom are forced to
            // zero.
            mContentPanel.setPadding(mContentPanelPaddingLeftRight, 0, mContentPanelPaddingLeftRight, 0);
        }
    }

    /**
     * Posting defers the check until the TextView has been laid out, because getLineCount reports
     * 0 before that. Text that wraps to two or more lines is aligned to START; a single line uses
     * titleTextAlignment.
     */
    void dynamicGravity(final TextView tv) {
        if (tv != null) {
            tv.post(new Runnable() {
                @Override
                public void run() {
                    if (tv.getLineCount() > 1) {
                        tv.setGravity(Gravity.START);
                    } else {
                        tv.setGravity(titleTextAlignment);
                    }
                }
            });
        }
    }

    /**
     * Exact comparison: only gravity equal to Gravity.BOTTOM counts as not centred. BOTTOM
     * combined with other flags therefore still gets translucent bars in onCreate.
     */
    protected boolean needCenter() {
        return gravity != Gravity.BOTTOM;
    }

    /**
     * Handles neutral, then negative, then positive, counting shown buttons as it goes. Each later
     * block may restyle the buttons before it so the outermost ones get the rounded ends. Returns
     * the count, from 0 to 3.
     */
    protected int setupButtons() {
        mBottomPanelContent.setOrientation(this.verticalAligned ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        mButtonPositive = (Button) findViewById(R.id.btn_positive);
        // All three buttons share one click listener, which tells them apart by view id.
        mButtonPositive.setOnClickListener(mButtonClickListener);
        mButtonNegative = (Button) findViewById(R.id.btn_negative);
        mButtonNegative.setOnClickListener(mButtonClickListener);
        // add neutral button
        mButtonNeutral= (Button) findViewById(R.id.btn_neutral);
        mButtonNeutral.setOnClickListener(mButtonClickListener);
        int buttonCount = 0;

        negativeLayout = findViewById(R.id.negative_layout);
        positiveLayout = findViewById(R.id.positive_layout);
        neutralLayout = findViewById(R.id.neutral_layout);
        lineOne = findViewById(R.id.line_1);
        lineTwo = findViewById(R.id.line_2);
        // The stacked separators start hidden. They are turned on only when, in vertical mode, a
        // negative or positive button follows an earlier shown one.
        lineOne.setVisibility(View.GONE);
        lineTwo.setVisibility(View.GONE);

        // Empty or null text hides the button and its container. A missing string resource in the
        // int setters ends up here as empty text.
        if (TextUtils.isEmpty(mNeutralButtonText)) {
            neutralLayout.setVisibility(View.GONE);
            mButtonNeutral.setVisibility(View.GONE);
        } else {
            if(mMiddleBtnBg != -1) {
                mButtonNeutral.setBackgroundResource(mMiddleBtnBg);
            } else {
                mButtonNeutral.setBackgroundResource(this.verticalAligned ? R.drawable.v5_radius_btn_bg_white_selector : R.drawable.v5_radius_btn_bg_white_selector);
            }
            if(mMiddleBtnColor != -1) {
                mButtonNeutral.setTextColor(mContext.getResources().getColorStateList(mMiddleBtnColor));
            } else {
                mButtonNeutral.setTextColor(mContext.getResources().getColorStateList(R.color.black));
            }
            mButtonNeutral.setText(mNeutralButtonText);
            neutralLayout.setVisibility(View.VISIBLE);
            mButtonNeutral.setVisibility(View.VISIBLE);
            // Records the text again and wraps the stored listener in a Message for the click
            // path. A null listener leaves the message null, so a click only dismisses.
            setButton(DialogInterface.BUTTON_NEUTRAL, mNeutralButtonText, mNeutralButtonListener,null);
            buttonCount++;
        }

        if (TextUtils.isEmpty(mNegativeButtonText)) {
            negativeLayout.setVisibility(View.GONE);
            mButtonNegative.setVisibility(View.GONE);
        } else {
            if(mRightBtnBg != -1) {
                mButtonNegative.setBackgroundResource(mRightBtnBg);
            } else {
                // Stacked, the neutral button above becomes a middle piece and the negative button
                // the rounded one, with lineOne between them when neutral is shown. In a row,
                // neutral takes the left end and negative takes the right end, or the full rounded
                // shape when it is alone. This also overrides any custom neutral background.
                if (this.verticalAligned) {
                    mButtonNeutral.setBackgroundResource(R.drawable.v5_middle_radius_btn_bg_white_selector);
                    mButtonNegative.setBackgroundResource(R.drawable.v5_radius_btn_bg_white_selector);
                    lineOne.setVisibility(buttonCount > 0 ? View.VISIBLE : View.GONE);
                } else {
                    mButtonNeutral.setBackgroundResource(R.drawable.v5_left_radius_btn_bg_white_selector);
                    mButtonNegative.setBackgroundResource(buttonCount > 0 ? R.drawable.v5_right_radius_btn_bg_white_selector : R.drawable.v5_radius_btn_bg_white_selector);
                }
            }
            if(mRightBtnColor != -1) {
                mButtonNegative.setTextColor(mContext.getResources().getColorStateList(mRightBtnColor));
            } else {
                mButtonNegative.setTextColor(mContext.getResources().getColorStateList(R.color.black));
            }
            mButtonNegative.setText(mNegativeButtonText);
            negativeLayout.setVisibility(View.VISIBLE);
            mButtonNegative.setVisibility(View.VISIBLE);
            setButton(DialogInterface.BUTTON_NEGATIVE, mNegativeButtonText, mNegativeButtonListener,null);
            buttonCount++;
        }

        if (TextUtils.isEmpty(mPositiveButtonText)) {
            positiveLayout.setVisibility(View.GONE);
            mButtonPositive.setVisibility(View.GONE);
        } else {
            // If a positive background was given, the other buttons keep the backgrounds the
            // earlier blocks chose.
            if(mLeftBtnBg != -1) {
                mButtonPositive.setBackgroundResource(mLeftBtnBg);
            } else {
                // In a row, with all three shown (buttonCount is 2 here) the order is neutral
                // left, negative middle, positive right. With only negative before it (count 1):
                // negative left, positive right. Alone (count 0): positive fully rounded.
                if (this.verticalAligned) {
                    mButtonNeutral.setBackgroundResource(R.drawable.v5_middle_radius_btn_bg_white_selector);
                    mButtonNegative.setBackgroundResource(R.drawable.v5_middle_radius_btn_bg_white_selector);
                    mButtonPositive.setBackgroundResource(R.drawable.v5_radius_btn_bg_white_selector);
                    lineTwo.setVisibility(buttonCount > 0 ? View.VISIBLE : View.GONE);
                } else {
                    mButtonNeutral.setBackgroundResource(R.drawable.v5_left_radius_btn_bg_white_selector);
                    mButtonNegative.setBackgroundResource(buttonCount > 1 ? R.drawable.v5_middle_radius_btn_bg_white_selector : R.drawable.v5_left_radius_btn_bg_white_selector);
                    mButtonPositive.setBackgroundResource(buttonCount > 0 ? R.drawable.v5_right_radius_btn_bg_white_selector : R.drawable.v5_radius_btn_bg_white_selector);
                }
            }
            if(mLeftBtnColor != -1) {
                mButtonPositive.setTextColor(mContext.getResources().getColorStateList(mLeftBtnColor));
            } else {
                mButtonPositive.setTextColor(mContext.getResources().getColorStateList(R.color.black));
            }
            mButtonPositive.setText(mPositiveButtonText);
            positiveLayout.setVisibility(View.VISIBLE);
            mButtonPositive.setVisibility(View.VISIBLE);
            setButton(DialogInterface.BUTTON_POSITIVE, mPositiveButtonText, mPositiveButtonListener,null);
            buttonCount++;
        }
        // 根据按钮排列方向调整分割线尺寸
        justDividerSize(mBtnWeight);
        // Each divider is 2 pixels thick, spanning the row's height or the stack's width.
        justDividerSize(mBtnWeight1);
        // Row dividers appear only in horizontal mode. Three buttons show both; with two,
        // mBtnWeight shows when neutral is one of them, otherwise mBtnWeight1. Vertical mode hides
        // both and relies on lineOne and lineTwo instead.
        if(!this.verticalAligned && buttonCount >= 2) {
            if(buttonCount == 3) {//显示两个weight
                mBtnWeight.setVisibility(View.VISIBLE);
                mBtnWeight1.setVisibility(View.VISIBLE);
            } else if(buttonCount == 2){//显示一个
                if(mButtonNeutral.getVisibility() == View.VISIBLE) {
                    mBtnWeight.setVisibility(View.VISIBLE);
                    mBtnWeight1.setVisibility(View.GONE);
                } else {
                    mBtnWeight.setVisibility(View.GONE);
                    mBtnWeight1.setVisibility(View.VISIBLE);
                }
            }
        } else {
            mBtnWeight.setVisibility(View.GONE);
            mBtnWeight1.setVisibility(View.GONE);
        }
        return buttonCount;
    }

    private void justDividerSize(View divider) {
        // Assumes a LinearLayout parent. A divider with no params yet is left unchanged.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) divider.getLayoutParams();
        if (layoutParams != null){
            layoutParams.width = this.verticalAligned ? ViewGroup.LayoutParams.MATCH_PARENT : 2;
            layoutParams.height = this.verticalAligned ? 2 : ViewGroup.LayoutParams.MATCH_PARENT;
            divider.setLayoutParams(layoutParams);
        }
    }

    /**
     * Accepts only the three DialogInterface button constants and throws IllegalArgumentException
     * for anything else. Without a message, a listener is wrapped in one whose what is the button
     * constant and obj the listener, which ButtonHandler unpacks. Called after creation, the
     * message takes effect on the next click. Called before, it is replaced when setupButtons
     * calls this again with the stored listener.
     */
    public void setButton(int whichButton, CharSequence text, OnClickListener listener,Message msg) {
        if(msg == null && listener != null) {
            msg = mHandler.obtainMessage(whichButton, listener);
        }
        switch (whichButton) {
        case DialogInterface.BUTTON_POSITIVE:
            this.mPositiveButtonText = text;
            mButtonPositiveMessage = msg;
            break;
        case DialogInterface.BUTTON_NEGATIVE:
            mNegativeButtonText = text;
            mButtonNegativeMessage = msg;
            break;
        case DialogInterface.BUTTON_NEUTRAL:
            // add neutral button
            mNeutralButtonText = text;
            mButtonNeutralMessage = msg;
            break;
        default:
            throw new IllegalArgumentException("Button does not exist");
        }
    }

    /**
     * Null buttons, as before creation, are skipped silently. Unknown constants throw.
     */
    public void setButtonEnable(boolean enable, int which) {
        switch (which) {
            case BUTTON_POSITIVE:
                if(mButtonPositive != null) {
                    mButtonPositive.setEnabled(enable);
                }
                break;
            case BUTTON_NEGATIVE:
                if(mButtonNegative != null) {
                    mButtonNegative.setEnabled(enable);
                }
                break;
            case BUTTON_NEUTRAL:
                if(mButtonNeutral != null) {
                    mButtonNeutral.setEnabled(enable);
                }
                break;
            default:
                throw new IllegalArgumentException("Button does not exist");
        }
    }

    /**
     * Read on every click, so it can be switched at any time.
     */
    public void setCustomDismissAction(boolean custom) {
        this.mCustomDismissAction = custom;
    }

    /**
     * Compares ids against all three buttons, so setupButtons must have found them.
     * Message.obtain(template) copies what, obj and target, leaving the template reusable.
     */
    View.OnClickListener mButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Message m = null;
            if (v.getId() == mButtonPositive.getId() && mButtonPositiveMessage != null) {
                m = Message.obtain(mButtonPositiveMessage);
            } else if (v.getId() == mButtonNegative.getId() && mButtonNegativeMessage != null) {
                m = Message.obtain(mButtonNegativeMessage);
            } else if (v.getId() == mButtonNeutral.getId() && mButtonNeutralMessage != null) {
                m = Message.obtain(mButtonNeutralMessage);
            }
            if (m != null) {
                m.sendToTarget();
            }

            // Both messages go to the same handler queue, so the listener message is handled
            // before the dismiss.
            if (!mCustomDismissAction) {
                // Post a message so we dismiss after the above handlers are
                // executed
                mHandler.obtainMessage(ButtonHandler.MSG_CANCEL_DIALOG, CustomDialog.this)
                        .sendToTarget();
            }
        }
    };

    /**
     * Uses the default Handler constructor, so it runs on the looper of the thread that created
     * the dialog.
     */
    private static final class ButtonHandler extends Handler {
        // Button clicks have Message.what as the DialogInterface.BUTTON_* constant
        private static final int MSG_CANCEL_DIALOG = 1;
        /**
         * Weak, so queued messages do not keep the dialog reachable. get() may return null, and
         * that null is then passed to the listener.
         */
        private final WeakReference<DialogInterface> mDialog;

        public ButtonHandler(DialogInterface dialog) {
            mDialog = new WeakReference<DialogInterface>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            // For the button constants, obj carries the listener; for MSG_CANCEL_DIALOG it carries
            // the dialog itself. The button constants are negative (-1 to -3) and
            // MSG_CANCEL_DIALOG is 1, so the values cannot clash.
            switch (msg.what) {

            case DialogInterface.BUTTON_POSITIVE:
            case DialogInterface.BUTTON_NEGATIVE:
            case DialogInterface.BUTTON_NEUTRAL:
                // add neutral button
                ((DialogInterface.OnClickListener) msg.obj).onClick(mDialog.get(), msg.what);
                break;

            case MSG_CANCEL_DIALOG:
                ((DialogInterface) msg.obj).dismiss();
                break;
            }
        }
    }

    /**
     * Puts the same Drawable on every button already found, so it only has an effect after
     * creation.
     */
    public void setBtnBg(Drawable pressed) {
        if(mButtonPositive!=null)
            mButtonPositive.setBackgroundDrawable(pressed);
        if(mButtonNegative!=null)
            mButtonNegative.setBackgroundDrawable(pressed);
        if(mButtonNeutral!=null)
            mButtonNeutral.setBackgroundDrawable(pressed);
    }

    /**
     * left goes to the negative button and right to the positive one; the neutral button is
     * untouched.
     */
    public void setBtnBackground(int left, int right) {
        if(mButtonPositive!=null)
            mButtonPositive.setBackgroundResource(right);
        if(mButtonNegative!=null)
            mButtonNegative.setBackgroundResource(left);
    }

    public void setTitleTextColor(ColorStateList color) {
        // Takes effect at once, and only after creation; before that the call is ignored. The int
        // overload stores a colour for build instead.
        if (color != null && mTvTitle != null) {
            mTvTitle.setTextColor(color);
        }
    }

    public void setTitleTextColor(int color) {
        // -1 is ignored and keeps any earlier value. Any other value is stored and applied by
        // build.
        if (color != -1) {
            mTitleColorId = color;
        }
    }

    public void setMsgColor(ColorStateList color) {
        if (color != null && mTvMessage != null) {
            mTvMessage.setTextColor(color);
        }
    }

    /**
     * Takes a colour value, not a resource id, and applies it only to buttons already found.
     */
    public void setBtnTextColor(int color) {
        if (mButtonPositive != null) {
            mButtonPositive.setTextColor(color);
        }
        if (mButtonNegative != null) {
            mButtonNegative.setTextColor(color);
        }
        if (mButtonNeutral != null) {
            mButtonNeutral.setTextColor(color);
        }
    }

    /**
     * colorLeft styles the negative button; colorRight styles both the positive and the neutral
     * button.
     */
    public void setBtnTextColor(int colorLeft, int colorRight) {
        if (mButtonNegative != null) {
            mButtonNegative.setTextColor(colorLeft);
        }
        if (mButtonPositive != null) {
            mButtonPositive.setTextColor(colorRight);
        }
        if(mButtonNeutral != null) {
            mButtonNeutral.setTextColor(colorRight);
        }
    }

    public void setBtnTextColor(ColorStateList color) {
        if (color != null) {
            if (mButtonPositive != null) {
                mButtonPositive.setTextColor(color);
            }
            if (mButtonNegative != null) {
                mButtonNegative.setTextColor(color);
            }
            if(mButtonNeutral != null) {
                mButtonNeutral.setTextColor(color);
            }
        }
    }

    public void setDialogBackground(int backgroundId) {
        this.mDialogRootBg = backgroundId;
    }

    public void setTitle(int titleId) {
        // Resolved immediately through mContext. It is shown only if set before creation;
        // updateTitle changes a title afterwards.
        mTitle = mContext.getString(titleId);
    }

    public void setTitle(CharSequence title) {
        mTitle = title;
    }

    public void setIcon(int iconId) {
        mIconId = iconId;
    }

    public void setMessage(int messageId) {
        // Resolved immediately. build shows it only when no custom view is set.
        mMessage = mContext.getString(messageId);
    }

    public void setMessage(CharSequence message) {
        mMessage = message;
    }

    public void setContentPanelPaddingLeftRight(float padding) {
        // Truncated to whole pixels, so 15.8 becomes 15. Applied to the left and right sides
        // during build.
        mContentPanelPaddingLeftRight = (int) padding;
    }

    public void setView(View view) {
        // A view set before creation replaces any message. build gives it default params.
        mContentView = view;
    }

    public void setView(View view, ViewGroup.LayoutParams layoutParams) {
        mContentView = view;
        mContentViewParams = layoutParams;
    }

    public void updateTitle(String title) {
        // Changes the title after creation. Empty input is ignored, and if the views do not exist
        // yet nothing is stored either, so use setTitle before creation.
        if (TextUtils.isEmpty(title)) return;
        if (mTvTitle != null && mTitleLayout != null) {
            mTvTitle.setText(title);
            dynamicGravity(mTvTitle);
            mTitle = title;
            mTvTitle.setVisibility(View.VISIBLE);
            mTitleLayout.setVisibility(View.VISIBLE);
        }
    }

    public void setPositiveButton(int textId, OnClickListener listener) {
        try {
            // A missing resource leaves empty text, which hides the button in setupButtons.
            mPositiveButtonText = mContext.getText(textId);
        } catch (Resources.NotFoundException ex) {
            mPositiveButtonText = "";
        }
        mPositiveButtonListener = listener;
    }

    public void setPositiveButton(CharSequence text, OnClickListener listener) {
        mPositiveButtonText = text;
        mPositiveButtonListener = listener;
    }

    public void setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener, int bg, int color) {
        mPositiveButtonText = text;
        mPositiveButtonListener = listener;
        // bg and color are resource ids; pass -1 to keep the defaults. color is resolved as a
        // ColorStateList.
        mLeftBtnBg = bg;
        mLeftBtnColor = color;
    }

    public void setPositiveButton(int textId, DialogInterface.OnClickListener listener, int bg, int color) {
        // Calls getText without the NotFoundException fallback of the two-argument form, so a
        // missing resource propagates.
        setPositiveButton(getContext().getText(textId), listener, bg, color);
    }

    /**
     * Set the button is enabled or disabled
     */
    public void setPositiveButtonEnable(boolean enable) {
        // mButtonPositive is assigned in setupButtons, so the dialog must be created first.
        mButtonPositive.setEnabled(enable);
    }

    /**
     * Set the button is enabled or disabled
     */
    public void setNegativeButtonEnable(boolean enable) {
        // Requires the dialog to be created, like the positive variant.
        mButtonNegative.setEnabled(enable);
    }

    public void setNeutralButtonEnable(boolean enable) {
        // Requires the dialog to be created, like the positive variant.
        mButtonNeutral.setEnabled(enable);
    }

    public void setNegativeButton(int textId, OnClickListener listener) {
        try {
            mNegativeButtonText = mContext.getText(textId);
        } catch (Resources.NotFoundException ex) {
            mNegativeButtonText = "";
        }

        mNegativeButtonListener = listener;
    }

    public void setNegativeButton(CharSequence text, OnClickListener listener) {
        mNegativeButtonText = text;
        mNegativeButtonListener = listener;
    }

    public void setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener, int bg, int color) {
        mNegativeButtonText = text;
        mNegativeButtonListener = listener;
        mRightBtnBg = bg;
        mRightBtnColor = color;
    }

    public void setNegativeButton(int textId, OnClickListener listener, int bg, int color) {
        setNegativeButton(getContext().getText(textId), listener, bg, color);
    }

    public void setNeutralButton(int textId, OnClickListener listener) {
        try {
            mNeutralButtonText = mContext.getText(textId);
        } catch (Resources.NotFoundException ex) {
            mNeutralButtonText = "";
        }

        mNeutralButtonListener = listener;
    }

    public void setNeutralButton(CharSequence text, OnClickListener listener) {
        mNeutralButtonText = text;
        mNeutralButtonListener = listener;
    }

    public void setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener, int bg, int color) {
        mNeutralButtonText = text;
        mNeutralButtonListener = listener;
        mMiddleBtnBg = bg;
        mMiddleBtnColor = color;
    }

    public void setNeutralButton(int textId, DialogInterface.OnClickListener listener, int bg, int color) {
        setNeutralButton(getContext().getText(textId), listener, bg, color);
    }

    private void createMsgView() {
        // setupView normally finds mTvMessage already, so this usually only reveals the message
        // panel.
        if (mTvMessage == null) {
            mMsgPanel = findViewById(R.id.dialog_msg_panel);
            mTvMessage = (TextView) findViewById(R.id.dialog_msg);
            mTvMessage.setGravity(contentGravity);
            mTvMessage.setMovementMethod(LinkMovementMethod.getInstance());
        }
        mMsgPanel.setVisibility(View.VISIBLE);
    }

    public void setLoadingMessage(String mLoadingMessage) {
    }

    public void setTag(Object object) {
        // Arbitrary caller data; the dialog never reads it.
        tag = object;
    }

    public Object getTag() {
        return tag;
    }

    /**
     * Assigned in setupView and setupButtons, so they exist only after creation.
     */
    private View lineOne, lineTwo, abovedividerBtn, negativeLayout, positiveLayout, neutralLayout;

    /**
     * Returns the button for the given DialogInterface button constant.
     *
     * @param whichButton DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL
     * @return the button, or null for any other value
     */
    public Button getButton(int whichButton) {
        // Returns null for every button before the dialog is created.
        switch (whichButton) {
            case BUTTON_POSITIVE:
                return mButtonPositive;
            case BUTTON_NEGATIVE:
                return mButtonNegative;
            case BUTTON_NEUTRAL:
                return mButtonNeutral;
        }
        return null;
    }

    public void setSingleChoiceItems(Object[] items , int selectedItemIndex,
                                     final DialogInterface.OnClickListener listener) {
        // Replaces any custom content with a new ListView, so call this before creation for it to
        // appear. With null or empty items, the ListView is still set as content but gets no
        // adapter.
        ListView listView = new ListView(getContext());
        setView(listView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (items != null && items.length > 0) {
            listView.setAdapter(new ItemAdapter(listView,items));
            listView.setDividerHeight(0);
            listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
            // Single-choice mode makes the list track one checked row. selectedItemIndex is marked
            // before any click, so 1 shows the check on the second row.
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
            listView.setItemChecked(selectedItemIndex, true);
            // Reports the position the list marks as checked, which after a tap in single-choice
            // mode is the tapped row. The dialog is not dismissed here.
            listView.setOnItemClickListener((adapterView, view, i, l) -> {
                if (listener != null) {
                    if (adapterView instanceof AbsListView) {
                        AbsListView parent = (AbsListView) adapterView;
                        int selectedItemPosition = parent.getCheckedItemPosition();
                        listener.onClick(CustomDialog.this, selectedItemPosition);
                    }
                }
            });
        }
    }

    /**
     * Binds each row from items by toString. The check mark and highlight colour follow parent's
     * checked state.
     */
    private static class ItemAdapter extends BaseAdapter {
        private final Object[] items;
        private final ListView parent;

        public ItemAdapter(ListView listView, Object[] objectArray) {
            parent = listView;
            items = objectArray;
        }

        @Override
        public int getCount() {
            // A null array counts as zero rows.
            return items == null? 0: items.length;
        }

        @Override
        public Object getItem(int i) {
            return items[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // Reuses a recycled row when one is given. Otherwise it inflates without attaching,
            // because the ListView adds the row itself.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.custom_single_choice_item, viewGroup, false);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.single_choice_item_name);
            // Only the last row hides its divider; with 3 items, row 2 has none.
            convertView.findViewById(R.id.divider).setVisibility(i == getCount() - 1? View.GONE: View.VISIBLE);
            convertView.findViewById(R.id.custom_single_choice_check)
                    .setVisibility(parent.isItemChecked(i) ? View.VISIBLE : View.GONE);
            // The checked state is read each time a row is bound. Checked rows get the highlight
            // colour, others the normal text colour.
            textView.setTextColor(parent.isItemChecked(i) ?
                    parent.getContext().getResources().getColor(R.color.new_style_color)
                    : parent.getContext().getResources().getColor(R.color.common_text_title));
            textView.setText(getItem(i).toString());
            return convertView;
        }
    }
}
