/*
 * Base adapter for an expandable photo list that adds shared behavior: it records the list it
 * serves on the first group-view request, remembers the last expanded group and selects a newly
 * expanded one, tracks whether the list is flinging, and offers date checks and click-listener
 * slots for subclasses. As the scroll listener it sets isOnScroll during a fling and, when the
 * fling ends, clears it and calls notifyDataSetChanged so visible rows are bound again. Subclasses
 * supply the group and child views and the data.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;

import java.util.Calendar;

public abstract class LenovoExpandableListAdapter extends BaseExpandableListAdapter
        implements AbsListView.OnScrollListener {
    /**
     * Set only by the context constructor, which also builds mInflater; with the no-argument
     * constructor both stay null.
     */
    protected Context mContext;
    protected LayoutInflater mInflater;
    protected OnImageClicklistener mClickListener;
    protected OnImageLongClicklistener mLongClickListener;

    public interface OnImageClicklistener {
        void onImageClick(Album album, int startPosition);
    }

    public interface OnImageLongClicklistener {
        void onImageLongClick(Album album, ImageInfo imageInfo, int imageIndex);
    }

    /**
     * Group last passed to onGroupExpanded; starts at 0.
     */
    private int mExpandedGroupPosition = 0;
	/**
	 * Taken from the parent of the first getGroupView call and kept afterwards; the cast requires
	 * that parent to be an ExpandableListView.
	 */
	protected ExpandableListView mParent;

    public LenovoExpandableListAdapter() {
    }

    public LenovoExpandableListAdapter(Context context) {
        this.mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    public int getExpandedGroupPosition() {
        return mExpandedGroupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView,
                             ViewGroup parent) {
		if(mParent == null){
			mParent = (ExpandableListView)parent;
		}
        return getGroupView(groupPosition, isExpanded, convertView);
    }

    protected abstract View getGroupView(int groupPosition, boolean isExpanded,
            View convertView);

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Packs both positions into one id, unique while a group has fewer than 1,000,000
        // children: group 2, child 5 gives 2000005.
        return groupPosition * 1000000L + childPosition;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        // Expanding clears the fling flag; a group other than the last expanded one is also
        // selected in the list, which brings it into view.
        isOnScroll = false;
        if (groupPosition != mExpandedGroupPosition &&
        		mParent != null) {
			mParent.setSelectedGroup(groupPosition);
        }
        mExpandedGroupPosition = groupPosition;
        super.onGroupExpanded(groupPosition);
    }

    /**
     * True when the parsed year, 1-based month and day equal today's date; a value that fails to
     * parse is logged and gives false.
     */
    protected boolean isToday(String year, String month, String day) {
        boolean result = false;
        try {
            Calendar cal = java.util.Calendar.getInstance();
            int y = cal.get(Calendar.YEAR);
            int m = cal.get(Calendar.MONTH) + 1;
            int d = cal.get(Calendar.DATE);
            if (y == Integer.parseInt(year) && m == Integer.parseInt(month)
                    && d == Integer.parseInt(day)) {
                result = true;
            }
        } catch (Exception e) {
            LogUtil.w(e);
        }
        return result;
    }

    protected boolean isYesToday(String year, String month, String day) {
        boolean result = false;
        try {
            Calendar cal = java.util.Calendar.getInstance();
            // Steps back 24 hours in milliseconds (86,400,000, which fits in an int) before
            // reading the date fields.
            cal.setTimeInMillis(cal.getTimeInMillis() - 24 * 60 * 60 * 1000);
            int y = cal.get(Calendar.YEAR);
            int m = cal.get(Calendar.MONTH) + 1;
            int d = cal.get(Calendar.DATE);
            if (y == Integer.parseInt(year) && m == Integer.parseInt(month)
                    && d == Integer.parseInt(day)) {
                result = true;
            }

        } catch (Exception e) {
            LogUtil.w(e);
        }
        return result;

    }

    /**
     * A null listener is ignored, so a listener once set cannot be cleared through this method.
     */
    public void setOnImageClickListener(OnImageClicklistener listener) {
        if (listener != null) {
            this.mClickListener = listener;
        }
    }

    public void setOnImageLongClickListener(OnImageLongClicklistener listener) {
        if (listener != null) {
            this.mLongClickListener = listener;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
    }

    /**
     * volatile so that a read from another thread sees the latest value.
     */
    protected volatile boolean isOnScroll = false;
    
    public boolean isOnScroll() {
        return isOnScroll;
    }
    
    public void setScroll(boolean isOnScroll) {
        this.isOnScroll = isOnScroll;
    }
    
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only a fling sets the flag; idle or touch scrolling clears it and rebinds the visible
        // rows.
        if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            isOnScroll = false;
            notifyDataSetChanged();
        } else {
            isOnScroll = true;
        }
    }
}
