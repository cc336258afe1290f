/*
 * Binds cloud app records into a grouped, multi-column list on top of AppBaseGroupAdapter.
 * getChildViewInGrid inflates or reuses one cell and fills its name, version, icon and progress
 * button from the CloudAppInfo at that group, row and column, while getGroupView shows each
 * group's toString as its header. getChildItemHeight measures one real cell once and caches the
 * height in childHeight. Both notify methods clear that cache first, so the next height request
 * measures against the new data.
 */
package com.lenovo.leos.cloud.sync.appv2.adapter

import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.lenovo.base.lib.TheApp
import com.lenovo.base.lib.img.LaxImage
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppGroupInfo
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppInfo
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.appv2.util.icon.AsyncImageLoader
import com.lenovo.leos.cloud.sync.common.widget.progressbutton.AppProgressBarButton

class AppMainGroupAdapter : AppBaseGroupAdapter {

    /**
     * Cached child cell height in pixels, where 0 means not measured yet and getChildItemHeight
     * will measure again.
     */
    private var childHeight = 0

    constructor(context: Context) : super(context) {
        iconHolder = BitmapFactory.decodeResource(mContext.resources, R.drawable.v4_default_icon)
    }

    /**
     * Resetting before notifying keeps getChildItemHeight from returning a height measured for the
     * old data.
     */
    override fun notifyDataSetChanged() {
        childHeight = 0
        super.notifyDataSetChanged()
    }

    override fun notifyDataSetInvalidated() {
        childHeight = 0
        super.notifyDataSetInvalidated()
    }

    override fun getColumnNum(): Int {
        return mContext.resources.getInteger(R.integer.app_main_list_child_columns)
    }

    override fun decorViewItem(item: View) {
        super.decorViewItem(item)
        item.setPadding(mContext.resources.getDimensionPixelOffset(R.dimen.app_main_list_content_padding_start), 0,
                mContext.resources.getDimensionPixelOffset(R.dimen.app_main_list_content_padding_end), 0)
    }

    override fun getGroupItemHeight(): Int {
        return mContext.resources.getDimensionPixelOffset(R.dimen.v56_app_main_array_group_item_height)
    }

    override fun getChildItemHeight(): Int {
        if (childHeight > 0) {
            return childHeight
        }
        // Measure the first child of the first non-empty group and cache its height
        data.forEachIndexed { index, _ ->
            val cloudAppGroupInfo: CloudAppGroupInfo = data[index]
            // Only a group with num above 0 is sampled, so the measured cell is bound to a real
            // app; if every group is empty the method returns 0 uncached and later calls retry.
            if (cloudAppGroupInfo.num > 0) {
                // A null convertView and parent force a fresh inflate that is not attached to any
                // list.
                val childView = getChildViewInGrid(index, 0, 0, null, null)
                // Both specs being 0 means UNSPECIFIED with size 0, so measuredHeight is the
                // cell's natural wrap height.
                childView.measure(0, 0)
                childView.forceLayout()
                childHeight = childView.measuredHeight
                return childHeight
            }
        }
        return 0
    }

    override fun getChildViewInGrid(groupPosition: Int, childPosition: Int, column: Int, convertView: View?, parent: ViewGroup?): View {
        var convertViewTmp = convertView
        val start = System.currentTimeMillis()
        if (convertViewTmp == null) {
            convertViewTmp = LayoutInflater.from(mContext).inflate(R.layout.activity_app_main_child_item, parent, false)
        }

        // Reuses the holder kept in the view tag, otherwise generateHolder builds one from the
        // view.
        val holder: AppItemHolder? = (convertViewTmp!!.tag as? AppItemHolder) ?: AppItemHolder.generateHolder(convertViewTmp)

        // When this yields null or something other than CloudAppInfo, all binding is skipped and
        // the view is returned as inflated or as last bound.
        val appInfo = getChildColumn(groupPosition, childPosition, column) as? CloudAppInfo

        appInfo?.also {
            holder?.divider?.visibility = if (isLastInGroup(groupPosition, childPosition)) View.GONE else View.VISIBLE

            holder?.name?.text = cutNameIfNeed(appInfo.name)
            holder?.version?.text = appInfo.version.versionName

            // The icon tag records which package and version the view shows, so rebinding the same
            // app to a reused view starts no second load.
            val id = "${appInfo.packageName}#${appInfo.version}"
            if (id != holder?.icon?.tag) {
                holder?.icon?.tag = "${appInfo.packageName}#${appInfo.version}"
                // Installed apps get their icon from AsyncImageLoader with iconHolder as
                // placeholder; other apps load from iconUrl.
                if (LocalAppUtils.isAppInstalled(mContext, appInfo)) {
                    AsyncImageLoader.getInstance(mContext).loadImage(appInfo, holder?.icon, iconHolder)
                } else {
                    val icon = holder?.icon
                    LaxImage.me()
                            .load(appInfo.iconUrl, icon) { drawable, _ ->
                                TheApp.runOnMainThread {
                                    drawable?.also {
                                        icon!!.setImageDrawable(drawable)
                                    }
                                }
                            }

                }
            }

            // The override below also calls reportItem, so every bound cell is reported.
            updateProgressBtn(appInfo, holder?.btn)
            //按钮tag写在设置tag之后
            holder?.btn?.tag = "${appInfo.packageName}tag_progress"
            // A new listener is set on each bind so a reused button acts on the app bound now;
            // with no listener registered a click does nothing.
            holder?.btn?.setOnClickListener {
                if (mOnItemBtnClickListener != null) {
                    mOnItemBtnClickListener!!.onClick(appInfo)
                }
            }
        }
        LogUtil.d("AppBaseGroupAdapter", "AppMainGroupAdapter getChildViewInGrid " + "cost ${System.currentTimeMillis() - start}")
        return convertViewTmp
    }

    override fun updateProgressBtn(appInfo: AppInfo, btn: AppProgressBarButton?) {
        super.updateProgressBtn(appInfo, btn)
        reportItem(appInfo)
    }

    /**
     * Returns the name unchanged.
     */
    private fun cutNameIfNeed(name:String):String{
        return name
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?): View {
        // Header rows are inflated against mParent cast to ViewGroup, so mParent must be a
        // ViewGroup when no convertView is given.
        val view = convertView ?: LayoutInflater.from(mContext).inflate(R.layout.activity_app_main_group_item, mParent as ViewGroup, false)
        val title = view.findViewById<TextView>(R.id.group_title)
        title.text = getGroup(groupPosition).toString()
        return view
    }

    /**
     * Sums getChildrenCount over every group index; empty data gives 0.
     */
    fun getChildItem(): Int {
        var count = 0
        data.forEachIndexed { index, _ ->
            count += this.getChildrenCount(index)
        }
        return count
    }
}
