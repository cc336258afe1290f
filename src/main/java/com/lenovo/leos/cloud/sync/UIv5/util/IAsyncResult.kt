package com.lenovo.leos.cloud.sync.UIv5.util

/**
 * Contravariant in T: an IAsyncResult<Any> can stand in where IAsyncResult<String> is expected.
 */
interface IAsyncResult<in T> {
	
	/**
	 * 异步执行结果回调
	 *
	 * @param result	执行结果，需自行解析
	 */
	fun onResult(result: T)
}
