/* Stand-in for a missing part of the ROM widget library (zui). */
package zui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A list with a multi-select edit mode whose title bar is a ListViewXEditBar.
 */
public class ListViewX extends ListView {

    /** Gives the edit bar a title for a number of selected items; null keeps the standard one. */
    public interface EditModeTitleProvider {
        String getTitle(int selectedCount);
    }

    private EditModeTitleProvider titleProvider;
    private ColorStateList leftTextColor;
    private ColorStateList rightTextColor;
    private int titlePaddingStart;
    private int titlePaddingEnd;

    public ListViewX(Context context) {
        super(context);
    }

    public ListViewX(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEditModeTitleProvider(EditModeTitleProvider provider) {
        this.titleProvider = provider;
    }

    public void setCustomizedTextColors(ColorStateList left, ColorStateList right) {
        this.leftTextColor = left;
        this.rightTextColor = right;
    }

    public void setExtraTitlePaddingInEditMode(int start, int end) {
        this.titlePaddingStart = start;
        this.titlePaddingEnd = end;
    }

    public ColorStateList getCustomizedLeftTextColor() {
        return leftTextColor;
    }

    public ColorStateList getCustomizedRightTextColor() {
        return rightTextColor;
    }

    public int getExtraTitlePaddingStartInEditMode() {
        return titlePaddingStart;
    }

    public int getExtraTitlePaddingEndInEditMode() {
        return titlePaddingEnd;
    }

    public String getEditModeCustomizedTitle(int selectedCount) {
        return titleProvider != null ? titleProvider.getTitle(selectedCount) : null;
    }

    /** The theme says the bars are laid out for landscape (Theme_Zui isHorizontal). */
    public boolean isHorizonTheme() {
        TypedArray a = getContext().obtainStyledAttributes(zui.platform.R.styleable.Theme_Zui);
        try {
            return a.getBoolean(zui.platform.R.styleable.Theme_Zui_isHorizontal, false);
        } finally {
            a.recycle();
        }
    }

    /** Checks or clears every item between the headers and footers. */
    public void selectAllListItem(boolean select) {
        int first = getHeaderViewsCount();
        int last = getCount() - getFooterViewsCount();
        for (int i = first; i < last; i++) {
            setItemChecked(i, select);
        }
    }

    /** Leaves edit mode: the selection is cleared and the list goes back to single taps. */
    public void closeEditScreen() {
        clearChoices();
        setChoiceMode(CHOICE_MODE_NONE);
        requestLayout();
    }
}
