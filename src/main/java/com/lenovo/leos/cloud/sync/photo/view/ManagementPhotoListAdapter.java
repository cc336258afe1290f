/*
 * An expandable photo list whose group header rows report clicks and long clicks to listeners the
 * caller registers. getGroupView decorates the row built by the base class each time it is bound.
 * Both listener fields start as null and may stay unset, in which case taps are swallowed
 * silently.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.content.Context;
import android.view.View;

import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.photo.task.MediaQueryTask;

public class ManagementPhotoListAdapter extends PhotoListAdapter {
    
    public ManagementPhotoListAdapter(Context context, MediaQueryTask queryTask, ImageLoadTask imageLoadTask, boolean showFacesGroup) {
        // Passes false as the last argument to the base constructor.
        super(context, queryTask, imageLoadTask, showFacesGroup,false);
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView) {
        View convertView2 = super.getGroupView(groupPosition, isExpanded, convertView);
        // The header row is made non-focusable, while the handlers below still receive taps on it.
        convertView2.setFocusable(false);
        // The long-click handler returns true even when no listener is registered, so a long press
        // never also fires the click handler.
        convertView2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (onGroupLongClickListener != null) {
                    onGroupLongClickListener.onClick(groupPosition);
                }
                return true;
            }
         });

        // With its own click handler, the row consumes taps itself. The isExpanded value at bind
        // time is passed on so the caller can decide whether to expand or collapse.
        convertView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onGroupClickListener != null) {
                    onGroupClickListener.onClick(groupPosition, isExpanded);
                }
            }
        });
        return convertView2;
    }
    
    /**
     * Receives group taps; it stays null until a caller sets it.
     */
    private OnGroupClickListener onGroupClickListener;

	/**
	 * Receives group long presses; it stays null until a caller sets it.
	 */
	private OnGroupLongClickListener onGroupLongClickListener;
    
    /**
     * Sets the listener called when a group view is clicked.
     * @param onGroupClickListener
     */
    public void setOnGroupClickListener(
    		OnGroupClickListener onGroupClickListener) {
        // Takes effect on the next tap, because the handlers read this field at click time.
        this.onGroupClickListener = onGroupClickListener;
    }
    
    public void setOnGroupLongClickListener(
            OnGroupLongClickListener onGroupLongClickListener) {
        // Read when the long press happens, so setting it after binding still works.
        this.onGroupLongClickListener = onGroupLongClickListener;
    }

    /**
     * Callback with the group index and the expanded state captured when the row was bound.
     */
    public interface OnGroupClickListener{

		public void onClick(int groupPosition, boolean isExpanded);
    }
    
    /**
     * Callback with the group index only.
     */
    public interface OnGroupLongClickListener{

		public void onClick(int groupPosition);
    }
    
}
