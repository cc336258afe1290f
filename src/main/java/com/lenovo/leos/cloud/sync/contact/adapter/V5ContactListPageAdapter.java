package com.lenovo.leos.cloud.sync.contact.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/** The contact list's pages (phone, cloud), in the given order; remembers the page shown. */
public class V5ContactListPageAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments;
    private Fragment currentPrimaryItem;

    public V5ContactListPageAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fragments = fragments;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments == null ? 0 : fragments.size();
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
        currentPrimaryItem = (Fragment) object;
    }

    /** The page shown now; null before the pager has shown one. */
    public Fragment getCurrentPrimaryItem() {
        return currentPrimaryItem;
    }
}
