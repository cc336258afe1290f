package com.lenovo.leos.cloud.sync.contact.manager.vo.field;

import com.lenovo.leos.cloud.sync.contact.dao.po.Data;

import org.json.JSONException;
import org.json.JSONObject;

public class StructuredPostal extends Field {
	private static final long serialVersionUID = -9123387579198154636L;
	public static final String FLAG_HOME = "HOME";
	public static final String FLAG_WORK = "WORK";
	public static final String FLAG_OTHER = "OTHER";
	public static final Bimap<String, Integer> FLAG_2_TYPE = new Bimap<String, Integer>();
	static {
		FLAG_2_TYPE.add("CUSTOM", 0);
		FLAG_2_TYPE.add(FLAG_HOME, 1);
		FLAG_2_TYPE.add(FLAG_WORK, 2);
		FLAG_2_TYPE.add(FLAG_OTHER, 3);
	}

	public StructuredPostal() {
		mimetype = "ADDRESS";
	}

	@Override
	protected Integer getTypeId(String flag) {
		return FLAG_2_TYPE.getV(flag);
	}

	@Override
	protected String getFlagName(int type) {
		return FLAG_2_TYPE.getK(type);
	}

	@Override
	protected void valueToData(Data data) {
		// The value must be a JSONObject or null, since any other type fails the cast.
		JSONObject address = (JSONObject) value;
		if (address == null) {
			return;
		}
		// JSON keys map to data4 through data10. Missing keys are written as "".
		data.data4 = address.optString("street");
		data.data5 = address.optString("pobox");
		data.data6 = address.optString("neighborhood");
		data.data7 = address.optString("city");
		data.data8 = address.optString("state");
		data.data9 = address.optString("postalCode");
		data.data10 = address.optString("country");
	}

	@Override
	protected void fetchValueFromData(Data data) {
		JSONObject address = new JSONObject();
		try {
			putIfNotEmpty(address, "street", data.data4);
			putIfNotEmpty(address, "pobox", data.data5);
			putIfNotEmpty(address, "neighborhood", data.data6);
			putIfNotEmpty(address, "city", data.data7);
			putIfNotEmpty(address, "state", data.data8);
			putIfNotEmpty(address, "postalCode", data.data9);
			putIfNotEmpty(address, "country", data.data10);
		} catch (JSONException e) {
			e.printStackTrace();
			// If building the JSON fails, value becomes null.
			address = null;
		}
		this.value = address;
	}

	public String getDisplayText() {
		// Joins country, state, city, street, pobox and postalCode with no separators, and leaves
		// out neighborhood. For example, country "CN" plus city "Beijing" gives "CNBeijing".
		JSONObject address = (JSONObject) value;
		return address != null ? address.optString("country") + address.optString("state") + address.optString("city")
				+ address.optString("street") + address.optString("pobox") + address.optString("postalCode") : "";
	}
	
	@Override
	protected String getNullFlagValue() {
		// Addresses with no flag default to WORK.
		return StructuredPostal.FLAG_WORK;
	}
}
