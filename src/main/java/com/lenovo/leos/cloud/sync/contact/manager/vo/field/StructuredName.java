package com.lenovo.leos.cloud.sync.contact.manager.vo.field;

import com.lenovo.leos.cloud.sync.contact.dao.po.Data;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class StructuredName extends Field {
	private static final long serialVersionUID = -855061734279179213L;
	public static final String GIVEN_NAME = "givenName";
	public static final String MIDDLE_NAME = "middleName";
	public static final String FAMILY_NAME = "familyName";
	public static final String PREFIX = "prefix";
	public static final String SUFFIX = "suffix";
	public static final String PINYIN = "pinyin";
	private String displayName;

	public StructuredName() {
		mimetype = "NAME";
	}

	@Override
	protected void valueToData(Data data) {
		// The value must be a JSONObject or null. Any other type throws ClassCastException.
		JSONObject name = (JSONObject) value;
		if (name == null) {
			return;
		}
		// optString returns "" for a missing key, so absent parts are written as empty strings.
		data.data2 = name.optString(GIVEN_NAME);
		data.data3 = name.optString(FAMILY_NAME);
		data.data4 = name.optString(PREFIX);
		data.data5 = name.optString(MIDDLE_NAME);
		data.data6 = name.optString(SUFFIX);
		data.data9 = name.optString(PINYIN);
	}

	@Override
	protected void fetchValueFromData(Data data) {
		JSONObject name = new JSONObject();
		try {
			putIfNotEmpty(name, GIVEN_NAME, data.data2);
			putIfNotEmpty(name, FAMILY_NAME, data.data3);
			putIfNotEmpty(name, PREFIX, data.data4);
			putIfNotEmpty(name, MIDDLE_NAME, data.data5);
			putIfNotEmpty(name, SUFFIX, data.data6);
			putIfNotEmpty(name, PINYIN, data.data9);
		} catch (JSONException e) {
			e.printStackTrace();
			name = null;
		}
		// The display name is read from data1 but never written back by valueToData.
		this.displayName = data.data1;
		this.value = name;
	}

	@Override
	protected String jsonToChecksumString(JSONObject jsonValue) {
		if (null == jsonValue) {
			return "";
		}
		StringBuilder nameString = new StringBuilder();
		appendIfNotEmpty(nameString, jsonValue, GIVEN_NAME);
		appendIfNotEmpty(nameString, jsonValue, FAMILY_NAME);
		appendIfNotEmpty(nameString, jsonValue, MIDDLE_NAME);
		appendIfNotEmpty(nameString, jsonValue, SUFFIX);
		// Removes tabs, spaces, commas and periods, then sorts the characters, so part order is
		// ignored. For example, "Ann" plus "Lee" gives "ALeenn" either way round.
		char[] cs = nameString.toString().replaceAll("[\\t ,.]", "").toCharArray();
		Arrays.sort(cs);
		return new String(cs);
	}

	@Override
	protected void fetchFlagFromData(Data data) {
		this.flag = "-1";
	}

	@Override
	protected void flagToData(Data data) {
		// DO NOTHING
	}

	public String getDisplayName() {
		return displayName;
	}
}
