/*
 * Contract for saving number-to-location records, looking up a number's location text, and
 * clearing them.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao;

import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.po.MobileGeoLocationModel;

import java.util.List;

public interface MobilGeoLocationDao {
	public void add(List<MobileGeoLocationModel> list);
	
	public String queryByMobile(String mobile);
	
	public void deleteAll();
}
