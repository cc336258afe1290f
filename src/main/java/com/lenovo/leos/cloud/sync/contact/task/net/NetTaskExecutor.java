/*
 * Base for contact-cloud network tasks that share one request flow. execute builds an HttpURIMaker
 * from the subclass's business URL and the sid and rid, and has the subclass send it through
 * executeHttpMaker. It then routes the response by status: a 200 goes to processResponse, a 401
 * becomes STAuthorizationException, and any other code logs the body and throws ServiceException,
 * while a null response ends the call quietly. Cancellation uses the OnCancelListenner callbacks:
 * setHttpRequest stores the request, and cancel sets the flag and aborts that request.
 */
package com.lenovo.leos.cloud.sync.contact.task.net;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.Utility;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;

public abstract class NetTaskExecutor implements BaseNetWorker.OnCancelListenner{
    private static final String TAG = "NetTaskExecutor";
    /**
     * Shared chunk size for subclasses that copy streams in pieces.
     */
    protected static final int NET_BUFFER_SIZE = 4 * 1024;
    protected static final int RETRY_TIMES = 3;
    protected Context context;

    /**
     * Set by cancel; subclasses poll it through isCanceled between units of work.
     */
    protected boolean isCanceled;
    /**
     * Request currently in flight, held so cancel can abort it; it is null until setHttpRequest is
     * called.
     */
    private HttpRequestBase request = null;
    
    public NetTaskExecutor(Context context) {
        this.context = context;
    }

    protected String getRid() {
        return "contact.cloud.lps.lenovo.com";
    }

    protected String getSid() {
        return "rpim001";
    }

    protected abstract String getBizUrl();

    protected abstract HttpResponse executeHttpMaker(HttpURIMaker maker) throws Exception;

    protected abstract void processResponse(HttpResponse response) throws Exception;
    
    @Override
    public boolean isCanceled() {
        return isCanceled;
    }

    public void execute() throws Exception {
        String backupUrl = getBizUrl();
        // A fresh maker is built on each call, so a changed business URL takes effect on the next
        // execute.
        HttpURIMaker maker = new HttpURIMaker(context, backupUrl, this.getSid(), this.getRid(), true);
        HttpResponse response;
        try {
            response = executeHttpMaker(maker);
            // A null response skips all processing without error; PhotoStreamUploader returns one
            // when nothing is queued.
            if (response != null) {
                StatusLine status = response.getStatusLine();
                int respCode = status.getStatusCode();
                if (respCode == HttpStatus.SC_OK) {
                    processResponse(response);
                } else if (respCode == HttpStatus.SC_UNAUTHORIZED){
                    throw new STAuthorizationException();
                } else {
                    // The body is read only for the debug log, and the thrown ServiceException
                    // carries none of it.
                    String html = EntityUtils.toString(response.getEntity());
                    Log.d(TAG, ""+html);
                    throw new ServiceException();
                }
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            // The IOException is rethrown after the connection check, offline or not, so the
            // caller sees the failure and decides whether to run it again.
            waitCheckConnection();
            throw e;
        }
    }

    /**
     * Returns whether the network is up, checking a second time after a 500 ms pause if the first
     * check fails. An interruption during the pause is logged, and the second check still runs.
     */
    public boolean waitCheckConnection() {
        boolean retVal = Utility.isNetworkConnected(context);

        if (!retVal) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            retVal = Utility.isNetworkConnected(context);
        }

        return retVal;
    }
    
    @Override
    public void cancel() {
        try {
            // The flag is set before aborting, so work that polls isCanceled stops even when no
            // request is registered or abort throws.
            isCanceled = true;
            if(request != null){
                request.abort();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setHttpRequest(HttpRequestBase request) {
        this.request = request;
    }

}
