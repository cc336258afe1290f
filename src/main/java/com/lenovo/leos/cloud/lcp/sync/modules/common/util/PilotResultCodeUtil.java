/*
 * Maps a pilot result to an integer result code. The first non-empty pilot URL becomes the current
 * rolled URI. The first exception is then logged and mapped by ResultCodeUtil, and 0 means there
 * was no exception.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.util;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.httpclient.URIRollerUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCode;
import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCodeUtil;
import com.lenovo.leos.cloud.lcp.file.pilot2.PilotFuture;

import java.net.URI;

public class PilotResultCodeUtil implements ResultCode{
    public static int parsePilotResult(PilotFuture.PilotResult pilotResult){
        for(String getUri : pilotResult.getPilotUrls()){//保存获取新的url
            if(!TextUtils.isEmpty(getUri)){//如果获取到新的url，就保存
                URIRollerUtil.setCurrentRolledUri(URI.create(getUri));
                break;
            }
        }
        // Returns on the first pass, so later exceptions are neither logged nor mapped.
        for (Exception ex : pilotResult.getExceptions()) {//取第一个异常，返回错误码
            LogUtil.e(ex);
            return ResultCodeUtil.parseResultCode(ex);
        }
        return 0;
    }

    
}
