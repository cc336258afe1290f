/*
 * Helper the multi-thread executor calls for each upload part. requestIntercepter builds the
 * headers for a part from its offset and length. requestURIRoller builds the target URL from the
 * object's part write location plus its app server callback data. verifyResponse turns the
 * server's JSON reply into either success or a BusinessException. Part numbers and the commit flag
 * come from the shared WriteOdometer, so only the request at the last offset commits the upload.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.pilot;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.file.pilot2.CosObject;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.TaskAssistant;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.WriteOdometer;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import org.json.JSONException;
import org.json.JSONObject;

class CosWriteTaskAssistantV5 implements TaskAssistant {

	private static final String TAG = "CosWriteTaskAssistantV5";

	private final CosObject cosObject;

	/**
	 * volatile so that a content type set before the writes start is seen by the executor threads
	 * that call requestIntercepter.
	 */
	private volatile String contentType;

	private final WriteOdometer uploadOdometer;

	public CosWriteTaskAssistantV5(CosObject cosObject,
			WriteOdometer uploadOdometer) {
		this.cosObject = cosObject;
		this.uploadOdometer = uploadOdometer;
	}

	@Override
	public HttpRequestMachine.RequestIntercepter requestIntercepter(long offset, long length) {
		// The odometer maps the byte offset to its part number and decides whether this offset is
		// the last, which marks the commit request.
		int partNumber = uploadOdometer.partNumber(offset);
		boolean commit = uploadOdometer.isLastOffset(offset);
		CosRequestIntercepterForWriteV5 request = new CosRequestIntercepterForWriteV5(
				partNumber, offset, length);
		request.setContentType(contentType);
		request.setCommit(commit);
		return request;
	}

	@Override
	public URIRoller requestURIRoller() {
		String callBackData = cosObject.getAppServerCallbackData();
		TextUtils.isEmpty(callBackData);
		String url = cosObject.getPartWriteLocation();
		// The callback data is joined with "&" when the location already has a query, else with
		// "?". For example, "up?k=1" with "d=2" becomes "up?k=1&d=2".
		if(url.contains("?")){
			url = url + "&" + callBackData;
		}else{
			url = url + "?" + callBackData;
		}
		LogUtil.w("CosWriteTaskAssistantV5 dddd", url);
		return getURIRoller(url);
	}

	/**
	 * Each call builds a new roller holding the single path, the current account id from
	 * LcpConfigHub and the fixed photo host.
	 */
	private static synchronized BizURIRoller getURIRoller(String path){
		return new BizURIRoller(new String[] { path }, "",
				LcpConfigHub.init().getLenovoId(), "photo.cloud.lps.lenovo.com");
	}
	
	@Override
	public void verifyResponse(Object resp) throws BusinessException,
			JSONException {
		String text = String.valueOf(resp);
		try {
			LogUtil.d(TAG, "verifyResponse:" + text);
			JSONObject jsonObject = new JSONObject(text);
			// Unlike makeCosObject, a missing errcode makes getString throw JSONException, which
			// is recorded and rethrown rather than mapped to a code.
			if (!jsonObject.getBoolean("result")) {
				String code = jsonObject.getString("errcode");
				String msg = "verifyResponse error:" + code + ","
						+ jsonObject.optString("errmsg");
				LogUtil.w(TAG, msg);
				throw new BusinessException(msg, getWriteErrorCode(code));
			}
		} catch (JSONException e) {
			V5TraceEx.INSTANCE.traceDebugPhotoApiResponse("verifyResponse:" + text);
			throw e;
		}
	}

	/**
	 * Known photo API codes map to 11001 through 11011, for example "USERSPACE_NO_ENOUGH" to
	 * 11009; any other code maps to 11000.
	 */
	private static int getWriteErrorCode(String code) {
		if ("PHOTOAPI_TYPE_ERROR".equals(code)) {
			return 11001;
		}
		if ("PHOTOAPI_PARAM_ERROR".equals(code)) {
			return 11002;
		}
		if ("PHOTOAPI_LOCALCHECKFILE_ERROR".equals(code)) {
			return 11003;
		}
		if ("PHOTOAPI_IO_ERROR".equals(code)) {
			return 11004;
		}
		if ("PHOTOAPI_NETDISK_ERROR".equals(code)) {
			return 11005;
		}
		if ("PHOTOAPI_NETDISK_CALLBACK_ERROR".equals(code)) {
			return 11006;
		}
		if ("PHOTOAPI_INNER_EXCEPTION".equals(code)) {
			return 11007;
		}
		if ("PHOTOAPI_CHECKSUM_ERROR".equals(code)) {
			return 11008;
		}
		if ("USERSPACE_NO_ENOUGH".equals(code)) {
			return 11009;
		}
		if ("PHOTOAPI_ALBUM_NUM_EXCEED_MAXIMUM_LIMIT".equals(code)) {
			return 11010;
		}
		if ("PHOTOAPI_TOKEN_ERROR".equals(code)) {
			return 11011;
		}
		
		return 11000;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
}
