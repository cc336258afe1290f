/*
 * Array adapter that renders the items of an AppContext.Group, which also serves as its backing
 * list, with recycled ListItemLayout rows. Its selection helpers count, toggle and collect items
 * by their selectable and selected flags, and after toggleAll the list is redrawn.
 */
package com.lenovo.leos.cloud.sync.app.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.biz.AppContext;
import com.lenovo.leos.cloud.sync.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.app.layout.ListItemLayout;
import com.lenovo.leos.cloud.sync.app.layout.Updatable;

import java.util.ArrayList;
import java.util.List;

public class GroupListAdapter extends ArrayAdapter<ListItem>{

    private Handler iconCallbackHandler;// 列表返回值
    AppContext.Group mGroup;
    private int mStateResId;
    private Updatable.InstallListener mInstallListener;
    private LayoutInflater inflater;

 public GroupListAdapter(Context context, AppContext.Group group, int stateResId
          ,Handler iconCallbackHandler, Updatable.InstallListener installListener) {

      // Resource id 0 is never used because getView inflates its own layout; passing the group as
      // the list means the adapter and mGroup share the same items.
      super(context, 0, group);
     this.iconCallbackHandler = iconCallbackHandler;
      this.mGroup = group;
      this.mStateResId = stateResId;
      this.mInstallListener = installListener;
      inflater = LayoutInflater.from(context);
  }
 
  public ListItem getItemByPn(String pn){
      return mGroup.getItem(pn);
  }
 
 @Override
 public View getView(final int position, View convertView, ViewGroup parent) {
     
     ListItemLayout listItemLayout = (ListItemLayout) convertView;
     
     if (listItemLayout == null) {
         listItemLayout = (ListItemLayout) inflater.inflate(R.layout.app_list_item_v2, parent, false);
         // prepare runs only on fresh inflation, so recycled rows keep the state resource and
         // install listener set here.
         listItemLayout.prepare(mStateResId, mInstallListener);
     }
     
     final ListItem item = getItem(position);
     // The icon handler is passed on so the row can load its icon asynchronously.
     if ( item != null )
         listItemLayout.update(item,iconCallbackHandler);
     
     return listItemLayout;
 }
 
 /*获取可以备份的app总数*/
 public int getSelectableCount(){
     int count = 0;
     for (ListItem item : mGroup) 
         if (item.isSelectable())
             count ++;
       return count;
 }
 /*获取选中的app总数*/
public int getSelectedCount(){
     int count = 0;
     for (ListItem item : mGroup) {
         // Counts only items that are both selectable and selected, which keeps this comparable
         // with getSelectableCount.
         if (item.isSelectable())
              if(item.isSelected()) 
                  count++;
     }
         
     return count;
}
 /*判断是否全部选中*/
 public boolean isSelectAll(){
     // Also true when the group has no selectable items, since 0 equals 0.
     return getSelectableCount() == getSelectedCount();
}
 
 /*设置全部选中和不选中*/
public void toggleAll(boolean isSelected) {
    // Only selectable items change, so items that cannot be selected keep their current flag.
    for (ListItem item : mGroup) 
        if (item.isSelectable())
            item.setSelected(isSelected);
      notifyDataSetChanged();
}

 /*获取选中的项目*/
 public List<ListItem> getSelectListItems() {
    List<ListItem> results = new ArrayList<ListItem>();
     for (ListItem item : mGroup) {
         // Unlike the counters, this includes any selected item even if it is not selectable.
         if (item.isSelected()) 
             results.add(item);
     }
 return results;
}
}
