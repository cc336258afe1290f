package com.lenovo.leos.cloud.lcp.common.util.resultCode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.ClientDbException;
import com.lenovo.leos.cloud.lcp.common.exception.NoneEnoughSpaceException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus403Exception;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus50XException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultCodeUtilTest {

    @Test
    public void exceptionsMapToTheCodesTheTasksReport() {
        assertEquals(ResultCode.RESULT_CANCEL, ResultCodeUtil.parseResultCode(new UserCancelException()));
        assertEquals(ResultCode.RESULT_ERROR_AUTHORIZATION,
                ResultCodeUtil.parseResultCode(new AuthenticationException("Not login.")));
        assertEquals(ResultCode.RESULT_ERROR_BIZ, ResultCodeUtil.parseResultCode(new BusinessException("bad answer")));
        assertEquals(25, ResultCodeUtil.parseResultCode(new BusinessException("imageSize <= 0", 25)));
        // the direct cause counts as much as the exception itself
        assertEquals(ResultCode.RESULT_ERROR_CLIENT_WRITE_DB,
                ResultCodeUtil.parseResultCode(new RuntimeException(new ClientDbException("insert failed"))));
        assertEquals(ResultCode.RESULT_ERROR_DISK_FULL,
                ResultCodeUtil.parseResultCode(new NoneEnoughSpaceException("SDCard is full:")));
        assertEquals(ResultCode.RESULT_ERROR_DISK_FULL,
                ResultCodeUtil.parseResultCode(new IOException("write failed: No space left on device")));
        assertEquals(ResultCode.RESULT_ERROR_NETWORK, ResultCodeUtil.parseResultCode(new IOException("reset")));
        assertEquals(ResultCode.RESULT_ERROR_NETWORK_SOCKET_TIMEOUT,
                ResultCodeUtil.parseResultCode(new SocketTimeoutException()));
        assertEquals(503, ResultCodeUtil.parseResultCode(new HttpStatus50XException("busy", 503)));
        assertEquals(ResultCode.RESULT_ERROR_NO_SPACE, ResultCodeUtil.parseResultCode(new HttpStatus403Exception("quota")));

        assertTrue(ResultCodeUtil.isResultNetErr(ResultCode.RESULT_ERROR_NETWORK_SOCKET_TIMEOUT));
        assertFalse(ResultCodeUtil.isResultNetErr(503));
        assertTrue(ResultCodeUtil.isResultBizErr(404));
    }

    @Test
    public void refusedConnectionIsAConnectError() {
        assertEquals(ResultCode.RESULT_ERROR_NETWORK_CONNECT,
                ResultCodeUtil.parseResultCode(new ConnectException("Connection refused")));
        assertEquals(ResultCode.RESULT_ERROR_NETWORK_CONNECT,
                ResultCodeUtil.parseResultCode(new IOException(new ConnectException("Connection refused"))));
    }
}
