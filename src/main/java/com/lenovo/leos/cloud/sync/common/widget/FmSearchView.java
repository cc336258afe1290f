package com.lenovo.leos.cloud.sync.common.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.CollapsibleActionView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.HideApiUtils;
import com.lenovo.leos.cloud.sync.common.util.SystemUiUtils;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;

/**
 * Search field that collapses to a search icon. In manual mode nothing is submitted while typing;
 * the cancel button reads "search" until a search is done and "cancel" afterwards.
 */
public class FmSearchView extends LinearLayout implements CollapsibleActionView {

    private static final boolean DEBUG = true;
    private static final String TAG = "FmSearchView";

    public boolean isIconifiedByDefault() {
        return mIconifiedByDefault;
    }

    private boolean mIconifiedByDefault = true; // 默认切换到搜索框的模式

    private boolean mIconified; // 输入框是否缩小到图标的状态

    // Is the query field expanded inside an action view?
    private boolean mExpandedInActionView;

    private OnQueryTextListener mOnQueryChangeListener; // 搜索输入框内容改变

    private int mCollapsedImeOptions;

    private final EditText mQueryTextView;

    private final ImageView mSearchButton;

    private final View mSearchEditFrame;

    private final ImageView mClearButton;

    private final TextView mCancelButton;

    private CharSequence mQueryHint; // 输入框提示文字

    private OnCloseListener mOnCloseListener;

    private CharSequence mUserQuery;

    private CharSequence mOldQueryText; // 最近正在查询的字符，

    private View.OnClickListener mOnSearchClickListener;

    /**
     * isManualMode is set only by setManualMode and never cleared. isSearchDone selects the cancel
     * button's label. isSearching blocks a new submit until setSearchDone runs.
     */
    private boolean isManualMode = false;
    private boolean isSearchDone = false;
    private boolean isSearching = false;

    /**
     * Callbacks for changes to the query text.
     */
    public interface OnQueryTextListener {

        /**
         * Called when the user submits the query.
         *
         * @param query the query text that is to be submitted
         *
         * @return true if the query has been handled by the listener.
         */
        boolean onQueryTextSubmit(String query);

        /**
         * Called when the query text is changed by the user.
         *
         * @param newText the new content of the query text field.
         *
         * @return true if the action was handled by the listener.
         */
        boolean onQueryTextChange(String newText);
    }

    /**
     * Callback to watch the state of the widget.
     */
    public interface OnCloseListener {

        /**
         * The user is attempting to close the SearchView.
         *
         * @return true if the listener wants to override the default behavior of dismissing
         * the search field, false otherwise.
         */
        boolean onClose();
    }

    public FmSearchView(Context context) {
        this(context, null);
    }

    public FmSearchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FmSearchView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public FmSearchView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        LayoutInflater.from(context).inflate(R.layout.widget_fm_searchview, this, true);

        mSearchEditFrame = findViewById(R.id.search_edit_frame);

