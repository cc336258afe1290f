/*
 * Backs a list view of SMS conversations with one check box per row. It keeps a parallel list of
 * check states and a total of messages in the checked conversations, and reports that total to the
 * count listener after each change. The constructor, selectAll and selectNone rebuild every check
 * state, while row and check-box clicks flip one entry and recount over the whole list. A long
 * press hands the row's conversation to the blacklist listener when one has been set.
 * removeFromList and addFromList change the list and then check every row again, so earlier
 * choices are dropped.
 */
package com.lenovo.leos.cloud.sync.sms.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.sms.activity.SmsBackupActivityV2;
import com.lenovo.leos.cloud.sync.sms.dao.po.SmsConversation;

import java.util.ArrayList;
import java.util.List;

public class SmsListAdapter extends BaseAdapter {
	private List<SmsConversation> list;
	private Context context;
	/**
	 * Parallel to list: entry i is the check state of conversation i. Code that indexes it assumes
	 * it is as long as list, and selectAll and selectNone keep that true by rebuilding it.
	 */
	public List<Boolean> mChecked;
	/**
	 * Sum of getCount over the checked conversations; each change recounts it from zero rather
	 * than adjusting it by the change.
	 */
	private int smsCount = 0;

	private OnSmsCountChangedListener listener;
	private SmsBackupActivityV2.onAddToBlackListListener blackListListener;

	public void removeFromList(SmsConversation conversation) {
		this.list.remove(conversation);
		// Rebuilding the checks through selectAll keeps mChecked the same length as the shortened
		// list, at the cost of re-checking every row.
		this.selectAll();
		this.notifyDataSetChanged();
	}

	public void addFromList(SmsConversation conversation) {
		this.list.add(conversation);
		this.selectAll();
		this.notifyDataSetChanged();
	}

	public SmsListAdapter(Context context, List<SmsConversation> list,
			OnSmsCountChangedListener listener) {
		this.context = context;
		this.list = list;
		this.listener = listener;
		this.mChecked = new ArrayList<Boolean>();
		this.smsCount = 0;
		// With an empty list nothing is added and the listener is not called, so it hears no count
		// until a later change.
		if (list.size() > 0) {
			for (SmsConversation aList : list) {
				mChecked.add(true);
				smsCount += aList.getCount();
			}
			// E.g. conversations of 4, 2 and 7 messages all start checked and report 13.
			listener.onCountChanged(smsCount);
		}
	}

	public void setBlackListListener(SmsBackupActivityV2.onAddToBlackListListener listener) {
		this.blackListListener = listener;
	}

	@Override
	public int getCount() {
		return list.size();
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
		final ViewHolder holder;
		if (convertView == null) { // 新建一个VIEW
			convertView = LayoutInflater.from(context).inflate(
					R.layout.sms_list_item, null);
			holder = new ViewHolder();
			holder.selected = (CheckBox) convertView
					.findViewById(R.id.smsCheckBox);

			holder.content = (TextView) convertView
					.findViewById(R.id.contentText);
			holder.name = (TextView) convertView.findViewById(R.id.nameText);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Listeners are set on every call, not only when a view is inflated, because a recycled
		// view may now show another position and these closures capture position.
		convertView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (blackListListener != null) {
					blackListListener.addToBlackList(list.get(position));
				}
				return true;
			}
		});
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flips the row's own check box, then recounts all rows; e.g. unchecking the
				// 7-message row among 4, 2 and 7 reports 6.
				CheckBox cb = (CheckBox) v.findViewById(R.id.smsCheckBox);
				cb.setChecked(!cb.isChecked());
				smsCount = 0;
				
				mChecked.set(position, cb.isChecked());
				for (int i = 0; i < list.size(); i++) {
					if (mChecked.get(i))
						smsCount += list.get(i).count;
				}
				listener.onCountChanged(smsCount);
			}
		});
		// checkbox 的OnClick事件
		holder.selected.setChecked(mChecked.get(position));
		// The check box has already toggled itself by the time this runs, so its state is copied
		// into mChecked and all rows are redrawn.
		holder.selected.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!(v instanceof CheckBox)) {
					return;
				}
				CheckBox cb = (CheckBox) v;
				cb.setChecked(cb.isChecked());
				smsCount = 0;
				
				mChecked.set(position, cb.isChecked());
				for (int i = 0; i < list.size(); i++) {
					if (mChecked.get(i))
						smsCount += list.get(i).count;
				}
				listener.onCountChanged(smsCount);
				SmsListAdapter.this.notifyDataSetChanged();
			}
		});
		String name = list.get(position).getName();
		// Falls back to the address when there is no name; the title then gets the message count
		// in brackets, e.g. "name(4)".
		if (TextUtils.isEmpty(name))
			name = list.get(position).getAddress();
		holder.name.setText(name + "(" + list.get(position).getCount() + ")");
		holder.content.setText(list.get(position).getContent() == null ? ""
				: list.get(position).getContent());
		return convertView;
	}

	/**
	 * Sends the stored total again without recounting.
	 */
	public void refreshCount() {
		listener.onCountChanged(smsCount);
	}

	public void selectAll() {
		this.mChecked.clear();
		this.smsCount = 0;
		for (SmsConversation aList : list) {
			mChecked.add(true);
			smsCount += aList.getCount();
		}
		listener.onCountChanged(smsCount);
		this.notifyDataSetChanged();
	}

	/**
	 * The size of mChecked still follows list, with every entry false and the total zero.
	 */
	public void selectNone() {
		this.mChecked.clear();
		for (SmsConversation conversation : list) {
			mChecked.add(false);
		}
		smsCount = 0;
		listener.onCountChanged(smsCount);
		this.notifyDataSetChanged();
	}

	static class ViewHolder {
		CheckBox selected;
		TextView name;
		TextView content;
	}

	/**
	 * Receives the message total of the checked conversations after every change of selection.
	 */
	public interface OnSmsCountChangedListener {
		public void onCountChanged(int smsCount);
	}
}
