package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;

import java.io.IOException;

/**
 * 模板类
 * @param <C> doCheckSum所返回的数据类型
 * @param <S> doAction所返回的数据类型，用于继续发送数据
 * @param <R> handleResult所返回的数据类型，用于处理结果
 */
public interface SetpSync<C, S, R> {
	/**
	 * 发送checksum数据，返回的数据用于doAction
	 */
	C doCheckSum() throws BusinessException, IOException;

	/**
	 * 发送数据（log），返回的数据用于handleResult
	 */
	S doAction(C t) throws BusinessException, IOException;

	/**
	 * 处理上传下载的数据
	 */
	R handleResult(S t) throws BusinessException, IOException;

}
