/*
 * Supplies what a multi-threaded upload of one COS object needs for each part: a request hook
 * carrying range, part number, commit flag and upload id, the target URI, and a response check.
 * Part numbers, and which offset is the last, come from the shared WriteOdometer. The upload id
 * and callback data come from the CosObject.
 */
package com.lenovo.leos.cloud.lcp.file.pilot2;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.httpclient.CombineURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HostURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.TaskAssistant;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.WriteOdometer;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

class CosWriteTaskAssistant implements TaskAssistant {
    private final Connector connector;
    private final CosObject cosObject;
    /**
     * Volatile so that hooks built later on other threads see a value set here; each hook keeps
     * the value that was current when it was built.
     */
    private volatile String contentType;
    private final WriteOdometer uploadOdometer;

    public CosWriteTaskAssistant(Connector connector, CosObject cosObject, WriteOdometer uploadOdometer) {
        this.cosObject = cosObject;
        this.connector = connector;
        this.uploadOdometer = uploadOdometer;
    }

    @Override
    public HttpRequestMachine.RequestIntercepter requestIntercepter(long rangeStart, long length) {
        int partNumber = uploadOdometer.partNumber(rangeStart);
        // Only the part that starts at the odometer's last offset is marked as commit, which turns
        // on the callback headers in its hook.
        boolean commit = uploadOdometer.isLastOffset(rangeStart);
        CosRequestIntercepterForWrite requestIntercepter = new CosRequestIntercepterForWrite(connector, partNumber, rangeStart, length);
        requestIntercepter.setContentType(contentType);
        requestIntercepter.setCommit(commit);
        requestIntercepter.setUploadId(cosObject.getUploadId());
        return requestIntercepter;
    }

    @Override
    public URIRoller requestURIRoller() {
        URIRoller uriRoller;
        String toServerData = cosObject.getAppServerCallbackData();
        String query="";
        // Callback data is appended as a raw query string after a '?'; with no data the path is
        // used bare.
        if(!TextUtils.isEmpty(toServerData)){
            query= "?"+toServerData;
        }
        String location = cosObject.getPartWriteLocation();
        try {
            URL url = new URL(location);
            String path= url.getPath();
            path=path+query;
            // Only the path of the part write location is kept; the host comes from a roller over
            // LDSUtil.getNetDiskServer3().
            uriRoller = new CombineURIRoller(new HostURIRoller(LDSUtil.getNetDiskServer3()), path);
        } catch (MalformedURLException e) {
            LogUtil.e(e);
            // A location that is not a valid URL is used as given, with the callback query still
            // combined onto it.
            uriRoller = new CombineURIRoller(new URIRoller.DefaultURIRoller(location), query);
        }
        return uriRoller;
    }

    @Override
    public void verifyResponse(Object response) throws IOException {
        try {
            // Any response is accepted; this only fails if turning the response into text throws.
            LogUtil.d(String.valueOf(response));
        } catch (Exception e) {
            throw new IOException("Cos response is not JSON, check if network setting issue.");
        }
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
