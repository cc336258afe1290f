/*
 * Pager adapter that serves a caller-supplied list of fragments for the app view pager.
 * setFragments must run before the pager asks for items or a count, because the list is null until
 * then. It also swaps the new fragments in for any the FragmentManager still holds under the
 * pager's tags, then refreshes the pager and reloads each BaseFragment.
 */
package com.lenovo.leos.cloud.sync.app.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.fragment.BaseFragment;

import java.util.List;

public class AppFragmentPageAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments;
    private FragmentManager fm;

    public AppFragmentPageAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.fm = fm;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
    
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        for (Fragment fragment:fragments) {
            if (fragment instanceof BaseFragment) {
                try {
                    BaseFragment baseFragment = (BaseFragment)fragment;
                    baseFragment.reloadAndUpdate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 创建实例,为ViewPage也是Fragment打开的,无法获得到正式的Tag,只好动态插入一次
     * 
     * @param fragments
     */
    public void setFragments(List<Fragment> fragments) {
       this.fragments = fragments;
       try {
           clearCacheFragment();
       } catch ( Exception e ) {
           e.printStackTrace();
           
       }
    }

    /**
     * Existing fragments are found by the tag FragmentPagerAdapter gives them and replaced with
     * the new instances. executePendingTransactions applies this at once, so the refresh below
     * already sees the replacements.
     */
    private void clearCacheFragment() {
        if (hasFragments()) {
            FragmentTransaction ft = fm.beginTransaction();
            for (int i = 0; i < fragments.size(); i++) {// 解决Fragment问题
                Fragment def = fm.findFragmentByTag(makeFragmentName(i));
                if (def != null)
                    ft.replace(R.id.app_view_pager, fragments.get(i),
                            makeFragmentName(i));
            }
            ft.commit();
            fm.executePendingTransactions();
            notifyDataSetChanged();
        }
    }

    private boolean hasFragments() {
        return fragments != null && fragments.size() > 0;
    }

    private String makeFragmentName(long position) {
        // For position 2 this gives "android:switcher:<app_view_pager id>:2".
        return "android:switcher:" + R.id.app_view_pager + ":" + position;
    }

}
