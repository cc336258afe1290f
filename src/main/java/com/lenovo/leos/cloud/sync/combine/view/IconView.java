/*
 * A frame that shows a contact icon with a selection mark laid over it, plus flags for selected
 * and newly added state. Only the two-argument constructor, the one used when inflating from XML,
 * inflates the layout and finds both image views. The selected flag and the mark's visibility are
 * set by separate calls, so callers keep them in step.
 */
package com.lenovo.leos.cloud.sync.combine.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lenovo.leos.cloud.sync.R;

public class IconView extends FrameLayout {
	private Bitmap icon;
	private boolean isSelected = false;
	private boolean isNewAdd = false;
	private ImageView ivIcon;
	private ImageView ivSelected;
	private int tag;

	public IconView(Context context) {
		super(context);
	}
	
	public IconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.combine_icon_view, this);
		ivIcon = (ImageView) findViewById(R.id.iv_combine_icon);
		ivSelected = (ImageView) findViewById(R.id.iv_combine_select);
	}
	
	public void setIconTag(int tag) {
		// The tag is stored on the inner icon view, not on this frame. getIconTag unboxes it, so
		// it must be set first.
		ivIcon.setTag(tag);
	}
	
	public int getIconTag() {
		return (Integer) ivIcon.getTag();
	}

	public boolean isNewAdd() {
		return isNewAdd;
	}


	public void setNewAdd(boolean isNewAdd) {
		this.isNewAdd = isNewAdd;
	}
	
	
	/**
	 * Keeps the bitmap and shows it; setIconBitmap below only keeps it without displaying it.
	 */
	public void setImageBitmap(Bitmap resource) {
		this.icon = resource;
		ivIcon.setImageBitmap(resource);
	}

	public void setIconBitmap(Bitmap icon) {
		this.icon = icon;
	}
	
	public Bitmap getIconBitmap() {
		return icon;
	}

	@Override
	public boolean isSelected() {
		return isSelected;
	}

	public void setIconSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
	
	public void setSelectedViewVisibility(boolean visi) {
		if (visi) {
			ivSelected.setVisibility(VISIBLE);
		}else{
			ivSelected.setVisibility(GONE);
		}
	}
}
