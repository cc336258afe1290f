/*
 * Saves MobileGeoLocationModel rows through a CustomDBHelper. It looks up a single row by msisdn
 * and returns that row's geolocation, with the operator appended when one is present. Every
 * failure is logged and swallowed, so add and deleteAll can quietly do nothing and a failed lookup
 * returns an empty string.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.po.MobileGeoLocationModel;
import com.lenovo.leos.cloud.lcp.sync.modules.common.persist.CustomDBHelper;

import java.util.List;

public class MobilGeoLocationDaoImpl implements MobilGeoLocationDao {
	
	private CustomDBHelper<MobileGeoLocationModel> customDBHelper = new CustomDBHelper<MobileGeoLocationModel>(MobileGeoLocationModel.class);

	@Override
	public void add(List<MobileGeoLocationModel> list) {
		try 
        {
			customDBHelper.save(list);
        } 
        catch (Exception e) 
        {
        	LogUtil.e("add MobileGeoLocationModel error:" + e);
        }
	}

	@Override
	public String queryByMobile(String mobile) {
		// Stays empty when no row matches or the query fails.
		String str = "";
		try 
		{
			MobileGeoLocationModel data = customDBHelper.querySingleBy("msisdn=?", new String[]{mobile}, false);
			if(data != null)
			{
				str = data.geolocation;
				if(!TextUtils.isEmpty(data.operator))
				{
					// Joined with no separator: geolocation "X" and operator "Y" give "XY".
					str += data.operator;
				}
			}
		} 
		catch (Exception e) 
		{
			LogUtil.e("queryByMobile error:" + e);
		}
		
		return str;
	}

	@Override
	public void deleteAll() {
		try {
			customDBHelper.deleteAll();
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

}
