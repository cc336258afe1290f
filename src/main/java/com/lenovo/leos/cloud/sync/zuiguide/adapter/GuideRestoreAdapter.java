/*
 * Lists restore candidates and lets the user pick one, showing a marker on the chosen row. setData
 * replaces the list and resets the selection, and getCurrentSelected returns the chosen entry.
 * getView reuses rows: each row keeps a ViewHolder as its plain tag and its current position under
 * R.id.line_position. One click listener shared by all rows reads that position, stores it as the
 * selection and redraws the list.
 */
package com.lenovo.leos.cloud.sync.zuiguide.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.StringUtils;
import com.lenovo.leos.cloud.sync.zuiguide.data.GuideRestoreData;

import java.util.List;

public class GuideRestoreAdapter extends BaseAdapter {

	private Context mContext;
	private List<GuideRestoreData> dataList;
	/**
	 * -1 means nothing is chosen; any other value is an index into dataList.
	 */
	private int currentSelected = -1;

	public GuideRestoreAdapter(Context context) {
		this.mContext = context;
	}
	
	public void setData(List<GuideRestoreData> data) {
		this.dataList = data;
		// A single entry is selected automatically, and a null list or any other size clears the
		// selection.
		if (data != null && data.size() == 1) {
			this.currentSelected = 0;
		}else {
			this.currentSelected = -1;
		}
	}
	
	/**
	 * Returns null while nothing is chosen, and otherwise relies on the index still fitting the
	 * list set last.
	 */
	public GuideRestoreData getCurrentSelected() {
		if (currentSelected >= 0) {
			return dataList.get(currentSelected);
		}
		return null;
	}
	
	@Override
	public int getCount() {
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			convertView = createCovertView();
		}
		
		// The position is written on every bind because recycled rows move to new positions, and
		// the click listener reads this tag.
		convertView.setTag(R.id.line_position, position);
		
		ViewHolder holder = (ViewHolder) convertView.getTag();
		bindDataToView(position,holder);
		
		return convertView;
	}

	private void bindDataToView(int position, ViewHolder holder) {
		GuideRestoreData data = dataList.get(position);
		
		// With row 2 selected, row 2 shows the marker and other rows hide it as INVISIBLE, which
		// keeps its space; with nothing selected, every marker is GONE.
		holder.selectIcon.setVisibility(position == currentSelected ? View.VISIBLE : (currentSelected == -1 ? View.GONE : View.INVISIBLE));
		
		// The device name is shown if it is set; otherwise the user name is shown.
		holder.title.setText(TextUtils.isEmpty(data.deviceName) ? data.userName : data.deviceName);
		
		holder.time.setText(mContext.getString(R.string.guide_restore_last_backup_time,
				StringUtils.getBackupFormatTime(data.lastTime,mContext.getString(R.string.guide_restore_last_backup_time_24))));
		
		// Flagged data types are joined with the split string, for example contact and setting
		// give contact, split, setting, and the etc text is always appended, even when no flag is
		// set.
		StringBuilder desc = new StringBuilder();
		
		if(data.hasContact) {
			desc.append(mContext.getString(R.string.guide_restore_data_contact));
		}
		
		if(data.hasCallLog) {
			if(desc.length() > 0) {
				desc.append(mContext.getString(R.string.guide_restore_data_split));
			}
			desc.append(mContext.getString(R.string.guide_restore_data_calllog));
		}
		
		if(data.hasDeskLayout) {
			if(desc.length() > 0) {
				desc.append(mContext.getString(R.string.guide_restore_data_split));
			}
			desc.append(mContext.getString(R.string.guide_restore_data_desklayout));
		}
		
		if(data.hasSetting) {
			if(desc.length() > 0) {
				desc.append(mContext.getString(R.string.guide_restore_data_split));
			}
			desc.append(mContext.getString(R.string.guide_restore_data_setting));
		}
		
		desc.append(mContext.getString(R.string.guide_restore_data_etc));
		
		holder.desc.setText(desc);
		
	}

	private View createCovertView() {
		View convertView = LayoutInflater.from(mContext).inflate(R.layout.zuiguide_restore_item, null);
		
		convertView.setOnClickListener(onClickListener );
		
		ViewHolder holder = new ViewHolder();
		holder.selectIcon = convertView.findViewById(R.id.select_icon);
		holder.title = (TextView)convertView.findViewById(R.id.title);
		holder.time = (TextView)convertView.findViewById(R.id.time);
		holder.desc = (TextView)convertView.findViewById(R.id.desc);
		
		convertView.setTag(holder);
		
		return convertView;
	}

	private static class ViewHolder {
		
		View selectIcon;
		
		TextView title;
		
		TextView time;
		
		TextView desc;
	}
	
	/**
	 * A single listener serves every row and tells rows apart by their position tag.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int position = (Integer)v.getTag(R.id.line_position);
			// Clicking the row that is already selected does nothing, so a selection can be moved
			// but not cleared by clicking.
			if(position != currentSelected){
				currentSelected = position;
				
				notifyDataSetChanged();
			}
		}
	};
}
