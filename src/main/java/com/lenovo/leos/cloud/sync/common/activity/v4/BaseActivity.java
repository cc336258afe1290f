/*
 * Base screen that wraps each subclass's content in a shared layout holding four alternative
 * headers (a main top bar, a light title view, a "v52" header and a "v6" header) plus a two-button
 * bottom bar. onCreate installs that layout, binds the shared views in initBar, then calls the
 * abstract onCreateBody, where subclass setContentView calls are redirected into the body
 * container. Subclasses switch headers with initZuiStyle, initPhotoMianStyle or setWhiteHeader;
 * the v52 and v6 view fields stay null until those run, which is why many methods null-check them.
 * The select-all state lives in rightChecked and v6RightChecked and changes on click only when a
 * subclass hook accepts it. addOver can also lay a positioned guide view over the whole window,
 * which the next touch dismisses.
 */
package com.lenovo.leos.cloud.sync.common.activity.v4;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroupOverlay;
import android.view.ViewOverlay;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.lenovo.base.lib.ui.StatusBarUtil;
import com.lenovo.leos.cloud.biz.trans.view.PTLightTitleView;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.util.CommonUtils;
import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.common.compnent.v4.MainTopBar;
import com.lenovo.leos.cloud.sync.common.util.PermissionUtil;
import com.lenovo.leos.cloud.sync.zuiguide.util.XUIUtil;

import java.lang.reflect.Method;

public abstract class BaseActivity extends SyncReaperActivity implements View.OnClickListener {
    
    /**
     * Assigned only by setContentView(int), which keeps the view it inflated.
     */
    private View body;
    
    /**
     * Time in milliseconds of the last isDoubleClick call; starting at 0 makes the first call
     * report a single click.
     */
    protected Long lastClickTime = 0L;
    
    /**
     * Set by startMockActionMode and cleared by closeMockActionMode; the v52 and v6 left-button
     * handlers read it to choose between leaving the mode and going back.
     */
    protected boolean isMockActionMode = false;
    
    protected ViewGroup bottomBtnLayout;
    
    private View rightBtnWrap;
    private View leftBtnWrap;
    private View bottomMiddleLine;
    
    private TextView bottomLeftBtn;
    
    private TextView bottomRightBtn;
    
    private ImageView bottomLeftImgBtn;
    
    private ImageView bottomRightImgBtn;
    
    protected MainTopBar mainTopBar;

    protected PTLightTitleView titleView;

    private View v52TitleView;

    private View v6TitleView;

    private ImageView v52LeftBtn;

    private ImageView v6LeftBtn;

    private TextView v6RightBtn;

    protected ImageView v6ShowMoreBtn;

    private ImageView v6ShowTaskBtn;

    protected View v6TaskEntrance;

    private ImageView v6taskingView;

    private TextView v52RightBtn;

    private TextView startTitle;

    private TextView v6TiTle;

    private View transparentLayout;

    /**
     * True means the v52 button label offers "deselect all"; initZuiStyle overwrites it from
     * initV52RightChecked before the button is shown.
     */
    private boolean rightChecked = true;

