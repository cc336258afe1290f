package com.lenovo.leos.cloud.sync.contact.manager.vo.field;

import android.util.Base64;

import com.lenovo.leos.cloud.sync.contact.dao.po.Data;

public class Photo extends Field {
	private static final long serialVersionUID = -5872061647199794064L;

	public Photo() {
		mimetype = "IMAGE";
	}

	@Override
	protected void valueToData(Data data) {
		// A null value leaves data15 as it was.
		if (value != null) {
			try {
				// The value holds Base64 text. Text that fails to decode clears data15 instead of
				// throwing.
				data.data15 = Base64.decode(value.toString(), Base64.DEFAULT);
			} catch (Exception e) {
				data.data15 = null;
			}
		}
	}

	@Override
	protected void fetchValueFromData(Data data) {
		// A null or empty blob leaves value unchanged.
		if (data.data15 != null && data.data15.length > 0) {
			this.value = Base64.encodeToString(data.data15, Base64.DEFAULT);
		}
	}

	@Override
	protected void fetchFlagFromData(Data data) {
		// Photos have no type. The flag is always "-1", and flagToData writes nothing back.
		this.flag = "-1";
	}

	@Override
	protected void flagToData(Data data) {
		// DO NOTHING
	}

	public String getDisplayText() {
		return "";
	}
}
