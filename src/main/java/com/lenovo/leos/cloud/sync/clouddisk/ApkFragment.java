package com.lenovo.leos.cloud.sync.clouddisk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.clouddisk.absstorage.IStorage;
import com.lenovo.leos.cloud.sync.clouddisk.utils.SortHelper;

/**
 * Package files (APK) of the phone's storage, listed like the other categories; the chosen sort is kept between visits.
 */
public class ApkFragment extends AStorageDetailFragment {

    private final String SETTING_SORTBY = "setting.apk.sortby";
    private final String SETTING_DESCORDER = "setting.apk.descorder";

    public ApkFragment() {
        super();
        mShareType = "application/vnd.android.package-archive";
    }

    @Override
    protected IStorage.Name getStorageName() {
        return IStorage.Name.APK;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SharedPreferences setting = getActivity().getSharedPreferences("Perference.Setting", Context.MODE_PRIVATE);
        mSortBy = SortHelper.SortBy.values()[setting.getInt(SETTING_SORTBY, mSortBy.ordinal())];
        mDescOrder = setting.getBoolean(SETTING_DESCORDER, mDescOrder);
    }

    @Override
    protected void sort(SortHelper.SortBy sortby, boolean descOrder) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences("Perference.Setting", Context.MODE_PRIVATE).edit();
        editor.putInt(SETTING_SORTBY, sortby.ordinal());
        editor.putBoolean(SETTING_DESCORDER, descOrder);
        editor.commit();
        super.sort(sortby, descOrder);
    }
}
