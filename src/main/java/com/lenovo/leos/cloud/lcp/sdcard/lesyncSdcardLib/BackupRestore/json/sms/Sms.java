package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.sms;

import android.content.ContentValues;
import android.database.Cursor;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.BackupEntity;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.IContentValues;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.IEntity;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.IPackable;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.IUnpackable;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One SMS row, filled from the provider cursor for backup or from JSON for restore, and turned
 * back into JSON or ContentValues.
 */
public class Sms implements IPackable, IUnpackable, IContentValues,IEntity {
	private String person;
	private String address;
	private String body;
	private String date;
	private String type;
	private String read;
	private String id;

	public String getRead() {
		return read;
	}

	public void setRead(String read) {
		this.read = read;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Any exception while reading columns is swallowed, so fields read before the failure keep
	 * their values and the rest stay null.
	 */
	public Sms(Cursor cursor) {
		if (cursor != null) {
			try {
				person = FileUtils.getStringFromCursor(cursor,
						SmsProviderConsts.PERSON);
				address = FileUtils.getStringFromCursor(cursor,
						SmsProviderConsts.ADDRESS);
				body = FileUtils.getStringFromCursor(cursor, SmsProviderConsts.BODY);
				date = FileUtils.getStringFromCursor(cursor, SmsProviderConsts.DATE);
				type = FileUtils.getStringFromCursor(cursor, SmsProviderConsts.TYPE);
				id =  FileUtils.getStringFromCursor(cursor, SmsProviderConsts.ID);
				read = FileUtils.getStringFromCursor(cursor, SmsProviderConsts.READ);
			} catch (Exception ex) {
				// just a ignore
			}
		}
	}

	public Sms() {

	}

	public String getPerson() {
		return person;
	}

	public void setPerson(String person) {
		this.person = person;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public boolean unpack(String strJson) {
		// Returns false only when the string is not valid JSON; keys absent from the object still
		// leave a true result.
		boolean rc = true;
		try {
			JSONObject jsonObj = new JSONObject(strJson);

			setId(FileUtils.getValueFromJson(jsonObj, "_id"));
			setPerson(FileUtils.getValueFromJson(jsonObj, "person"));
			setAddress(FileUtils.getValueFromJson(jsonObj, "address"));
			setBody(FileUtils.getValueFromJson(jsonObj, "body"));
			setDate(FileUtils.getValueFromJson(jsonObj, "date"));
			setType(FileUtils.getValueFromJson(jsonObj, "type"));

			String value = FileUtils.getValueFromJson(jsonObj, "read");
			if (value == null) {
				// A record with no "read" value is restored as read ("1") rather than unread.
				value = "1";
			}
			setRead(value);

		} catch (JSONException e) {
			rc = false;
			LogUtil.w("Sms->unpack failed!cause:" + e.getMessage());
		}

		return rc;
	}

	@Override
	public JSONObject pack() {
		JSONObject jsonObj = new JSONObject();
		// The "backup_type" marker is written here but unpack never reads it back.
		FileUtils.putNotNullJsonValue(jsonObj, "backup_type", "type_message");
		FileUtils.putNotNullJsonValue(jsonObj, "date", getDate());
		FileUtils.putNotNullJsonValue(jsonObj, "body", getBody());
		FileUtils.putNotNullJsonValue(jsonObj, "type", getType());
		FileUtils.putNotNullJsonValue(jsonObj, "person", getPerson());
		FileUtils.putNotNullJsonValue(jsonObj, "address", getAddress());
		// Fields that are null are left out of the object, so a row with missing columns produces
		// a smaller record.
		FileUtils.putNotNullJsonValue(jsonObj, "_id", getId());
		FileUtils.putNotNullJsonValue(jsonObj, "read", getRead());
		return jsonObj;
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues contenvalues = new ContentValues();

		FileUtils.putNotNullContentValues(contenvalues, SmsProviderConsts.DATE, getDate());

		FileUtils.putNotNullContentValues(contenvalues, SmsProviderConsts.BODY, getBody());
		FileUtils.putNotNullContentValues(contenvalues, SmsProviderConsts.TYPE, getType());

		FileUtils.putNotNullContentValues(contenvalues, SmsProviderConsts.PERSON,
				getPerson());
		FileUtils.putNotNullContentValues(contenvalues, SmsProviderConsts.ADDRESS,
				getAddress());

		// "_id" is included, so the restored row keeps the id it had when backed up.
		FileUtils.putNotNullContentValues(contenvalues, SmsProviderConsts.ID, getId());

		FileUtils.putNotNullContentValues(contenvalues, SmsProviderConsts.READ, getRead());

		return contenvalues;
	}

	/**
	 * These names serve only as provider columns; pack and unpack spell the same JSON keys as
	 * literals, so renaming a constant here does not change the file format.
	 */
	final static class SmsProviderConsts {
		public final static String URI_ALL = "content://sms/";

		public final static String ADDRESS = "address";
		public final static String PERSON = "person";
		public final static String DATE = "date";
		public final static String BODY = "body";
		public final static String TYPE = "type";

		public final static String ID = "_id";
		public final static String READ = "read";

		private SmsProviderConsts() {

		}

	}

	@Override
	public BackupEntity.EntityType getEntityType() {
		return BackupEntity.EntityType.SMS;
	}

}
