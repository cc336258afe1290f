/*
 * Shows a dialog of three auto-sync switches, for contacts, SMS and call log, each backed by a
 * boolean stored through SettingTools. getData turns the stored flags into one map per row, keyed
 * by the constants below. The inner adapter draws each map as a row, and a tap on a row flips that
 * setting. The OK button stores a separate flag on a background thread and closes the dialog.
 * Because show() rebuilds the rows from storage, what the dialog shows always follows the stored
 * values rather than earlier maps.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.SettingTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncSettingDialog extends Dialog {

	public static final String TITLE = "TITLE";
	/**
	 * Row map keys: TEXT holds a string resource id, VALUE a Boolean, TAG an Integer 0, 1 or 2
	 * that picks the setting key, and ICON2 a drawable id. getView casts to exactly these types.
	 */
	public static final String TEXT = "TEXT";
	public static final String VALUE = "value";
	public static final String TAG = "tag";
	public static final String TYPE = "TYPE";
	public static final String ICON1 = "ICON1";
	public static final String ICON2 = "ICON2";

	public static final int TITLE_TYPE = 0;
	/**
	 * Row type markers alongside the keys above; getData sets no TYPE entry in the row maps it
	 * builds.
	 */
	public static final int ITEM_TYPE = 1;

	private SyncSettingAdapter adapter = null;

	public SyncSettingDialog(Context context, int theme) {
		super(context, theme);
		initBodyView(context);
	}

	protected void initBodyView(Context context) {
		View bodyView = LayoutInflater.from(context).inflate(
				R.layout.lenovo_sync_setting_dialog, null);
		setContentView(bodyView);
		TextView tImage = (TextView) bodyView
				.findViewById(R.id.sync_setting_dialog_title);
		// The title view is a TextView, despite its local name.
		tImage.setText(R.string.new_notify_title);
		ListView lv = (ListView) bodyView.findViewById(R.id.sync_setting_listview);
		// getData reads the stored settings and writes them back, at construction and again on every show().
		adapter = new SyncSettingAdapter(context,getData());
		lv.setAdapter(adapter);
		
		Button btn = (Button) bodyView.findViewById(R.id.sync_setting_dialog_ok);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is saved off the UI thread, and dismiss() below does not wait for the
				// save to finish.
				new Thread(new Runnable() {
					@Override
					public void run() {
						buttonOKAction();
					}
				}).start();
				dismiss();
			}
		});
		// With cancelable set to false, Back does not close the dialog, so the OK button is the
		// way out.
		this.setCancelable(false);
	}

	@Override
	public void show() {
		if (adapter != null) {
			// Rebuilding the data reloads the three stored flags, so earlier toggles are shown.
			adapter.setDataList(getData());
			adapter.notifyDataSetChanged();
		}
		super.show();
	}

	private List<Map<String, Object>> getData() {
		List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
		// Contacts and SMS default to on and call log to off. Writing these back matters because
		// the toggle reads every key with a default of true. Without a stored value, the first tap
		// on the off call-log row would read true and save false, so it would stay off.
		boolean autoContact = SettingTools.readBoolean(getContext(), "CONTACT_IS_AUTO_SYNC", true);
		boolean autoSMS = SettingTools.readBoolean(getContext(), "SMS_IS_AUTO_SYNC", true);
		boolean autoCalllog = SettingTools.readBoolean(getContext(), "CALLLOG_IS_AUTO_SYNC", false);
		
		SettingTools.saveBoolean(getContext(), "CONTACT_IS_AUTO_SYNC",autoContact);
		SettingTools.saveBoolean(getContext(), "SMS_IS_AUTO_SYNC",autoSMS);
		SettingTools.saveBoolean(getContext(), "CALLLOG_IS_AUTO_SYNC",autoCalllog);
		
		Map<String, Object> map1 = new HashMap<String, Object>();
		map1.put(TEXT, R.string.setting_contact_is_auto_sync);
		map1.put(VALUE, autoContact);
		// TAG 0, 1 and 2 are the values buttonOnclickListenerChange uses to choose the contact,
		// SMS and call-log keys.
		map1.put(TAG, 0);
		// getView ignores ICON2 and picks the icon from VALUE instead.
		map1.put(ICON2, R.drawable.icon02);
		dataList.add(map1);
		Map<String, Object> map2 = new HashMap<String, Object>();
		map2.put(TEXT, R.string.setting_sms_is_auto_sync);
		map2.put(VALUE, autoSMS);
		map2.put(TAG, 1);
		map2.put(ICON2, R.drawable.icon02);
		dataList.add(map2);

		Map<String, Object> map4 = new HashMap<String, Object>();
		map4.put(TEXT, R.string.setting_calllog_is_auto_sync);
		map4.put(VALUE, autoCalllog);
		map4.put(TAG, 2);
		map4.put(ICON2, R.drawable.icon02);
		dataList.add(map4);
		return dataList;
	}

	/**
	 * Draws the row maps and handles taps. dataList is replaced by setDataList and also changed in
	 * place by a toggle.
	 */
	private class SyncSettingAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		private List<Map<String, Object>> dataList;

		public SyncSettingAdapter(Context context, List<Map<String, Object>> data) {
			this.context = context;
			inflater = LayoutInflater.from(this.context);
			dataList = data;
		}
		
		public void setDataList(List<Map<String,Object>> dataList){
			this.dataList = dataList;
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return getData(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row keeps its old views, so every binding below is reset for the new
			// position, including a fresh click listener.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.lenovo_sync_setting_sync_dialog_item, null);
			}
			final Map<String, Object> data = this.getData(position);
			ImageView icon2 = (ImageView) convertView
					.findViewById(R.id.setting_feature_icon2);
			// true shows icon02 and false shows icon01, the same mapping the toggle uses, so a
			// redrawn row agrees with a just-tapped one.
			Boolean val = (Boolean) data.get(VALUE);
			if (val) {
				icon2.setImageResource(R.drawable.icon02);
			} else {
				icon2.setImageResource(R.drawable.icon01);
			}
			TextView text = (TextView) convertView
					.findViewById(R.id.setting_feature_text);
			text.setText(context
					.getString(((Integer) data.get(TEXT)).intValue()));
			// final, so the click listener captures this row's own tag rather than a later
			// position.
			final Integer tag = (Integer) data.get(TAG);
			
			RelativeLayout itemsView = (RelativeLayout)convertView.findViewById(R.id.items);
			// If the row layout lacks an element with the id items, the row is shown but tapping
			// it does nothing.
			if(itemsView != null){
				itemsView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The icon is searched for inside the clicked items view, so
						// setting_feature_icon2 has to be a descendant of it.
						ImageView image = (ImageView)v.findViewById(R.id.setting_feature_icon2);
						buttonOnclickListenerChange(image,tag,context);
					}
				});
			}
			return convertView;
		}

		private Map<String, Object> getData(int position) {
			return dataList.get(position);
		}
		
		private void buttonOnclickListenerChange(ImageView view,int tag,Context context) {
			String key;
			String userAction ;
			// Any tag other than 0 or 1 falls through to the call-log key.
			if (tag == 0) {
				key = "CONTACT_IS_AUTO_SYNC";
				userAction = "setContactSyncBtn";
			}else if (tag == 1) {
				key = "SMS_IS_AUTO_SYNC";
				userAction = "setSMSBackupBtn";
			}else {
				key = "CALLLOG_IS_AUTO_SYNC";
				userAction = "setCalllogBackupBtn";
			}
			// The stored setting, the row icon and the VALUE in dataList change together.
			boolean curFlag = SettingTools.readBoolean(context, key, true);
			if (!curFlag) {
				view.setImageResource(R.drawable.icon02);
			} else {
				view.setImageResource(R.drawable.icon01);
			}
			SettingTools.saveBoolean(context, key,!curFlag);
			// Updates the map as well, so that a row redrawn by scrolling or a data refresh shows
			// the new state. The tag is boxed so that equals compares it with the boxed Integer
			// stored under TAG.
			for (Map<String, Object> item : dataList) {
				if (Integer.valueOf(tag).equals(item.get(TAG))) {
					item.put(VALUE, !curFlag);
				}
			}
			// Records the toggle under its own action name; the second argument is the same for
			// all three switches.
			ReaperUtil.trackUserAction(userAction,"setMain");
		}
	}

	/**
	 * Stores true for this key whatever the three switches are set to.
	 */
	private void buttonOKAction() {
		SettingTools.saveBoolean(getContext(), "EASY_SYNC_SETTING_AUTO_SYNC",true);
	}
}
