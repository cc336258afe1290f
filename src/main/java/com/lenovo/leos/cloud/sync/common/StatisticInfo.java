package com.lenovo.leos.cloud.sync.common;

/**
 * A named count of items (contacts on the phone or in the cloud) and the changes waiting since the
 * last sync: added, updated and deleted. The count is -1 until it is known.
 */
public class StatisticInfo {
    public final String name;
    public int result;
    public int opAdd;
    public int opUpdate;
    public int opDelete;
    private volatile int count = -1;

    public StatisticInfo(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public String toString() {
        return name + "{count:" + count + ",add:" + opAdd + ",update:" + opUpdate + ",delete:" + opDelete + "}";
    }
}
