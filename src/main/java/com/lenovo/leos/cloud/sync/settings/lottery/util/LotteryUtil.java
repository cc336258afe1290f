/*
 * Static helpers that send GET requests to netdisk space-reward endpoints and return the raw
 * response body as a string for the caller to parse. Each method builds a netdisk URI for a fixed
 * path through Utility.getNetdiskURIMaker and sends it with BaseNetWorker.doGet. Authorization,
 * cancel, service, not-found, HTTP-code and I/O exceptions all propagate unchanged to the caller.
 */
package com.lenovo.leos.cloud.sync.settings.lottery.util;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.exception.BadHttpCodeException;
import com.lenovo.leos.cloud.sync.common.exception.ResourceNotFoundException;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.Utility;

import java.io.IOException;

public class LotteryUtil {

	/**
	 * Queries the current space-reward status from the v2 path and returns the body without
	 * parsing it.
	 */
	public static String queryLuckDraw(Context context, String imei)
            throws STAuthorizationException, UserCancelException,
            ServiceException, ResourceNotFoundException,
            BadHttpCodeException, IOException {

        return BaseNetWorker.doGet(context, Utility.getNetdiskURIMaker(context,
                "v2/queryaddspace"));
    }
	
	/**
	 * Requests a space reward from the v3 path; the response body is returned as is.
	 */
	public static String luckDraw(Context context, String imei)
            throws STAuthorizationException, UserCancelException,
            ServiceException, ResourceNotFoundException,
            BadHttpCodeException, IOException {

        return BaseNetWorker.doGet(context, Utility.getNetdiskURIMaker(context,
                "v3/addspace"));
    }
	
	/**
	 * Sends exactly the same v3 request as luckDraw, so both methods yield the same kind of
	 * response.
	 */
	public static String luckDrawDaily(Context context, String imei)
            throws STAuthorizationException, UserCancelException,
            ServiceException, ResourceNotFoundException,
            BadHttpCodeException, IOException {

        return BaseNetWorker.doGet(context, Utility.getNetdiskURIMaker(context,
                "v3/addspace"));
    }
}
