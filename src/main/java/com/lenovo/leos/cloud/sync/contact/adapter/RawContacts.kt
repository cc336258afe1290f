/*
 * Holds one named group of raw contacts, its stored count and its collapsed state.
 */
package com.lenovo.leos.cloud.sync.contact.adapter

import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact

class RawContacts(
    var groupName: String,
    var contactsCount: Int,
    var rawContacts: ArrayList<RawContact>,
    var isCollapsed: Boolean
) {
}
