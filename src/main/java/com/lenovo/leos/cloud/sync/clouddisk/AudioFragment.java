package com.lenovo.leos.cloud.sync.clouddisk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lenovo.leos.cloud.sync.clouddisk.absstorage.IStorage;
import com.lenovo.leos.cloud.sync.clouddisk.utils.SortHelper;

public class AudioFragment extends AStorageDetailFragment{

    private final String SETTING_SORTBY = "setting.audio.sortby";
    private final String SETTING_DESCORDER = "setting.audio.descorder";

    public AudioFragment() {
        super();
        mShareType = "audio/*";
    }

    @Override
    protected IStorage.Name getStorageName() {
        return IStorage.Name.AUDIO;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SharedPreferences setting = getActivity().getSharedPreferences("Perference.Setting", Context.MODE_PRIVATE);
        // The enum is stored by its ordinal, so the saved int indexes SortBy.values(). When
        // nothing is saved, the current field's ordinal is used and the default stays in place.
        mSortBy = SortHelper.SortBy.values()[setting.getInt(SETTING_SORTBY, mSortBy.ordinal())];
        mDescOrder = setting.getBoolean(SETTING_DESCORDER,mDescOrder);
    }

    @Override
    protected void sort(SortHelper.SortBy sortby, boolean descOrder) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences("Perference.Setting", Context.MODE_PRIVATE).edit();
        editor.putInt(SETTING_SORTBY,sortby.ordinal());
        editor.putBoolean(SETTING_DESCORDER,descOrder);
        // commit writes synchronously, so the choice is stored before the parent re-sorts.
        editor.commit();
        super.sort(sortby, descOrder);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
