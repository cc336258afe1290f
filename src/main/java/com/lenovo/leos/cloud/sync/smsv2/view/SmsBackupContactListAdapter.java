/*
 * Backs an expandable list of SMS conversations to pick for backup, tracking choices as
 * conversation names in two lists: mChecked for plain conversations and mMergeChecked for those in
 * the merge list. When the merge list is non-empty it becomes group 0, whose first child row
 * toggles all merge entries and whose other children are the merge conversations; each plain
 * conversation is a later group with no children. Every selection change sums getCount() over the
 * checked conversations and passes the total to the OnSmsCountChangedListener, then asks the list
 * to redraw. Selections are matched by name, so they survive updateData replacing the lists and
 * can be saved to and restored from a Bundle.
 */
package com.lenovo.leos.cloud.sync.smsv2.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.smsv2.util.OnSmsCountChangedListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SmsBackupContactListAdapter extends BaseExpandableListAdapter {

	/**
	 * Set when a child row of the merge group is bound and cleared when group 0 is bound; the
	 * group binder reads it to hide the top divider of group 1 while the merge group shows
	 * children, so its value depends on the order in which the list binds rows.
	 */
	private boolean hasChild = false;
    private Context context;
    /**
     * Plain conversations; with a merge group present, group position p shows mList entry p-1.
     */
    private List<SmsConversation> mList;
    /**
     * Conversations shown as children of group 0; a null or empty list removes that group, as
     * hasMergeList decides.
     */
    private List<SmsConversation> mMergeList;
    private OnSmsCountChangedListener listener;
    /**
     * Names of checked plain conversations; a name can stay here after updateData drops its
     * conversation, but the count sums skip it because they walk the lists, not the names.
     */
    public ArrayList<String>        mChecked;

	/**
	 * Scratch total used while summing selected message counts; the methods that add to it reset
	 * it to zero right after reporting, and selectAll and updateCheckState rely on it starting
	 * from zero.
	 */
	private int smsCount;
	
	private int mergeCount;
	
	public ArrayList<String>        mMergeChecked;

    /**
     * Row heights: normal rows use sms_contact_item_height, the select-all child row uses
     * sms_contact_item_first_child_height.
     */
    private LinearLayout.LayoutParams mItemLayoutParams;
    private LinearLayout.LayoutParams mTitleLayoutParams;
    static class ViewHolder {
        View dividerTop;
        CheckBox selected;
        View selectedDesc;
        TextView content;
        TextView countText;
        TextView name;
        RelativeLayout item;
        ImageView icon;
        ImageView indicate;
    }
    
    
    /**
     * Stores only a Selected_All flag when everything is checked, otherwise copies of the checked
     * name lists; an empty list is not stored, so restore reads null for it and leaves that side
     * with nothing checked.
     */
    public void onSaveState(Bundle instate) {
		if (instate != null) {
			if (isSelectedAll()) {
				instate.putBoolean("Selected_All", true);
			} else {
				if (mChecked != null) {
					// Copied so later changes to mChecked do not alter what the Bundle holds.
					ArrayList<String> checkedGroup = new ArrayList<String>(mChecked);
					if (!checkedGroup.isEmpty()) {
						instate.putStringArrayList("CHECK_GROUP", checkedGroup);
					}
				}
				if (mMergeChecked != null) {
					ArrayList<String> checkedMerge = new ArrayList<String>(mMergeChecked);
					if (!checkedMerge.isEmpty()) {
						instate.putStringArrayList("CHECK_MERGE", checkedMerge);
					}
				}
			}
		}
	}
	
	/**
	 * Rebuilds the selection against the lists currently held, so the adapter needs its data
	 * before this runs; saved names that match no current conversation are dropped, and the
	 * restored total is reported before redrawing.
	 */
	public void onRestoreSavedState(Bundle instate) {
		if (instate != null) {
			int selectedCount = 0;
			// Selected_All re-checks every current conversation instead of saved names, so
			// conversations added since saving become checked too.
			if (instate.getBoolean("Selected_All", false)) {
				if (mList != null) {
					mChecked.clear();
					for (int i = 0; i < mList.size(); i++) {
						String groupName = mList.get(i).getName();
						mChecked.add(groupName);
						selectedCount += mList.get(i).getCount();
					}
				}
				if (hasMergeList()) {
					mMergeChecked.clear();
					for (SmsConversation conv : mMergeList) {
						String mergeName = conv.getName();
						mMergeChecked.add(mergeName);
						selectedCount += conv.getCount();
					}
				}
			} else {
				ArrayList<String> checkedGroup = instate.getStringArrayList("CHECK_GROUP");
				mChecked.clear();
				if (checkedGroup != null && mList != null) {
					for (int i = 0; i < checkedGroup.size(); i++) {
						String groupName = checkedGroup.get(i);
						// Linear scan by name; break stops at the first match so each saved name
						// is added and counted once. Example: saved ["A"] against A(4) and B(2)
						// leaves mChecked = [A] and adds 4.
						for (SmsConversation conv : mList) {
							if (Objects.equals(conv.getName(), groupName)) {
								mChecked.add(groupName);
								selectedCount += conv.getCount();
								break;
							}
						}
					}
				}
				if (hasMergeList()) {
					ArrayList<String> checkedMerge = instate.getStringArrayList("CHECK_MERGE");
					mMergeChecked.clear();
					if (checkedMerge != null) {
						for (int i = 0; i < checkedMerge.size(); i++) {
							String mergeName = checkedMerge.get(i);
							for (SmsConversation conv : mMergeList) {
								if (Objects.equals(conv.getName(), mergeName)) {
									mMergeChecked.add(mergeName);
									selectedCount += conv.getCount();
									break;
								}
							}
						}
					}
				}
			}
			listener.onCountChanged(selectedCount);
			notifyDataSetChanged();
		}
	}
    /**
     * Sums getCount() of each conversation whose name is checked, over both lists: plain A(4)
     * checked, B(2) unchecked and merge M(3) checked give 7.
     */
    public int getSelectedCount() {
    	int count = 0;
    	if (mList != null) {
	    	for (int i = 0; i < mList.size(); i++) {
	            if (mChecked.contains(mList.get(i).getName())) {
	                count += mList.get(i).getCount();
	            }
	        }
    	}
    	if (mMergeList != null) {
	    	for (int i = 0; i < mMergeList.size(); i++) {
	            if (mMergeChecked.contains(mMergeList.get(i).getName())) {
	                count += mMergeList.get(i).getCount();
	            }
	        }
    	}
    	return count;
    }
    
    /**
     * Replaces both lists but keeps the checked names, so a conversation with the same name stays
     * selected; the total is recomputed from the new lists and reported.
     */
    public void updateData(List<SmsConversation> list, List<SmsConversation> mergeList) {
        mList = list;
        mMergeList = mergeList;
        int count = 0;
        if (mList != null) {
	        for (int i = 0; i < mList.size(); i++) {
	            if (mChecked.contains(mList.get(i).getName())) {
	                count += mList.get(i).getCount();
	            }
	        }
        }
        if (mMergeList != null) {
	        for (int i = 0; i < mMergeList.size(); i++) {
	            if (mMergeChecked.contains(mMergeList.get(i).getName())) {
	                count += mMergeList.get(i).getCount();
	            }
	        }
        }
        listener.onCountChanged(count);
        notifyDataSetChanged();
    }

    /**
     * Pixel heights are resolved once here; both name lists start empty, so nothing is selected
     * until selectAll, a restore or a tap.
     */
    public SmsBackupContactListAdapter(Context context, List<SmsConversation> list, List<SmsConversation> mergeList, OnSmsCountChangedListener listener) {
        this.context = context;
        mList = list;
        mMergeList = mergeList;
        this.listener = listener;
        mItemLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.sms_contact_item_height));
        mTitleLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.sms_contact_item_first_child_height));
        mChecked = new ArrayList<String>();
        mMergeChecked = new ArrayList<String>();
    }
    
    /**
     * True when the number of checked merge names equals the merge row count, i.e. children minus
     * the select-all row: with 3 merge conversations getChildrenCount(0) is 4, so 3 checked names
     * are needed. Without a merge list the target is -1 and the result is false.
     */
    public boolean isMergeCheckedAll() {
    	boolean checkedAll = false;
    	if (getMergeCheckedItemCount() == getChildrenCount(0)-1) {
            checkedAll = true;
        }
    	return checkedAll;
    }
    
    /**
     * Counts merge selections only while a merge list is shown; otherwise 0 even if mMergeChecked
     * still holds names.
     */
    public int getMergeCheckedItemCount() {
        int count = 0;
        if (hasMergeList()) {
        	count += mMergeChecked.size();
        }
        return count;
    }
    
    /**
     * Counts checked names, not messages; merge names count only while the merge list is
     * non-empty.
     */
    public int getCheckedItemCount() {
        int count = 0;
        count += mChecked.size();
        if (hasMergeList()) {
        	count += mMergeChecked.size();
        }
        return count;
    }
    
    /**
     * Checks every conversation in both lists and reports their summed counts, using smsCount and
     * mergeCount as accumulators that are reset right after; mList must be non-null here.
     */
    public void selectAll() {
    	mChecked.clear();
    	mMergeChecked.clear();
    	for (int i = 0; i < mList.size(); i++) {
    		mChecked.add(mList.get(i).getName());
    		smsCount += mList.get(i).getCount();
    	}
    	if (hasMergeList()) {
	    	for (int i = 0; i < mMergeList.size(); i++) {
	    		mMergeChecked.add(mMergeList.get(i).getName());
	    		mergeCount += mMergeList.get(i).getCount();
	    	}
    	}
        listener.onCountChanged(smsCount + mergeCount);
        smsCount = 0;
        mergeCount = 0;
        notifyDataSetChanged();
    }
    
    /**
     * Changes the selection without reporting or redrawing; updateCheckState does both after
     * calling it, and selectMergeNone works the same way.
     */
    public void selectMergeAll() {
    	mMergeChecked.clear();
    	if (hasMergeList()) {
	    	for (int i = 0; i < mMergeList.size(); i++) {
	    		mMergeChecked.add(mMergeList.get(i).getName());
	    	}
    	}
    }
    
    public void selectNone() {
    	mChecked.clear();
    	mMergeChecked.clear();
        smsCount = 0;
        mergeCount = 0;
        listener.onCountChanged(0);
        notifyDataSetChanged();
    }
    
    public void selectMergeNone() {
    	mMergeChecked.clear();
    }

    /**
     * Clears the list objects passed to the constructor or updateData, so whoever holds them sees
     * them emptied as well.
     */
    public void clearAllData() {
    	mChecked.clear();
    	mMergeChecked.clear();
    	mList.clear();
    	if (mMergeList != null) {
    		mMergeList.clear();
    	}
        smsCount = 0;
        mergeCount = 0;
        listener.onCountChanged(0);
        notifyDataSetChanged();
    }
    
    /**
     * Every conversation in the current lists must be checked; checked names that match no
     * current conversation are ignored.
     */
    public boolean isSelectedAll() {
        // With both lists empty getCheckedList has no entries, so the result is true.
        boolean checkedAll = false;
        if (!getCheckedList().contains(false)) {
            checkedAll = true;
        }
        return checkedAll;
    }

    /**
     * Number of conversations across both lists, not of rows; the expandable list itself uses
     * getGroupCount and getChildrenCount.
     */
    public int getCount() {
        int count = mList.size();
        if (mMergeList != null) {
            count += mMergeList.size();
        }
        return count;
    }

	@Override
	public SmsConversation getChild(int groupPosition, int childPosition) {
		// Only group 0 has children and they come from mMergeList; any other group or an
		// out-of-range index yields null. childPosition here excludes the select-all row, as
		// updateItem passes position-1.
		if (groupPosition == 0 && hasMergeList()
				&& childPosition >= 0 && childPosition < mMergeList.size()) {
			return mMergeList.get(childPosition);
		}
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// Child rows share the group row binder; isLastChild arrives in the isExpended parameter,
		// which the child branch does not read.
		return updateItem(childPosition, convertView, isLastChild, false);
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int count = 0;
		// A merge list of 3 gives 4 children; with no merge list the count stays 0, so no header
		// row appears.
		if (groupPosition == 0 && hasMergeList()) {
			count = mMergeList.size();
		}
		// the first child row is the "select all" header of the merge group
		return count > 0 ? count + 1 : count;
	}

	@Override
	public SmsConversation getGroup(int groupPosition) {
		// Indexes mList directly, with no offset for the merge group; updateItem subtracts 1
		// before calling when a merge list is shown.
		if (mList != null) {
			return mList.get(groupPosition);
		}
		return null;
	}

	@Override
	public int getGroupCount() {
		// One group per plain conversation plus one for the merge group: 5 conversations and a
		// non-empty merge list give 6.
		int count = mList != null ? mList.size() : 0;
		if (hasMergeList()) {
			count += 1;
		}
		return count;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		return updateItem(groupPosition, convertView, isExpanded, true);
	}
	
