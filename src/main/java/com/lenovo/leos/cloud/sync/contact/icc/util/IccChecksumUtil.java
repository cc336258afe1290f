/*
 * Turns one contact's collected fields into a checksum record. The NAME, PHONE and EMAIL fields
 * that have a value are sorted and joined into one text. That text is encoded as UTF-8 and passed
 * to ChecksumUtil.adler32 and crc32. The record also carries the cid and source id of the list's
 * first field. A null or empty list, or one with no usable field, gives null.
 */
package com.lenovo.leos.cloud.sync.contact.icc.util;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.CheckSumVO;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.sync.common.exception.BadEncodingException;
import com.lenovo.leos.cloud.sync.contact.util.ChecksumUtil;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public final class IccChecksumUtil {
    private IccChecksumUtil(){}

    public static CheckSumVO buildIccChecksumVo(List<Field> contactData) {
        CheckSumVO checkSum = null;
        if(contactData!=null && contactData.size()!=0){
            // Read before the sort in computeCoreFieldChecksum reorders the list, so the cid and
            // source id come from the first field as passed in.
            RawContact contact = buildBasicRawContact(contactData.get(0));
            String[] check =  computeCoreFieldChecksum(contactData);
            if(check != null) {
                checkSum = buildCheckSumVO(contact, check);
            }
        }
        return checkSum;
    }


    private static RawContact buildBasicRawContact(Field field) {
        RawContact contact = new RawContact();
        contact.cid = field.cid;
        contact.starred = field.stared;
        contact.sourceid = field.sid;

        return contact;
    }

    private static CheckSumVO buildCheckSumVO(RawContact contact, String[] check){
        CheckSumVO vo = new CheckSumVO();
        // Index 0 of the array holds the adler32 text and index 1 the crc32 text, matching the
        // order built in computeCoreFieldChecksum.
        vo.alger = check[0];
        vo.crc = check[1];
        vo.sid = contact.sourceid;
        vo.cid = contact.cid;
        return vo;
    }

    private static String[] computeCoreFieldChecksum(List<Field> fields) {
        String fieldString = buildCoreFieldChecksumString(fields);
        if(TextUtils.isEmpty(fieldString)) {
            return null;
        }
        byte[] bytes = null;
        try {
            bytes = fieldString.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            //should not
            LogUtil.e(e);
            throw new BadEncodingException(e);
        }
        return new String[] { ChecksumUtil.adler32(bytes),
                ChecksumUtil.crc32(bytes) };
    }


    /**
     * Sorts the caller's list in place, so the text follows Field's own ordering rather than the
     * order of gathering. Each kept field adds its mimetype, a colon, its toString text and a
     * newline; for example, one PHONE field whose text is 123 gives "PHONE:123\n". A field is
     * skipped when its text is blank or its value is null or a JSONObject with no keys. Null is
     * returned if nothing was added.
     */
    private static String buildCoreFieldChecksumString(List<Field> fields) {
        /*
         * 该方法最终返回的是集合中核心属性字段字符串集合，即调用Field的toString方法
         */

        //需要进行排序处理；
        Collections.sort(fields);
        StringBuilder sb = new StringBuilder();
        for (Field field : fields) {
            //仅处理Name/Phone/Email字段
            if("NAME".equals(field.mimetype) || "PHONE".equals(field.mimetype) || "EMAIL".equals(field.mimetype)){
                //忽略处理value为空的
                if(!isBlank(field.toString()) && !isEmptyJson(field.value)){
                    //append mimetype first
                    sb.append(field.mimetype);
                    sb.append(":");

                    if(field.value!=null) {
                        sb.append(field.toString());
                    }
                    sb.append('\n');
                }
            }
        }
        if (sb.length() > 0) {
            return sb.toString();
        } else {
            return null;
        }
    }
    private static boolean isBlank(String string) {
        return string == null || string.length() == 0 || string.trim().length() == 0;
    }

    /**
     * Values that are not JSONObject count as non-empty, whatever they hold.
     */
    private static boolean isEmptyJson(Object obj) {
        if(obj==null) {
            return true;
        } else if(obj instanceof JSONObject) {
            JSONObject json = (JSONObject) obj;
            return !json.keys().hasNext();
        } else {
            return false;
        }
    }

}