    /**
     * Same meaning for the v6 button; initPhotoMianStyle overwrites it from initV6RightCheck.
     */
    private boolean v6RightChecked = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calls the superclass directly because this class's setContentView overloads add views
        // into R.id.body, which exists only once this base layout is in place.
        super.setContentView(R.layout.v4_base_layout);
        // Must run before onCreateBody so subclass code that sets titles or bottom buttons finds
        // the bar fields assigned.
        initBar();
        transparentLayout = findViewById(R.id.transparent_layer);
        onCreateBody(savedInstanceState);
    }

    // Reads the hidden ViewOverlay#isEmpty via reflection; treats failure as empty.
    private boolean isOverViewVisible() {
        ViewOverlay overlay = getWindow().getDecorView().getOverlay();
        try {
            // The decor view is a ViewGroup, so its overlay is a ViewGroupOverlay; isEmpty is
            // declared on its superclass ViewOverlay, hence the getSuperclass step.
            Method m = overlay.getClass().getSuperclass().getDeclaredMethod("isEmpty");
            m.setAccessible(true);
            return (boolean) m.invoke(overlay);
        }catch (Exception e) {
            // Any reflection failure reports "empty", so dispatchTouchEvent then passes touches
            // through normally.
            return true;

        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // View overlays exist only from API 18, so older devices skip the overlay check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Only ACTION_DOWN is consumed: a down touch while the overlay holds a view clears it
            // and swallows the event, so the first tap anywhere dismisses the guide without
            // reaching the screen; the later events of that gesture still go to super.
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                if (!isOverViewVisible()) {
                    getWindow().getDecorView().getOverlay().clear();
                    return true;
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Converts dp to pixels with the display density and truncates; at density 2.75, 10 dp gives
     * 27.5, stored as 27.
     */
    public int dpTodx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Shows the view from createOverlayView across the whole window, placing its R.id.button child
     * exactly over targetView and its R.id.desc child above and to the left of it. The overlay
     * view must contain both ids, because their lookups are used without a null check.
     */
    protected void addOver(final View targetView) {
        final View img = createOverlayView();
        if (img == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Views in an overlay do not take part in layout, so the view is measured here, which
            // gives desc a measured size to use later, and is laid out by hand in the listener
            // below.
            img.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            ViewGroupOverlay overlay = (ViewGroupOverlay) getWindow().getDecorView().getOverlay();
            overlay.add(img);
        }else {
            // Before API 18 the view becomes a real child of the decor view instead, and only a
            // click on that view removes it.
            ViewGroup group = (ViewGroup) getWindow().getDecorView();
            ((ViewGroup) getWindow().getDecorView()).addView(img);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    group.removeView(v);
                }
            });
        }

        // Positioning waits for a global layout pass so targetView's on-screen rectangle is known;
        // the listener removes itself, so positioning happens once.
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect rect = new Rect();
                        targetView.getGlobalVisibleRect(rect);
                        img.layout(0, 0, getWindow().getDecorView().getRight(),
                                getWindow().getDecorView().getBottom());
                        img.findViewById(R.id.button).layout(rect.left, rect.top, rect.right, rect.bottom);
                        View descV = img.findViewById(R.id.desc);
                        // The right edge of desc sits at rect.left + leftOffset and its bottom at
                        // rect.top - topOffset. For a target at left 100, top 400, leftOffset 150,
                        // topOffset 10 and desc measured 200x50, desc spans (50, 340) to (250,
                        // 390).
                        descV.layout(rect.left + getLeftOffset() - descV.getMeasuredWidth(),
                                rect.top - descV.getMeasuredHeight() - getTopOffset(),
                                rect.left + getLeftOffset(), rect.top - getTopOffset());
                        // removeOnGlobalLayoutListener exists from API 16; older systems need the
                        // older removeGlobalOnLayoutListener name.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }else {
                            getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                }
        );
    }

    /**
     * Hook for addOver; the default null makes addOver return at once without adding anything.
     */
    protected View createOverlayView() {
        return null;
    }

    /**
     * Pixel shift used by addOver: a positive value moves desc to the right.
     */
    protected int getLeftOffset() {
        return 0;
    }

    /**
     * Pixel gap used by addOver: a positive value lifts desc further above the target.
     */
    protected int getTopOffset() {
        return 0;
    }

    /**
     * Binds the shared header and bottom-bar views and routes the main top bar's left button to
     * doClickBack; onCreate calls it before onCreateBody.
     */
    protected void initBar() {
        mainTopBar = (MainTopBar) findViewById(R.id.main_top_bar);
        titleView = (PTLightTitleView) findViewById(R.id.pt_title);
        mainTopBar.initInflater();
        mainTopBar.setOnClickLeftlistener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doClickBack();
            }
        });
        bottomBtnLayout = (ViewGroup) findViewById(R.id.bottom_btn_layout);
        
        bottomLeftBtn = (TextView) findViewById(R.id.bottom_left_btn);
        bottomRightBtn = (TextView) findViewById(R.id.bottom_right_btn);
        rightBtnWrap = findViewById(R.id.bottom_right_btn_wrap);
        leftBtnWrap = findViewById(R.id.bottom_left_btn_wrap);
        bottomLeftImgBtn = (ImageView) findViewById(R.id.bottom_left_btn_img);
        bottomRightImgBtn = (ImageView) findViewById(R.id.bottom_right_btn_img);
        bottomMiddleLine = findViewById(R.id.middle_line);
        
        // The bottom bar starts hidden; initBottomBtn or showBottomLayout(true) reveals it.
        showBottomLayout(false);
        v52TitleView = findViewById(R.id.pt_v52_title);
        v6TitleView = findViewById(R.id.v6_photo_main_title);
        StatusBarUtil.setStatusBarColor(getWindow(), getResources().getColor(R.color.pt_bg_color), true);
    }

    /**
     * Switches to the v52 header by hiding the other three, and wires its buttons to onClick. The
     * checked state is read from the hook before showV52RightBtn, so the first label already
     * matches it.
     */
    protected void initZuiStyle() {
        mainTopBar.setVisibility(View.GONE);
        titleView.setVisibility(View.GONE);
        v6TitleView.setVisibility(View.GONE);
        v52TitleView.setVisibility(View.VISIBLE);
        StatusBarUtil.setStatusBarColor(getWindow(), getResources().getColor(R.color.pt_bg_color), true);
        XUIUtil.setNavbarColor(this);
        v52LeftBtn = (ImageView) findViewById(R.id.v52_left_btn);
        startTitle = (TextView) findViewById(R.id.v52_start_title);
        v52LeftBtn.setOnClickListener(this);
        v52RightBtn = (TextView) findViewById(R.id.v52_right_btn);
        v52RightBtn.setOnClickListener(this);
        rightChecked = initV52RightChecked();
        showV52RightBtn(needV52RightBtn());
    }

    /**
     * Hides all four headers, leaving the screen with no title bar.
     */
    protected void hideAction() {
        mainTopBar.setVisibility(View.GONE);
        titleView.setVisibility(View.GONE);
        v6TitleView.setVisibility(View.GONE);
        v52TitleView.setVisibility(View.GONE);
    }

    protected void setTransparentBackground(){
        findViewById(R.id.root).setBackgroundColor(getResources().getColor(android.R.color.transparent));

    }

    /**
     * Switches to the v6 header and wires its left, right, task and more buttons to onClick; the
     * task entrance starts hidden whatever the layout declares.
     */
    protected void initPhotoMianStyle() {
        mainTopBar.setVisibility(View.GONE);
        titleView.setVisibility(View.GONE);
        v6TitleView.setVisibility(View.VISIBLE);
        v52TitleView.setVisibility(View.GONE);
        StatusBarUtil.setStatusBarColor(getWindow(), getResources().getColor(R.color.pt_bg_color), true);
        XUIUtil.setNavbarColor(this);
        v6LeftBtn = (ImageView) findViewById(R.id.v6_left_btn);
        v6RightBtn = (TextView) findViewById(R.id.v6_right_btn);
        v6TiTle = (TextView) findViewById(R.id.v6_title);
        v6TaskEntrance = findViewById(R.id.task_entrance);
        v6ShowMoreBtn = (ImageView) findViewById(R.id.v6_show_more);
        v6ShowTaskBtn = (ImageView) findViewById(R.id.v6_show_task);
        v6taskingView = (ImageView) findViewById(R.id.task_running);
        // Read before showV6RightBtn so the initial label reflects the subclass's starting state.
        v6RightChecked = initV6RightCheck();
        showV6RightBtn(needV6RightBtn());
        v6LeftBtn.setOnClickListener(this);
        v6RightBtn.setOnClickListener(this);
        v6ShowTaskBtn.setOnClickListener(this);
        v6ShowMoreBtn.setOnClickListener(this);
        v6TaskEntrance.setVisibility(View.GONE);
    }

    /**
     * Stores the activity title, then shows a decorated copy in every header that exists.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        setTitleInner(title);
    }

    // Updates the visible title views without changing the activity title.
    private void setTitleInner(CharSequence title) {
        // A null title becomes the text "null" before decoration, because String.valueOf receives
        // it as an Object.
        String decorated = CommonUtils.decorateAlbumName(this, String.valueOf(title));
        mainTopBar.setTitle(decorated);
        titleView.setTitleName(decorated);
        // startTitle and v6TiTle stay null until initZuiStyle or initPhotoMianStyle binds them.
        if (startTitle != null) {
            startTitle.setText(decorated);
        }
        if (v6TiTle != null) {
            v6TiTle.setText(decorated);
        }
    }

    /**
     * Sets the activity title and the v52 header text without decoration; the other headers are
     * left as they were.
     */
    protected void setV52StartTitle(String title) {
        super.setTitle(title);
        if (startTitle != null) {
            startTitle.setText(title);
        }
    }

    /**
     * When shown, the label is refreshed from rightChecked; when hidden, the label is not touched.
     */
    protected void showV52RightBtn(boolean isSelectAll) {
        if (v52RightBtn != null) {
            if (isSelectAll) {
                v52RightBtn.setVisibility(View.VISIBLE);
                v52RightBtn.setText(getV52RightText(rightChecked));
            } else {
                v52RightBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The label names the next action: with everything checked it offers "deselect all", otherwise
     * "select all".
     */
    protected String getV52RightText(boolean rightChecked) {
        return getString(rightChecked ? R.string.deselect_all : R.string.select_all);
    }

    protected String getV6RightText(boolean rightChecked) {
        return getString(rightChecked ? R.string.deselect_all : R.string.select_all);
    }

    /**
     * Posted with runOnUiThread so background work can call it; nothing happens before
     * initPhotoMianStyle binds the view.
     */
    public void showTaskingView(final boolean show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (v6taskingView != null) {
                    v6taskingView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    /**
     * Unlike the v52 version, this refreshes the label from v6RightChecked whether the button is
     * shown or hidden.
     */
    public void showV6RightBtn(boolean isSelectAll) {
        if (v6RightBtn != null) {
            if (isSelectAll) {
                v6RightBtn.setVisibility(View.VISIBLE);
            } else {
                v6RightBtn.setVisibility(View.GONE);
            }
            v6RightBtn.setText(getV6RightText(v6RightChecked));
        }
    }

    /**
     * Default false keeps the v52 select button hidden when initZuiStyle runs.
     */
    protected boolean needV52RightBtn() {
        return false;
    }

    protected boolean needV6RightBtn() {
        return false;
    }

    /**
     * Starting state for rightChecked; the default true makes the first label "deselect all".
     */
    protected boolean initV52RightChecked() {
        return true;
    }

    protected boolean initV6RightCheck() {
        return true;
    }

    /**
     * Click dispatch for the v52 and v6 header buttons registered in initZuiStyle and
     * initPhotoMianStyle. For the select buttons the flipped state is offered to the subclass hook
     * and saved only if the hook returns true. For example, rightChecked true gives false; if
     * onV52RightCheckChange accepts it, the label becomes "select all". With the default hooks,
     * which return false, the buttons never change state.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.v52_left_btn:
                onV52LeftBtnClick();
                break;
            case R.id.v52_right_btn:
                final boolean checked = !rightChecked;
                if (onV52RightCheckChange(checked)) {
                    setV52RightBtnStatus(checked);
                }
                break;
            case R.id.v6_left_btn:
                onV6LeftBtnClick();
                break;
            case R.id.v6_right_btn:
                final boolean v6Checked = !v6RightChecked;
                if (onV6RightCheckChange(v6Checked)) {
                    setV6RightBtnStatus(v6Checked);
                }
                break;
            case R.id.v6_show_task:
                onV6TaskBtnClick();
                break;
            case R.id.v6_show_more:
                onV6MoreBtnClick();
                break;
        }
    }

    /**
     * Stores the state even when the button is absent, so a later showV52RightBtn uses it.
     */
    protected void setV52RightBtnStatus(boolean isChecked) {
        rightChecked = isChecked;
        if (v52RightBtn != null) {
            v52RightBtn.setText(getV52RightText(isChecked));
        }
    }

    protected void setV6RightBtnStatus(boolean checked ) {
        v6RightChecked = checked;
        if (v6RightBtn != null) {
            v6RightBtn.setText(getV6RightText(checked));
        }
    }

    /**
     * Default false rejects every v6 toggle; override it, apply the selection and return true to
     * accept.
     */
    protected boolean onV6RightCheckChange(boolean isChecked) {
        return false;
    }


    protected void onV6MoreBtnClick(){
    }

    protected void onV6TaskBtnClick(){
    }

    /**
     * Default false rejects every v52 toggle; override it, apply the selection and return true to
     * accept.
     */
    protected boolean onV52RightCheckChange(boolean isChecked) {
        return false;
    }
    
    /**
     * Unlike the CharSequence overload, this skips decoration and does not update the v6 title.
     */
    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        mainTopBar.setTitle(titleId);
        titleView.setTitleName(getString(titleId));
        if (startTitle != null) {
            startTitle.setText(titleId);
        }
    }
    
    /**
     * Back action shared by the main top bar and the white header's left buttons, so overriding it
     * changes both.
     */
    protected void doClickBack() {
        onBackPressed();
    }
    
    /**
     * Called once from onCreate after the bars are bound; subclasses build their content here,
     * usually through setContentView.
     */
    protected abstract void onCreateBody(Bundle savedInstanceState);
    
    public void initBottomBtn(CharSequence leftText, OnClickListener leftListener) {
        initBottomBtn(leftText, leftListener, null, null);
    }
    
    public void initBottomBtn(Drawable leftRawable, OnClickListener leftListener) {
        initBottomBtn(leftRawable, leftListener, null, null);
    }
    
    /**
     * The left button is always shown; the right one appears only when both its text and its
     * listener are non-null, otherwise its wrapper and the middle line are hidden. The whole bar
     * is shown at the end either way.
     */
    public void initBottomBtn(CharSequence leftText, OnClickListener leftListener, CharSequence rightText,
            OnClickListener rightListener) {
        bottomLeftBtn.setText(leftText);
        bottomLeftBtn.setVisibility(View.VISIBLE);
        bottomLeftImgBtn.setVisibility(View.GONE);
        bottomLeftBtn.setOnClickListener(leftListener);
        if (rightText != null && rightListener != null) {
            bottomRightBtn.setText(rightText);
            bottomRightBtn.setVisibility(View.VISIBLE);
            bottomRightImgBtn.setVisibility(View.GONE);
            bottomRightBtn.setOnClickListener(rightListener);
            showBottomRightBtn(true);
        } else {
            showBottomRightBtn(false);
        }
        showBottomLayout(true);
    }
    
    /**
     * Image variant with the same rule: the right image button appears only when both its drawable
     * and its listener are non-null.
     */
    public void initBottomBtn(Drawable leftRawable, OnClickListener leftListener, Drawable rightDrawable,
            OnClickListener rightListener) {
        bottomLeftImgBtn.setImageDrawable(leftRawable);
        bottomLeftImgBtn.setVisibility(View.VISIBLE);
        bottomLeftBtn.setVisibility(View.GONE);
        bottomLeftImgBtn.setOnClickListener(leftListener);
        if (rightDrawable != null && rightListener != null) {
            bottomRightImgBtn.setImageDrawable(rightDrawable);
            bottomRightBtn.setVisibility(View.GONE);
            bottomRightImgBtn.setVisibility(View.VISIBLE);
            bottomRightImgBtn.setOnClickListener(rightListener);
            showBottomRightBtn(true);
        } else {
            showBottomRightBtn(false);
        }
        showBottomLayout(true);
    }
    
    public void initTopRightImageButton(int resId, OnClickListener listener) {
        mainTopBar.setRightImageButtonDrawable(resId);
        mainTopBar.setOnClickRightImagelistener(listener);
        mainTopBar.showRightImageBtn(true);
    }
    
    /**
     * Passes the listener to both initRightButtonText and setOnClickRightTextlistener on the top
     * bar.
     */
    public void initTopRightTextButton(int resId, OnClickListener listener) {
        mainTopBar.initRightButtonText(resId, listener);
        mainTopBar.showRightTextBtn(true);
        mainTopBar.setOnClickRightTextlistener(listener);
        mainTopBar.showRightImageBtnGone(false);
    }
    
    public void setTitleStyle() {
        mainTopBar.setTitleStyle();
    }
    
    public void setBottomLeftBtnText(CharSequence text) {
        bottomLeftBtn.setText(text);
    }
    
    public CharSequence getBottomLeftBtnText() {
        return bottomLeftBtn.getText();
    }
    
    public CharSequence getBottomRightBtnText() {
        return bottomRightBtn.getText();
    }
    
    /**
     * Toggles the wrapper view rather than the TextView, the same as enableBottomLeftButton.
     */
    public void setBottomLeftEnable(boolean enable) {
        leftBtnWrap.setEnabled(enable);
    }
    
    public void setBottomRightBtnText(CharSequence text) {
        bottomRightBtn.setText(text);
    }
    
    public void showBottomLayout(boolean show) {
        bottomBtnLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }
    
    /**
     * The middle line is shared with showBottomRightBtn, so whichever of the two runs last decides
     * whether it shows.
     */
    public void showBottomLeftBtn(boolean show) {
        leftBtnWrap.setVisibility(show ? View.VISIBLE : View.GONE);
        bottomMiddleLine.setVisibility(show ? View.VISIBLE : View.GONE);
    }
    
    public void showBottomRightBtn(boolean show) {
        rightBtnWrap.setVisibility(show ? View.VISIBLE : View.GONE);
        bottomMiddleLine.setVisibility(show ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Also drives the v52 and v6 select buttons, which are null-checked inside and only react once
     * their headers are bound.
     */
    public void showTopRightImageBtn(boolean show) {
        mainTopBar.showRightImageBtn(show);
        showV52RightBtn(show);
        showV6RightBtn(show);
    }
    
    public void showTopRightTextBtn(boolean show) {
        mainTopBar.showRightTextBtn(show);
    }
    
    /**
     * 还必须设置可见
     */
    public View getBottomBtnLayout() {
        return bottomBtnLayout;
    }
    
    public void setOnClickTopLeftlistener(OnClickListener listener) {
        mainTopBar.setOnClickLeftlistener(listener);
    }
    
    /**
     * When the v52 button exists and the listener is non-null, this first runs one toggle through
     * onV52RightCheckChange as if clicked, then replaces the button's click listener, so onClick
     * no longer handles that button.
     */
    public void setOnClickTopRightImagelistener(OnClickListener listener) {
        mainTopBar.setOnClickRightImagelistener(listener);
        if (v52RightBtn != null && listener != null) {
            boolean checked = !rightChecked;
            if (onV52RightCheckChange(checked)) {
                setV52RightBtnStatus(checked);
            }
            v52RightBtn.setOnClickListener(listener);
        }
    }
    
    @Override
    public void setContentView(int layoutResID) {
        // Inflated with no parent, so the root's XML layout params are dropped and getChildParams
        // supplies them instead.
        body = getLayoutInflater().inflate(layoutResID, null);
        setContentView(body);
    }
    
    @Override
    public void setContentView(View view) {
        setContentView(view, getChildParams());
    }
    
    /**
     * Default child params fill the body in both directions; override to size content differently.
     */
    protected LayoutParams getChildParams() {
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        return lp;
    }
    
    /**
     * Every overload ends here and appends to R.id.body, so a second call adds another view after
     * the first rather than replacing it.
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        ((LinearLayout) findViewById(R.id.body)).addView(view, params);
    }
    
    public void hideLeftArrows() {
        mainTopBar.hideLeftImage();
        if (null != titleView) {
            titleView.hideLeftBtn();
        }
    }
    
    public void enableTopLeftButton(boolean enable) {
        mainTopBar.enableLeftButton(enable);
    }
    
    public void enableTopRightButton(boolean enable) {
        mainTopBar.enableRightButton(enable);
    }
    
    public void enableBottomLeftButton(boolean enable) {
        leftBtnWrap.setEnabled(enable);
    }
    
    public void enableBottomRightButton(boolean enable) {
        rightBtnWrap.setEnabled(enable);
    }
    
    public void showTransparentLayer(boolean show) {
        transparentLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Syncs the main top bar and both select buttons to one state directly, without consulting the
     * check-change hooks.
     */
    public void setChecked(boolean checked) {
        mainTopBar.setChecked(checked);
        if (v52RightBtn != null) {
            setV52RightBtnStatus(checked);
        }
        if (v6RightBtn != null) {
            setV6RightBtnStatus(checked);
        }
    }
    
    /**
     * Puts a clear icon on every left button and shows the given text without changing the
     * activity title, so closeMockActionMode can restore the old title from getTitle.
     */
    public void startMockActionMode(String title) {
        isMockActionMode = true;
        setTitleInner(title);
        if (null != mainTopBar) {
            mainTopBar.setLeftImageButtonDrawable(R.drawable.pt_clear_selector);
        }
        if (v52LeftBtn != null) {
            v52LeftBtn.setImageResource(R.drawable.pt_clear_selector);
        }
        if (v6LeftBtn != null) {
            v6LeftBtn.setImageResource(R.drawable.pt_clear_selector);
        }
    }
    
    /**
     * Reverses startMockActionMode: the stored activity title is decorated and shown again, and
     * the left icons go back to arrows.
     */
    public void closeMockActionMode() {
        isMockActionMode = false;
        setTitleInner(getTitle());
        if (null != mainTopBar) {
            mainTopBar.setLeftImageButtonDrawable(R.drawable.pt_left_arrow_selector);
        }
        if (v52LeftBtn != null) {
            v52LeftBtn.setImageResource(R.drawable.pt_left_arrow_selector);
        }
        if (v6LeftBtn != null) {
            v6LeftBtn.setImageResource(R.drawable.pt_left_arrow_selector);
        }
    }

    /**
     * Callback for selection changes: showCallBack receives the count and whether all are
     * selected, hideCallback only the count.
     */
    public interface SelectBtnCallBack {
        public void showCallBack(int size, boolean isAllSelect);

        public void hideCallback(int size);
    }
    
    /**
     * Return true to stay on the screen after the mock action mode closes; the default false lets
     * the back press follow.
     */
    protected boolean onActionModeClosed() {
        return false;
    }
    
    /**
     * In mock mode the first click only closes the mode, then goes back unless onActionModeClosed
     * returns true; outside the mode it goes straight back.
     */
    protected void onV52LeftBtnClick() {
        if (isMockActionMode) {
            closeMockActionMode();
            if (!onActionModeClosed()) {
                onBackPressed();
            }
        } else {
            onBackPressed();
        }
    }
    
    /**
     * Same rule as onV52LeftBtnClick, applied to the v6 header.
     */
    protected void onV6LeftBtnClick() {
        if (isMockActionMode) {
            closeMockActionMode();
            if (!onActionModeClosed()) {
                onBackPressed();
            }
        } else {
            onBackPressed();
        }
    }

    /**
     * Null until initZuiStyle binds the v52 left button.
     */
    public ImageView getTopLeftButton() {
        return v52LeftBtn;
    }

    public ImageView getTopV6LeftButton() {
        return v6LeftBtn;
    }

    /**
     * Changes nothing unless both v6 buttons are bound, which happens in initPhotoMianStyle.
     */
    public void showTopV6TaskAndMoreButton(boolean show) {
        if(show){
            if (v6ShowMoreBtn != null && v6ShowTaskBtn != null){
                v6ShowMoreBtn.setVisibility(View.VISIBLE);
                v6ShowTaskBtn.setVisibility(View.VISIBLE);
            }
        }else {
            if (v6ShowMoreBtn != null && v6ShowTaskBtn != null){
                v6ShowMoreBtn.setVisibility(View.GONE);
                v6ShowTaskBtn.setVisibility(View.GONE);
            }
        }
    }
 
    /**
     * The value goes to TextView.setTextColor(int), which reads it as a packed ARGB color.
     */
    public void setRightBtnTextColor(int resId) {
        if (v52RightBtn != null) {
            v52RightBtn.setTextColor(resId);
        }
        if (v6RightBtn != null) {
            v6RightBtn.setTextColor(resId);
        }
    }
    
    protected void showPermissionTip(final String permission) {
        PermissionUtil.showPermissionTip(this, permission);
    }
    
    /**
     * White header without changing the title, with the divider line shown.
     */
    protected void setWhiteHeader() {
        setWhiteHeader(0);
        showTitleLine();
    }
    
    protected void showTitleLine() {
        if (null != titleView) {
            titleView.showTitleLine(true);
        }
    }
    protected void hideTitleLine() {
        if (null != titleView) {
            titleView.showTitleLine(false);
        }
    }
    
    /**
     * A titleRes of 0 or less keeps the current title; a positive one goes through
     * setTitle(CharSequence), so it is decorated.
     */
    protected void setWhiteHeader(int titleRes) {
        mainTopBar.setVisibility(View.GONE);
        titleView.setVisibility(View.VISIBLE);
        titleView.setTitleBgColor(R.color.white);
        setStatusBarWhite();
        OnClickListener onClickListener = new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                doClickBack();
            }
        };
        titleView.titleBtn.setOnClickListener(onClickListener);
        if (titleRes > 0) {
            setTitle(getResources().getString(titleRes));
        }
    }

    /**
     * True when this call comes within 500 ms of the previous one. Every call resets the
     * timestamp, so calls at 1000, 1400 and 1800 ms return false, true, true, and a call at 2400
     * returns false.
     */
    protected boolean isDoubleClick(){
        boolean double_click = false;
        Long currentTime = System.currentTimeMillis();
        if ((currentTime - lastClickTime) <= 500) {
            double_click = true;
        }
        lastClickTime = currentTime;

        return double_click;
    }

    /**
     * Shows the v52 header without hiding the others or binding its buttons; initZuiStyle does
     * both.
     */
    protected void showV52TitleView(){
        v52TitleView.setVisibility(View.VISIBLE);
    }
}
