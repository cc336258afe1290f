/*
 * Shows the edit-mode title bar of a ListViewX as a PopupWindow placed over the area just above
 * the list. The constructor inflates the given layout, wires the cancel icon to close the list's
 * edit screen and the right button to select or clear every item, and sizes the popup to the
 * display width and the theme's action bar height. After that the list drives the bar. updateTitle
 * sets the selection-count text and decides whether the right button reads select-all or
 * unselect-all, while show, refresh and close place, resize and dismiss the popup.
 */
package zui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import zui.platform.R;

public class ListViewXEditBar {
    private final static boolean DEBUG = false;
    private static final String TAG = ListViewXEditBar.class.getSimpleName();
    private ListViewX mListView;
    private PopupWindow mPopWin = null;
    private Context mContext;
    private ImageView mCancel;
    private TextView mSelectAll;
    private TextView mTitle;
    private View mDivider;
    private View mContainerView;
    private boolean mAllSelectd = true;
    private int mTitlebarHeight;
    private boolean mIsHorizon;

    private final String SELECT_ALL;
    private final String UNSELECT_ALL;

    private int[] mOffset = new int[2];
    public ListViewXEditBar(ListView lv, int layoutId) {
        mListView = (ListViewX) lv;
        mContext = mListView.getContext();
        // The layout is inflated with the list as its parent but not attached, so its layout
        // params resolve against the list while the view lives only in the popup.
        View view = LayoutInflater.from(mContext).inflate(layoutId, mListView, false);
        mContainerView = view.findViewById(R.id.parentPanel);
        mCancel = (ImageView) view.findViewById(R.id.listviewx_cancel);
        setLeftTextColor(mListView.getCustomizedLeftTextColor());
        // mSelectAll must be found before setRightTextColor runs, because that method silently
        // skips the color while the field is null.
        mSelectAll = (TextView) view.findViewById(R.id.listviewx_select_all);
        setRightTextColor(mListView.getCustomizedRightTextColor());
        mTitle = (TextView) view.findViewById(R.id.listviewx_edit_title);
        mDivider = view.findViewById(R.id.listviewx_edit_bar_divider);

        int startMargin = mListView.getExtraTitlePaddingStartInEditMode();
        int endMargin = mListView.getExtraTitlePaddingEndInEditMode();
        // Only a positive extra padding replaces the layout's own: start 24 with end 0 sets the
        // start padding to 24 and keeps the original end padding.
        if (startMargin > 0 || endMargin > 0) {
            mContainerView.setPadding(startMargin > 0 ? startMargin : mContainerView.getPaddingStart(),
                    mContainerView.getPaddingTop(),
                    endMargin > 0 ? endMargin : mContainerView.getPaddingEnd(),
                    mContainerView.getPaddingBottom());
        }

        // Both strings must be loaded before updateTitle runs, because its call to
        // updateSelectAllText uses them.
        SELECT_ALL = mContext.getResources().getString(R.string.listview_x_title_select_all);
        UNSELECT_ALL = mContext.getResources().getString(R.string.listview_x_title_unselect_all);
        updateTitle(0);
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mListView.closeEditScreen();
            }
        });
        mSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onSelectAll();
            }
        });

        mIsHorizon = mListView.isHorizonTheme();
        TypedValue typedValue = new TypedValue();
        mContext.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true);
        // The theme's action bar size is resolved to pixels; this one height both sizes the popup
        // and lifts it above the list.
        mTitlebarHeight = (int) typedValue.getDimension(mContext.getResources().getDisplayMetrics());
        mPopWin = new PopupWindow(view);
        screenLayout();
    }

    public void show() {
        mListView.getLocationInWindow(mOffset);
        screenLayout();
        // Places the bar one title height above the list's top in its window: a list top at 300 px
        // with a 168 px title height puts the popup at y 132.
        mPopWin.showAtLocation(mListView, Gravity.TOP, 0, mOffset[1] - mTitlebarHeight);
    }

    /**
     * Uses the caller's coordinates as given and does not read the list's location.
     */
    public void show(int x, int y) {
        screenLayout();
        mPopWin.showAtLocation(mListView, Gravity.TOP, x , y);
    }

    /**
     * Resizes the popup that is already showing to the current display width and the title height,
     * without moving it.
     */
    public void refresh() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display show = wm.getDefaultDisplay();
        show.getMetrics(dm);
        mPopWin.update(dm.widthPixels, mTitlebarHeight);
    }

    public void updateTitle(int num) {
        // A title supplied by the list takes priority; the built-in strings are used only when it
        // returns null.
        String customized = mListView.getEditModeCustomizedTitle(num);
        if (customized == null) {
            if (num > 1) {
                customized = mContext.getResources().getString(
                        R.string.listview_x_title_items_selected, num);
            } else if (num > 0) {
                customized =  mContext.getResources().getString(
                        R.string.listview_x_title_one_item_selected);
            } else {
                customized =  mContext.getResources().getString(
                        R.string.listview_x_title_no_item_selected);
            }
        }
        mTitle.setText(customized);
        // Selectable items exclude header and footer views: with 12 rows, one header and one
        // footer, everything is selected at num 10. An empty list with num 0 also counts as all
        // selected.
        if (num == mListView.getCount() - mListView.getHeaderViewsCount() - mListView.getFooterViewsCount()) {
            mAllSelectd = true;
        } else {
            mAllSelectd = false;
        }
        updateSelectAllText();
    }

    public void close() {
        mPopWin.dismiss();
    }

    public View getView() {
        return mContainerView;
    }

    public void setLeftTextColor(ColorStateList colors) {
        // The cancel button is an icon, so no text color is applied.
    }

    public void setRightTextColor(ColorStateList colors) {
        if (mSelectAll != null && colors != null) {
            mSelectAll.setTextColor(colors);
        }
    }

    public void setLeftButtonEnabled(boolean enable) {
        if (mCancel != null) {
            mCancel.setEnabled(enable);
        }
    }

    public void setRightButtonEnabled(boolean enable) {
        if (mSelectAll != null ) {
            mSelectAll.setEnabled(enable);
        }
    }

    public void showDivider(boolean show) {
        if (mDivider != null) {
            mDivider.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * set edit bar background color
     */
    public void setEditBarBackground(int color) {
        // Besides the background, this resets the title color, the right button colors and the
        // cancel icon to fixed platform resources, replacing any color set earlier through
        // setRightTextColor.
        if (mContainerView != null) {
            if (null != mTitle){
                mTitle.setTextColor(mContext.getResources().getColor(R.color.primary_colorab_text_default_zui));
            }
            if (null != mSelectAll){
                mSelectAll.setTextColor(mContext.getResources().getColorStateList(R.color.listview_x_color_edit_title_option_text_zui));
            }
            if (null != mCancel){
                mCancel.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_color_clear_zui));
            }
            mContainerView.setBackgroundColor(color);
        }
    }

    /**
     * Runs before each show, so the popup matches the current display width; in the horizontal
     * theme the title text size is set in raw pixels from a dimension resource.
     */
    private void screenLayout() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display show = wm.getDefaultDisplay();
        show.getMetrics(dm);
        mPopWin.setWidth(dm.widthPixels);
        mPopWin.setHeight(mTitlebarHeight);
        if(mIsHorizon && null != mTitle){
            mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimensionPixelSize(R.dimen.text_size_title_zui_toolbar_horizontal));
        }
    }

    private void onSelectAll() {
        // Inverts the current state, so the button clears all items when every item is selected
        // and selects all otherwise. mAllSelectd itself changes only on the next updateTitle call.
        mListView.selectAllListItem(!mAllSelectd);
    }

    private void updateSelectAllText() {
        if (mAllSelectd) {
            mSelectAll.setText(UNSELECT_ALL);
        } else {
            mSelectAll.setText(SELECT_ALL);
        }
    }
}
