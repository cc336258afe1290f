/*
 * Adapter for the sync settings list, where each row is a map whose "type" picks a layout and
 * whose numeric "tag" picks its behavior. Toggle rows flip the boolean settings AUTO_CONTACT_PHOTO
 * or AUTO_PHOTO_UPLOAD through SettingTools. Value rows ask the hosting SyncSettingActivity to
 * show dialog 1, 3 or 4. Each toggle saves the inverse of the stored value and reports it through
 * reaperRecord to ReaperUtil. Click handlers re-read the stored setting at click time, so the icon
 * and the saved value stay tied to storage, not to captured state.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.utils.ST;
import com.lenovo.leos.cloud.sync.common.auto.AutoSyncService;
import com.lenovo.leos.cloud.sync.common.util.ExternalStorage;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.util.Utility;

import java.util.List;
import java.util.Map;

public class SyncSettingListAdapter extends BaseAdapter {
	/**
	 * Each map holds an Integer string resource id under "text", and strings under "type" and
	 * "tag"; rows with tag 1 or 5 also need "value".
	 */
	private List<Map<String, Object>> list;
	private Context context;
	private boolean flag = false;

	public SyncSettingListAdapter(Context context,
			List<Map<String, Object>> list) {
		this.context = context;
		this.list = list;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int indext) {
		return list.get(indext);
	}

	/**
	 * The position itself serves as the row id.
	 */
	public long getItemId(int id) {
		return id;
	}

	/**
	 * convertView is not reused; a fresh row is inflated on every call.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = null;
		LayoutInflater mInflater = LayoutInflater.from(context);
		String title = context.getString((Integer) list.get(position).get(
				"text"));
		// Only the first four rows (indexes 0 to 3) show their title; later rows get an empty one.
		if (position > 3) {
			title = "";
		}
	

		// Type "0" rows use the layout holding the no_feature_icon button, which tags 0, 2, 3 and
		// 4 look up below.
		if ("0".equals(list.get(position).get("type").toString())) {
			view = mInflater.inflate(R.layout.sync_setting_nofeature_item, null);
			TextView titelView = (TextView) view
					.findViewById(R.id.no_feature_name);
			titelView.setText(title);
			view.setTag((String) list.get(position).get("tag"));
		
			
		}

		// Type "1" rows show a status text built by getStatus from the row position.
		if ("1".equals(list.get(position).get("type").toString())) {
			view = mInflater.inflate(R.layout.sync_setting_value_item, null);
			TextView titleView = (TextView) view
					.findViewById(R.id.sync_setting_text);
			titleView.setText(title);
			TextView statusView = (TextView) view
					.findViewById(R.id.sync_setting_status);
			statusView.setText(getStatus(position));
		}

		// The tag must be a numeric string, or Integer.valueOf throws NumberFormatException.
		int tag = Integer.valueOf((String) list.get(position).get("tag"));
		switch (tag) {

		// Tags 0, 2 and 4 all bind to AUTO_CONTACT_PHOTO, which defaults to true when unset.
		case 0:
		case 2:
		case 4:
			final Button button = (Button) view
					.findViewById(R.id.no_feature_icon);
			
			
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					boolean flag = SettingTools.readBoolean(context,
							"AUTO_CONTACT_PHOTO", true);
					buttonOnclickListenerChange(button, flag,context);

				}

			});
			// Sets the initial icon from the stored value: true gives icon02 and false gives
			// icon01.
			boolean flag = SettingTools.readBoolean(context,
					"AUTO_CONTACT_PHOTO", true);

			changeButtonUi(button, flag);
			break;

		// Tag 3 binds to AUTO_PHOTO_UPLOAD, which defaults to false when unset.
		case 3:
			final Button button_photoquality = (Button) view
					.findViewById(R.id.no_feature_icon);
			
			
			button_photoquality.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					boolean flag = SettingTools.readBoolean(context,
							"AUTO_PHOTO_UPLOAD", false);
					buttonPhotoQualtyOnclickListenerChange(button_photoquality, flag,context);

				}

			});
			boolean flag_photo = SettingTools.readBoolean(context,
					"AUTO_PHOTO_UPLOAD", false);

			changeButtonUi(button_photoquality, flag_photo);
			break;
		case 1:
		case 5:
			TextView valueText = (TextView) view
					.findViewById(R.id.sync_setting_value);
			valueText.setText(list.get(position).get("value").toString());
			break;
		}

		view.setTag((String) list.get(position).get("tag"));
		// A row click dispatches on the tag stored on the row view; tags 0 and 2 have no row
		// action, only the button.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int tag = Integer.valueOf(v.getTag().toString());

				switch (tag) {
				// Message back per period
				case 1:
					View value = v.findViewById(R.id.sync_setting_value);
					processMsgBackupPeriodButtonClick(context,
							"AUTO_MSG_BACKUP_PERIOD",
							position, (TextView) value);
					break;
				case 3:
					final Button button_photo = (Button) v
							.findViewById(R.id.no_feature_icon);
						boolean flag_photo = SettingTools.readBoolean(
								context,
								"AUTO_PHOTO_UPLOAD", false);
						buttonPhotoQualtyOnclickListenerChange(
								button_photo, flag_photo,context);


					break;

				// Tag 5 opens dialog 3 for CONTACT_AUTO_BACKUP_CYCLE_NEW.
				case 5:
					View value2 = v.findViewById(R.id.sync_setting_value2);
					processContactBackupButtonClick(context,
							"CONTACT_AUTO_BACKUP_CYCLE_NEW",
							position, (TextView) value2);
					break;

				case 4:
					final Button button = (Button) v
							.findViewById(R.id.no_feature_icon);
					boolean flag = SettingTools.readBoolean(context,
							"AUTO_CONTACT_PHOTO", true);
					buttonOnclickListenerChange(button, flag,context);

					break;
				case 6:
					 // 自动照片同步
					 View value3 = v.findViewById(R.id.sync_setting_value2);
					 processPhotoBackupButtonClick(context,
					 "AUTO_PHOTO_QUALITY", position,
					 (TextView) value3);

					break;
				}
			}
		});
		return view;
	}

	/**
	 * When the stored flag is false, the button switches to icon02 and AutoSyncService starts. A
	 * toast warns if the user is not logged in, or else if no external storage exists, but it does
	 * not stop the switch. When the flag is true, the button shows icon01 and the service stops.
	 */
	protected void buttonPhotoQualtyOnclickListenerChange(
			Button button_photoquality, boolean flag,Context ctx) {
		if (!flag) {
			if (!ST.isLogin(context, null)) {
				Toast.makeText(ctx,
						ctx.getString(R.string.no_login_photo_not_upload),
						Toast.LENGTH_SHORT).show();
			} else if (!ExternalStorage.isStorageExist()) {
				Toast.makeText(context,
						context.getString(R.string.no_sdcard_error_auto_upload), Toast.LENGTH_LONG)
						.show();
			}
			button_photoquality.setBackgroundDrawable(context.getResources()
					.getDrawable(R.drawable.icon02));
              context.startService(new Intent(context, AutoSyncService.class));
		} else {
			button_photoquality.setBackgroundDrawable(context.getResources()
					.getDrawable(R.drawable.icon01));
			
		          context.stopService(new Intent(context, AutoSyncService.class));
		}
		processToggleButtonClick(context,
				"AUTO_PHOTO_UPLOAD", flag ? false : true);
		
	}

	/**
	 * Uses the same icon mapping as the toggles (true gives icon02), so after a toggle the icon
	 * shows the new state.
	 */
	private void changeButtonUi(Button button, Boolean flag) {

		if (flag) {
			button.setBackgroundDrawable(context.getResources().getDrawable(
					R.drawable.icon02));
		} else {
			button.setBackgroundDrawable(context.getResources().getDrawable(
					R.drawable.icon01));
		}

	}

	/**
	 * Example: a stored true gives icon01, clears contact_backup_flag and contact_restore_flag,
	 * saves AUTO_CONTACT_PHOTO as false, and records result 0 with type "5".
	 */
	private void buttonOnclickListenerChange(Button button,boolean flag,Context context) {

		if (!flag) {

			button.setBackgroundDrawable(context.getResources().getDrawable(
					R.drawable.icon02));
		} else {
			button.setBackgroundDrawable(context.getResources().getDrawable(
					R.drawable.icon01));
		}
		SettingTools.saveBoolean(context, "contact_backup_flag", false);
		SettingTools.saveBoolean(context, "contact_restore_flag", false);


		processToggleButtonClick(context,
				"AUTO_CONTACT_PHOTO", flag ? false : true);

	}

	/**
	 * Records result 1 for on and 0 for off, with switcher type "5" for AUTO_CONTACT_PHOTO and "4"
	 * for any other key.
	 */
	private void processToggleButtonClick(Context context, String key,
			boolean flag) {
		SettingTools.saveBoolean(context, key, flag);
		if (flag == true) {
			if (key.equals("AUTO_CONTACT_PHOTO")) {
				reaperRecord(context, 1, "5", "");
			} else {
				reaperRecord(context, 1, "4", "");
			}
		} else {
			if (key.equals("AUTO_CONTACT_PHOTO")) {
				reaperRecord(context, 0, "5", "");
			} else {
				reaperRecord(context, 0, "4", "");
			}

		}

	}

	/**
	 * The context must be a SyncSettingActivity, or the cast throws ClassCastException; the row
	 * position goes to the dialog under "settingItem".
	 */
	private void processMsgBackupPeriodButtonClick(Context context, String key,
			int position, TextView valueText) {
		Bundle bundle = new Bundle();
		bundle.putInt("settingItem", position);
		((SyncSettingActivity) context).showDialog(1, bundle);
	}

	private void processContactBackupButtonClick(Context context, String key,
			int position, TextView valueText) {
		Bundle bundle = new Bundle();
		bundle.putInt("settingItem", position);
		((SyncSettingActivity) context).showDialog(3, bundle);
	}

	private void processPhotoBackupButtonClick(Context context,
			String settingAutoPhotoBackup, int position, TextView value3) {
		Bundle bundle = new Bundle();
		bundle.putInt("settingItem", position);
		((SyncSettingActivity) context).showDialog(4, bundle);
	}

	/**
	 * Position 0 reads the contact backup cycle and position 1 the message backup period, both in
	 * hours. Values 3, 24 and 168 map to three hours, one day and one week; anything else,
	 * including the default -1, maps to closed. Other positions read AUTO_PHOTO_QUALITY, where 6
	 * (also the default) gives sync_setting_text1 and any other value gives sync_setting_text2.
	 */
	private String getStatus(int position) {
		String status = null;
		int autoContactBackup = SettingTools.readInt(
				context,
				"CONTACT_AUTO_BACKUP_CYCLE_NEW",
				-1);// 单位为小时

		int autoMsgBackupPeriod = SettingTools.readInt(context,
				"AUTO_MSG_BACKUP_PERIOD", -1);
		if (position == 0) {
			// The Integer is unboxed for ==, so this compares numeric values, not references.
			if (Integer.valueOf("3") == autoContactBackup) {
				status = context.getString(R.string.three_hours_interval);

			} else if (Integer.valueOf("24") == autoContactBackup) {
				status = context.getString(R.string.one_day_interval);
			} else if (Integer.valueOf("168") == autoContactBackup) {
				status = context.getString(R.string.one_week_interval);
			} else {
				status = context.getString(R.string.close_hours_interval);
			}
		} else if (position == 1) {

			if (autoMsgBackupPeriod == 3) {
				status = context.getString(R.string.three_hours_interval);

			} else if (autoMsgBackupPeriod == 24) {
				status = context.getString(R.string.one_day_interval);
			} else if (autoMsgBackupPeriod == 168) {
				status = context.getString(R.string.one_week_interval);
			} else {
				status = context.getString(R.string.close_hours_interval);
			}
		} else {
			int photoBackup = SettingTools.readInt(
					context,
					"AUTO_PHOTO_QUALITY",
					6);
			status = photoBackup == 6 ? context.getString(R.string.sync_setting_text1)
					: context.getString(R.string.sync_setting_text2);
		}
		return status;
	}

	/**
	 * Fills parameter slots 1 to 3, then tracks a "PCMGen"/"SET" event with the result as its
	 * label and a value of -1.
	 */
	public  void reaperRecord(Context context,  int result,String operateType,String operateValue) {
		ReaperUtil.setParam(1, "userName",
				Utility.getUserName(context));
		ReaperUtil.setParam(2, "switcherType", operateType);
		ReaperUtil.setParam(3, "switcherValue", operateValue);
		ReaperUtil.trackEvent("PCMGen", "SET",
				String.valueOf(result), -1);
	}
	
	/**
	 * Parses the string form of the given dimension, so "12.0px" becomes 12. If any non-digit text
	 * is left, defaultValue is returned.
	 */
	public int getDimenValue(int dimenResourceId, int defaultValue){
		int value = defaultValue;
		String dimenValue = context.getString(dimenResourceId);
		
		// Only a whole ".0" suffix is stripped: "12.5px" keeps its ".5px" and "12.0sp" stays
		// unchanged, so both return defaultValue.
		dimenValue = dimenValue.replace(".0px", "").replace(".0dip", "").replace(".0dp", "");
		
		if(TextUtils.isDigitsOnly(dimenValue)){
			value = Integer.parseInt(dimenValue);
		}
		return value;
	}
}
