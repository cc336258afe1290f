/*
 * Adapts a list of SD-card backup records into rows, one per FileReadFinishMessage. Each row shows
 * the backup date and time, plus one count row per data category. A category's row appears only
 * when that record has a file for it. The constructor also takes the surrounding list view,
 * empty-state layout and title, which showNoDataView swaps in. removeItem changes the same list
 * instance that getDataList returns, then redraws.
 */
package com.lenovo.leos.cloud.sync.common.view.v3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.FileReadFinishMessage;
import com.lenovo.leos.cloud.sync.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SDcardRetoreListAdapter extends BaseAdapter {

	private List<FileReadFinishMessage> data;
	private Context context;
	private ListView versionList;
	private TextView titleText;
	private RelativeLayout noBackupLayout;

	/**
	 * The views must arrive in this order: ListView, then RelativeLayout, then TextView. Fewer
	 * than three throws ArrayIndexOutOfBoundsException, and a wrong type throws
	 * ClassCastException. The data list is kept by reference.
	 */
	public SDcardRetoreListAdapter(List<FileReadFinishMessage> data,
			Context context, View... v) {
		this.context = context;
		this.versionList = (ListView) v[0];
		this.noBackupLayout = (RelativeLayout) v[1];
		this.titleText = (TextView) v[2];
		this.data = data;
	}

	/**
	 * Removing the last record leaves an empty list, but the empty-state view is not shown; that
	 * takes a separate showNoDataView call.
	 */
	public void removeItem(int position) {
		data.remove(position);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so after removeItem every later row's id shifts down by one.
		return position;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		View convertView = contentView;
		Holder holder = null;

		FileReadFinishMessage mdata = data.get(position);
		// A row view is inflated only when none is recycled. The Holder is stored in the view's
		// tag, so the findViewById lookups run once per row view rather than on every bind.
		if (null == convertView) {

			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.v4_sdcard_backup_history_item, null);
			holder.backupDate = (TextView) convertView
					.findViewById(R.id.backup_date);
			holder.backupTime = (TextView) convertView
					.findViewById(R.id.backup_time);

			holder.contactCount = (TextView) convertView
					.findViewById(R.id.contact_count);
			holder.smsCount = (TextView) convertView
					.findViewById(R.id.sms_count);
			holder.mmsCount = (TextView) convertView
					.findViewById(R.id.mms_count);
			holder.dialCount = (TextView) convertView
					.findViewById(R.id.diallog_count);
			
			
			holder.contactRow = (LinearLayout)convertView.findViewById(R.id.contact_row);
			holder.smsRow = (LinearLayout)convertView.findViewById(R.id.sms_row);
			holder.mmsRow = (LinearLayout)convertView.findViewById(R.id.mms_row);
			holder.diallogRow = (LinearLayout)convertView.findViewById(R.id.diallog_row);
			
			holder.appCount = (TextView) convertView.findViewById(R.id.app_count);
			holder.appRow = (LinearLayout) convertView.findViewById(R.id.app_row);
			holder.appDataCount = (TextView) convertView.findViewById(R.id.app_data_count);
			holder.appDataRow = (LinearLayout) convertView.findViewById(R.id.app_data_row);
			
			holder.calendarCount = (TextView) convertView.findViewById(R.id.calendar_count);
			holder.calendarRow = (LinearLayout) convertView.findViewById(R.id.calendar_row);
			convertView.setTag(holder);

		} else {
			holder = (Holder) convertView.getTag();
		}

		
		// mdata.time must be a decimal string of epoch milliseconds. A null or non-numeric value
		// makes Long.parseLong throw. The date and the time are formatted separately from the same
		// value, in the default time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
		holder.backupDate.setText(format.format(new Date(
				Long.parseLong(mdata.time))));

		format = new SimpleDateFormat("HH:mm:ss");
		holder.backupTime.setText(format.format(new Date(
				Long.parseLong(mdata.time))));

		// Every category sets visibility in both branches, because a recycled row may still show
		// the previous record's state. Each count is prefixed with the word_split string.
		if (mdata.getContactFileName() != null) {
			holder.contactRow.setVisibility(View.VISIBLE);
			holder.contactCount.setText(context.getString(R.string.word_split)+mdata.contactCount);
		}else{
			holder.contactRow.setVisibility(View.GONE);
		}
		
		if (mdata.getSMSFileName() != null) {
			holder.smsRow.setVisibility(View.VISIBLE);
			holder.smsCount.setText(context.getString(R.string.word_split)+mdata.smsCount);
		}else{
			holder.smsRow.setVisibility(View.GONE);
		} 
		
		if (mdata.getMmsFileName() != null) {
			holder.mmsRow.setVisibility(View.VISIBLE);
			holder.mmsCount.setText(context.getString(R.string.word_split)+mdata.getMmsCount());
		} else{
			holder.mmsRow.setVisibility(View.GONE);
		}
		
		if (mdata.getCalllogFileName() != null) {
			holder.diallogRow.setVisibility(View.VISIBLE);
			holder.dialCount.setText(context.getString(R.string.word_split)+mdata.calllogCount);
		}else{
			holder.diallogRow.setVisibility(View.GONE);
		}
		
		
		if (mdata.getAppFileName() != null) {
			holder.appRow.setVisibility(View.VISIBLE);
			holder.appCount.setText(context.getString(R.string.word_split)+mdata.appCount);
			// The app data row shows only when the record has both an app file name and an app
			// data count. This value is set without the word_split prefix.
			if (mdata.getAppDataCount()!=null) {
				holder.appDataRow.setVisibility(View.VISIBLE);
				holder.appDataCount.setText(mdata.appDataCount);
			}else {
				holder.appDataRow.setVisibility(View.GONE);
			}
		}else {
			// The app data row is hidden together with the app row, so it can never appear on its
			// own.
			holder.appRow.setVisibility(View.GONE);
			holder.appDataRow.setVisibility(View.GONE);
		}
		
		if (mdata.getCalendarFileName()!=null) {
			holder.calendarRow.setVisibility(View.VISIBLE);
			holder.calendarCount.setText(context.getString(R.string.word_split)+mdata.getCalendarCount());
		}else {
			holder.calendarRow.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Caches one row's text fields and their enclosing row layouts so getView can toggle and fill
	 * them without repeated lookups.
	 */
	private static class Holder {

		TextView backupDate;
		TextView backupTime;
		TextView contactCount;
		TextView smsCount;
		TextView mmsCount;
		TextView dialCount;
		TextView appCount;
		TextView appDataCount;
		TextView calendarCount;
		
		LinearLayout contactRow;
		LinearLayout smsRow;
		LinearLayout mmsRow;
		LinearLayout diallogRow;
		LinearLayout appRow;
		LinearLayout appDataRow;
		LinearLayout calendarRow;
	}

	/**
	 * Hides the list, shows the empty-state layout and sets the title to backup_first. The data
	 * list itself is left unchanged.
	 */
	public void showNoDataView() {
		versionList.setVisibility(View.GONE);
		noBackupLayout.setVisibility(View.VISIBLE);
		titleText.setText(R.string.backup_first);
	}

	/**
	 * This is the adapter's own list. Changes made through it appear on screen only after
	 * notifyDataSetChanged.
	 */
	public List<FileReadFinishMessage> getDataList() {
		return data;
	}

}
