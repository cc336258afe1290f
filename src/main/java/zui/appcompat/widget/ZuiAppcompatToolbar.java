/*
 * Restyles an AppCompat toolbar and replaces its overflow menu with a FloatDialog popup. The
 * constructor reads the horizontal flag and resources. On each pass, onLayout searches the view
 * tree until it finds the overflow button, the navigation button and, in horizontal mode, the
 * title and subtitle views, and flags make each change apply once. A click on the overflow button
 * goes to MenuPresenter, which copies the menu items not shown as action items into the popup and
 * routes selections to the listener given to setOnMenuItemClickListener. In horizontal mode, when
 * the display is turned to landscape, the subtitle is placed beside the title after layout.
 */
package zui.appcompat.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;

import zui.app.FloatDialog;
import zui.platform.R;

/**
 *
 * Customize Toolbar in order to implement all
 * UX patterns of ZUI.
 */
public class ZuiAppcompatToolbar extends androidx.appcompat.widget.Toolbar {

    private static final String TAG = ZuiAppcompatToolbar.class.getSimpleName();

    /**
     * Found by content description during onLayout; stays null until a layout pass locates it.
     */
    private AppCompatImageView mOverflowMenuBtn;
    /**
     * Popup selections never pass through the toolbar's own dispatch, so MenuPresenter forwards
     * them to this copy.
     */
    private androidx.appcompat.widget.Toolbar.OnMenuItemClickListener mMenuItemClickListener;

    private OverFlowButtonClickListener mOverFlowBtnListener;
    private MenuPresenter mMenuPresenter;
    /**
     * These three fields are static but are written by every constructor, so all instances share
     * the values set by the most recently constructed toolbar.
     */
    private static String OVERFLOW_BUTTON_DESCRIPTION;
    private static int POPUP_MENU_HORIZONTAL_OFFSET;
    private static int TITLE_SUBTITLE_PADDING;
    private Context mContext;
    /**
     * Set once the click listener and the menu snapshot are installed, so later layout passes
     * don't redo them.
     */
    private boolean mIsOverflowBtnOverrided;

    /**
     * Non-null means the navigation button still has to be found by this description and restyled
     * on the next layout.
     */
    private CharSequence mNavBtnDescription;
    private boolean mIsNavigationBtnModified;
    private boolean mIsHorizon;
    private AppCompatTextView mTitleView;
    private AppCompatTextView mSubtitleView;
    /**
     * Bound to the thread that constructs the view; it is used to defer the subtitle relayout.
     */
    private Handler mHandler = new Handler();
    private WindowManager mWindowManager;

    public ZuiAppcompatToolbar(Context context) {
        this(context, null);
    }