/**
 * Binds one row of either kind into a recycled or newly inflated view; each branch resets the
 * visibilities and layout it relies on, since a recycled view may come from a different kind of
 * row.
 */
private View updateItem(int position, View v, boolean isExpended, boolean isGroupList) {
		
		ViewHolder item;
		if (v == null) {
		    v = LayoutInflater.from(context).inflate(R.layout.v4_sms_list_item, null);
		    item = new ViewHolder();
		    item.dividerTop = v.findViewById(R.id.item_divider_top);
		    item.selected = (CheckBox) v.findViewById(R.id.sms_checkbox);
		    item.selectedDesc = v.findViewById(R.id.sms_checkbox_desc);
		    item.content = (TextView) v.findViewById(R.id.contentText);
		    item.name = (TextView) v.findViewById(R.id.name_Text);
		    item.countText = (TextView) v.findViewById(R.id.count_text);
		    item.item = (RelativeLayout) v.findViewById(R.id.sms_list_item);
		    item.icon = (ImageView) v.findViewById(R.id.merge_item_icon);
		    item.indicate = (ImageView) v.findViewById(R.id.merge_item_indicate);
		    // The holder is kept as the view's tag so later binds skip the findViewById lookups.
		    v.setTag(item);
		} else {
		    item = (ViewHolder) v.getTag();
		}
		
		if (isGroupList) {
    		item.item.setLayoutParams(mItemLayoutParams);
			item.item.setBackgroundResource(R.drawable.v4_setting_item_bg_selector);
            // Group 0 is the merge summary row: no checkbox, just a label, the total message count
            // of all merge conversations (counts 3 and 5 show "(8)") and an arrow showing whether
            // it is expanded.
            if (hasMergeList() && position == 0) {
                item.icon.setVisibility(View.VISIBLE);
                item.indicate.setVisibility(View.VISIBLE);
                item.name.setVisibility(View.VISIBLE);
                item.countText.setVisibility(View.VISIBLE);
                item.selected.setVisibility(View.GONE);
                item.content.setVisibility(View.GONE);
                item.selectedDesc.setVisibility(View.GONE);
                item.name.setText(R.string.sms_contact_list_group_item_merge);
                int count = 0;
                for (int i = 0; i < mMergeList.size(); i++) {
                	count += mMergeList.get(i).getCount();
                }
                item.countText.setText("("+count+")");
                if (isExpended) {
                    item.indicate.setImageResource(R.drawable.v4_arrow_up_gray);
                } else {
                    item.indicate.setImageResource(R.drawable.v4_arrow_down_gray);
                }
            } else {
            	item.icon.setVisibility(View.GONE);
                item.indicate.setVisibility(View.GONE);
                item.selectedDesc.setVisibility(View.GONE);
                item.name.setVisibility(View.VISIBLE);
                item.countText.setVisibility(View.VISIBLE);
                item.selected.setVisibility(View.VISIBLE);
                item.content.setVisibility(View.VISIBLE);
                // With a merge group, group position p maps to mList index p-1, so position 1
                // shows mList[0].
                SmsConversation conv = getGroup(hasMergeList() ? position-1 : position);
                if (null != conv) {
                    item.name.setText(conv.getName());
                    item.countText.setText("(" + conv.getCount() + ")");
                    item.content.setText(conv.getContent() != null ? conv.getContent() : "");
                    item.selected.setChecked(mChecked.contains(conv.getName()));
                }
            }
            // Binding group 0 clears hasChild before any merge children are bound after it.
            if (position == 0) hasChild = false;
			// The top divider is hidden on the first row, and on group 1 when merge children were
			// bound since group 0.
			item.dividerTop.setVisibility((position == 0 || (hasMergeList() && position == 1 && hasChild)) ? View.GONE : View.VISIBLE);
		} else {
			// Records that merge children are on screen for the next bind of group 1.
			hasChild = true;
			item.dividerTop.setVisibility(View.VISIBLE);
			item.item.setBackgroundResource(R.drawable.v4_setting_item_bg_selector);
        	// Child 0 is the select-all header: taller title layout, only the checkbox and its
        	// description, checked when every merge conversation is.
        	if (position == 0) {
        		item.dividerTop.setVisibility(View.GONE);
        		item.item.setLayoutParams(mTitleLayoutParams);
        		item.icon.setVisibility(View.GONE);
                item.indicate.setVisibility(View.GONE);
                item.selectedDesc.setVisibility(View.VISIBLE);
                item.selected.setVisibility(View.VISIBLE);
                item.countText.setVisibility(View.GONE);
                item.content.setVisibility(View.GONE);
                item.name.setVisibility(View.GONE);
                item.selected.setChecked(isMergeCheckedAll());
        	} else {
        		// Child position c shows mMergeList[c-1]; the first real child (c=1) hides its
        		// divider because the header row sits above it.
        		item.dividerTop.setVisibility((position == 1) ? View.GONE : View.VISIBLE);
        		item.item.setLayoutParams(mItemLayoutParams);
        		SmsConversation conv = getChild(0, position-1);
        		if (null != conv) {
        			item.icon.setVisibility(View.GONE);
                    item.indicate.setVisibility(View.GONE);
                    item.selectedDesc.setVisibility(View.GONE);
                    item.countText.setVisibility(View.VISIBLE);
                    item.selected.setVisibility(View.VISIBLE);
                    item.content.setVisibility(View.VISIBLE);
                    item.name.setVisibility(View.VISIBLE);
                    item.name.setText(conv.getName());
                    item.countText.setText("(" + conv.getCount() + ")");
                    item.content.setText(conv.getContent() != null ? conv.getContent() : "");
                    item.selected.setChecked(mMergeChecked.contains(conv.getName()));
        		}
        	}
		}
		return v;
	}
	
	/**
	 * Handles a tap on row view v by flipping its checkbox and the matching name list, then
	 * recomputing and reporting the total. For groups positionGroup indexes mList directly; for
	 * children it indexes mMergeList directly, and -1 stands for the select-all header.
	 */
	public void updateCheckState(View v, int positionGroup, boolean isGroupList) {
	    CheckBox cb = (CheckBox) v.findViewById(R.id.sms_checkbox);
        if (isGroupList) {
        	SmsConversation conversation = getGroup(positionGroup);
        	if (conversation == null) {
                return;
            }
        	// The checkbox in v is flipped first, and its new state decides whether the name is
        	// added or removed.
        	cb.setChecked(!cb.isChecked());
        	if (cb.isChecked()) {
                mChecked.add(conversation.getName());
            } else {
                mChecked.remove(conversation.getName());
            }
        } else {
        	// Header tap: clears every merge entry if all are checked, otherwise checks them all.
        	if (positionGroup == -1) {
        		if (isMergeCheckedAll()) {
        			selectMergeNone();
        		} else {
        			selectMergeAll();
        		}
        	} else {
        		SmsConversation conversation = mMergeList.get(positionGroup);
        		if (conversation == null) {
        			return;
        		}
        		cb.setChecked(!cb.isChecked());
        		if (cb.isChecked()) {
        			mMergeChecked.add(conversation.getName());
        		} else {
        			mMergeChecked.remove(conversation.getName());
        		}
        	}
        }
        // Full recount over both lists rather than adjusting by one conversation's count: plain
        // A(4) checked and merge M(3) checked report 7.
        for (int i = 0; i < mList.size(); i++) {
            if (mChecked.contains(mList.get(i).getName())) {
                smsCount += mList.get(i).getCount();
            }
        }
        if (hasMergeList()) {
        	for (int i = 0; i < mMergeList.size(); i++) {
        		if (mMergeChecked.contains(mMergeList.get(i).getName())) {
        			mergeCount += mMergeList.get(i).getCount();
        		}
        	}
        }
		// Only the child path redraws: a header tap changes every merge checkbox, while a group
		// tap has already flipped its own checkbox in place.
		if (!isGroupList)
			notifyDataSetChanged();
        listener.onCountChanged(smsCount + mergeCount);
        smsCount = 0;
        mergeCount = 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return hasMergeList() && groupPosition == 0;
	}
	
	/**
	 * One entry per conversation, plain ones first then merge ones, true when its name is checked;
	 * isSelectedAll looks for any false.
	 */
	public ArrayList<Boolean> getCheckedList() {
        ArrayList<Boolean> mCheckedList = new ArrayList<Boolean>();
        for (int i = 0; i < mList.size(); i++) {
            if (mChecked.contains(mList.get(i).getName())) {
                mCheckedList.add(true);
            } else {
                mCheckedList.add(false);
            }
        }
        if (hasMergeList()) {
            for (int i = 0; i < mMergeList.size(); i++) {
            	if (mMergeChecked.contains(mMergeList.get(i).getName())) {
            		mCheckedList.add(true);
            	} else {
            		mCheckedList.add(false);
            	}
            }
        }
        return mCheckedList;
    }
	
	/**
	 * Returns a new list of plain then merge conversations, so adding to or removing from it
	 * leaves the adapter's lists unchanged.
	 */
	public List<SmsConversation> getSmsList() {
		List<SmsConversation> list = new ArrayList<SmsConversation>(mList);
		if (hasMergeList()) {
			list.addAll(mMergeList);
		}
		return list;
	}
	
	/**
	 * Null and empty merge lists are treated alike: either removes the merge group and its
	 * children and drops merge names from the checked-item counts.
	 */
	public boolean hasMergeList() {
		return mMergeList != null && mMergeList.size() > 0;
	}
}
