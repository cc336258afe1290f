/*
 * Uploads one zipped MMS to the backup endpoint as a multipart request that holds the message JSON
 * and its file, and keeps a running byte count of what it queued. backup validates the entity
 * before building the request, so bad input fails without any network call.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.task.backup;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCode;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.exception.ValidateErrorException;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.util.StringUtils;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleMmsUploader implements ResultCode {
    private static final String TAG = "MMSUpload";
    
    private static final int RESULT_EMPTY_PARAMETER = 9;
    
    private Context mContext = null;
    
    private String uploadUrl = "";
    
    protected HttpRequestMachine httpMachine;
    
    /**
     * Running total of bytes added across every backup call on this instance; it is never reset.
     */
    private long flow = 0;

    public SingleMmsUploader(HttpRequestMachine httpMachine) {
        mContext = ContextUtil.getContext();
        this.httpMachine = httpMachine;
    }
    
    private void prepareBackup() {
        uploadUrl = "backup";
    }

    /**
     * Returns true only when the reply parses and its result is 0. A nonzero code or an
     * unparseable reply gives false, while validation failures and IOException propagate to the
     * caller.
     */
    public boolean backup(RequestMmsEntity entity) throws IOException  {
        try {
            prepareBackup();
            validateMmsInfo(entity);
            Charset charset = Charset.forName("UTF-8");
            MultipartEntity multiEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, charset);
            // The JSON part is encoded with the platform default charset, not the UTF-8 given for
            // the multipart entity.
            byte[] jsonBytes = entity.toJson().toString().getBytes(Charset.defaultCharset().name());
            multiEntity.addPart("json", new ByteArrayBody(jsonBytes, "json"));
            // flow grows before the request is sent, so rejected or failed uploads still add to
            // it.
            flow += jsonBytes.length;
            File file = new File(entity.getTmpFilepath());
            multiEntity.addPart("file", new FileBody(file, file.getName(), "application/octet-stream", "UTF-8"));
            // File.length() is 0 for a missing file, so in that case only the JSON size is
            // counted.
            flow += file.length();
            LenovoId lenovoId = LcpConfigHub.init().getLenovoId();
            BizURIRoller roller = new BizURIRoller(LDSUtil.getMmsServer(), uploadUrl, lenovoId,
                    "sync-service.example");
            String respStr = httpMachine.postForText(roller, multiEntity);
            JSONObject result = new JSONObject(respStr);
            final int BACKUP_SUCCESS_CODE = 0;
            int resultCode = result.optInt("result");
            if (resultCode == BACKUP_SUCCESS_CODE) {
                return true;
            }
        } catch (JSONException e) {
            LogUtil.e(e);
        }
        return false;
    }
    
    public long getFlow() {
    	return flow;
    }
    
    /**
     * Rejects an empty address, a zero date or an empty temp path with code 9; this runtime
     * exception escapes backup uncaught.
     */
    private void validateMmsInfo(RequestMmsEntity entity) {
        if(StringUtils.isEmpty(entity.getAddress())) {
            throw new ValidateErrorException(RESULT_EMPTY_PARAMETER, "address is empty");
        }
        if(entity.getDate() == 0) {
            throw new ValidateErrorException(RESULT_EMPTY_PARAMETER, "date is 0");
        }
        if(StringUtils.isEmpty(entity.getTmpFilepath())) {
            throw new ValidateErrorException(RESULT_EMPTY_PARAMETER, "tmpFIlepath is empty");
        }
    }
}
