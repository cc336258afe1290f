package com.lenovo.leos.cloud.lcp.sync.modules.appv2.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 云端的一个应用分组：标题、序号、应用个数和组内应用。
 */
public class CloudAppGroupInfo {
    private String title;
    private int order;
    private int num;
    private List<CloudAppInfo> appList = new ArrayList<CloudAppInfo>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public List<CloudAppInfo> getAppList() {
        return appList;
    }

    public void setAppList(List<CloudAppInfo> appList) {
        this.appList = appList;
    }
}
