/*
 * Runs a photo upload in two steps. createObject calls the "v5/upload/init" endpoint, reads the
 * upload URL from the reply and wraps it in a CosObjectV5. writeObject then hands the input pipe
 * to the shared MultiTaskExecutor together with a CosWriteTaskAssistantV5, which sends the content
 * in parts to that URL. A WriteOdometer tracks the written ranges and is created here when the
 * caller passes none. Error replies from the server become BusinessException with numeric codes.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.pilot;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.MultiTaskExecutor;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.ThreadTask;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.WriteOdometer;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.InputPipe;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.PhotoUtils;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CosOperatorV5 {
	private static final String TAG = "CosOperatorV5";

	/**
	 * Default of one write thread; parts and part segments are both 1 MB.
	 */
	static final int WRITE_THEAD_COUNT = 1;
	static final long PART_LENGTH = 1024*1024;  // 1MB
    static final long PART_SEGMENT_LENGTH = 1024*1024;  // 1M
	
	private int writeThreadCount = WRITE_THEAD_COUNT; 

		
	private MultiTaskExecutor multiTaskExecutor = MultiTaskExecutor.getInstance();

	CosOperatorV5() {
	}

	CosObjectV5 createObject() throws IOException, BusinessException, JSONException{
		HttpRequestMachine request = new HttpRequestMachine();
		// The interceptor is set only for the init request and is cleared again once the text is
		// read.
		CosRequestIntercepterV5 intercepter = new CosRequestIntercepterV5();
		URIRoller uriRoller = makeCreateObjectURIRoller();		
		request.setRequestIntercepter(intercepter);
		String cosObjectInfo = request.getForText(uriRoller);
		request.setRequestIntercepter(null);		
		return makeCosObject(cosObjectInfo);
	}

	private CosObjectV5 makeCosObject(String cosObjectInfo) throws BusinessException, JSONException {
		LogUtil.d(TAG, "makeCosObject:" + cosObjectInfo);
		try {
			JSONObject jsonObject = new JSONObject(cosObjectInfo);
			CosObjectV5 cosObject = new CosObjectV5();
			cosObject.setCreateTime(System.currentTimeMillis());
			// getBoolean throws JSONException when "result" is missing or not a boolean. The catch
			// below records the raw reply and rethrows.
			if (!jsonObject.getBoolean("result")) {
				String code = jsonObject.optString("errcode");
				String msg = "ret error:" + code + "," + jsonObject.optString("errmsg");
				LogUtil.w(TAG, msg);
				throw new BusinessException(msg, getWriteErrorCode(code));
			}
			// The upload URL sits under data.uploadUrl and becomes the object's location.
			String location = jsonObject.getJSONObject("data").getString("uploadUrl");
			cosObject.setLocation(location);
			return cosObject;
		} catch (JSONException e) {
			V5TraceEx.INSTANCE.traceDebugPhotoApiResponse("makeCosObject:" + cosObjectInfo);
			throw e;
		}
	}

	/**
	 * "PHOTOAPI_INNER_EXCEPTION" maps to 11102; any other code, including an empty one, maps to
	 * 11101.
	 */
	private static int getWriteErrorCode(String code){
		if("PHOTOAPI_INNER_EXCEPTION".equals(code)){
			return 11102;
		}
		return 11101;
	}
	
	public List<ThreadTask> writeObject(InputPipe inputPipe, CosObjectV5 cosObject,WriteOdometer writeOdometer)throws BusinessException{
        long contentLength = inputPipe.contentLength();
        // A zero or negative length is rejected with code 25 before any odometer or task is
        // created.
        if(contentLength <= 0){
            throw new BusinessException("inputPipe  contentLength() must >0",25);
        }
        if(writeOdometer == null){
            // An odometer the caller passes in is used as is; otherwise a new one is built from
            // the object and the content length.
            writeOdometer = newOdometer(cosObject,inputPipe,contentLength);
        }
		CosWriteTaskAssistantV5 assistant = new CosWriteTaskAssistantV5(cosObject, writeOdometer);
		assistant.setContentType(inputPipe.contentType());
		return multiTaskExecutor.writeObject(inputPipe, assistant, writeOdometer);
	}

	private WriteOdometer newOdometer(Serializable odometerSupport,InputPipe inputPipe,long contentLength){
		// The CosObjectV5 serves as the odometer's serializable support, with 1 MB parts and
		// segments.
		WriteOdometer writeOdometer = WriteOdometer.newInstance(odometerSupport, writeThreadCount, contentLength, PART_LENGTH, PART_SEGMENT_LENGTH);
		return writeOdometer;
	}

	private URIRoller makeCreateObjectURIRoller() {
		return PhotoUtils.getURIRoller("v5/upload/init");
	}

}
