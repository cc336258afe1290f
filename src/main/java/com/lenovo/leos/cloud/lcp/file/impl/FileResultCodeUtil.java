package com.lenovo.leos.cloud.lcp.file.impl;

import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus401Exception;

import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * 把文件传输中的异常换成文件接口的结果码：
 * 1 服务器或未知错误，2 网络错误，3 认证失败，4 用户取消。
 */
public final class FileResultCodeUtil {
    public static final int RESULT_SERVER_ERROR = 1;
    public static final int RESULT_NETWORK_ERROR = 2;
    public static final int RESULT_AUTH_ERROR = 3;
    public static final int RESULT_CANCEL = 4;

    private FileResultCodeUtil() {
    }

    public static int parseResultCode(Throwable e) {
        if (e instanceof ExecutionException && e.getCause() != null) {
            e = e.getCause();
        }
        if (e instanceof HttpStatus401Exception || e instanceof AuthenticationException) {
            return RESULT_AUTH_ERROR;
        }
        if (e instanceof UserCancelException || e instanceof CancellationException
                || e instanceof InterruptedException) {
            return RESULT_CANCEL;
        }
        if (e instanceof IOException) {
            return RESULT_NETWORK_ERROR;
        }
        return RESULT_SERVER_ERROR;
    }
}
