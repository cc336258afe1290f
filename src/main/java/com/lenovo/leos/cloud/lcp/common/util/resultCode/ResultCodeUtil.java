/*
 * Turns an exception into one of the ResultCode values and offers predicates that classify a code
 * afterwards. parseResultCode tests the exception and its direct cause against a fixed chain of
 * types and takes the first match, so more specific types must stay above broader ones such as
 * IOException. Unmatched or unexplained cases are also reported through V5TraceEx before a code is
 * returned. The is... helpers take the resulting integer and test it against single codes or
 * ranges.
 */
package com.lenovo.leos.cloud.lcp.common.util.resultCode;

import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.ClientDbException;
import com.lenovo.leos.cloud.lcp.common.exception.CompressException;
import com.lenovo.leos.cloud.lcp.common.exception.NoneDataRuntimrException;
import com.lenovo.leos.cloud.lcp.common.exception.NoneEnoughSpaceException;
import com.lenovo.leos.cloud.lcp.common.exception.PowerLevelException;
import com.lenovo.leos.cloud.lcp.common.exception.ServerRuntimeException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpAbortException;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus401Exception;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus403Exception;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatusXXXException;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.CancellationException;

import javax.net.ssl.SSLException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;

public class ResultCodeUtil implements ResultCode {
    /**
     * Precondition: excp is non-null, since getCause is called first. Only excp and its immediate
     * cause are inspected, never deeper causes, and branch order decides the result: an
     * IOException whose cause is a CancellationException returns RESULT_CANCEL (1), not 699.
     */
    public static int parseResultCode(Exception excp) {
        Throwable cause = excp.getCause();
        // SecurityException is matched on excp alone, not on its cause.
        if (excp instanceof SecurityException) {
            return RESULT_ERROR_PERMISSION_DENIED;
        } else if (excp instanceof CancellationException
                    || (cause != null && cause instanceof CancellationException)
                || excp instanceof HttpAbortException
                    || (cause != null && cause instanceof HttpAbortException)
                || excp instanceof UserCancelException
                    || (cause != null && cause instanceof UserCancelException)) {
            //任务取消异常
            return RESULT_CANCEL;
        } else if (excp instanceof AuthenticationException
                    || (cause != null && cause instanceof AuthenticationException)
                || excp instanceof HttpStatus401Exception
                    || (cause != null && cause instanceof HttpStatus401Exception)) {
            //认证异常
            return RESULT_ERROR_AUTHORIZATION;

        } else if (excp instanceof HttpStatus403Exception
                    || (cause != null && cause instanceof HttpStatus403Exception)) {
            //空间不足
            if (excp.getMessage() != null && excp.getMessage().contains("sensitive forbidden")) {
                // The phrase test reads excp's own message, so when the 403 exception is only the
                // cause, its message is not consulted and the result is RESULT_ERROR_NO_SPACE
                // (11).
                return RESULT_ERROR_NETDISK_AUTH_UPLOAD_FAILED;
            }
            return RESULT_ERROR_NO_SPACE;
            
        } else if (excp instanceof HttpStatusXXXException) {
            //已知的 HTTP 错误码
            int httpCode = ((HttpStatusXXXException) excp).getStatusCode();
            // Any other status exception returns its status number itself, e.g. a 502 yields 502
            // (RESULT_ERROR_HTTP_502); 401 and 403 never get here because their branches come
            // first.
            return httpCode;
        }else if(cause != null && cause instanceof HttpStatusXXXException){
            // The cause is checked only after excp fails, so an outer status exception wins over
            // an inner one.
            int httpCode = ((HttpStatusXXXException) cause).getStatusCode();
            return httpCode;
        }else if (excp instanceof FileNotFoundException
                    || (cause != null && cause instanceof FileNotFoundException)) {
            //文件找不到
            if (excp.getMessage() != null && excp.getMessage().contains("ENAMETOOLONG")) {
                // An over-long file name surfaces as FileNotFoundException with ENAMETOOLONG in
                // its message and maps to 19 instead of 8.
                return RESULT_ERROR_FILE_NAME_ERROR;
            }
            return RESULT_ERROR_FILE_NOT_FOUND;

        } else if (excp instanceof NoneEnoughSpaceException
                    || (cause != null && cause instanceof NoneEnoughSpaceException)) {
            //先于 IOException 检查
            return RESULT_ERROR_DISK_FULL;

        } else if (excp instanceof UnknownHostException
                    || (cause != null && cause instanceof UnknownHostException)) {
            return RESULT_ERROR_NETWORK_UNKNOWN_HOST;

        } else if (excp instanceof HttpHostConnectException
                    || (cause != null && cause instanceof HttpHostConnectException)) {
            // Placed ahead of the generic ConnectException branch so host-connect failures get 601
            // rather than 606.
            return RESULT_ERROR_NETWORK_CONNECT_HOST;

        } else if ((excp instanceof SocketException
                    || (cause != null && cause instanceof SocketException))
                && !(excp instanceof ConnectException || cause instanceof ConnectException)) {
            // ConnectException is a SocketException subclass, so it is excluded here and falls
            // through to 606 below; other socket failures give 602.
            return RESULT_ERROR_NETWORK_SOCKET;

        } else if (excp instanceof SocketTimeoutException
                    || (cause != null && cause instanceof SocketTimeoutException)) {
            return RESULT_ERROR_NETWORK_SOCKET_TIMEOUT;

        } else if (excp instanceof ConnectTimeoutException
                    || (cause != null && cause instanceof ConnectTimeoutException)) {
            return RESULT_ERROR_NETWORK_CONNECT_TIMEOUT;

        } else if (excp instanceof NoHttpResponseException
                || (cause != null && cause instanceof NoHttpResponseException)) {
            return RESULT_ERROR_NETWORK_NO_RESPONSE;

        } else if (excp instanceof ConnectException
                || (cause != null && cause instanceof ConnectException)) {
            return RESULT_ERROR_NETWORK_CONNECT;

        } else if (excp instanceof CompressException
                || (cause != null && cause instanceof CompressException)) {
            return RESULT_ERROR_COMPRESS;

        } else if (excp instanceof SSLException
                || (cause != null && cause instanceof SSLException)) {
            return RESULT_ERROR_NETWORK_SSLEXCEPTION;

        } else if (excp instanceof IOException
                    || (cause != null && cause instanceof IOException)) {
            // UnknownHostException, FileNotFoundException, the socket and timeout types,
            // NoHttpResponseException and SSLException are all IOException subclasses, so their
            // branches must stay above this one or they would collapse into 699.
            if (onNoneSpaceIOException(excp)) {
                // Disk-full is recognised by text, e.g. an IOException reading No space left on
                // device gives 7, while any other I/O failure is traced and returned as 699.
                return RESULT_ERROR_DISK_FULL;
            }

            V5TraceEx.INSTANCE.traceException("parseResultCode 699 a", excp);
            return RESULT_ERROR_NETWORK; //未分解的网络异常

        } else if (excp instanceof NoneDataRuntimrException
                    || (cause != null && cause instanceof NoneDataRuntimrException)) {
            return RESULT_ERROR_NONE_DATA;

        } else if (excp instanceof ServerRuntimeException
                    || (cause != null && cause instanceof ServerRuntimeException)) {
            return RESULT_ERROR_SERVER;

        } else if (excp instanceof BusinessException
                    || (cause != null && cause instanceof BusinessException)) {

            BusinessException bizException = null;
            if (excp instanceof BusinessException) {
                bizException = (BusinessException) excp;
            } else if (cause != null && cause instanceof BusinessException) {
                bizException = (BusinessException) cause;
            }

            if (bizException != null) {
                // The business code passes through unchanged; -2 and 2 are additionally traced
                // because they carry no specific reason.
                int resultCode = bizException.getResultCode();
                if (resultCode == RESULT_ERROR_BIZ
                        || resultCode == RESULT_ERROR) {
                    V5TraceEx.INSTANCE.traceException(
                            "parseResultCode -2 a:" + resultCode, excp);
                }
                return resultCode;
            } else {
                String resultString = "parseResultCode -2 b";
                V5TraceEx.INSTANCE.traceException(resultString, excp);
                return RESULT_ERROR_BIZ;
            }

        } else if (excp instanceof JSONException
                    || (cause != null && cause instanceof JSONException)) {
            V5TraceEx.INSTANCE.traceException(
                    "parseResultCode JSON_FORMAT_ERROR", excp);
            return RESULT_ERROR_JSON_FORMAT_ERROR;

        } else if (excp instanceof PowerLevelException
                    || (cause != null && cause instanceof PowerLevelException)) {
            return RESULT_ERROR_CLIENT_POWER_LEVEL;

        } else if (excp instanceof ClientDbException
                    || (cause != null && cause instanceof ClientDbException)) {
            return RESULT_ERROR_CLIENT_WRITE_DB;

        } else if (excp instanceof NullPointerException
                    || (cause != null && cause instanceof NullPointerException)) {
            // NullPointerException is traced and reported as the generic error 2, not the -2
            // fallback.
            V5TraceEx.INSTANCE.traceException(
                    "NullPointerException", excp);
            return RESULT_ERROR;
            
        } else {

            // Everything unmatched, including plain RuntimeExceptions, is traced and reported as
            // -2.
            V5TraceEx.INSTANCE.traceException("parseResultCode -2 else", excp);
            return RESULT_ERROR_BIZ;
        }
    }

