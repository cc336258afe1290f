/*
 * Shows a grid of intelligent albums with a count label and a "more" entry, inside a vertical
 * block that can grow to the grid's full height. After inflation it finds the three child views
 * and reads the grid's requested column count from the layout by reflection. That count decides
 * how the view is measured. setData then shows or hides the label and link based on the album
 * total and gives the grid a new adapter.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.IntelligentAlbums;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.IntentUtil;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.lang.reflect.Field;

public class PhotoIntelligentAlbumView extends LinearLayout {

    /**
     * Holds the column count from the layout or from setNumColumns; -1 marks it unread, and any
     * value of zero or less keeps normal measuring.
     */
    private int mRequestedNumColumns = -1;
    private GridView mGridView;
    private TextView mTvAlbumCount;
    private View mMoreView;
    public PhotoIntelligentAlbumView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init();
        for(int i=0; i<getChildCount(); i++) {
            LayoutParams params= (LayoutParams) getChildAt(i).getLayoutParams();
            if(params != null) {
                // With weight 0 the children keep their own heights and do not share any extra
                // vertical space.
                params.weight = 0;
            }
        }
    }

    public void setGridViewMarginHorizontal(int marginHorizontal) {
        mGridView.setPadding(marginHorizontal,mGridView.getPaddingTop(),
                marginHorizontal,mGridView.getPaddingBottom());
    }

    public void setNumColumns(int numColumns) {
        mRequestedNumColumns = numColumns;
        mGridView.setNumColumns(numColumns);
    }

    public void init() {
        mGridView = (GridView)this.findViewById(R.id.gvAlbums);
        mTvAlbumCount = (TextView) this.findViewById(R.id.album_number_sub);
        mMoreView = findViewById(R.id.cloud_photo_show_more_layout);
        // Read the column count requested in the layout from GridView's private field
        try {
            Class<?> cls = mGridView.getClass();
            Field field = null;
            // Walks up from the grid's runtime class, because a GridView subclass does not declare
            // the private field itself.
            while(cls != null) {
                if(cls == GridView.class) {
                    field = cls.getDeclaredField("mRequestedNumColumns");
                    break;
                } else {
                    cls = cls.getSuperclass();
                }
            }
            if(field != null) {
                field.setAccessible(true);
                mRequestedNumColumns = field.getInt(mGridView);
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
            // If reflection fails, the grid's own getNumColumns result is used instead.
            mRequestedNumColumns = mGridView.getNumColumns();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a positive column count, height is measured AT_MOST with Integer.MAX_VALUE >> 1,
        // which is 2^30-1 and fits MeasureSpec's 30-bit size field.
        if(mRequestedNumColumns<=0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }else{
            // Let the grid take its full content height
            super.onMeasure(widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 1, MeasureSpec.AT_MOST));
        }
    }

    public void setData(final IntelligentAlbums intelligentAlbums){
        // A null or empty album list returns early and leaves the previous adapter and visibility
        // unchanged.
        if(intelligentAlbums == null
                || intelligentAlbums.getAlbums() == null
                || intelligentAlbums.getAlbums().size() <= 0){
            return;
        }
        // For example, a total of 3 hides the count and link, while 5 shows "5" in the label and
        // makes the link open the all-albums URL.
        if(intelligentAlbums.getTotal() <= 3){
            mTvAlbumCount.setVisibility(View.GONE);
            mMoreView.setVisibility(View.GONE);
        }else{
            mTvAlbumCount.setVisibility(View.VISIBLE);
            mTvAlbumCount.setText(getContext().getResources().getString(R.string.v55_photo_album_count, intelligentAlbums.getTotal()));
            mMoreView.setVisibility(View.VISIBLE);
            mMoreView.setOnClickListener(v -> {
                IntentUtil.onClickGoTarget(getContext(),intelligentAlbums.getAllAlbumUrl());
                V5TraceEx.INSTANCE.clickEventPage("PhotoAlbum_N","More_AI",null,null);
            });
        }
        // Each call builds a new adapter over the current album list.
        IntelligentAlbumGridViewAdapter adapter=new IntelligentAlbumGridViewAdapter(getContext(),intelligentAlbums.getAlbums());
        mGridView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
    public void setAdapter(BaseAdapter adapter) {
        mGridView.setAdapter(adapter);
    }

    @Override
    public void setFocusable(boolean focusable) {
        // Only the grid's focusability changes; the layout itself keeps its own.
        mGridView.setFocusable(focusable);
    }
}
