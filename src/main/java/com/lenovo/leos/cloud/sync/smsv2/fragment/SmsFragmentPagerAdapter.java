package com.lenovo.leos.cloud.sync.smsv2.fragment;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/** Pages of the SMS screens (by contact, by content, by time); remembers the page shown. */
public class SmsFragmentPagerAdapter extends FragmentPagerAdapter {
    private final List<BaseFragment> fragments;
    private BaseFragment currentFragment;

    public SmsFragmentPagerAdapter(FragmentManager fm, List<BaseFragment> fragments) {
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
        currentFragment = (BaseFragment) object;
    }

    /** The page now shown, or the first page before any was shown. */
    public BaseFragment getCurrentFragment() {
        if (currentFragment == null && getCount() > 0) {
            return fragments.get(0);
        }
        return currentFragment;
    }
}
