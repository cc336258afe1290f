/*
 * Answers the SmsManage queries from the cloud copy of the messages over the shared
 * HttpRequestMachine. querySms and querySmsSize both post a request built by SmsUtil to the
 * nearsmslist path. They parse the reply as an SmsRestoreResponse and read either the messages or
 * the total count from it. The plain conversation query fetches the phone list with a GET.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsRestorePhoneListResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.IOException;
import java.util.List;

public class SmsRestoreManageImpl implements SmsManage{
	/**
	 * Set once by the constructor and used for every request.
	 */
	private HttpRequestMachine httpMachine;
	private Context context = ContextUtil.getContext();
	
	public SmsRestoreManageImpl(HttpRequestMachine httpMachine) {
		this.httpMachine = httpMachine;
	}

	/** The older form; the cloud queries need no context. */
	public SmsRestoreManageImpl(android.content.Context context, HttpRequestMachine httpMachine) {
		this(httpMachine);
	}
	
    @Override
    public List<Sms> querySms(Long starttime, Long endtime, String kewords, int index, int count)
            throws IOException {
        String request = SmsUtil.buildNearSmsListReq(starttime, endtime, kewords, index, count);
        return getSmsRestoreResp(request).getAllSms();
    }

    /**
     * An IOException from the post goes straight to the caller; no retry is made here.
     */
    private SmsRestoreResponse getSmsRestoreResp(String reqStr) throws IOException {
        BizURIRoller uriRoller = SmsUtil.getSmsURIRoller("pcs/v3/nearsmslist");
        String rspStr = httpMachine.postForText(uriRoller, SmsUtil.getBytes(reqStr));
        return new SmsRestoreResponse(rspStr);
    }

    @Override
    public int querySmsSize(Long starttime, Long endtime, String kewords) throws IOException {
        // Sends index 0 and count 0 and reads only the total count from the reply.
        String reqStr = SmsUtil.buildNearSmsListReq(starttime, endtime, kewords, 0, 0);
        return getSmsRestoreResp(reqStr).getAllCount();
    }

    @Override
    public List<SmsConversation> queryConversation(int index, int count) throws IOException {
        // index and count are not used; the request carries no paging.
        BizURIRoller uriRoller = SmsUtil.getSmsURIRoller("pcs/v3/phonelist");
        String rspStr = httpMachine.getForText(uriRoller);
        return new SmsRestorePhoneListResponse(rspStr).getAllSms();
    }

	@Override
	public List<SmsConversation> queryConversation(Long startTime, Long endTime, int offset,
			int limit) throws IOException {
		return null;
	}

	@Override
	public int querySmsColumn() {
		return 0;
	}

}
