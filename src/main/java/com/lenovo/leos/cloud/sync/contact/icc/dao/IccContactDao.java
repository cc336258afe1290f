/*
 * Declares one query that returns SIM contacts as IccContact objects.
 */
package com.lenovo.leos.cloud.sync.contact.icc.dao;

import com.lenovo.leos.cloud.sync.contact.icc.entity.IccContact;

import java.util.List;

public interface IccContactDao {

    List<IccContact> queryAll();
}
