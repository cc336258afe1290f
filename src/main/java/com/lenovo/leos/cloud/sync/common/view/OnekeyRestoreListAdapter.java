/*
 * Turns a list of backup records into a timeline. buildViewData places an Integer 1 marker after
 * each record that closes a month, and getItemViewType treats any entry that is not a record as a
 * month separator row. Record rows show the date, the time and the counts for each data type. A
 * separator row shows the year and month of the record just before it. The constructor receives
 * the version list, the empty-state layout and the title text as views 0 to 2, and showNoDataView
 * hides the list and shows the empty state. removeItem edits dataList in place and then refreshes
 * the list.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.sdcard.vo.FileReadFinishMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OnekeyRestoreListAdapter  extends BaseAdapter {
	
	private static final int VIEW_TYPE_COUNT = 2;
	private List<FileReadFinishMessage> messages;
	private List<Object> dataList;
	private Context context;
	public static final int VIEW_TYPE_NORMAL_ITEM = 0;
	public static final int VIEW_TYPE_ADD_ITEM = 1;
	private ListView versionList;
	private RelativeLayout noBackupLayout;
	private TextView titleText;

	/**
	 * views needs at least three entries, of types ListView, RelativeLayout and TextView in that
	 * order; otherwise the index or the cast throws.
	 */
	public OnekeyRestoreListAdapter(List<FileReadFinishMessage> messages,Context context,View... views) {
		this.messages = messages;
		this.context = context ;
		this.dataList = buildViewData(messages);
		this.versionList = (ListView) views[0];
		this.noBackupLayout = (RelativeLayout) views[1];
		this.titleText = (TextView) views[2];
	}
	
	/**
	 * With isRemoveDouble, the second remove takes the entry that shifted into index. Example:
	 * [m0, m1, 1] with removeItem(1, true) becomes [m0], so a record and its following separator
	 * are removed together.
	 */
	public void removeItem(int index,boolean isRemoveDouble){
		if(isRemoveDouble){
			dataList.remove(index);
			dataList.remove(index);
		}else
			dataList.remove(index);
		
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int index) {
		return this.dataList.get(index);
	}

	@Override
	public long getItemId(int index) {
		// Every item reports id 0.
		return 0;
	}
	
	@Override
	public int getItemViewType(int position) {
		Object data = dataList.get(position);
        if(data instanceof FileReadFinishMessage) {
            return VIEW_TYPE_NORMAL_ITEM;
        }
        return VIEW_TYPE_ADD_ITEM;
	}
	
	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		FileReadFinishMessage message = null;
		Object data = dataList.get(index);
        if(data instanceof FileReadFinishMessage) {
            message = (FileReadFinishMessage) data;
        }
        int type = getItemViewType(index);
        Holder holder;
        // Because getViewTypeCount returns 2, a recycled convertView always matches this
        // position's type, so the Holder in its tag has the fields needed below.
        if (convertView == null) {
        	holder = new Holder();
        	switch (type) {
        	case VIEW_TYPE_NORMAL_ITEM:
        		convertView = LayoutInflater.from(context).inflate(R.layout.history_ver_list_item, null);
        		holder.backupText = (TextView) convertView.findViewById(R.id.back_up_text);
        		holder.month = (TextView) convertView.findViewById(R.id.month_text);
        		holder.time = (TextView) convertView.findViewById(R.id.time_text);
        		holder.hours = (TextView) convertView.findViewById(R.id.backup_time);
        		
        		holder.contact_count = (TextView) convertView.findViewById(R.id.contact_count);
        		holder.sms_count = (TextView) convertView.findViewById(R.id.sms_count);
        		holder.dial_count = (TextView) convertView.findViewById(R.id.diallog_count);
        		holder.contactRow = (LinearLayout) convertView.findViewById(R.id.contact_row);
        		holder.smsRow = (LinearLayout) convertView.findViewById(R.id.sms_row);
        		holder.diallogRow = (LinearLayout) convertView.findViewById(R.id.diallog_row);
        		holder.app_count = (TextView) convertView.findViewById(R.id.app_count);
        		holder.appRow = (LinearLayout) convertView.findViewById(R.id.app_row);
        		holder.bottomLine = convertView.findViewById(R.id.bottomline);
        		convertView.setTag(holder);
        		break;
        	case VIEW_TYPE_ADD_ITEM:
        		convertView = LayoutInflater.from(context).inflate(R.layout.timeline_other_view, null);
        		holder.otherBottomLine = convertView.findViewById(R.id.timeline_other_bottomline);
        		holder.monthOther = (TextView) convertView.findViewById(R.id.month_other);
        		convertView.setTag(holder);
        		break;
        	}
		}else{
			holder = (Holder) convertView.getTag(); 
		}
        if(type == VIEW_TYPE_NORMAL_ITEM){
        	SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
    		// message.time is parsed as epoch milliseconds and formatted in the default time zone;
    		// text that is not a number throws NumberFormatException.
    		holder.month.setText(sdf.format(new Date(Long.parseLong(message.time))));
    		sdf = new SimpleDateFormat("HH:mm:ss");
    		holder.time.setText(sdf.format(new Date(Long.parseLong(message.time))));
    		sdf = new SimpleDateFormat("HH:mm");
    		holder.hours.setText(sdf.format(new Date(Long.parseLong(message.time))));
    		
    		// Each count row is set to VISIBLE or GONE every time, so a recycled view never keeps
    		// the previous record's visibility.
    		if(message.getContactFileName()!=null){
    			holder.contactRow.setVisibility(View.VISIBLE);
        		holder.contact_count.setText(message.ContactCount);
    		}else
    			holder.contactRow.setVisibility(View.GONE);
    			
    		if(message.getSMSFileName()!=null){
    			holder.smsRow.setVisibility(View.VISIBLE);
        		holder.sms_count.setText(message.SMSCount);
    		}else
    			holder.smsRow.setVisibility(View.GONE);
    		
    		if(message.getCalllogFileName()!=null){
    			holder.diallogRow.setVisibility(View.VISIBLE);
        		holder.dial_count.setText(message.CalllogCount);
    		}else
    			holder.diallogRow.setVisibility(View.GONE);
    		
    		if(message.getAppFileName()!=null){
    			holder.appRow.setVisibility(View.VISIBLE);
        		holder.app_count.setText(message.AppCount);
    		}else
    			holder.appRow.setVisibility(View.GONE);
    		
    		// The last entry hides its bottom line.
    		if(index==this.dataList.size()-1){
    			holder.bottomLine.setVisibility(View.INVISIBLE);
    		}else
    			holder.bottomLine.setVisibility(View.VISIBLE);
    		
    		convertView.setTag(holder);
		}
        else if(type == VIEW_TYPE_ADD_ITEM){
        	// A month separator always follows the message it closes
        	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
        	// The cast relies on the entry before a separator being a record, which buildViewData
        	// ensures because it adds a marker only right after a record.
        	FileReadFinishMessage message_temp = (FileReadFinishMessage)this.dataList.get(index-1);
        	holder.monthOther.setText(sdf.format(new Date(Long.parseLong(message_temp.time))));
        	// The last separator uses the bottom background and hides its line.
        	if(index==this.dataList.size()-1){
        		holder.otherBottomLine.setVisibility(View.INVISIBLE);
        		holder.monthOther.setBackgroundResource(R.drawable.timeline_month_bottom_bg);
        	}else{
        		holder.otherBottomLine.setVisibility(View.VISIBLE);
        		holder.monthOther.setBackgroundResource(R.drawable.timeline_month_bg);
        	}
        }
		return convertView;
	}
	
	/**
	 * The input is walked in order, and each record is compared with the next one by its yyyy-MM
	 * string. Because that format sorts as text in month order, a marker is added only when the
	 * next record falls in an earlier month. The last record is always followed by a marker.
	 * Example: records in month B, month B, then an earlier month A give [r0, r1, 1, r2, 1]. An
	 * empty list gives an empty result.
	 */
	public List<Object> buildViewData(List<FileReadFinishMessage> list){
		List<Object> dataList = new ArrayList<Object>();
		for(int i=0;i<list.size();i++){
			if(i+1 <= list.size()-1){
				FileReadFinishMessage message1 = list.get(i);
				dataList.add(message1);
				FileReadFinishMessage message2 = list.get(i+1);
				
				boolean isDiff = false;
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
		    	
		    	String monthformat_one = sdf.format(new Date(Long.parseLong(message1.time)));
				String monthformat_two = sdf.format(new Date(Long.parseLong(message2.time)));

				// If the next record is in the same or a later month, the result is zero or
				// negative and no separator is added.
				int result = monthformat_one.compareTo(monthformat_two);
				if(result>0)
					isDiff = true;
				
				if(isDiff==true)
					dataList.add(1);
			}else{
				dataList.add(list.get(i));
				dataList.add(1);
			}
		}
		return dataList;
	}
	
	public void showNoDataView(){
		versionList.setVisibility(View.GONE);
		noBackupLayout.setVisibility(View.VISIBLE);
		titleText.setText(R.string.backup_first);
	}
	
	/**
	 * Returns the live list, so a caller that changes it must call notifyDataSetChanged itself.
	 */
	public List<Object> getDataList() {
		return dataList;
	}

	/**
	 * One holder serves both layouts; only the fields of the layout actually inflated are set, and
	 * the rest stay null.
	 */
	protected class Holder{
		TextView backupText;
		TextView month;
		TextView time;
		TextView hours;
		
		TextView contact_count;
		TextView sms_count;
		TextView dial_count;
		LinearLayout contactRow;
		LinearLayout smsRow;
		LinearLayout diallogRow;
		TextView app_count;
		LinearLayout appRow;
		
		View bottomLine;
		
		View otherBottomLine;
		TextView monthOther;
	}
}
