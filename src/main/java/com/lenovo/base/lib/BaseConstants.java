/*
 * Holds shared constants: the default text encoding name and two lesync deep links that open the
 * cloud storage usage page, one for development and one for production.
 */
package com.lenovo.base.lib;

public final class BaseConstants {
	
	public static final String DEFAULT_ENCODEING = "UTF-8";

	/**
	 * 云空间服务(space event)的详情页面链接, 以lesync web链接的形式给出
	 * */
	public static final String CLOUD_SERVICE_STORAGE_DETAILS_URL_DEVELOP = "lesync://ptn/web.do?targetUrl=http%3A%2F%2Fcloud-fe-test.example%2Fcloudspace%2Fspace-use%3Ffrom%3D5&get_lpsust=true&sid=contact.cloud.example";
	public static final String CLOUD_SERVICE_STORAGE_DETAILS_URL_PRODUCE = "lesync://ptn/web.do?targetUrl=https%3A%2F%2Fpim.example%2Flesynch5%2Fspace-use%3Ffrom%3D5&get_lpsust=true&sid=contact.cloud.example";
}
