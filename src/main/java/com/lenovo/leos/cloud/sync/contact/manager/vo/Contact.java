/*
 * Serializable contact record holding its row id, sourceid, op and starred values, its list of
 * Field entries and the groups it belongs to.
 */
package com.lenovo.leos.cloud.sync.contact.manager.vo;

import com.lenovo.leos.cloud.sync.contact.dao.po.Group;
import com.lenovo.leos.cloud.sync.contact.manager.vo.field.Field;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Contact implements Serializable {

    private static final long serialVersionUID = -7277670421067527113L;

    public int _id;

    public String sourceid;

    public String op;

    public int starred;

    public List<Field> fields = new ArrayList<Field>();

    public List<Group> groups = new ArrayList<Group>();

}
