package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol;

/**
 * 常用应用分组（v5/oftenUseAppGroup）的应答；和还原应答一样，分组在 data.appgrouplist 中。
 */
public class AppRecentGroupResponse extends AppRevertResponse {

    public AppRecentGroupResponse(String jsonText) {
        super(jsonText);
    }
}
