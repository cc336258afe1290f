/*
 * Lays out up to columnNum children side by side in one row inside the padding, with each child's
 * top at the top padding. There are two spacing modes: one spreads fixed-width slots across the
 * row, the other centres each child in an equal cell. setColumns clamps the count, and
 * setStretchMode stores the mode and requests a new layout. onLayout then positions each child
 * using its measured size. Any other mode value falls back to FrameLayout's own layout. Children
 * beyond the column count are not placed, and a warning is logged.
 */
package com.lenovo.leos.cloud.sync.appv2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

public class GridInListItem extends FrameLayout {

    public static final int STRETCH_SPACING = 1;
    public static final int STRETCH_SPACING_UNIFORM = 2;

    public int columnNum = 1;
    
    private int mStretchMode = STRETCH_SPACING;

    public GridInListItem(Context context) {
        super(context);
    }

    public GridInListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public GridInListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridInListItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setColumns(int columns) {
        // The count is clamped to at least 1, so the divisions in onLayout never divide by zero.
        // Unlike setStretchMode, this does not request a new layout.
        columnNum = columns < 1 ? 1 : columns;
    }

    public void setStretchMode(int stretchMode) {
        mStretchMode = stretchMode;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if(mStretchMode != STRETCH_SPACING && mStretchMode != STRETCH_SPACING_UNIFORM){
            super.onLayout(changed, left, top, right, bottom);
            return;
        }else{
            long t = System.currentTimeMillis();
            int itemSize = Math.min(getChildCount(), columnNum);
            if(getChildCount() > columnNum){
                LogUtil.w("GridInListItem", "max " + columnNum + " but with " + getChildCount() + " child");
            }
            
            int width = right - left - getPaddingRight() - getPaddingLeft();
            // Cell width for the uniform mode. Integer division drops any remainder at the right
            // edge.
            int cellNewWidth = width / columnNum;
            int t_w = findMaxWidthInChild();
            // ps is the gap between slots when every slot is as wide as the widest child. For
            // example, width 300, 3 columns and widest child 80 give (300-240)/2 = 30. With one
            // column the divisor is 1. The gap can be negative when children overfill the row.
            int ps = (width - t_w * columnNum)/ (columnNum > 1 ? (columnNum - 1)  : 1);
            for(int i = 0; i < itemSize; i ++){
                View child = getChildAt(i);
                int w = child.getMeasuredWidth();
                int h = child.getMeasuredHeight();
                int l = 0;
                if(mStretchMode == STRETCH_SPACING){
                    l = i * (ps + t_w);
                    
                    if(w < t_w - 1){
                        // Only children narrower than the widest by more than one pixel are
                        // shifted. The first stays flush left and middle ones are centred in their
                        // slot. The last (i == columnNum-1) moves by twice the half difference, so
                        // it lines up with the right end. For example, t_w 80 and w 60 move the
                        // last child by 20.
                        l += (t_w - w)/2 * (i == 0 ? 0 : (i < columnNum -1 ? 1 : 2));
                    }
                }else{
                    // Each child is centred in its cell. For example, width 300, 3 columns and w
                    // 60 put child 1 at 100 + 20 = 120.
                    l = i * cellNewWidth + (cellNewWidth - w )/2;
                }   
                // Children keep their measured width and height and are not stretched.
                child.layout(getPaddingLeft() + l, getPaddingTop(), l + w + getPaddingLeft(), h + getPaddingTop());
            }
            LogUtil.d("GridInListItem", "cost " + (System.currentTimeMillis() - t));
        }
    }

    private int findMaxWidthInChild() {
        int itemSize = Math.min(getChildCount(), columnNum);
        int maxw = 0;
        for (int i = 0; i < itemSize; i++) {
            View child = getChildAt(i);
            maxw = Math.max(child.getMeasuredWidth(), maxw);
        }
        return maxw;
    }
}
