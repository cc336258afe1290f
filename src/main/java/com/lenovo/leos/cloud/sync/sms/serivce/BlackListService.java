package com.lenovo.leos.cloud.sync.sms.serivce;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsBlackListResponse;

import java.util.List;

/**
 * Blacklist operations on the server. Every call returns the parsed server response, and network
 * or parse failures come out as exceptions.
 */
public interface BlackListService {
	
	/**
	 * 查询黑名单，返回黑名单列表
	 * @return
	 * @throws Exception
	 */
	public SmsBlackListResponse query() throws Exception;
	
	/**
	 * 添加到黑名单， 传入的黑名单列表
	 * @return
	 */
	public SmsBlackListResponse add(List<String> addBlacklistNumbers) throws Exception;
	
	/**
	 * 更新黑名单中的号码
	 * @param removeBlacklistNumbers 要移除黑名单的号码的列表
	 * @param addBlacklistNumbers 要添加黑名单的号码的列表
	 * @return
	 */
	public SmsBlackListResponse update(List<String> removeBlacklistNumbers, List<String> addBlacklistNumbers) throws Exception;
	
	/**
	 * 从黑名单中删除
	 * @param removeBlacklistNumbers
	 * @return
	 */
	public SmsBlackListResponse delete(List<String> removeBlacklistNumbers) throws Exception;

}
