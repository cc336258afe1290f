/*
 * Lists blacklisted numbers, showing the cached contact name when one exists, and gives each row a
 * remove button. A tap starts a BlackListHandleUtil delete for that single number. On success the
 * listener removes the row from the shared list, refreshes the view, and tells the activity when
 * the list has become empty.
 */
package com.lenovo.leos.cloud.sync.blacklist.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.blacklist.activity.BlackListActivity;
import com.lenovo.leos.cloud.sync.blacklist.utils.BlackListHandleUtil;
import com.lenovo.leos.cloud.sync.blacklist.utils.OnBlackListHandleFinishedListener;
import com.lenovo.leos.cloud.sync.mms.util.ContactNameFactory;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsBlackListResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * 黑名单列表的适配器，每一项可删除
 */
public class BlacklistAdapter extends BaseAdapter {

	/**
	 * Backing list, shared with whoever passed it in; rows are removed from it directly after a
	 * delete.
	 */
	private List<String> blacklist;
	private BlackListActivity context;
	private BlackListHandleUtil blackListHandleUtil;

	public BlacklistAdapter(BlackListActivity context, List<String> blacklist) {
		this.context = context;
		this.blacklist = blacklist;
	}
	
	/**
	 * Does not refresh the view, so notifyDataSetChanged is needed after replacing the list.
	 */
	public void setBlacklist(List<String> blacklist) {
		this.blacklist = blacklist;
	}

	@Override
	public int getCount() {
		return blacklist.size();
	}

	@Override
	public Object getItem(int position) {
		return blacklist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class ViewHolder {
		LinearLayout remove;
		TextView name;
	}

	@Override
	public View getView(final int p, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		// Inflates the child views and caches them only for new rows; recycled rows reuse the
		// holder stored in the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.blacklist_item, null);
			holder = new ViewHolder();
			holder.remove = (LinearLayout) convertView.findViewById(R.id.remove_item);
			holder.name = (TextView) convertView.findViewById(R.id.nameText);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String address = blacklist.get(p);
		
		// Reads from the contact cache filled during the query, falling back to the bare number
		// when no name is found.
		String name = ContactNameFactory.getInstance(context).getContactNameByAddress(address);
		if(name != null) {
			holder.name.setText(name);
		} else {
			holder.name.setText(address);
		}
		
		// Rebound on every call because a recycled row may now show a different position.
		holder.remove.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 修改黑名单，去除掉自己。
				List<String> deleteList = new ArrayList<String>();
				deleteList.add(blacklist.get(p));

				blackListHandleUtil = new BlackListHandleUtil(context, deleteList, BlackListHandleUtil.TYPE_DELETE, new BlackListAdapterListener(p));
				blackListHandleUtil.execute();
			}
		});

		return convertView;
	}
	
	/**
	 * Carries the row position captured when the remove button was pressed.
	 */
	class BlackListAdapterListener implements OnBlackListHandleFinishedListener {

		private int p;

		public BlackListAdapterListener(int p) {
			this.p = p;
		}
		
		@Override
		public void onFinished(SmsBlackListResponse response) {
			if(response != null && response.getResult() == 0) {
				// 删除这项
				blacklist.remove(p);
				notifyDataSetChanged();
				// 判断是否删空了
				if (blacklist.isEmpty()) {
					context.hasBlackList(false);
					context.isNetWorkAvaliable(true);
				}
			}else {
				Toast.makeText(context, R.string.handle_failed, Toast.LENGTH_SHORT).show();
			}
		}
		
	}

}