        mSearchButton = (ImageView) findViewById(R.id.search_button);
        mQueryTextView = (EditText) findViewById(R.id.search_text);
        mClearButton = (ImageView) findViewById(R.id.search_clear_btn);
        mCancelButton = (TextView) findViewById(R.id.cancel_btn);
        mSearchButton.setOnClickListener(mOnClickListener);
        mCancelButton.setOnClickListener(mOnClickListener);
        mClearButton.setOnClickListener(mOnClickListener);
        mQueryTextView.setOnClickListener(mOnClickListener);
        // The search key is consumed (true) even when nothing is submitted, so the editor does no
        // default handling for it.
        mQueryTextView.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (isManualMode && !isSearchDone) {
                    onSearchGo();
                }
                return true;
            }
            return false;
        });

        mQueryTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                FmSearchView.this.onTextChanged(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        updateViewsVisibility(mIconifiedByDefault);

        updateQueryHint();
    }

    // 是否处于可用状态
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (mSearchButton != null) {
            mSearchButton.setEnabled(enabled);
        }
    }

    public boolean isSearchDone() {
        return isSearchDone;
    }

    private View maskView;

    /**
     * Passing null hides the previous mask. A non-null mask is shown, and tapping it closes the
     * search.
     */
    public void assignMaskView(View maskView) {
        if (maskView == null && this.maskView != null) {
            this.maskView.setVisibility(GONE);
        }
        this.maskView = maskView;
        if (maskView != null) {
            maskView.setVisibility(VISIBLE);
            this.maskView.setOnClickListener(v -> {
                onCloseClicked();
            });
        }
    }

    /**
     * Only in manual, expanded state. setCancelable(false) restores the "search" label and the
     * mask, but onSearchGo still returns early unless setSearchDone or a collapse has cleared
     * isSearching.
     */
    public void retry() {
        if (isManualMode && !mIconified) {
            setCancelable(false);
            onSearchGo();
        }
    }

    /**
     * The caller must call this when results arrive. Until then, or until the view collapses,
     * isSearching stays true and every later submit is refused.
     */
    public void setSearchDone() {
        if (isManualMode && !mIconified) {
            isSearching = false;
            setCancelable(true);
        }
    }

    /**
     * No effect outside manual mode. For true the mask is hidden and the button reads cancel; for
     * false the mask shows and the button reads search.
     */
    private void setCancelable(boolean isDone) {
        if (!isManualMode) {
            return;
        }

        isSearchDone = isDone;
        if (maskView != null) {
            maskView.setVisibility(isDone ? GONE : VISIBLE);
        }
        if (isDone) {// true 表示已经搜索，提供cancel操作
            // 显示cancel按钮
            mCancelButton.setText(android.R.string.cancel);
        } else {
            mCancelButton.setText(android.R.string.search_go);
        }
    }

    public void setCancelText(String text) {
        mCancelButton.setText(text);
    }

    /**
     * Irreversible. It stretches the first child to full width and drops the cancel button's right
     * padding.
     */
    public void setManualMode() {
        isManualMode = true;
        setCancelable(true);
        updateClearButton();
        if (getChildAt(0) != null) {
            LinearLayout.LayoutParams params = (LayoutParams) (getChildAt(0))
                    .getLayoutParams();
            if (params == null) {
                params = new LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT);
            } else {
                params.width = LayoutParams.MATCH_PARENT;
            }
            getChildAt(0).setLayoutParams(params);
        }
        mCancelButton.setPadding(this.getPaddingLeft(), getPaddingTop(), 0,
                getPaddingBottom());
    }

    /**
     * 发起搜索
     */
    private void onSearchGo() {
        // isSearching is set before the submit callback runs, so a submit triggered from inside
        // the listener is refused.
        if (isSearching) {
            LogUtil.d(TAG, "正在搜索中。。。");
            return;
        }

        // Whitespace-only text such as "  " counts as empty and only shows a toast. Non-empty text
        // is submitted untrimmed.
        if (TextUtils.isEmpty(mQueryTextView.getText().toString().trim())) {
            ToastUtil.showMessage(getContext(),
                    getContext().getResources().getString(R.string.search_null));
            return;
        }

        SystemUiUtils.hideInputManager(getContext(), mQueryTextView);
        isSearching = true;
        onTextSubmit(mQueryTextView.getText());
    }

    /**
     * Sets the listener for changes to and submission of the query text.
     *
     * @param listener the listener to call when the query text changes or is submitted.
     */
    public void setOnQueryTextListener(OnQueryTextListener listener) {
        mOnQueryChangeListener = listener;
    }

    /**
     * Sets the listener to inform when the user closes the SearchView.
     *
     * @param listener the listener to call when the user closes the SearchView.
     */
    public void setOnCloseListener(OnCloseListener listener) {
        mOnCloseListener = listener;
    }

    /**
     * Sets the listener to inform when the search button is pressed. This is only
     * relevant when the text field is not visible by default. Calling {@link #setIconified}
     * to
     * false will also cause the listener to be called.
     *
     * @param listener the listener to call when the search button is pressed
     */
    public void setOnSearchClickListener(View.OnClickListener listener) {
        mOnSearchClickListener = listener;
    }

    /**
     * Sets the query string in the text field.
     *
     * @param query              the query string to set
     * @param submit             not used to submit the query; only the text field is updated
     */
    public void setQuery(CharSequence query, boolean submit) {
        // The cursor moves to the end of the new text. mUserQuery keeps its old value when query
        // is null.
        mQueryTextView.setText(query);
        if (query != null) {
            mQueryTextView.setSelection(mQueryTextView.length());
            mUserQuery = query;
        }
        if (submit) {
            TextUtils.isEmpty(query);
        }
    }

    /**
     * Gets the text in the query text field.
     */
    public CharSequence getQuery() {
        return mQueryTextView.getText();
    }

    /**
     * Sets whether the searchVIew is iconified or expanded.
     * <p>
     * <p>Note that if {@link #isIconifiedByDefault()} is {@code false},
     * the widget is always expanded by this method.</p>
     */
    public void setIconified(boolean iconify) {
        // Collapses only when both iconify and the default are true. Otherwise it expands, so
        // setIconified(true) expands when the default is false.
        if (iconify && mIconifiedByDefault) { // true  true
            onCloseClicked();
        } else {
            onSearchClicked();
        }
    }

    /**
     * Sets the default or resting state of the search field. If true, a single search icon is
     * shown by default and expands to show the text field and other buttons when pressed. Also,
     * if the default state is iconified, then it collapses to that state when the close button
     * is pressed. Changes to this property will take effect immediately.
     * The default value is true.
     *
     * @param iconified whether the search field should be iconified by default
     *
     * @see #onActionViewCollapsed()
     */
    public void setIconifiedByDefault(boolean iconified) {
        // An unchanged value returns early, so the current expanded or collapsed state is not
        // reset.
        if (mIconifiedByDefault == iconified) {
            return;
        }
        mIconifiedByDefault = iconified;
        updateViewsVisibility(iconified);
        updateQueryHint();
    }

    /**
     * Sets a hint for the query text field. Like the {@code android:hint} attribute
     * of a {@link TextView}, this specifies the invitation to produce for the user.
     *
     * @param hint the hint text to display or {@code null} to clear.
     */
    public void setQueryHint(CharSequence hint) {
        mQueryHint = hint;
        updateQueryHint();
    }

    /**
     * User is typing something in the query box.
     *
     * @param s
     */
    private void onTextChanged(CharSequence s) {
        // Any text change, including setText from setQuery or the clear button, switches the
        // button back to "search" and shows the mask. Empty text then restores "cancel" in
        // updateClearButton.
        setCancelable(false);

        CharSequence text = mQueryTextView.getText();
        mUserQuery = text;
        printLog("onTextChanged(" + s + ")  text is " + text);
        updateClearButton();
        // The listener hears only real changes. Setting "ab" twice reports it once, because
        // mOldQueryText is updated on every call.
        if (mOnQueryChangeListener != null && !TextUtils.equals(s, mOldQueryText)) {
            mOnQueryChangeListener.onQueryTextChange(s.toString());
        }
        mOldQueryText = s.toString();
    }

    private void onTextSubmit(CharSequence query) {
        if (mOnQueryChangeListener != null) {
            mOnQueryChangeListener.onQueryTextSubmit(query.toString());
        }
    }

    private void onCloseClicked() {
        // Closing happens only when iconified by default or in manual mode. A listener returning
        // true keeps the field open.
        boolean isClose = mIconifiedByDefault || isManualMode;
        if (isClose) {
            if (mOnCloseListener == null || !mOnCloseListener.onClose()) {
                // 隐藏掉键盘
                setImeVisibility(false);
                // 清除自己、子节点的焦点
                clearFocus();
                // 显示搜索按钮
                updateViewsVisibility(true);
            }
        }
    }

    /**
     * Called by the clear button.
     */
    private void onClearClicked() {
        mQueryTextView.setText("");
        mQueryTextView.requestFocus();
        // 显示键盘
        setImeVisibility(true);
    }

    private void onSearchClicked() {
        updateViewsVisibility(false);
        mQueryTextView.requestFocus();
        // 显示键盘
        setImeVisibility(true);

        if (mOnSearchClickListener != null) {
            mOnSearchClickListener.onClick(this);
        }
    }

    /**
     * 控制每个控件的显示、隐藏
     *
     * @param iconified
     */
    private void updateViewsVisibility(boolean iconified) {
        mIconified = iconified;
        if (iconified) {
            // Collapsing resets manual mode to the "search" label with the mask visible, and ends
            // a search still waiting for setSearchDone.
            setCancelable(false);
            isSearching = false;
        }
        final boolean hasText = !TextUtils.isEmpty(mQueryTextView.getText());
        mSearchButton.setVisibility(iconified ? VISIBLE : GONE);
        mSearchEditFrame.setVisibility(iconified ? GONE : VISIBLE);
        mCancelButton.setVisibility(iconified ? GONE : VISIBLE);
        updateClearButton();
    }

    private void updateClearButton() {
        boolean isEmpty = TextUtils.isEmpty(mQueryTextView.getText());
        // INVISIBLE rather than GONE keeps the button's space, so the text field does not resize
        // as text comes and goes.
        mClearButton.setVisibility(isEmpty ? INVISIBLE : VISIBLE);
        // Empty text in manual mode restores "cancel", then shows the mask again after
        // setCancelable(true) hid it.
        if (isManualMode && isEmpty) {
            setCancelable(true);
            if (maskView != null)
                maskView.setVisibility(VISIBLE);
        }
    }

    /**
     * 显示或隐藏键盘
     *
     * @param visible
     */
    private void setImeVisibility(final boolean visible) {
        if (visible) {
            // Showing is posted so it runs after the pending focus change. Hiding first removes
            // any queued show so the keyboard does not reopen.
            post(mShowImeRunnable);
        } else {
            removeCallbacks(mShowImeRunnable);
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        }
    }

    private Runnable mShowImeRunnable = new Runnable() {
        public void run() {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);

            if (imm != null) {
                HideApiUtils.showSoftInputUnchecked(imm, 0, null);
            }
        }
    };

    private void updateQueryHint() {
        if (mQueryHint != null) {
            mQueryTextView.setHint(mQueryHint);
        } else {
            // A null hint clears any earlier hint.
            mQueryTextView.setHint("");
        }
    }

    /**
     * 处理所有控件的点击事件
     */
    private final OnClickListener mOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // 点击的是搜索按钮还是关闭按钮
            if (v == mSearchButton) {
                onSearchClicked();
            } else if (v == mCancelButton) {
                // In manual mode, before a search is done, this button submits. Otherwise it
                // closes.
                if (isManualMode && !isSearchDone)
                    onSearchGo();
                else
                    onCloseClicked();
            } else if (v == mClearButton) {
                onClearClicked();
            } else if (v == mQueryTextView) {

            }
        }
    };

    @Override
    public void onActionViewCollapsed() {
        // Clear the text in the query box when collapsing
        setQuery("", false);
        // Collapse the input method
        clearFocus();
        // Restore the search button
        updateViewsVisibility(true);
        // Restore the input method mode
        mQueryTextView.setImeOptions(mCollapsedImeOptions);
        mExpandedInActionView = false;
    }

    @Override
    public void onActionViewExpanded() {
        // Repeated expands are ignored. Otherwise the options saved below would be overwritten by
        // the already modified ones, and NO_FULLSCREEN would persist after collapse.
        if (mExpandedInActionView) {
            return;
        }

        mExpandedInActionView = true;
        // Remember the IME options, and immediately show the query input box
        mCollapsedImeOptions = mQueryTextView.getImeOptions();
        // Keeps the keyboard from switching to a fullscreen editor. The saved options are restored
        // in onActionViewCollapsed.
        mQueryTextView.setImeOptions(mCollapsedImeOptions | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        mQueryTextView.setText("");
        // 展开显示
        setIconified(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // In manual mode the expanded view takes exactly the offered width
        if (isManualMode) {
            if (!mIconified) {
                // For example, AT_MOST 720 becomes EXACTLY 720, so the expanded field cannot
                // shrink to its content.
                int width = MeasureSpec.getSize(widthMeasureSpec);
                int widthMode = MeasureSpec.getMode(widthMeasureSpec);
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private static void printLog(String log) {
    }
}
