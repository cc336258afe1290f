/*
 * Feeds an expandable list that shows change groups of contacts. Each group's title is picked from
 * its group name and formatted with its contact count. Each group object carries its own collapsed
 * flag. A group with more than three contacts shows either its first three rows plus an "unfold"
 * row, or every row plus a "shrink" row. Clicking that row flips the flag, and
 * notifyDataSetChanged makes getChildrenCount and getChildView recompute the layout from the new
 * flag.
 */
package com.lenovo.leos.cloud.sync.contact.adapter;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.sync.R;

import java.util.ArrayList;

public class ContactChangeDetailAdapter extends BaseExpandableListAdapter {
    /**
     * Held by reference as passed to addData. Each element supplies a group name, its contacts, a
     * contact count and the collapsed flag read by the view methods.
     */
    private ArrayList<RawContacts> mRawContacts;

    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Groups with at most this many contacts are never folded and get no toggle row.
     */
    private static final int COLLAPSE_SIZE = 3;//列表折叠size

    /**
     * Only the length of this array is read, to cap the groups that may show children at six.
     */
    private static final String[] KEYS = new String[] {"cAdd", "sAdd", "cDiff", "sDiff", "cDelete", "sDelete"};

    /**
     * Replaces the whole group list and redraws. Collapse state therefore comes from the new
     * objects' own flags.
     */
    public void addData(ArrayList<RawContacts> data){
        mRawContacts = data;
        notifyDataSetChanged();
    }

    public ContactChangeDetailAdapter(Context context){
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }


    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public int getGroupCount(){
        return mRawContacts == null? 0: mRawContacts.size();
    }

