/*
 * Stored row in table mobile_geolocation linking a unique msisdn to a geolocation text and an
 * operator; clone copies all three into a new instance.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.po;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.lenovo.leos.cloud.lcp.sync.modules.common.persist.DBModel;

@Table(name = "mobile_geolocation")
public class MobileGeoLocationModel extends DBModel<MobileGeoLocationModel> {

    @Column(name = "msisdn", unique = true)
    public String msisdn;

    /**
     * The column is named "goelocation", so raw queries on this table must use that spelling.
     */
    @Column(name = "goelocation")
    public String geolocation;

    @Column(name = "operator")
    public String operator;

    @Override
    public MobileGeoLocationModel clone() {
        MobileGeoLocationModel model = new MobileGeoLocationModel();
        model.msisdn = msisdn;
        model.geolocation = geolocation;
        model.operator = operator;
        return model;
    }
}
