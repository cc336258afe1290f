/*
 * Builds per-contact checksums for change verification from a contact's fields and starred flag.
 * The fields are turned into one canonical text that is passed to ChecksumUtil, so contacts with
 * the same relevant fields and star state get the same checksum.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.impl;

import com.lenovo.leos.cloud.lcp.common.util.JSONUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ChecksumUtil;

import java.util.Collections;
import java.util.List;

public class ContactChangeVerifyChecksumBuilder extends ContactChecksumBuilder {
    
    public ContactChangeVerifyChecksumBuilder(Task task){
        super(task);
    }
    
    @Override
    public String[] computeChecksum(RawContact cmd, List<Field> fields) {

        return computeBaseChecksum(cmd, fields);
        
    }
    
    private String[] computeBaseChecksum(RawContact cmd, List<Field> fields){
        
        return ChecksumUtil.computeChecksum(buildBaseChecksumString(fields,cmd.starred==1));
        
    }
    
    private String buildBaseChecksumString(List<Field> fields,boolean star){
        
        // Sorting makes the text independent of input order; because the sort is in place, it also
        // reorders the caller's list.
        Collections.sort(fields);
        
        String data1 = null;
        StringBuilder checksumStr = new StringBuilder();
        
        for (Field field : fields) {
            
            data1 = field.toString();
            
            // Group and image fields, and fields with blank text or an empty value, add nothing to
            // the checksum.
            if("GROUP".equals(field.mimetype) || "IMAGE".equals(field.mimetype)){
                continue;
            }
            
            if (isBlank(data1) || JSONUtil.isEmpty(field.value)) {
                continue;
            }
            
            // Each kept field adds one line of the form mimetype:flag:text. The star line always
            // closes the text, so a starred contact ends with star:true.
            checksumStr.append(field.mimetype).append(":").append(field.flag).append(":");
            
            if(field.value!=null){
                checksumStr.append(field.toString());
            }
            
            checksumStr.append('\n');
            
        }
        
        checksumStr.append("star:").append(star ? "true" : "false").append('\n');
        
        return checksumStr.toString();
    }
}
