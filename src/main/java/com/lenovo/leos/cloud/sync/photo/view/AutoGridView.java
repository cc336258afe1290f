/*
 * A GridView that raises every row of visible cells to the height of that row's tallest cell, and
 * reads its column count from an integer resource named in XML so the count can follow
 * configuration changes. The numColumns field mirrors the column count for setHeights. It is set
 * from the resource during inflation, again on configuration changes, and whenever setNumColumns
 * is called. Heights are evened out after each layout and whenever scrolling changes the first
 * visible position.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

public class AutoGridView extends GridView {
    
    private static final String TAG = "AutoGridView";

    /**
     * The first visible position seen at the last scroll check; setNumColumns scrolls back to it
     * so a column change keeps the same place.
     */
    private int previousFirstVisible;
    private int numColumns = 1;
    private int numColumnsID;

    public AutoGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public AutoGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    /**
     * This constructor skips init, so numColumnsID stays 0 and numColumns stays 1 until
     * setNumColumns is called.
     */
    public AutoGridView(Context context) {
        super(context);
    }

    private void init(AttributeSet attrs) {
        int numAttrs = attrs.getAttributeCount();
        if (numAttrs > 0) {
            for ( int i=0; i<numAttrs; i++ ) {
                String name = attrs.getAttributeName(i);
                if ( name != null &&  name.equals("numColumns") ) {
                    // Only a resource reference gives a non-zero id; a literal number returns 0
                    // and leaves the default column count in place.
                    numColumnsID = attrs.getAttributeResourceValue(i, 0);
                    if (numColumnsID != 0) {
                        updateColumns();
                    }
                    break;
                }
            }
        }
        LogUtil.d(TAG, "numColumns set to: " + this.numColumns);
    }

    private void updateColumns() {
        this.numColumns = getContext().getResources().getInteger(numColumnsID);
    }

    @Override
    public void setNumColumns(int columns) {
        this.numColumns = columns;
        super.setNumColumns(columns);
        LogUtil.d(TAG, "setSelection --> " + previousFirstVisible );
        setSelection(previousFirstVisible);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        setHeights();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Only grids whose column count came from a resource re-read it, since the resource may
        // resolve differently under the new configuration.
        if (numColumnsID != 0) {
            updateColumns();
            setNumColumns(numColumns);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        int firstVisible = getFirstVisiblePosition();
        if (previousFirstVisible != firstVisible ) {
            previousFirstVisible = firstVisible;
            setHeights();
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    /**
     * Walks the attached children in chunks of numColumns, treating each chunk as a row, and
     * raises the minimum height of the shorter cells to the tallest one. With 3 columns and
     * heights 100, 140 and 120, the first and third cells get a minimum of 140. This relies on
     * numColumns matching the grid's real column count.
     */
    private void setHeights() {
        if (getAdapter() != null) {
            for (int i = 0; i < getChildCount(); i += numColumns) {
                int rowHeight = 0;
                for (int j = i; j < i + numColumns; j++) {
                    View view = getChildAt(j);
                    if (view != null && view.getHeight() > rowHeight) {
                        rowHeight = view.getHeight();
                    }
                }
                if (rowHeight > 0) {
                    for (int j = i; j < i + numColumns; j++) {
                        View view = getChildAt(j);
                        if (view != null && view.getHeight() != rowHeight){
                            view.setMinimumHeight(rowHeight);
                        }
                    }
                }
            }
        }
    }

}
