/*
 * Computes contact checksums for sync from a canonical text built from the contact's fields and
 * its starred flag, which ChecksumUtil turns into the checksum array.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.JSONUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ChecksumUtil;

import java.util.Collections;
import java.util.List;

public class ContactSyncChecksumBuilder extends ContactChecksumBuilder {



	public ContactSyncChecksumBuilder(Context context, Task parentTask) {
		super(parentTask);
	}

	public String[] computeChecksum(RawContact rawContact, List<Field> fields) {
		// 1,利用域信息生成校验字符串
		String checksumStr = buildChecksumString(fields,
				(rawContact.starred == 1));
		// 2,校验码生成接口
		String[] checksums = ChecksumUtil.computeChecksum(checksumStr);

		return checksums;
	}

	private String buildChecksumString(List<Field> fields, boolean starred) {

		// Sorting makes the text independent of field order; it also reorders the caller's list in
		// place.
		Collections.sort(fields);
		StringBuilder sb = new StringBuilder();
		for (Field f : fields) {
			String val = f.toString();
			// Group and image fields never affect the checksum, and neither do fields with empty
			// text or an empty value.
			if("GROUP".equals(f.mimetype)||"IMAGE".equals(f.mimetype)){
				continue;
			}
			if(TextUtils.isEmpty(val) || JSONUtil.isEmpty(f.value)){
				continue;
			}
			// Each kept field adds one line; for example, mimetype PHONE, flag 2 and text 123 give
			// PHONE:2:123.
			sb.append(f.mimetype).append(":").append(f.flag)
					.append(":");

			if (f.value != null) {
				sb.append(f.toString());
			}
			sb.append('\n');
		}
		// The last line is star:true only when starred was exactly 1, and star:false otherwise.
		sb.append("star:").append(starred ? "true" : "false")
				.append('\n');

		return sb.toString();
	}



}