    public ZuiAppcompatToolbar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.toolbarStyle);
    }

    public ZuiAppcompatToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;

        // Reads the isHorizontal flag from the Theme_Zui styleable, using defStyleAttr as the
        // default style, then recycles the array.
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.Theme_Zui, defStyleAttr, 0);
        mIsHorizon = a.getBoolean(
                R.styleable.Theme_Zui_isHorizontal, false);
        a.recycle();

        if (mIsHorizon) {
            POPUP_MENU_HORIZONTAL_OFFSET = context.getResources()
                    .getDimensionPixelSize(R.dimen.actionbar_popupmenu_overflow_dropdown_horizontal_offset_horizontal);
        } else {
            POPUP_MENU_HORIZONTAL_OFFSET = context.getResources()
                    .getDimensionPixelSize(R.dimen.actionbar_popupmenu_overflow_dropdown_horizontal_offset);
        }

        // initialize any customization here
        customizeToZuiStyle();
        mOverFlowBtnListener = new OverFlowButtonClickListener();
        mMenuPresenter = new MenuPresenter();
        Resources res = context.getResources();
        // Must be set before the first onLayout, because findViewByDescription calls equals on
        // this description.
        OVERFLOW_BUTTON_DESCRIPTION = res.getString(R.string.action_menu_overflow_description);
        TITLE_SUBTITLE_PADDING = res.getDimensionPixelSize(R.dimen.action_bar_title_subtitle_horizontal_padding);
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Runs first so the children have been placed before the searches and the manual
        // positioning below.
        super.onLayout(changed, left, top, right, bottom);

        // only once
        if (mOverflowMenuBtn == null) {
            // Each layout pass searches again until the button exists, since the overflow button
            // may be added after the first layout.
            mOverflowMenuBtn = findOverflowMenuButton();
        }
        if (mOverflowMenuBtn != null && !mIsOverflowBtnOverrided) {
            overrideOverflowFlowMenu(mOverflowMenuBtn);
            mIsOverflowBtnOverrided = true;
        }
        if (mNavBtnDescription != null && !mIsNavigationBtnModified) {
            customizeNatigationButton();
            mIsNavigationBtnModified = true;
        }
        if (mIsHorizon) {
            // Each view is cached once found; a later title change keeps pointing at the same
            // TextView.
            if (mTitleView == null) {
                mTitleView = findTitleView();
            }
            if (mSubtitleView == null) {
                mSubtitleView = findSubTitleView();
            }

            if (mTitleView != null) {
                // Reapplied on every layout pass in horizontal mode.
                mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimensionPixelSize(R.dimen.text_size_title_zui_toolbar_horizontal));
            }

            // reCalculate the width of subtitle text.
            if (!TextUtils.isEmpty(getSubtitle()) && !TextUtils.isEmpty(getTitle())) {
                // Deferred until the current layout traversal returns, so relayoutTitleView reads
                // the title bounds that super.onLayout just assigned; each qualifying pass posts
                // another runnable.
                mHandler.post( new Runnable() {
                    @Override public void run() {
                        relayoutTitleView();
                    }
                });
            }
        }
    }

    @Override
    public void setOnMenuItemClickListener(androidx.appcompat.widget.Toolbar.OnMenuItemClickListener listener) {
        // Super still receives the listener, so action items shown directly on the toolbar keep
        // dispatching as usual.
        super.setOnMenuItemClickListener(listener);
        mMenuItemClickListener = listener;
    }

    @Override
    public void setNavigationContentDescription(@StringRes int resId) {
        super.setNavigationContentDescription(resId);
        // A resId of 0 counts as clearing the description, which also drops the pending navigation
        // customization.
        CharSequence contentDesc = resId != 0 ? mContext.getResources().getString(resId) : null;
        adjustLayoutForNavigationButton(contentDesc);
    }

    @Override
    public void setNavigationContentDescription(@Nullable CharSequence description) {
        super.setNavigationContentDescription(description);
        adjustLayoutForNavigationButton(description);
    }

    private void customizeToZuiStyle() {
        this.setTitleMarginStart(0);
        this.setTitleTextAppearance(mContext, R.style.TextAppearance_Zui_Widget_Toolbar_Title);
        this.setSubtitleTextAppearance(mContext, R.style.TextAppearance_Zui_Widget_Toolbar_Subtitle);
    }

    private AppCompatImageView findOverflowMenuButton() {
        // The cast holds because findViewByDescription only returns an instance of the requested
        // class, or null.
        AppCompatImageView overflowMenuBtn = (AppCompatImageView) findViewByDescription(
                OVERFLOW_BUTTON_DESCRIPTION, AppCompatImageView.class);
        return overflowMenuBtn;
    }

    private AppCompatImageButton findNavigationButton() {
        AppCompatImageButton navigationBtn = (AppCompatImageButton) findViewByDescription(
                mNavBtnDescription, AppCompatImageButton.class);
        return navigationBtn;
    }

    private AppCompatTextView findTitleView() {
        AppCompatTextView titleText = (AppCompatTextView) findViewByText(
                getTitle(), AppCompatTextView.class);
        return titleText;
    }

    private AppCompatTextView findSubTitleView() {
        AppCompatTextView subtitleText = (AppCompatTextView) findViewByText(
                getSubtitle(), AppCompatTextView.class);
        return subtitleText;
    }

    /**
     * Walks the tree breadth-first from getRootView, so views anywhere in the window hierarchy are
     * checked, not only this toolbar's children.
     */
    private View findViewByDescription(CharSequence contentDesc, Class<?> viewClass) {
        View root = this.getRootView();
        if (root == null) return null;

        View targetView = null;

        // traverse ViewTree from root view
        if (root instanceof ViewGroup) {
            LinkedList<ViewGroup> list = new LinkedList<>();
            list.add((ViewGroup) root);
            while (!list.isEmpty()) {
                ViewGroup vg = list.removeFirst();
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    // contentDesc must be non-null: callers pass the overflow description set in
                    // the constructor or mNavBtnDescription, which onLayout checks first.
                    if (viewClass.isInstance(child) && contentDesc.equals(child.getContentDescription())) {
                        targetView = child;
                        break;
                    }
                    if (child instanceof ViewGroup) {
                        list.addLast((ViewGroup) child);
                    }
                }
            }
        }
        return targetView;
    }

    /**
     * Walks breadth-first from this toolbar and stops at the first text view of the given class
     * whose text equals the argument; null or empty text returns null at once.
     */
    private View findViewByText(CharSequence text, Class<?> viewClass) {
        View root = this;
        if (root == null || TextUtils.isEmpty(text)) return null;

        View targetView = null;

        // traverse this toolbar's ViewTree, the first match wins
        if (root instanceof ViewGroup) {
            LinkedList<ViewGroup> queue = new LinkedList<>();
            queue.add((ViewGroup) root);
            while (targetView == null && !queue.isEmpty()) {
                ViewGroup vg = queue.removeFirst();
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    // Any child that is not a matching text view is queued when it is a ViewGroup;
                    // matching text views are compared but never descended into.
                    if (!(viewClass.isInstance(child) && (child instanceof AppCompatTextView))) {
                        if (child instanceof ViewGroup) queue.addLast((ViewGroup) child);
                    } else {
                        AppCompatTextView appCompatTextView = (AppCompatTextView) child;
                        if (text.equals(appCompatTextView.getText())) {
                            targetView = child;
                            break;
                        }
                    }
                }
            }
        }
        return targetView;
    }

    private void customizeNatigationButton() {
        AppCompatImageButton navigationBtn = findNavigationButton();
        if (navigationBtn != null) {
            // Swaps the button's background for a transparent ColorDrawable, which removes its
            // pressed feedback background.
            navigationBtn.setBackgroundDrawable(new ColorDrawable(mContext.getResources().getColor(android.R.color.transparent)));
        }
    }

    private void adjustLayoutForNavigationButton(@Nullable CharSequence description) {
        // Resets first, so each new description makes onLayout restyle the button again, and a
        // null description leaves nothing pending.
        mNavBtnDescription = null;
        mIsNavigationBtnModified = false;
        if (description != null) {
            // Sets the left padding to zero and drops the inset used beside a navigation icon, so
            // the title sits right next to the navigation button.
            this.setPadding(0, this.getPaddingTop(), this.getPaddingRight(), this.getPaddingBottom());
            this.setContentInsetStartWithNavigation(0);
            mNavBtnDescription = description;
        }
    }

    private void overrideOverflowFlowMenu(AppCompatImageView overflowMenuBtn) {
        overflowMenuBtn.setOnClickListener(mOverFlowBtnListener);
        // The list of action items is taken once here, when the overflow button is first found,
        // and onCreateFloatDialog reuses it later.
        mMenuPresenter.initMenu(getMenu());
    }

    /**
     * calculate the width of TextView, which contains the padding.
     * @param textView
     * @return -1 means fail to get correct value, not -1 means the calculated value of width of TextView.
     */
    private int calculateTextViewSize(AppCompatTextView textView) {
        if (textView != null) {
            String text = textView.getText().toString();
            if (!TextUtils.isEmpty(text)) {
                return (int) textView.getPaint().measureText(text) + textView.getPaddingLeft()
                    + textView.getPaddingBottom() + textView.getPaddingLeft() + textView.getPaddingRight();
            }
        }
        return -1;
    }

    private void relayoutTitleView() {
        if (mTitleView != null && mSubtitleView != null) {
            // Values 1 and 3 are Surface.ROTATION_90 and ROTATION_270, the landscape rotations; in
            // other rotations the default layout is kept.
            int rotation = mWindowManager.getDefaultDisplay().getRotation();
            if ((rotation == 1) || (rotation == 3)) {
                boolean isRtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
                final int paddingTop = getPaddingTop();
                final int paddingBottom = getPaddingBottom();
                final int actionBarHeight = getHeight() - paddingTop - paddingBottom;
                // Centres the title vertically: with height 56 and no vertical padding, a title 24
                // high gets titleTop = (56 - 24) / 2 = 16.
                final int titleTop = paddingTop + (actionBarHeight - mTitleView.getMeasuredHeight()) / 2;

                mTitleView.layout(mTitleView.getLeft(), titleTop, mTitleView.getRight(), titleTop + mTitleView.getMeasuredHeight());

                int height = mSubtitleView.getMeasuredHeight();
                int width = mSubtitleView.getMeasuredWidth();
                // A measured height below the text size is treated as unusable, so the height
                // falls back to a dimension resource and the width to the paint-measured text
                // width.
                if (height < mSubtitleView.getTextSize()) {
                    height = mContext.getResources().getDimensionPixelSize(R.dimen.action_bar_horizontal_subtitle_height_zui);
                    width = calculateTextViewSize(mSubtitleView);
                }
                final int subTitleTop = paddingTop + (actionBarHeight - height) / 2;
                int subTitleRight;
                int subTitleLeft;
                // In LTR, a title ending at 200 with padding 8 and subtitle width 100 gives the
                // subtitle left 208 and right 308; RTL mirrors this to the left of the title.
                if (isRtl) {
                    subTitleRight = mTitleView.getLeft() - TITLE_SUBTITLE_PADDING;
                    subTitleLeft = subTitleRight - width;
                } else {
                    subTitleLeft = mTitleView.getRight() + TITLE_SUBTITLE_PADDING;
                    subTitleRight = subTitleLeft + width;
                }

                mSubtitleView.layout(subTitleLeft, subTitleTop, subTitleRight, subTitleTop + height);
            }
        }
    }

    private class OverFlowButtonClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // Opens the FloatDialog in place of the default overflow popup; setting this listener
            // in overrideOverflowFlowMenu replaces whatever click handler the button had.
            mMenuPresenter.showPopupWindow();
        }
    }

    private class MenuPresenter implements FloatDialog.MenuAdapter {

        /**
         * Created on the first click and reused for later clicks.
         */
        private FloatDialog mMenuPopup;
        private Menu mMenu;
        private ArrayList<MenuItem> mActionList;

        @Override
        public void onCreateFloatDialog(Menu popupMenu, View bindingView) {
            // Copies only the items missing from mActionList. A submenu is rebuilt with the same
            // group, id, order and title, and its direct children are copied in as plain items.
            for (int i = 0; i < mMenu.size(); i++) {
                MenuItem menuItem = mMenu.getItem(i);
                if (!mActionList.contains(menuItem)) {
                    if (menuItem.hasSubMenu()) {
                        SubMenu subMenu = menuItem.getSubMenu();
                        SubMenu clonedMenu = popupMenu.addSubMenu(menuItem.getGroupId(), menuItem.getItemId(),
                                menuItem.getOrder(), menuItem.getTitle());
                        for (int j = 0; j < subMenu.size(); j++) {
                            MenuItem sub = subMenu.getItem(j);
                            addMenuContent(clonedMenu, sub);
                        }
                    } else {
                        addMenuContent(popupMenu, menuItem);
                    }
                }
            }
        }

        @Override
        public void onFloatDialogItemSelected(MenuItem item) {
            // The listener's boolean result is ignored.
            if (mMenuItemClickListener != null) {
                mMenuItemClickListener.onMenuItemClick(item);
            }
        }

        public void showPopupWindow() {
            if (mMenuPopup == null) {
                mMenuPopup = createMenuPopupWindow();
            }
            // Anchored at the overflow button with the static horizontal offset chosen by
            // mIsHorizon.
            mMenuPopup.showAtLocation(mOverflowMenuBtn, POPUP_MENU_HORIZONTAL_OFFSET, 0, true);
        }

        public void hidePopupWindow() {
            mMenuPopup.hide();
        }

        private FloatDialog createMenuPopupWindow() {
            FloatDialog.Builder builder = new FloatDialog.Builder(mContext ,
                    R.style.Theme_Zui_FloatDialog_OverflowMenu);

            builder.setMenuAdapter(this);
            builder.setShowAsMenuPopup(true);

            return builder.create();
        }

        private void initMenu(Menu menu) {
            mMenu = menu;
            mActionList = getActionMenuList(mMenu);
        }

        private void addMenuContent(Menu clonedMenu, MenuItem menuItem) {
            // Keeping the group, id and order lets the click listener tell the copied items apart
            // just as it tells the originals apart; visibility, checkable and checked state,
            // enabled state and icon are copied too.
            MenuItem clonedItem = clonedMenu.add(menuItem.getGroupId(), menuItem.getItemId(),
                    menuItem.getOrder(), menuItem.getTitle());
            if (clonedItem != null) {
                clonedItem.setVisible(menuItem.isVisible());
                clonedItem.setCheckable(menuItem.isCheckable());
                clonedItem.setChecked(menuItem.isChecked());
                clonedItem.setEnabled(menuItem.isEnabled());
                clonedItem.setIcon(menuItem.getIcon());
            }
        }

        /**
         * Reflect the method of {@link MenuBuilder.getActionItems()} to get the
         * action menus list.
         */
        private ArrayList<MenuItem> getActionMenuList(Menu originMenu) {
            // Returns an empty list when the menu is not a MenuBuilder or when any reflective step
            // throws, and the popup then lists every item, including those on the bar.
            ArrayList<MenuItem> actionList = new ArrayList<>();

            if(originMenu instanceof MenuBuilder) {
                MenuBuilder menuBuilder = (MenuBuilder) originMenu;
                Class<?> actionItemsCls = null;
                try {
                    actionItemsCls = Class.forName("androidx.appcompat.view.menu.MenuBuilder");
                    Method actionMethod = actionItemsCls.getDeclaredMethod("getActionItems");
                    if (actionMethod != null) {
                        // getActionItems is looked up by reflection, and setAccessible allows the
                        // call even if the method is not public.
                        actionMethod.setAccessible(true);
                        Object actionObj = actionMethod.invoke(menuBuilder);
                        // Each element of the returned list is cast to MenuItem and copied into a
                        // new list.
                        if (actionObj != null && actionObj instanceof ArrayList) {
                            ArrayList actionItems = (ArrayList) actionObj;
                            for (int i = 0; i < actionItems.size(); i++) {
                                actionList.add((MenuItem) actionItems.get(i));
                            }
                        }
                    }
                } catch (ClassNotFoundException e) {
                    Log.e(TAG, "get menubuilder class failed!");
                } catch (NoSuchMethodException e) {
                    Log.e(TAG, "find getActionItems failed!");
                } catch (IllegalAccessException e) {
                    Log.e(TAG, "not allow to access getActionItems!");
                } catch (InvocationTargetException e) {
                    Log.e(TAG, "not allow to invoke getActionItems!");
                }
            }
            return  actionList;
        }
    }
}
