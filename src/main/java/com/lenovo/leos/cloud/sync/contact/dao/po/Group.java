/*
 * Plain holder for a contact group's id, source id, dirty and deleted flags and title. The
 * argument constructors fill only id, source id and, in the four-argument form, the title, so
 * dirty and deleted keep their default 0.
 */
package com.lenovo.leos.cloud.sync.contact.dao.po;

public class Group {
    public int _id;
    public String sourceid;
    public int dirty;
    public int deleted;
    public String title;

    public Group() {

    }

    public Group(String currentUser, int id, String sid) {
        this._id = id;
        this.sourceid = sid;
    }

    public Group(String currentUser, int id, String sid, String title) {
        this._id = id;
        this.title = title;
        this.sourceid = sid;
    }

}
