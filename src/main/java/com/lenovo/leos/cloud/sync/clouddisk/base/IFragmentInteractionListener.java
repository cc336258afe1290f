/*
 * Callbacks a host implements so that fragments can drive its action bar, edit mode and search
 * mode; the net-error and navigation-bar hooks default to doing nothing.
 */
package com.lenovo.leos.cloud.sync.clouddisk.base;

import android.view.MenuItem;
import android.view.ViewGroup;

public interface IFragmentInteractionListener {
    void setActionBarActions(MenuItem[] miList);

    ViewGroup getEditView();

    void setEditMode(boolean isEdit);

    boolean closeSearchIfNeed();


    void setSearchMode(boolean start);

    default void showNetError(boolean show) {
    }

    default void showOrHideNaviBar(boolean show) {
    }
}