    public static boolean onNoneSpaceIOException(Exception excp) {
        // Matches on toString, which for a Throwable includes the class name and message, so
        // either phrase anywhere in it counts; the test is case-sensitive.
        String exception = excp.toString();
        return (exception.contains("enough space")
                    || exception.contains("No space left on device"));
    }

    public static boolean isAuthError(int resultCode) {
        return (resultCode == RESULT_ERROR_AUTHORIZATION);
    }

    public static boolean isPhotoBusinessError(int resultCode) {
        // Eight upload codes count as business errors; 11000 (unknown), 11001 (type), 11009
        // (space) and 11010 (album limit) do not.
        return ((resultCode == RESULT_ERROR_PHOTOAPI_UPLOAD_PARAM_ERROR)
                    || (resultCode == RESULT_ERROR_PHOTOAPI_UPLOAD_LOCALCHECKFILE_ERROR)
                    || (resultCode == RESULT_ERROR_PHOTOAPI_UPLOAD_IO_ERROR)
                    || (resultCode == RESULT_ERROR_PHOTOAPI_UPLOAD_NETDISK_ERROR)
                    || (resultCode == RESULT_ERROR_PHOTOAPI_UPLOAD_NETDISK_CALLBACK_ERROR)
                    || (resultCode == RESULT_ERROR_PHOTOAPI_UPLOAD_INNER_EXCEPTION)
                    || (resultCode == RESULT_ERROR_PHOTOAPI_UPLOAD_CHECKSUM_ERROR) 
                    || (resultCode == RESULT_ERROR_PHOTOAPI_UPLOAD_TOKEN_ERROR));
    }

    public static boolean isResultBizErr(int resultCode) {
        // Accepts any code from 400 to 499 inclusive, e.g. 403 and 407 yield true and 500 yields
        // false.
        return (resultCode >= RESULT_ERROR_HTTP_400
                    && resultCode < RESULT_ERROR_HTTP_500);
    }

    public static boolean isResultNetErr(int resultCode) {
        // True for 699, 6, or 601 to 607 inclusive; e.g. 603 yields true while 608 and 600 yield
        // false.
        return ((resultCode == RESULT_ERROR_NETWORK)
                || (resultCode == RESULT_ERROR_NETWORK_UNKNOWN_HOST)
                || (resultCode >= RESULT_ERROR_NETWORK_CONNECT_HOST 
                        && resultCode <= RESULT_ERROR_NETWORK_SSLEXCEPTION));
    }
}
