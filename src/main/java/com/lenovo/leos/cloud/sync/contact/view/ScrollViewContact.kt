/*
 * Supplies a grouped contact list's counts and pixel heights to ScrollView from the adapter given
 * to setListView. Counts come from V5ContactListItemAdapter, while heights and sections come from
 * CustomSectionIndexer. setListView must therefore be called first, and the height and section
 * methods need the adapter to implement CustomSectionIndexer.
 */
package com.lenovo.leos.cloud.sync.contact.view

import android.content.Context
import android.util.AttributeSet
import android.widget.BaseAdapter
import android.widget.ListView

import com.lenovo.leos.cloud.sync.UIv5.view.ScrollView
import com.lenovo.leos.cloud.sync.appv2.view.CustomSectionIndexer
import com.lenovo.leos.cloud.sync.contact.adapter.V5ContactListItemAdapter

class ScrollViewContact: ScrollView {

    private var mAdapter: BaseAdapter? = null

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {

    }

    override fun setListView(listview: ListView?, adapter: BaseAdapter?, type: Int) {
        // Stored before the super call, so parent hooks run during it already see the new adapter.
        mAdapter = adapter
        super.setListView(listview, adapter, type)
    }

    override fun getChildItem(): Int {
        return (mAdapter as? V5ContactListItemAdapter)?.childCount ?: 0
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return 0
    }

    override fun getGroup(groupPosition: Int): Any? {
        return mAdapter?.getItem(groupPosition)
    }

    override fun getGroupCount(): Int {
        return (mAdapter as? V5ContactListItemAdapter)?.groupCount ?: 0
    }

    override fun getGroupTime(groupPosition: Int): String {
        return (mAdapter as CustomSectionIndexer).getSectionByPosition(groupPosition)
    }

    /**
     * Sums the heights of items 0 to position-1. For example, position 3 adds items 0, 1 and 2,
     * and a position of 0 or below gives 0.
     */
    override fun getHeight(position: Int): Int {
        var height = 0
        var i = 0
        if (position > 0) {
            while (true) {
                height += (mAdapter as CustomSectionIndexer).getItemHeightByPosition(i++)
                if (i >= position)
                    break
            }
        }
        return height
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (groupCount > 0) {

            // Item 0 sets the group height and item 1 the child height, so listViewHeight assumes
            // every group and every child has those heights.
            groupHeight = (mAdapter as CustomSectionIndexer).getItemHeightByPosition(0)
            childHeight = (mAdapter as CustomSectionIndexer).getItemHeightByPosition(1)
            listViewHeight = groupHeight * groupCount + (childHeight * childItem).toFloat()
        }
    }

    /**
     * Returns the section, then the position minus the section, then the negative distance from
     * the found item's top to sumoffset. An offset of 0 or below gives three zeros, and one past
     * the total height gives an empty list.
     */
    override fun positions(sumoffset: Float): List<Int> {
        var sumoffset = sumoffset
        val positions = mutableListOf<Int>()

        if (sumoffset <= 0) {
            positions.add(0)
            positions.add(0)
            positions.add(0)
            return positions
        }

        val len = mAdapter?.count ?: 0
        if (len > 0) {
            var i = 0
            var offsetMark = 0
            while (true) {
                // With heights 50 and 50 and sumoffset 70, item 1 ends at 100 >= 70. The third
                // value is then (100 - 70) - 50 = -20.
                val offset = (mAdapter as CustomSectionIndexer).getItemHeightByPosition(i++)
                offsetMark += offset
                if ((offsetMark + 0.0f) >= sumoffset) {
                    val grouptmp = (mAdapter as CustomSectionIndexer).getSectionForPosition(i - 1)
                    positions.add(grouptmp)
                    positions.add(i - 1 - grouptmp)
                    sumoffset = offsetMark - sumoffset
                    positions.add((sumoffset - offset).toInt())
                    return positions
                }
                if (i >= len) {
                    break
                }
            }
        }
        return positions
    }

}
