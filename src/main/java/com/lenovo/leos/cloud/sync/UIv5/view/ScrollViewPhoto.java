/*
 * Maps vertical scroll offsets of a photo expandable list to list rows and back, using fixed row
 * heights for three row kinds: time group headers, ad group headers and child rows. The heights
 * start as dip defaults in init, onMeasure re-measures them from real adapter views, and they feed
 * the inherited listViewHeight total. setListView must run first, because it stores the
 * CloudPhotoAdapter that every lookup method delegates to. positions turns a y offset into a group
 * and row, and getHeight turns a row count back into a y offset.
 */
package com.lenovo.leos.cloud.sync.UIv5.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ListView;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageGroup;
import com.lenovo.leos.cloud.sync.photo.view.CloudPhotoAdapter;

import java.util.ArrayList;
import java.util.List;

public class ScrollViewPhoto extends ScrollView{

	/**
	 * Set by setListView and null until then; onMeasure checks for null, but the delegating
	 * getters do not.
	 */
	private CloudPhotoAdapter adapter;
	
	/**
	 * Ad header height in pixels; unlike the group and child heights, it is never re-measured.
	 */
	private int adHeight;

	public ScrollViewPhoto(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ScrollViewPhoto(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollViewPhoto(Context context) {
		super(context);
	}
	
	@Override
	protected void init(Context context, AttributeSet attrs) {
		super.init(context, attrs);
		groupHeight = dip2px(60);
		childHeight = dip2px(117);
		adHeight = dip2px(198);
	}
	
	@Override
	public void setListView(ListView lv, ExpandableListAdapter adapter, int indicatorMarginEnd) {
		// The adapter must be a CloudPhotoAdapter, otherwise this cast throws ClassCastException.
		this.adapter = (CloudPhotoAdapter)adapter;
		// Estimated total from the dip defaults. For example, 2 time groups, 1 ad group and 10
		// children at density 1 give 2*60 + 198 + 10*117 = 1488 px; onMeasure later replaces this
		// with measured heights.
		listViewHeight = getGroupTimeCount() * groupHeight + getGroupAdCount() * adHeight + getChildItem() * childHeight;
		super.setListView(lv, adapter, indicatorMarginEnd);
		invalidate();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		if (adapter == null) {
			return ;
		}
		
		// Only the first child view whose measured height is positive sets childHeight.
		boolean childHeightSet = false;
		
		int n = adapter.getGroupCount();
		for (int i=0; i<n; ++i) {
			ImageGroup ig = adapter.getGroup(i);
			if (ig == null) {
				continue;
			}
			if (adapter.getChildrenCount(i) > 0 && !childHeightSet) {
				View v = adapter.getChildView(i, 0, false, null, null);
				v.measure(widthMeasureSpec, heightMeasureSpec);
				childHeight = v.getMeasuredHeight();
				if (childHeight > 0) {
					childHeightSet = true;
				}
			}
			
			// Each group header up to and including the first non-ad one is measured, but only a
			// non-ad header's height is kept.
			View v = adapter.getGroupView(i, false, null);
			v.measure(widthMeasureSpec, heightMeasureSpec);
			// type 1 is an ad group; the first non-ad group defines the group height
			if (ig.getType() != 1) {
				groupHeight = v.getMeasuredHeight();
				break;
			}
		}
		LogUtil.d("ScrollViewPhoto", "childHeight " + childHeight + " groupHeight " + groupHeight);
		
		// Recomputed after measuring so the total reflects the actual header and child heights.
		listViewHeight = getGroupTimeCount() * groupHeight + getGroupAdCount() * adHeight + getChildItem() * childHeight;
	}

	@Override
	protected int getChildrenCount(int position) {
		return adapter.getChildrenCount(position);
	}

	@Override
	protected String getGroupTime(int position) {
		return adapter.getGroupTime(position);
	}
	@Override
	protected Object getGroup(int groupPosition) {
		return adapter.getGroup(groupPosition);
	}
	@Override
	protected int getChildItem() {
		return adapter.getChildItem();
	}
	@Override
	public int getGroupCount() {
		return adapter.getGroupCount();
	}
	
	private int getGroupTimeCount() {
		return adapter.getGroupTimeCount();
	}
	
	private int getGroupAdCount() {
		return adapter.getGroupAdCount();
	}
	
	@Override
	protected List<Integer> positions(float ypos) {
		List<Integer> positions = new ArrayList<Integer>();
		
		// Top of the list: first group, no children, no offset.
		if (ypos == 0) {
			positions.add(0);
			positions.add(0);
			positions.add(0);
			return positions;
		}
		
		int pos = 0;
		int height = 0;
		for(int i=0;i<getGroupCount();i++)
			{
			
				ImageGroup ig = null;
				int addHeight = 0;
				
				boolean add =  false;
				
				if (getGroup(i) instanceof ImageGroup) {
					ig = (ImageGroup)getGroup(i);
					// type 1: ad group
					if (ig.getType() == 1) {
						addHeight = adHeight;
						add = true;
					}
					
					// type 2: time group
					if (ig.getType() == 2) {
						addHeight = groupHeight;
						add = true;
					}
				} else {
					addHeight = groupHeight;
					add = true;
				}
				
				if (add) {
					height += addHeight;
				}

				// The header itself contains ypos, so the offset is measured from the header's
				// top.
				if (height >= ypos) {
					positions.add(i);
					positions.add(pos);
					positions.add((int)(height-ypos-(ig != null && ig.getType() == 1 ? adHeight : groupHeight)));
					break;
				}
				int ch = getChildrenCount(i);
				for(int j=1;j<=ch;j++)
				{
					pos++;
					height +=childHeight;
					if (height >= ypos) {
						positions.add(i);
						positions.add(pos);
						positions.add((int) (height - ypos-childHeight));
						return positions;
					}
				}
			}
		// The list is empty when ypos lies beyond every row.
		return positions;
	}
	
	@Override
	protected int getHeight(int pos) {
		int h = 0;
		for (int i=0; i<getGroupCount(); ++i) {
			ImageGroup ig = (ImageGroup)getGroup(i);
			// type 2: time group
			if (ig.getType() == 2) {
				h += groupHeight;
			}
			// type 1: ad group
			if (ig.getType() == 1) {
				h += adHeight;
			}
			// A header uses up one row even when its type adds no height.
			pos -= 1;
			if (pos <= 0) {
				break;
			}
			int ch = getChildrenCount(i);
			for (int j=0; j<ch; ++j) {
				h += childHeight;
				pos -= 1;
				if (pos <= 0) {
					return h;
				}
			}
		}
		return h;
	}
	
}