    /**
     * The extra row is the toggle row. For example, 2 contacts give 2 rows, 10 collapsed give 3 +
     * 1 = 4, and 10 expanded give 10 + 1 = 11. A group at position 6 or later gets 0 rows.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        int size = COLLAPSE_SIZE+1;
        if(mRawContacts == null || groupPosition >= KEYS.length){
            return 0;
        }
        int number = mRawContacts.get(groupPosition).getRawContacts().size();
        if(number <=COLLAPSE_SIZE){
            return number;
        }
        if(mRawContacts.get(groupPosition).isCollapsed()){
            size=COLLAPSE_SIZE+1;
        }else {
            size = number+1;
        }
        return size;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    private Spanned getGroupTitle(int groupPosition) {
        String key = mRawContacts.get(groupPosition).getGroupName();
        int contactKey = -1;
        // Maps the group name to an index for the title switch. Any other name leaves -1 and falls
        // to the default title string.
        switch (key){
            case ("cAdd"):
                contactKey = 0;
                break;
            case ("cDelete"):
                contactKey = 1;
                break;
            case ("cDiff"):
                contactKey = 2;
                break;
            case ("sAdd"):
                contactKey = 3;
                break;
            case ("sDelete"):
                contactKey = 4;
                break;
            case ("sDiff"):
                contactKey = 5;
                break;
        }
        // Every title string is formatted with the group's contact count and parsed as HTML, so
        // markup in the string resources renders as styling.
        switch (contactKey) {
            case 0:
                return Html.fromHtml(mContext.getResources().getString(R.string.sync_preview_dialog_local_add_group, mRawContacts.get(groupPosition).getContactsCount()));
            case 1:
                return Html.fromHtml(mContext.getResources().getString(R.string.sync_preview_dialog_local_delete_group, mRawContacts.get(groupPosition).getContactsCount()));
            case 2:
                return Html.fromHtml(mContext.getResources().getString(R.string.sync_preview_dialog_local_diff_group, mRawContacts.get(groupPosition).getContactsCount()));
            case 3:
                return Html.fromHtml(mContext.getResources().getString(R.string.sync_preview_dialog_cloud_add_group, mRawContacts.get(groupPosition).getContactsCount()));
            case 4:
                return Html.fromHtml(mContext.getResources().getString(R.string.sync_preview_dialog_cloud_delete_group, mRawContacts.get(groupPosition).getContactsCount()));
            case 5:
                return Html.fromHtml(mContext.getResources().getString(R.string.sync_preview_dialog_cloud_diff_group, mRawContacts.get(groupPosition).getContactsCount()));
            default:
                return Html.fromHtml(mContext.getResources().getString(R.string.local_contact_tab_text, mRawContacts.get(groupPosition).getContactsCount()));
        }
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A new group view is inflated on every call, and convertView is not reused.
        View view = mInflater.inflate(R.layout.contact_change_detail_item_group_title, parent, false);
        TextView title = (TextView) view.findViewById(R.id.group_title);
        title.setText(getGroupTitle(groupPosition));
        return view;
    }

    private static class ViewHolder {
        TextView displayName;
        TextView phoneNum;
        RelativeLayout rlMore;
        ImageView ivHandle;
        LinearLayout contactView;
    }


    /**
     * The looked-up child views are cached in the row's tag, so a recycled row skips findViewById.
     */
    private ViewHolder createHolder(View convertView) {
        ViewHolder holder = (ViewHolder) convertView.getTag();
        if (null != holder) {
            return holder;
        }
        holder = new ViewHolder();
        holder.contactView = (LinearLayout) convertView.findViewById(R.id.contact);
        holder.displayName = (TextView) convertView.findViewById(R.id.contact_name);
        holder.phoneNum = (TextView) convertView.findViewById(R.id.contact_phone_number);
        holder.rlMore = (RelativeLayout) convertView.findViewById(R.id.rlMore);
        holder.ivHandle = (ImageView) convertView.findViewById(R.id.ivHandle);
        convertView.setTag(holder);
        return holder;
    }


    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        // The child position alone decides the row type. For example, with 10 contacts collapsed,
        // children 0 to 2 are contacts and child 3 is the unfold row. When expanded, children 0 to
        // 9 are contacts and child 10 (equal to size) is the shrink row.
        int size = mRawContacts.get(groupPosition).getRawContacts().size();
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.contact_sync_preview_item_activity, parent, false);
        }
        ViewHolder holder = createHolder(convertView);

        if(size <=COLLAPSE_SIZE){
            showItemEntry(holder, groupPosition, childPosition);
            return convertView;
        }
        if(!mRawContacts.get(groupPosition).isCollapsed()){
            if(childPosition == mRawContacts.get(groupPosition).getRawContacts().size()){
                showTvMore(groupPosition, holder, false);
            }else{
                showItemEntry(holder, groupPosition,  childPosition);
            }
        }else{
            if(childPosition == COLLAPSE_SIZE){
                showTvMore(groupPosition, holder, true);
            }else{
                showItemEntry(holder, groupPosition, childPosition);
            }
        }

        return convertView;
    }


    /**
     * A recycled row may last have shown a contact, so both visibilities are set. The click
     * inverts the flag captured when the row was bound, then redraws every group.
     */
    private void showTvMore(final int groupPosition, final ViewHolder holder, final boolean isCollapsed) {
        holder.rlMore.setVisibility(View.VISIBLE);
        holder.contactView.setVisibility(View.GONE);
        holder.ivHandle.setImageResource(isCollapsed ? R.drawable.icon_unfold : R.drawable.icon_shrink);
        holder.rlMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRawContacts.get(groupPosition).setCollapsed(!isCollapsed);
                notifyDataSetChanged();
            }
        });
    }

    /**
     * This undoes showTvMore's visibility on a recycled row. childPosition must be below the
     * group's contact count, which getChildView ensures.
     */
    private void showItemEntry(ViewHolder holder, int groupPosition,  int childPosition) {
        holder.rlMore.setVisibility(View.GONE);
        holder.contactView.setVisibility(View.VISIBLE);

        holder.displayName.setText(mRawContacts.get(groupPosition).getRawContacts().get(childPosition).displayName);
        holder.phoneNum.setText(mRawContacts.get(groupPosition).getRawContacts().get(childPosition).phoneNo);
    }

}
