/*
 * Builds a contact checksum from one line per field, made of mimetype, flag and the field's
 * toString joined by colons, followed by a star line. Group and image fields are left out. The
 * field list is sorted in place, which also reorders the caller's list.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact;

import com.lenovo.leos.cloud.lcp.common.util.JSONUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ChecksumUtil;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ContactChangeVerifyChecksumBuilder extends ContactChecksumBuilder {

    public ContactChangeVerifyChecksumBuilder(Task task) {
        super(task);
    }

    @Override
    public String[] computeChecksum(RawContact contact, List<Field> fields) {
        return this.computeBaseChecksum(contact, fields);
    }


    private String[] computeBaseChecksum(RawContact contact, List<Field> fields) {

        String base = buildBaseChecksumString(fields, contact.starred == 1);

        return ChecksumUtil.computeChecksum(base);
    }

    private String buildBaseChecksumString(List<Field> fields, boolean starred) {

        // Sorting makes the result independent of the order in which fields are loaded.
        Collections.sort(fields);
        StringBuilder builder = new StringBuilder();
        for (Iterator<Field> iterator = fields.iterator(); iterator.hasNext();) {
            Field field = iterator.next();
            String value = field.toString();

            if (("GROUP".equals(field.mimetype))) {
                continue;
            }
            if ("IMAGE".equals(field.mimetype)) {
                continue;
            }
            // Fields whose text is blank or whose value is empty JSON add nothing to the string.
            if ((!isBlank(value)) && (!JSONUtil.isEmpty(field.value))) {
                builder.append(field.mimetype);
                builder.append(":");
                builder.append(field.flag);
                builder.append(":");
                if (field.value != null) {
                    builder.append(field.toString());
                }
                builder.append('\n');
            }
        }
        // Always appended, so a starred contact (starred == 1) and an unstarred one with the same
        // fields give different checksums, ending in "star:true" and "star:false".
        builder.append("star:").append((starred ? "true" : "false")).append('\n');
        return builder.toString();
    }

}
