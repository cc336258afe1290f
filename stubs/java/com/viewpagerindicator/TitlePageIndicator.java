/* Stand-in for the view-pager indicator library's title indicator (com.viewpagerindicator). */
package com.viewpagerindicator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/** Shows the title of the pager's current page and follows the pager as it turns. */
public class TitlePageIndicator extends TextView implements ViewPager.OnPageChangeListener {
    private ViewPager viewPager;

    public TitlePageIndicator(Context context) {
        this(context, null);
    }

    public TitlePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void setViewPager(ViewPager pager) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        if (pager != null) {
            pager.addOnPageChangeListener(this);
            onPageSelected(pager.getCurrentItem());
        } else {
            setText(null);
        }
    }

    @Override
    public void onPageSelected(int position) {
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        setText(adapter != null && position < adapter.getCount() ? adapter.getPageTitle(position) : null);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
