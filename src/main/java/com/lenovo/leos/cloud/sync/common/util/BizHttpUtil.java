/*
 * Wraps HttpRequestMachine calls for a URIRoller and returns the reply as text. With useGzip, a
 * posted string is compressed with GzipUtil first, and the reply bytes go to GzipUtil.ungzipString
 * without any check of their encoding. Without it, HttpRequestMachine handles the text in both
 * directions.
 */
package com.lenovo.leos.cloud.sync.common.util;

import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.util.GzipUtil;

import java.io.IOException;

public class BizHttpUtil {

    public static String postForText(boolean useGzip, URIRoller URIRoller, String sendData) throws IOException {
        if (useGzip) {
            byte[] reqGzipBytes = GzipUtil.gzip(sendData);
            HttpRequestMachine httpRequestMachine = new HttpRequestMachine();
            byte[] respGzipBytes = httpRequestMachine.postForBytes(URIRoller, reqGzipBytes);
            String ret = GzipUtil.ungzipString(respGzipBytes);
            return ret;
        } else {
            return new HttpRequestMachine().postForText(URIRoller, sendData);
        }
    }

    public static String getForText(boolean useGzip, URIRoller URIRoller) throws IOException {
        if (useGzip) {
            HttpRequestMachine httpRequestMachine = new HttpRequestMachine();
            // A GET has no body, so in the gzip case only the reply is decompressed.
            byte[] respGzipBytes = httpRequestMachine.getForBytes(URIRoller);
            return GzipUtil.ungzipString(respGzipBytes);
        } else {
            return new HttpRequestMachine().getForText(URIRoller);
        }
    }

}
