/*
 * Feeds a list view with one row per SD-card backup record, showing the backup date and time and a
 * count row for each data type the record holds. The list given to the constructor is kept as is,
 * so removeItem and getDataList work on that same list. getView inflates a row once and caches its
 * child views in a Holder tag. It then fills in the row and shows or hides each type row on every
 * call, recycled rows included.
 */
package com.lenovo.leos.cloud.sync.sdcard.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.FileReadFinishMessage;
import com.lenovo.leos.cloud.sync.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SDcardRetoreListAdapter extends BaseAdapter {
	/**
	 * Backup records indexed by list position; getCount, getItem and getView all read this list
	 * directly.
	 */
	private List<FileReadFinishMessage> data;
	private Context context;

	public SDcardRetoreListAdapter(List<FileReadFinishMessage> data, Context context) {
		this.context = context;
		this.data = data;
	}

	/**
	 * Removes the record from the shared list and asks the view to redraw. An index outside
	 * 0..size-1 throws IndexOutOfBoundsException from the list.
	 */
	public void removeItem(int position) {
		data.remove(position);
		this.notifyDataSetChanged();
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
	 public View getView(int position, View convertView, ViewGroup parent) {
		 FileReadFinishMessage sdcardBakupMainInfo = data.get(position);
		 Holder holder;
	     // With no row to reuse, inflate the layout and look up each child once, keeping the
	     // children in the tag so recycled rows skip findViewById.
	     if (convertView == null){
	    	    holder = new Holder();
	            convertView = LayoutInflater.from(context).inflate(R.layout.v4_sdcard_backup_history_item, null);
	            holder.backupDate = (TextView) convertView.findViewById(R.id.backup_date);
	            holder.backupTime = (TextView) convertView.findViewById(R.id.backup_time);
	            holder.contactCount = (TextView) convertView.findViewById(R.id.contact_count);
	            holder.smsCount = (TextView) convertView.findViewById(R.id.sms_count);
	            holder.mmsCount = (TextView) convertView.findViewById(R.id.mms_count);
	            holder.dialCount = (TextView) convertView.findViewById(R.id.diallog_count);
	            holder.contactRow = (LinearLayout) convertView.findViewById(R.id.contact_row);
	            holder.smsRow = (LinearLayout) convertView.findViewById(R.id.sms_row);
	            holder.mmsRow = (LinearLayout) convertView.findViewById(R.id.mms_row);
	            holder.diallogRow = (LinearLayout) convertView.findViewById(R.id.diallog_row);
	            holder.appCount = (TextView) convertView.findViewById(R.id.app_count);
	            holder.appRow = (LinearLayout) convertView.findViewById(R.id.app_row);
	            holder.appDataCount = (TextView) convertView.findViewById(R.id.app_data_count);
	            holder.appDataRow = (LinearLayout) convertView.findViewById(R.id.app_data_row);
	            holder.calendarCount = (TextView) convertView.findViewById(R.id.calendar_count);
	            holder.calendarRow = (LinearLayout) convertView.findViewById(R.id.calendar_row);
	            convertView.setTag(holder);
	        }else{
	        	   holder = (Holder) convertView.getTag();
	        }
	         
               // The record's time string is read as milliseconds since the epoch and shown as a
               // date and a time in the default locale and time zone. For example, 0 shows as
               // 1970/01/01 00:00:00 in UTC. A time that is not a number throws
               // NumberFormatException.
               SimpleDateFormat datef = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
               holder.backupDate.setText(datef.format(new Date(Long.parseLong(sdcardBakupMainInfo.time))));
               SimpleDateFormat timef = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
               holder.backupTime.setText(timef.format(new Date(Long.parseLong(sdcardBakupMainInfo.time))));
               // A type row is shown only when the record names a file for that type. Both
               // branches are needed because a recycled row may still carry the visibility and
               // text of another record.
               if(sdcardBakupMainInfo.getContactFileName()!=null){
                 holder.contactRow.setVisibility(View.VISIBLE);  
                 // Count text is the word_split string followed by the count.
                 holder.contactCount.setText(context.getString(R.string.word_split)+sdcardBakupMainInfo.contactCount);
               }else{
   	             holder.contactRow.setVisibility(View.GONE);
               }
               
               if(sdcardBakupMainInfo.getSMSFileName()!=null){
                  holder.smsRow.setVisibility(View.VISIBLE);
                  holder.smsCount.setText(context.getString(R.string.word_split)+sdcardBakupMainInfo.smsCount);
               }else{
  	             holder.smsRow.setVisibility(View.GONE);
               }

              if(sdcardBakupMainInfo.getMmsFileName()!=null){
                  holder.mmsRow.setVisibility(View.VISIBLE);
                  holder.mmsCount.setText(context.getString(R.string.word_split)+sdcardBakupMainInfo.getMmsCount());
              }else{
	             holder.mmsRow.setVisibility(View.GONE);
              }

           if(sdcardBakupMainInfo.getCalllogFileName()!=null){
                holder.diallogRow.setVisibility(View.VISIBLE);
                holder.dialCount.setText(context.getString(R.string.word_split)+sdcardBakupMainInfo.calllogCount);
           }else{
	            holder.diallogRow.setVisibility(View.GONE);
           }
           
           if(sdcardBakupMainInfo.getAppFileName()!=null){
              holder.appRow.setVisibility(View.VISIBLE);
              holder.appCount.setText(context.getString(R.string.word_split)+sdcardBakupMainInfo.appCount);
              // The app-data row sits under the app row. It shows only when the record has both an
              // app file and an app-data count, and it is hidden along with the app row. Unlike
              // the other rows, its text is the bare count.
              if(sdcardBakupMainInfo.getAppDataCount()!=null){
                  holder.appDataRow.setVisibility(View.VISIBLE);
                  holder.appDataCount.setText(sdcardBakupMainInfo.appDataCount);
              }else{
                  holder.appDataRow.setVisibility(View.GONE);
              }
           }else{
               holder.appRow.setVisibility(View.GONE);
               holder.appDataRow.setVisibility(View.GONE);
           }
           if(sdcardBakupMainInfo.getCalendarFileName()!= null){
               holder.calendarRow.setVisibility(View.VISIBLE);
               // Calendar total from Util.getAllCalendarNumber, which may add reminder and
               // birthday counts.
               holder.calendarCount.setText(context.getString(R.string.word_split)+Util.getAllCalendarNumber(sdcardBakupMainInfo));
           }else{
               holder.calendarRow.setVisibility(View.GONE);
           }
		return convertView;
	   }

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift after removeItem.
		return position;
	}

	public List<FileReadFinishMessage> getDataList() {
		return data;
	}
	/**
	 * Child views of one inflated row, stored in the row's tag so each lookup runs once per row.
	 */
	private static class Holder{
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
}
