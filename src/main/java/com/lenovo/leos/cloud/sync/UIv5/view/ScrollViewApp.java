/*
 * Binds the scroll handle to an app list whose adapter supplies per-position row heights and
 * section lookups. setListView casts the adapter, derives the content height from the group and
 * child counts, then hands over to the base class. The height and position overrides walk those
 * per-position heights to convert between pixel offsets and list positions, while the header
 * height comes from a fixed dimension.
 */
package com.lenovo.leos.cloud.sync.UIv5.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListAdapter;
import android.widget.ListView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.appv2.adapter.AppMainGroupAdapter;
import com.lenovo.leos.cloud.sync.appv2.view.CustomSectionIndexer;

import java.util.ArrayList;
import java.util.List;

public class ScrollViewApp extends ScrollView{

    private AppMainGroupAdapter adapter;

    public ScrollViewApp(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollViewApp(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewApp(Context context) {
        super(context);
    }

    @Override
    public void setListView(ListView mListView, ExpandableListAdapter adapter, int type) {
        // The adapter must be both AppMainGroupAdapter and CustomSectionIndexer or these casts
        // throw; it is stored first because getGroupCount below reads it.
        this.adapter = (AppMainGroupAdapter)adapter;
        groupHeight = ((CustomSectionIndexer) adapter).getItemHeightByPosition(0);
        childHeight = ((CustomSectionIndexer) adapter).getItemHeightByPosition(1);
        // Uses the heights at positions 0 and 1 for every group and child row; for example, 3
        // groups of 48 and 10 children of 72 give 144 + 720 = 864.
        listViewHeight = getGroupCount() * groupHeight + getChildItem()* childHeight;
        super.setListView(mListView, adapter, type);
    }

    @Override
    protected int getHeight(int position) {
        int pHeight = 0;
        for(int i = 0; i < position; i++){
            pHeight += adapter.getItemHeightByPosition(i);
        }
        return pHeight;
    }

    @Override
    int getHeaderViewHeight() {
        int headerHeight = getContext().getResources().getDimensionPixelOffset(R.dimen.v56_app_notify_view_height);
        return headerHeight;
    }

    @Override
    protected List<Integer> positions(float offsetY) {
        List<Integer> positionList = new ArrayList<Integer>();
        if(offsetY <= 0){
            positionList.add(0);
            positionList.add(0);
            positionList.add(0);
            return positionList;
        }
        int groupPosition = 0;
        int pHeight = 0;
        for(int i = 0; i < adapter.getGroupCount() + adapter.getChildItem(); i++){
            int nHeight = adapter.getItemHeightByPosition(i);
            pHeight += nHeight;
            if(pHeight >= offsetY){
                groupPosition = adapter.getSectionForPosition(i);
                positionList.add(groupPosition);
                positionList.add(i - groupPosition);
                positionList.add((int) (pHeight - offsetY - nHeight));
                break;
            }
        }
        return positionList;
    }
    @Override
    public int getGroupCount() {
        return adapter.getGroupCount();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return adapter.getChildrenCount(groupPosition);
    }

    @Override
    public String getGroupTime(final int postion) {
        return adapter.getSectionByPosition(postion);
    }

    @Override
    public Object getGroup(int groupPosition) {
        return adapter.getGroup(groupPosition);
    }

    @Override
    public int getChildItem() {
        return adapter.getChildItem();
    }

}
