/*
 * Backs a checkbox list of call-log conversations and tracks the selection as a set of phone
 * addresses rather than row positions, so a selection carries over when the list is replaced or
 * reordered. Clicks go through setSelectedItem, and select-all or select-none goes through
 * setSelectedStatus. Both recompute the total call records in the selected rows and push it to the
 * listener. getView binds each row and routes both row taps and checkbox taps into that path.
 * onSaveState and onRestoreSavedState carry the selection across recreation, either as an
 * all-selected flag or as the array of addresses.
 */
package com.lenovo.leos.cloud.sync.calllog.adapter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.calllog.dao.po.CalllogConversaion;
import com.lenovo.leos.cloud.sync.calllog.util.OnCalllogCountChangedListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CalllogListAdapter extends BaseAdapter {
	private List<CalllogConversaion> list;
	private Context context;
	/**
	 * Receives the selected call-record total; it is called with no null check, so it must be
	 * non-null.
	 */
	private OnCalllogCountChangedListener listener;

    /**
     * Scratch accumulator for that total; it is only nonzero while a sum is being built and is
     * reset to 0 right after each listener call.
     */
    private int calllogCount;

    // 已选择项的号码
    private Set<String> checked;
    
    /**
     * Read from the is_pad resource; decides whether the spacer view in each row is removed or
     * only hidden.
     */
    private boolean isPad;

	public CalllogListAdapter(Context context, List<CalllogConversaion> list,
			OnCalllogCountChangedListener listener) {
		this.isPad = context.getResources().getBoolean(R.bool.is_pad);
		this.context = context;
		this.list = list;
		this.listener = listener;
		this.checked = new HashSet<String>();
	}
	
    /**
     * Saves an all-selected flag when every row is checked, otherwise the checked addresses. With
     * an empty list both counts are 0, so the flag is the one written.
     */
    public void onSaveState(Bundle outState) {
        if (outState != null) {
            //保存选中状态
            if(getCheckedItemCount() == getCount()) {
                outState.putBoolean("SELECTED_ALL", true);
            } else {
                //目前只要进行序列化（deliver）就保存部分选择包括空选择
                if (checked != null) {
                    outState.putStringArray("SELECT_ITEM",checked.toArray(new String[0]));
                }
            }
        }
    }
    
    /**
     * Restoring SELECTED_ALL reselects every current row through setSelectedStatus, which already
     * notifies; the listener and the view are then notified once more, so the listener is called
     * twice on that path. A saved address array is added to the existing set without clearing it.
     */
    public void onRestoreSavedState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            //恢复选中状态
            if (savedInstanceState.getBoolean("SELECTED_ALL", false)) {
                setSelectedStatus(true);
            } else {
                String[] selectedItem = savedInstanceState.getStringArray("SELECT_ITEM");
                if (selectedItem != null) {
                    checked.addAll(Arrays.asList(selectedItem));
                }
            }
            notifyCountChanged();
            notifyDataSetChanged();
        }
    }


	/**
	 * Swaps the data without touching checked and without calling notifyDataSetChanged, so
	 * addresses still in the set stay selected in the new list and the caller must refresh the
	 * view.
	 */
	public void setList(List<CalllogConversaion> list) {
		this.list = list;
	}


	/**
	 * Counts list rows whose address is in checked, so addresses with no matching row are ignored,
	 * and two rows that share an address both count.
	 */
	public int getCheckedItemCount() {
        int count = 0;
        for (int i = 0; i < getCount(); i++) {
            if (isSelected(i)) {
                count++;
            }
        }
        return count;
    }

	/**
	 * Rows at or past the end read as unselected instead of reaching list.get.
	 */
	private boolean isSelected(int position) {
	    if(position >=getCount()) {
            return false;
        }       
	    CalllogConversaion conversaion = list.get(position);
	    if ((conversaion != null)    
               && (checked != null)
				&& checked.contains(conversaion.getAddress())) {
			return true;
		} else {
			return false;
		}
		
	}

	/**
	 * Rebuilds the selection from scratch: it clears the set, and when selecting, adds every row's
	 * address while summing its record count. Example: rows with counts 2 and 3 give the listener
	 * 5; deselecting gives 0.
	 */
	public void setSelectedStatus(boolean isSelected) {
		checked.clear();
		for (int i = 0; list != null && i < list.size(); i++) {
			if (isSelected) {
                calllogCount += list.get(i).getCount();// 累计选择的项的通话记录数
				checked.add(list.get(i).getAddress());
			}
		}
		listener.onCountChanged(calllogCount);
		calllogCount = 0;
		this.notifyDataSetChanged();
	}

	/**
	 * Changes one row's membership by its address, then recomputes and reports the selected total;
	 * a null row changes nothing and reports nothing.
	 */
	private void setSelectedItem(int position, boolean selected) {
	    if(position >=getCount()) {
            return;
        }   
		CalllogConversaion conversaion = list.get(position);
		if (conversaion != null) {
			if (selected) {
				checked.add(conversaion.getAddress());
			} else {
				checked.remove(conversaion.getAddress());
			}
			notifyCountChanged();
		}
	}
	
	/**
	 * Sums getCount over every list row whose address is checked and reports the result. Example:
	 * with checked {A} and rows A(4), B(2), A(1), the total is 5, because each duplicate row adds
	 * its count.
	 */
	private void notifyCountChanged() {
	    if (checked != null && list != null){
	        Iterator<CalllogConversaion> it = list.iterator();
	        while(it.hasNext()) {
	            CalllogConversaion cc = it.next();
	            if(checked.contains(cc.getAddress())) {
	                calllogCount += cc.getCount(); // 累计选择的项的通话记录数
	            }
	        }
	        listener.onCountChanged(calllogCount);
	        calllogCount = 0;
	    }
	}

	/**
	 * Returns the selected rows in list order and skips rows with a null address.
	 */
	public List<CalllogConversaion> getSelectedItems() {
		List<CalllogConversaion> selectedItems = new ArrayList<CalllogConversaion>();
		int dataSize = (list == null ? 0 : list.size());
		for (int i = 0; i < dataSize; i++) {
		    CalllogConversaion conversaion = list.get(i);
		    if (conversaion != null && conversaion.getAddress() != null     
					&& checked != null
					&& checked.contains(conversaion.getAddress())) {
				selectedItems.add(conversaion);
			}
		}
		return selectedItems;
	}
	
	/**
	 * Compares the number of checked rows with row count, so an empty list reads as all selected.
	 */
	public boolean isSelectAll() {
        return (getCheckedItemCount() == getCount());
    }

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflates the layout and caches its child views only for a fresh row; a recycled row
		// reuses the holder stored in its tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.v4_calllog_list_item, parent, false);
			holder = new ViewHolder();
			holder.selected = (CheckBox) convertView
					.findViewById(R.id.calllog_checkbox);
			holder.content = (TextView) convertView
					.findViewById(R.id.contentText);
			holder.name = (TextView) convertView.findViewById(R.id.name_Text);
			holder.countText = (TextView) convertView
					.findViewById(R.id.count_text);
			holder.image = (ImageView) convertView
					.findViewById(R.id.calllog_state_item_img);
			holder.nullText = convertView.findViewById(R.id.nullText);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Listeners are reattached on every bind because each one captures this call's position; a
		// recycled view would otherwise act on its previous row.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A row tap toggles the checkbox itself, then records the new state.
				CheckBox cb = (CheckBox) v.findViewById(R.id.calllog_checkbox);
				cb.setChecked(!cb.isChecked());
				setSelectedItem(position, cb.isChecked());
			}
		});

		// The checked state comes from the address set, not from whatever the recycled view last
		// showed.
		holder.selected.setChecked(isSelected(position));
		holder.selected.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The CheckBox has already toggled itself on this click, so its current state is
				// the one recorded.
				CheckBox cb = (CheckBox) v;
				cb.setChecked(cb.isChecked());
				setSelectedItem(position, cb.isChecked());
			}
		});
		
		CalllogConversaion cb = list.get(position);
		// Without a contact name, the number becomes the title and the subtitle shows the geo
		// location, or the unknown-location text when that is empty; with a name, the number
		// becomes the subtitle.
		if(TextUtils.isEmpty(cb.getName())) {
			holder.name.setText(cb.getAddress());
			if(TextUtils.isEmpty(cb.getGeoLocation())) {
				holder.content.setText(R.string.unknown_location);
			} else {
				holder.content.setText(cb.getGeoLocation());
			}
		} else {
			holder.name.setText(cb.getName());
			holder.content.setText(cb.getAddress());
		}
		holder.countText.setText("(" + cb.getCount() + ")");
		// Types 1, 2 and 3 are the platform's incoming, outgoing and missed call types; any other
		// type sets no image here.
		int type = cb.getType();
		switch (type) {
		case 1:
			holder.image.setImageResource(R.drawable.call_in);
			break;
		case 2:
            // 获取拨出电话图
            holder.image.setImageResource(R.drawable.call_out);
            break;
        case 3:
            //未接
            holder.image.setImageResource(R.drawable.not_answer);
            break;
		default:
			break;
		}
		// GONE removes the spacer from the layout on pads; INVISIBLE keeps its space on phones.
		if (isPad) {
		    holder.nullText.setVisibility(View.GONE);
		} else {
		    holder.nullText.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	/**
	 * Holds a row's child views so that a recycled row skips findViewById.
	 */
	static class ViewHolder {
		CheckBox selected;
		TextView name;
		TextView content;
		TextView countText;
		ImageView image;
		View nullText;
	}
}
