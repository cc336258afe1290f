/*
 * Holds one contact clear-up merge result: the original contacts keyed by integer and the contact
 * produced by merging them. Each side can be turned into SimpleContactInfo summaries through the
 * same builder. A getter returns null when its side is unset, or when the source map is empty.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.clearup;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Contact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.FieldFormatUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Phone;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.StructuredName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Clearup结果存储类
 */
public class ClearupRecord {
    /**
     * 合并前的原始数据
     */
    public Map<Integer, Contact> from = null;
    /**
     * 合并后生成的新数据
     */
    public Contact to = null;

    /**
     * 返回rawContact生成的简单记录
     */
    public List<SimpleContactInfo> getSimpleFromData() {
        // An empty map gives null rather than an empty list, so callers must null-check either
        // way.
        if (from == null || from.size() == 0) {
            return null;
        }
        List<SimpleContactInfo> retList = new ArrayList<SimpleContactInfo>();
        // Output order follows the map's value iteration order, not any contact ordering.
        for (Contact contact : from.values()) {
            retList.add(buildToSimpleInfo(contact));
        }
        return retList;
    }

    public SimpleContactInfo getSimpleToData() {
        if (to == null) {
            return null;
        }
        return buildToSimpleInfo(to);
    }

    /**
     * Copies cid, then scans fields once. A later non-empty StructuredName overwrites an earlier
     * one, and non-empty formatted phones are appended in field order.
     */
    private SimpleContactInfo buildToSimpleInfo(Contact contact) {
        SimpleContactInfo retInfo = new SimpleContactInfo();
        retInfo.cid = contact.cid;
        if (contact.fields != null) {
            for (Field field : contact.fields) {
                if (field instanceof StructuredName) {
                    String name = FieldFormatUtil.compositeName(field);
                    if (!TextUtils.isEmpty(name)) {
                        retInfo.name = name;
                    }
                    continue;
                }
                if (field instanceof Phone) {
                    String phone = FieldFormatUtil.formatPhone(field);
                    if (!TextUtils.isEmpty(phone)) {
                        retInfo.phoneNumber.add(phone);
                    }
                }
            }
            // Fallback: when no usable phone was found, the first field's toString is added. For
            // example, a contact whose only field is a name gets that name field's text in
            // phoneNumber.
            if (retInfo.phoneNumber.size() == 0 && contact.fields.size() > 0) {
                Field field = contact.fields.get(0);
                retInfo.phoneNumber.add(field.toString());
            }
        }
        return retInfo;
    }
}
