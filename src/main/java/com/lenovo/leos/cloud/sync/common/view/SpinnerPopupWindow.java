/*
 * Popup menu of text rows that appears above or below an anchor, depending on where the anchor
 * sits on screen. The constructor inflates the default content, whose LinearLayout with id items
 * holds one row view per string in items, kept at the same index by addItem and removeItem. Each
 * show first runs preShow, which configures the window and hides the last row's separator, then
 * picks the background, animation and position. Clicking a row passes its index to the listener
 * and dismisses the popup.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;

import java.util.ArrayList;
import java.util.List;

public class SpinnerPopupWindow {
    private Context mContext;
    private final PopupWindow window;
    private ViewGroup root;
    private LayoutInflater inflater;
    private WindowManager windowManager;
    private OnItemClickListener mItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    /**
     * Gravity values for showLikePopDownMenu; only LOCATION_CENTER changes the behavior, and any
     * other value places the popup against the anchor's edge.
     */
    public static final int LOCATION_UP = 0;
    public static final int LOCATION_DOWN = 1;
    public static final int LOCATION_CENTER = 2;
    /**
     * Row titles, parallel by index to the child views of layout.
     */
    private List<String> items = new ArrayList<String>();
    private LinearLayout layout;

    public Context getContext() {
        return mContext;
    }

    public SpinnerPopupWindow(Context context) {
        mContext = context;
        window = new PopupWindow(mContext);
        inflater = LayoutInflater.from(mContext);
        windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        onCreate();
    }

    public void init() {
        items.clear();
    }

    public void addItem(String t) {
        addItem(items.size(), t);
    }

    public void addItem(int index, String t) {
        // The string is inserted first because getItemView reads it from items by index.
        items.add(index, t);
        layout.addView(getItemView(index), index);

    }

    public void removeItem(int index) {
        items.remove(index);
        layout.removeViewAt(index);
    }

    public void remove() {
        items.clear();
    }

    /**
     * Called from the constructor; other content given here must still contain a LinearLayout with
     * id items.
     */
    protected void onCreate() {
        setContentView((ViewGroup) inflater.inflate(R.layout.v4_photo_popup, null));
    }

    /**
     * Requires at least one row: with an empty layout getChildAt returns null and hiding the
     * separator fails. A focusable, outside-touchable window with a background drawable closes
     * when tapped outside.
     */
    private void preShow() {
        if (root == null) {
            throw new IllegalStateException("setContentView was not called with a view to display.");
        }


        window.setBackgroundDrawable(new BitmapDrawable());
        window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setTouchable(true);
        window.setFocusable(true);
        window.setOutsideTouchable(true);
        window.setContentView(root);
        //最后一个分割线不显示
        layout.getChildAt(layout.getChildCount() - 1).findViewById(R.id.separator).setVisibility(View.GONE);
    }

    /**
     * Sets the content view. Normally initiated from onCreate().
     *
     * @param root the content
     */
    public void setContentView(ViewGroup root) {
        this.root = root;
        // layout must be found here, since addItem, removeItem, setItemVisible and preShow all use
        // it.
        layout = (LinearLayout) root.findViewById(R.id.items);
        window.setContentView(root);
    }

    /*
     * Sets the content view. Normally initiated from onCreate().
     * @param layoutResID
     */
    public void setContentView(int layoutResID) {
        setContentView((ViewGroup) inflater.inflate(layoutResID, null));
    }

    /**
     * Sets the listener to be called when an item in this popup is clicked.
     *
     * @param listener.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void dismiss() {
        window.dismiss();
    }

    public void showLikePopDownMenu(View anchor) {
        // 1 is LOCATION_DOWN.
        this.showLikePopDownMenu(anchor, 1);
    }


    public void showLikePopDownMenu(View anchor, int gravity) {
        this.showLikePopDownMenu(anchor, 0, 0, gravity);
    }

    /**
     * In the lower half of the screen the popup opens above the anchor, measured with unspecified
     * specs to get its height: on a 1920-pixel display, an anchor at y 1200 and a 300-pixel popup
     * put it at y 900. In the upper half it drops below the anchor with offsets x and y, which the
     * upper case ignores. Center mode shifts by half the anchor height instead.
     */
    public void showLikePopDownMenu(View anchor, int x, int y, int gravity) {
        preShow();

        int[] location = new int[2];
        anchor.getLocationOnScreen(location);

        if (windowManager.getDefaultDisplay().getHeight() / 2 < location[1]) {
            root.setBackgroundResource(R.drawable.v4_popup_down);
            window.setAnimationStyle(R.style.Animations_PopUpMenu);
            root.measure(0, 0);
            if (gravity != LOCATION_CENTER) {
                window.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, location[0],
                        location[1] - root.getMeasuredHeight());

            } else {
                window.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, location[0],
                        location[1] - anchor.getHeight() / 2);

            }
        } else {
            root.setBackgroundResource(R.drawable.v4_popup_up);
            window.setAnimationStyle(R.style.Animations_PopDownMenu);
            if (gravity != LOCATION_CENTER) {
                window.showAsDropDown(anchor, x, y);
            } else {
                window.showAsDropDown(anchor, x, -anchor.getHeight() / 2);
            }
        }

    }

    /**
     * Same choice as the overload above, but using the given screen point x, y and height in place
     * of the anchor's location and height; the drop-down case still drops below the anchor with no
     * offset.
     */
    public void showLikePopDownMenu(View anchor, int x, int y, int height, int gravity) {
        preShow();

        if (windowManager.getDefaultDisplay().getHeight() / 2 < y) {
            root.setBackgroundResource(R.drawable.v4_popup_down);
            window.setAnimationStyle(R.style.Animations_PopUpMenu);
            root.measure(0, 0);
            if (gravity != LOCATION_CENTER) {
                window.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, x,
                        y - root.getMeasuredHeight());

            } else {
                window.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, x,
                        y - height / 2);

            }
        } else {
            root.setBackgroundResource(R.drawable.v4_popup_up);
            window.setAnimationStyle(R.style.Animations_PopDownMenu);
            if (gravity != LOCATION_CENTER) {
                window.showAsDropDown(anchor, 0, 0);
            } else {
                window.showAsDropDown(anchor, 0, -height / 2);
            }
        }
    }


    /**
     * Hiding the last of several rows also applies type to the separator of the row before it, so
     * the new last visible row shows no trailing line: with 3 rows, hiding index 2 hides row 1's
     * separator. type is a View visibility constant.
     */
    public void setItemVisible(int index, int type) {

        if (index == (items.size() - 1) && items.size() > 1) {
            layout.getChildAt(index - 1).findViewById(R.id.separator).setVisibility(type);
        }

        layout.getChildAt(index).setVisibility(type);
    }

    /**
     * Creates the item view for the given index.
     *
     * @param index Index of the item.
     * @return The view showing the item.
     */
    public View getItemView(int index) {
        // The index is captured here and reported as is to the listener; the row and its title get
        // the same handler, and the popup is dismissed only when a listener is set.
        final int position = index;
        View container = inflater.inflate(R.layout.v4_photo_popup_item, null);
        container.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(position);
                    dismiss();
                }
            }
        });
        TextView title = (TextView) container.findViewById(R.id.item_title);
        title.setText(items.get(index));
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(position);
                    dismiss();
                }
            }
        });

        return container;
    }

    /**
     * Set listener on window dismissed.
     *
     * @param listener
     */
    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        window.setOnDismissListener(listener);
    }


}
