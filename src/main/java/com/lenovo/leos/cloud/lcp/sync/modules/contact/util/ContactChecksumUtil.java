/*
 * Turns a contact's fields and starred flag into a fixed text, passes it to ChecksumUtil for two
 * checksum parts, and joins those parts with "$".
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.util;

import com.lenovo.leos.cloud.lcp.common.util.JSONUtil;
import com.lenovo.leos.cloud.lcp.common.util.StringUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;

import java.util.Collections;
import java.util.List;

public class ContactChecksumUtil {
	
	public static String computeChecksumString(boolean star, List<Field> fields) {
		String[] checkSums = computeChecksum(star, fields);
		return unionCheckSumCode(checkSums);
	}
	public static String[] computeChecksum(boolean star, List<Field> fields) {
		String baseString = buildBaseChecksumString(fields, star);
		String[] checkSums = ChecksumUtil.computeChecksum(baseString);
		return checkSums;
	}
    private static String buildBaseChecksumString(List<Field> fields, boolean star) {

        // Sorts the caller's list in place. A fixed order makes the same fields give the same
        // checksum in whatever order they arrive.
        Collections.sort(fields);
        StringBuilder sb = new StringBuilder();
        for (Field field : fields) {
            String value = field.toString();

            // Group membership and photo fields are left out, so changing them does not change the
            // checksum.
            if ("GROUP".equals(field.mimetype) || "IMAGE".equals(field.mimetype)) {
                continue;
            }
            
            if(StringUtil.isBlank(value) || JSONUtil.isEmpty(field.value)) {
                continue;
            }
            // A field with mimetype M, flag F and string form S adds the line "M:F:S".
            sb.append(field.mimetype).append(":").append(field.flag).append(":");
            if(field.value != null) {
            	sb.append(field.toString());
            }
            sb.append('\n');
        }
        // The star line is always appended last, so starring or unstarring a contact changes the
        // checksum even when it has no fields.
        sb.append("star:").append(star ? "true" : "false").append('\n');
        return sb.toString();

    }
    
    /**
     * Needs at least two entries; {"a","b"} gives "a$b".
     */
    public static String unionCheckSumCode(String[] checkSums) {
		return checkSums[0] + "$" + checkSums[1];
    }

}
