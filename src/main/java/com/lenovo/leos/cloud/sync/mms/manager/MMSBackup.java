/*
 * Uploads one MMS backup entry to the server as a multipart POST made of the entity's JSON and its
 * temporary zip file. backup validates the entity, records the backup flag and time in settings,
 * builds the two-part body, posts it with connection and socket timeouts of 120000, and reads the
 * result field of the JSON reply. The byte counts of both parts are added to flow, which getFlow
 * reports.
 */
package com.lenovo.leos.cloud.sync.mms.manager;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.mms.exception.ValidateErrorException;
import com.lenovo.leos.cloud.sync.mms.protocol.RequestMmsEntity;
import com.lenovo.leos.cloud.sync.mms.util.ResultCode;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.util.StringUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Date;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONObject;

public class MMSBackup implements ResultCode {

    private static final String TAG = "MMSUpload";

    private Context context = null;

    private String uploadUrl = "";

    private static final int RETRY_TIMES = 6;

    private long flow = 0;

    public MMSBackup(Context context){
        this.context = context;
    }

    private void prepareBackup(){
        uploadUrl = "backup?gzip=false";
    }

    public boolean backup(RequestMmsEntity rme) throws Exception{

        prepareBackup();

        // Validation runs before any setting is written, so an entity without an address, a date
        // or a file path throws ValidateErrorException with code 9 and leaves settings untouched.
        validateMmsInfo(rme);

        // These keys are written before the upload, so they are set even when the server later
        // rejects it; MmsMetadataManagerImpl reads them to count newer messages.
        SettingTools.saveBoolean(context, "CHECK__MMS_BACKED", true);
        SettingTools.saveLong(context, "CHECK_MMS_LAST_BACKED_TIME", new Date().getTime());

        Charset charset = Charset.forName("UTF-8");
        MultipartEntity multipartEntity = new MultipartEntity(
                HttpMultipartMode.BROWSER_COMPATIBLE, null, charset);

        byte[] rmeByte = rme.toJson().toString().getBytes();
        ByteArrayBody bab = new ByteArrayBody(rmeByte, "json");
        multipartEntity.addPart("json", bab);
        // flow adds up request bytes across every backup call on this instance, and nothing here
        // resets it.
        flow += rmeByte.length;

        File zipFile = new File(rme.getTmpFilepath());
        FileBody fileBody = new FileBody(zipFile, zipFile.getName(),
                "application/octet-stream", "UTF-8");
        multipartEntity.addPart("file", fileBody);
        flow += zipFile.length();

        boolean success = false;

        HttpURIMaker uriMaker = Utility.getMmsURIMaker(context, uploadUrl);
        uriMaker.setConnectionTimeout(120000);
        uriMaker.setSoTimeout(120000);
        String respString = BaseNetWorker.doPost(context, uriMaker, multipartEntity);

        JSONObject json = new JSONObject(respString);

        // optInt gives 0 when result is missing or not numeric, so a reply without a result field
        // counts as success.
        int result = json.optInt("result");
        if (result == 0) {
            success = true;

        } else {
            Log.d(TAG, "upload mms failed, retry " + RETRY_TIMES + " times failed");
            success = false;
        }

        return success;
    }

    public long getFlow() {
        return flow;
    }

    private void validateMmsInfo(RequestMmsEntity rme) {
        if (StringUtils.isEmpty(rme.getAddress())) {
            throw new ValidateErrorException(9, "address is empty");
        }

        if (rme.getDate() == 0) {
            throw new ValidateErrorException(9, "date is 0");
        }

        if (StringUtils.isEmpty(rme.getTmpFilepath())) {
            throw new ValidateErrorException(9, "tmpFIlepath is empty");
        }
    }

}
