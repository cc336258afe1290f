package com.lenovo.leos.cloud.sync.clouddisk.view;

import android.view.ViewGroup;
import android.widget.AdapterView;

/**
 * Interface definition for a callback to be invoked when an action mode is being used.
 */
public interface MultiChoiceModeListener {

	/**
	 * Called when action mode is first created.
	 */
    public boolean onCreateActionMode(ViewGroup actionMode, int childCount, boolean state);

    /**
     * Called when an action mode is about to be exited and destroyed.
     */
    public void onDestroyActionMode(ViewGroup actionMode);

    /**
     * Called when an item is checked or unchecked during selection mode.
     */
    public void onItemCheckedStateChanged(AdapterView parent, int position, long id);
}
