/*
 * A horizontal bar of four period tabs (one week, two weeks, one month, all) above a ScrollerLine
 * indicator. A tab click is accepted only after setClick(true) and asks the ScrollerLine to snap
 * to that tab. The ScrollerLine reports the tab it settles on through TimeScrollToTabListener.
 * That tab goes first to the registered OnSlideBarChangeListener and then recolours the labels. A
 * listener must be registered before the ScrollerLine reports any tab, because changeTabState
 * calls it directly.
 */
package com.lenovo.leos.cloud.sync.smsv2.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.compnent.v4.ScrollerLine;

public class TopSlidebar extends LinearLayout implements View.OnClickListener {

    private Context mContext;
    private ViewGroup root;
    private TextView oneWeek;
    private TextView twoWeek;
    private TextView oneMonth;
    private TextView all;

    private ScrollerLine scrollLine;

    /**
     * Starts false, so clicks do nothing until setClick(true) is called.
     */
    private boolean isClick = false;

    public TopSlidebar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init();
    }

    public TopSlidebar(Context context) {
        super(context);
        this.mContext = context;
        init();
    }

    /**
     * Inflates sms_top_tab_bar into this layout and makes this view the click handler for all four
     * labels. It then hooks the ScrollerLine so the tab it settles on reaches changeTabState. Each
     * constructor calls it once.
     */
    public void init() {
        Log.d("MainActivity", "------------TobSlideBar init start----------");

        root = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.sms_top_tab_bar, null);
        addView(root, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        oneWeek = (TextView) root.findViewById(R.id.oneweek);
        twoWeek = (TextView) root.findViewById(R.id.twoweek);
        oneMonth = (TextView) root.findViewById(R.id.onemonth);
        all = (TextView) root.findViewById(R.id.all);

        oneWeek.setOnClickListener(this);
        twoWeek.setOnClickListener(this);
        oneMonth.setOnClickListener(this);
        all.setOnClickListener(this);
        scrollLine = (ScrollerLine) root.findViewById(R.id.scrollLine);
        scrollLine.setOnScrollToTabListener(new TimeScrollToTabListener());
        Log.d("MainActivity", "------------TobSlideBar init end----------");
    }

    public void setClick(boolean isClick) {
        this.isClick = isClick;
    }

    @Override
    public void onClick(View view) {
        // While isClick is false, clicks are ignored entirely.
        if (isClick) {
            switch (view.getId()) {
            case R.id.oneweek:
                // The first argument is always 4, one per label. The second is the tab's
                // zero-based position, 0 to 3, matching the case order in changeTabState.
                scrollLine.snapToScreenOffset(4, 0);
                break;
            case R.id.twoweek:
                scrollLine.snapToScreenOffset(4, 1);
                break;
            case R.id.onemonth:
                scrollLine.snapToScreenOffset(4, 2);
                break;
            case R.id.all:
                scrollLine.snapToScreenOffset(4, 3);
                break;
            default:
                break;
            }
        }

    }
    
    /**
     * Routes each tab index the ScrollerLine reports into changeTabState.
     */
    private class TimeScrollToTabListener implements ScrollerLine.OnScrollToTabListener {
        @Override
        public void doAction(int tab) {
            changeTabState(tab);
        }
    }

    /**
     * Receives every tab index the ScrollerLine reports; it must be set before the first report.
     */
    private OnSlideBarChangeListener slideBarChangeListener;

    /**
     * Implemented by the host to learn which tab, 0 to 3, became current.
     */
    public interface OnSlideBarChangeListener {
        public void onSlideBarChanged(int tab);
    }

    /**
     * Notifies the listener first, then colours the chosen label #007fe0 and the other three
     * #B5B2AA. An index outside 0..3 still reaches the listener but changes no colour.
     */
    private void changeTabState(int tab) {
        slideBarChangeListener.onSlideBarChanged(tab);

        switch (tab) {
        case 0:
            
            oneWeek.setTextColor(Color.parseColor("#007fe0"));
            twoWeek.setTextColor(Color.parseColor("#B5B2AA"));
            oneMonth.setTextColor(Color.parseColor("#B5B2AA"));
            all.setTextColor(Color.parseColor("#B5B2AA"));
            break;
        case 1:
            oneWeek.setTextColor(Color.parseColor("#B5B2AA"));
            twoWeek.setTextColor(Color.parseColor("#007fe0"));
            oneMonth.setTextColor(Color.parseColor("#B5B2AA"));
            all.setTextColor(Color.parseColor("#B5B2AA"));
            break;
        case 2:
            oneWeek.setTextColor(Color.parseColor("#B5B2AA"));
            twoWeek.setTextColor(Color.parseColor("#B5B2AA"));
            oneMonth.setTextColor(Color.parseColor("#007fe0"));
            all.setTextColor(Color.parseColor("#B5B2AA"));
            break;
        case 3:
            

            oneWeek.setTextColor(Color.parseColor("#B5B2AA"));
            twoWeek.setTextColor(Color.parseColor("#B5B2AA"));
            oneMonth.setTextColor(Color.parseColor("#B5B2AA"));
            all.setTextColor(Color.parseColor("#007fe0"));
            break;
        default:
            break;
        }
    }

    

    public void setOnSlideBarChangeListener(OnSlideBarChangeListener onSlideBarChangeListener) {
        this.slideBarChangeListener = onSlideBarChangeListener;
    }

    /**
     * Index 0 is the one-week tab, the same index changeTabState highlights for case 0.
     */
    public void clearPosition() {
        scrollLine.setDefaultScreen(0);
        
    }
}
