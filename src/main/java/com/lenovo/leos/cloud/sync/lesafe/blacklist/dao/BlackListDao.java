package com.lenovo.leos.cloud.sync.lesafe.blacklist.dao;

import com.lenovo.leos.cloud.sync.lesafe.blacklist.dao.vo.BlackListRecord;

import java.util.List;

/**
 * 黑白名单访问接口
 *
 */
public interface BlackListDao {
	
	/**
	 * 添加到白名单接口
	 * @param vo
	 * @return 返回添加结果状态码
	 */
	public int addToWhiteList(BlackListRecord vo);
	/**
	 * 添加到黑名单接口
	 * @param vo
	 * @return
	 */
	public int addToBlackList(BlackListRecord vo);
	/**
	 * 查询黑名单
	 * @param where
	 * @param whereargs
	 * @param orderby
	 * @return
	 */
	public List<BlackListRecord> queryBlackList(String where, String[] whereargs, String orderby);


	/**
	 * Same filter, argument and order parameters as queryBlackList, applied to the white list.
	 */
	public List<BlackListRecord> queryWhiteList(String where, String[] whereargs, String orderby);
}
