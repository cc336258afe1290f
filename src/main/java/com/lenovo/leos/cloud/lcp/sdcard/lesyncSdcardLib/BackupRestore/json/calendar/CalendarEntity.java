/*
 * Wraps the path of one calendar backup file and moves it between JSON, for the backup stream, and
 * ContentValues. pack writes a backup_type of "type_calendar" plus the path under the "filePath"
 * key, and unpack reads that same key back. getContentValues reuses the key, so all three stay in
 * step only while FILEPATH is unchanged.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.calendar;

import android.content.ContentValues;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.BackupEntity;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.IContentValues;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.IEntity;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.IPackable;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.IUnpackable;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarEntity implements IPackable, IUnpackable, IContentValues , IEntity{

	public CalendarEntity(String path) {
		filePath = path;
	}
	/**
	 * Leaves filePath null; CalendarIterpreter uses this form and then fills the path with unpack.
	 */
	public CalendarEntity() {}
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public static final String FILEPATH = "filePath";
	private String filePath;

	@Override
	public boolean unpack(String json) {
		boolean success = false;
		try {
			// If the string is not valid JSON this throws before the setter, so filePath keeps its
			// earlier value and false is returned.
			JSONObject jsonObject = new JSONObject(json);
			setFilePath(FileUtils.getValueFromJson(jsonObject, FILEPATH));
			success = true;
		} catch (JSONException e) {
			success = false;
			LogUtil.e("AppInfo->unpack failed!cause:"+e.getMessage());
		}
		return success;
	}

	@Override
	public JSONObject pack() {
		JSONObject object = new JSONObject();
		FileUtils.putNotNullJsonValue(object, "backup_type", "type_calendar");
		FileUtils.putNotNullJsonValue(object,FILEPATH, filePath);
		return object;
	}

	@Override
	public BackupEntity.EntityType getEntityType() {
		return BackupEntity.EntityType.CALENDAR;
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		FileUtils.putNotNullContentValues(values, FILEPATH, filePath);
		return values;
	}
}
