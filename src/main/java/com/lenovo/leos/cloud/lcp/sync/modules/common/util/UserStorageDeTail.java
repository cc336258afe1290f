package com.lenovo.leos.cloud.lcp.sync.modules.common.util;

/**
 * One line of the cloud space details: which kind of data (id, name) takes how much space.
 */
public class UserStorageDeTail {
    private String id;
    private String name;
    private String space;
    private String percent;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSpace() {
        return space;
    }

    public void setSpace(String space) {
        this.space = space;
    }

    public void setPercent(String percent) {
        this.percent = percent;
    }
}
