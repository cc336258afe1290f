/*
 * Binds cloud app records into a grouped grid on top of AppBaseGroupAdapter. getChildViewInGrid
 * inflates or reuses a cell and fills its name, version, icon and progress button from the
 * CloudAppInfo at the given position. decorViewItem sets each row's padding and getGroupView shows
 * each group's title. Unlike the main adapter, icons always come from AsyncImageLoader and no
 * child height is cached here.
 */
package com.lenovo.leos.cloud.sync.appv2.adapter

import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppInfo
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.appv2.util.icon.AsyncImageLoader
import com.lenovo.leos.cloud.sync.common.widget.progressbutton.AppProgressBarButton

class AppRecentUseAdapter : AppBaseGroupAdapter {
    constructor(context: Context) : super(context) {
        iconHolder = BitmapFactory.decodeResource(mContext.resources, R.drawable.v4_default_icon)
    }

    override fun getColumnNum() = mContext.resources.getInteger(R.integer.app_recent_grid_columns)

    override fun decorViewItem(item: View, positionInGroup: Int, groupChildCount: Int) {
        //禁止子View绘制模式为剪切，防止padding区域之外的内容不显示
        (item as? ViewGroup)?.also {
            it.clipChildren = false
            it.clipToPadding = false
        }
        item.setPadding(mContext.resources.getDimensionPixelOffset(R.dimen.app_child_list_content_padding_start), 0,
                mContext.resources.getDimensionPixelOffset(R.dimen.app_child_list_content_padding_end),
                if (positionInGroup < groupChildCount - 1) mContext.resources.getDimensionPixelOffset(R.dimen.app_recent_grid_item_padding_bottom) else 0)
    }

    override fun getChildViewInGrid(groupPosition: Int, childPosition: Int, column: Int, convertView: View?, parent: ViewGroup?): View {
        val childView = convertView ?: LayoutInflater.from(mContext).inflate(R.layout.activity_app_recent_child_item, parent, false)

        val holder: AppItemHolder? = (childView.tag as? AppItemHolder) ?: AppItemHolder.generateHolder(childView)

        // If this is null or not a CloudAppInfo, the cell is returned without binding.
        val appInfo = getChildColumn(groupPosition, childPosition, column) as? CloudAppInfo
        appInfo?.also {
            holder?.name?.text = appInfo.name
            holder?.version?.text = appInfo.version.versionName

            val id = "${appInfo.packageName}#${appInfo.version}"
            // The package and version tag skips reloading when the same app is bound again; there
            // is no installed check, so every icon goes through AsyncImageLoader.
            if (id != holder?.icon?.tag) {
                holder?.icon?.tag = "${appInfo.packageName}#${appInfo.version}"
                AsyncImageLoader.getInstance(mContext).loadImage(appInfo, holder?.icon, iconHolder)
            }
            // The override below adds a reportItem call for each bound cell.
            updateProgressBtn(appInfo, holder?.btn)
            //按钮tag写在设置tag之后
            holder?.btn?.tag = "${appInfo.packageName}tag_progress"
            // The listener is replaced on each bind so it refers to the appInfo bound now.
            holder?.btn?.setOnClickListener {
                if (mOnItemBtnClickListener != null) {
                    mOnItemBtnClickListener!!.onClick(appInfo)
                }
            }
        }

        return childView
    }

    /**
     * getTrackId and getPN return the same string.
     */
    override fun getTrackId(): String {
        return "App_add"
    }

    override fun getPN(): String {
        return "App_add"
    }

    override fun updateProgressBtn(appInfo: AppInfo, btn: AppProgressBarButton?) {
        super.updateProgressBtn(appInfo, btn)
        reportItem(appInfo)
    }
    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?): View {
        val view = convertView ?: LayoutInflater.from(mContext).inflate(R.layout.activity_app_recent_group_item, mParent as ViewGroup, false)
        val title = view.findViewById<TextView>(R.id.group_title)
        title.text = getGroup(groupPosition).toString()
        return view
    }
}
