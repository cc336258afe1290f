/*
 * Implements LcgDisk over a remote JSON API through OkHttpFacade. Each operation builds query
 * params or a JSON body, makes a blocking request, and turns the reply's "result" and "errcode"
 * fields into an LcgFarBool, an LcgFile, or a list parsed by LcgFileImpl.Companion. Uploads run in
 * two phases: the backupInit endpoint returns an upload URL for the file's hash, then the bytes go
 * through OkHttpUpload (files, with the URL saved per path by UploadDaoImpl) or a raw stream POST.
 * Each transfer call shares one ProgressEvent: 0–10 covers preparation and 10–100 follows the
 * transfer fraction. Most methods log and return failure or null instead of throwing; the sync
 * transfer methods rethrow.
 */
package com.syteza.filemanager.sync.impl;

import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.syteza.filemanager.sync.LcgDisk;
import com.syteza.filemanager.sync.LcgFile;
import com.syteza.filemanager.sync.inter.LcgFar;
import com.syteza.filemanager.sync.inter.LcgFarBool;
import com.syteza.filemanager.sync.inter.LcgFileType;
import com.syteza.filemanager.sync.inter.LcpIProgressEvent;
import com.syteza.filemanager.sync.utils.ConflictStrategy;
import com.syteza.filemanager.sync.utils.FileUtils;
import com.syteza.filemanager.sync.vo.ProgressEvent;
import com.syteza.net.OkHttpFacade;
import com.syteza.net.db.UploadDaoImpl;
import com.syteza.net.model.HttpProgress;
import com.syteza.net.model.HttpResponse;
import com.syteza.net.request.PostRequest;
import com.syteza.net.request.base.ProgressRequestBody;
import com.syteza.net.request.base.StreamRequestBody;
import com.syteza.net.request.callback.AbsCallback;
import com.syteza.net.server.OkHttpBlockDownload;
import com.syteza.net.server.OkHttpUpload;
import com.syteza.net.server.download.DownloadListener;
import com.syteza.net.server.upload.UploadListener;
import com.syteza.net.server.upload.UploadTaskDispatcher;
import com.syteza.net.utils.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares no instance fields of its own; totalSize and usedSize, written by refresh, are
 * inherited from LcgDisk.
 */
public class LcgDiskImpl extends LcgDisk {

    public static final String TAG = "LcgDiskImpl";

    /**
     * Always throws, so callers must never call mount on this implementation.
     */
    @Override
    public LcgDisk mount(String accessToken) {
        throw new RuntimeException("not support");
    }

    @Override
    public void refresh() {
        // Reads storage info and updates the quota fields only when the reply's "code" is 0 and
        // data.profile exists. Any failure, including a non-zero code turned into an exception, is
        // only logged, so the previous totals stay in place.
        try {
            String strResponse = OkHttpFacade.<String>get("https://pimapi.example/userspaceapi/storage/info").executeWithStrResponse();
            JSONObject object = new JSONObject(strResponse);
            int code = object.getInt("code");
            if (code != 0) {
                throw new Exception(object.getString("message"));
            }
            if(object.has("data")){
                JSONObject data = object.getJSONObject("data");
                JSONObject profile = data.optJSONObject("profile");
                if(profile != null){
                    // Both numbers are parsed before either field is assigned. A missing or
                    // non-numeric value throws NumberFormatException, which leaves totalSize and
                    // usedSize unchanged together rather than half updated.
                    long totalSize = Long.parseLong(profile.optString("totalSize"));
                    long usedSize = Long.parseLong(profile.optString("usedSize"));
                    this.totalSize = totalSize;
                    this.usedSize = usedSize;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "refresh " + e);
        }

    }

    @Override
    public void unMount() {
        throw new RuntimeException("not support");
    }

    @Override
    public LcgFile fetchRoot() {
        // Returns a new default LcgFileImpl each time; makeFolder and fetchSubFiles fall back to
        // it when no parent directory is given.
        return new LcgFileImpl();
    }

    @Override
    public LcgFile fetchFile(String fileId) {
        // Looks up one file by ID. The "data" object is handed to parseFromJson as text; a false
        // result or any exception yields null, so callers must check for null.
        try {
            String strResponse = OkHttpFacade
                    .<String>get("https://pimapi.example/clouddiskapi/v1/fileDetail")
                    .params("id", fileId)
                    .executeWithStrResponse();
            JSONObject object = new JSONObject(strResponse);
            // optBoolean yields false when "result" is missing, so a reply without it is treated
            // as a failure.
            boolean result = object.optBoolean("result");
            String errcode = object.optString("errcode");
            if (result) {
                String info = object.optString("data");
                return LcgFileImpl.Companion.parseFromJson(info);
            } else {
                LogUtil.e(TAG, "fetchFile errorCode " + errcode);
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "fetchFile " + e);
        }
        return null;
    }

    @Override
    public LcgFarBool batchDelete(LcgFile... lcgFiles) {
        // An empty or null array returns a default LcgFarBool without making a request.
        if (lcgFiles == null || lcgFiles.length == 0) {
            return new LcgFarBool();
        }
        JSONArray fileIds = new JSONArray();
        // All files must share the first file's isDeleted flag, because one request goes either to
        // the recycle-bin delete endpoint or to the normal delete endpoint. For example,
        // [a(isDeleted=false), b(isDeleted=true)] throws at b before anything is sent; the throw
        // is outside the try, so the caller receives it.
        boolean recycle = lcgFiles[0].isDeleted();
        for (LcgFile lcgFile : lcgFiles) {
            if (recycle != lcgFile.isDeleted()) {
                throw new RuntimeException("cannot batchDelete files both recycle and normal at same time");
            }
            fileIds.put(lcgFile.getFileId());
        }
        try {

            // The body is a bare JSON array of file IDs, and LcgFarBool.parse interprets the
            // reply.
            String strResponse = OkHttpFacade
                    .<String>post("https://pimapi.example"
                            + (recycle ? "/clouddiskapi/v1/fileDeleteFromRecycle" : "/clouddiskapi/v1/fileDelete"))
                    .upJson(fileIds)
                    .executeWithStrResponse();
            LogUtil.d(TAG, "batchDelete strResponse " + strResponse);
            return LcgFarBool.parse(strResponse);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "batchDelete " + e);
            return new LcgFarBool();
        }
    }

    @Override
    public LcgFarBool batchRecovery(LcgFile... lcgFiles) {
        if (lcgFiles == null || lcgFiles.length == 0) {
            return new LcgFarBool();
        }
        JSONArray fileIds = new JSONArray();
        for (LcgFile lcgFile : lcgFiles) {
            fileIds.put(lcgFile.getFileId());
        }
        try {
            String strResponse = OkHttpFacade
                    .<String>post("https://pimapi.example/clouddiskapi/v1/fileRecovery")
                    .upJson(fileIds)
                    .executeWithStrResponse();
            LogUtil.d(TAG, "batchRecovery strResponse " + strResponse);
            return LcgFarBool.parse(strResponse);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "batchRecovery " + e);
            return new LcgFarBool();
        }
    }


    @Override
    public LcgFarBool batchCopy(String targetDirectoryId, LcgFile... lcgFile) {
        // Copy and move share one request and differ only in the deleteOriginal flag passed here
        // (false) and in batchMove (true).
        return batchMoveOrCopy(false, targetDirectoryId, lcgFile);
    }

    @Override
    public LcgFarBool batchMove(String targetDirectoryId, LcgFile... lcgFile) {
        return batchMoveOrCopy(true, targetDirectoryId, lcgFile);
    }

    @Override
    public LcgFarBool pasteCheck(LcgFile targetDirFile, Collection<LcgFile> newSameNameFiles, LcgFile... lcgFiles) {
        // Asks the server to check a paste of lcgFiles into targetDirFile before it is done. The
        // returned LcgFarBool carries only success and errcode; the file entries from the reply's
        // "data" array are appended to the caller's newSameNameFiles collection. A null
        // targetDirFile causes an exception inside the try, which yields a default LcgFarBool.
        if (lcgFiles == null || lcgFiles.length == 0) {
            return new LcgFarBool();
        }
        try {
            JSONObject object = new JSONObject();
            object.put("targetDirectoryId", targetDirFile.getFileId());
            JSONArray fileIds = new JSONArray();
            object.put("fileIds", fileIds);
            for (LcgFile lcgFile : lcgFiles) {
                fileIds.put(lcgFile.getFileId());
            }

            String strResponse = OkHttpFacade
                    .<String>post("https://pimapi.example/clouddiskapi/v1/filePasteCheck")
                    .upJson(object)
                    .executeWithStrResponse();

            JSONObject retObj = new JSONObject(strResponse);

            // Built by hand rather than with LcgFarBool.parse, so the same reply can also be read
            // for its "data" array.
            LcgFarBool returnValue = new LcgFarBool();

            boolean result = retObj.optBoolean("result");
            String errorCode = retObj.optString("errcode");

            returnValue.setSuccess(result);
            returnValue.setErrCode(errorCode);

            // Entries are collected only on success and only when the caller passed a collection.
            // A null collection means the data is ignored.
            if (result && newSameNameFiles != null) {
                //data 可能为空

                JSONArray jArray = retObj.optJSONArray("data");
                if (jArray != null) {
                    int size = jArray.length();
                    for (int i = 0; i < size; i++) {
                        // Each array element is handed to parseFromJson as text. The parsed file
                        // is added even if parsing returned null, because no null check is made
                        // here.
                        String fileStrInfo = jArray.getString(i);
                        LcgFileImpl file = LcgFileImpl.Companion.parseFromJson(fileStrInfo);
                        newSameNameFiles.add(file);
                    }
                }
            }

            return returnValue;

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "pasteCheck " + e);
            return new LcgFarBool();
        }
    }


    /**
     * Sends {targetDirectoryId, deleteOriginal, pasteFiles:[{fileId, conflictStrategy}]}. No
     * files, or an empty target ID, returns a default LcgFarBool without a request.
     */
    private LcgFarBool batchMoveOrCopy(boolean deleteOriginal, String targetDirectoryId, LcgFile... lcgFile) {
        if (lcgFile == null || lcgFile.length == 0 || TextUtils.isEmpty(targetDirectoryId)) {

            return new LcgFarBool();
        }
        try {
            JSONObject object = new JSONObject();
            object.put("targetDirectoryId", targetDirectoryId);
            object.put("deleteOriginal", deleteOriginal);
            JSONArray pasteFiles = new JSONArray();
            object.put("pasteFiles", pasteFiles);
            for (LcgFile file : lcgFile) {
                JSONObject pasteFile = new JSONObject();
                pasteFile.put("fileId", file.getFileId());
                // The strategy is sent as its enum ordinal, for example the first ConflictStrategy
                // constant as 0. Reordering the enum therefore changes what the server receives.
                pasteFile.put("conflictStrategy", file.getStrategy().ordinal());
                pasteFiles.put(pasteFile);
            }
            String strResponse = OkHttpFacade
                    .<String>post("https://pimapi.example/clouddiskapi/v1/filePaste")
                    .upJson(object)
                    .executeWithStrResponse();
            LogUtil.d(TAG, "batchCopy   response " + strResponse);

            return LcgFarBool.parse(strResponse);
        } catch (Exception e) {
            e.printStackTrace();
            return new LcgFarBool();
        }
    }

    @Override
    public LcgFile fetchPath(String absolutePath) {
        // Resolves an absolute path to a file through the query endpoint, using the same success,
        // error and null handling as fetchFile.
        try {
            LogUtil.d(TAG, "fetchPath start");
            JSONObject object = new JSONObject();
            object.put("absolutePath", absolutePath);

            String strResponse = OkHttpFacade
                    .<String>post("https://pimapi.example/clouddiskapi/v1/fileQuery")
                    .upJson(object)
                    .executeWithStrResponse();
            JSONObject jsonObject = new JSONObject(strResponse);
            boolean result = jsonObject.optBoolean("result");
            String error = jsonObject.optString("errcode");
            if (result) {
                String info = jsonObject.optString("data");
                return LcgFileImpl.Companion.parseFromJson(info);
            } else {
                LogUtil.e(TAG, "fetchPath error " + error);
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "fetchPath " + e);
        }
        return null;
    }


    @Override
    public LcgFarBool makeFolder(String relativePath, LcgFile rootFile) {
        // Starts from rootFile, or from fetchRoot when it is null, and creates each "/"-separated
        // segment under the directory created before it. For "a/b", "a" is made under the root,
        // then "b" under the new "a".
        LcgFar result = rootFile;
        if (TextUtils.isEmpty(relativePath)) {
            return new LcgFarBool();
        }

        // split drops trailing empty strings, so "a/b/" gives two segments. A leading or doubled
        // slash ("/a", "a//b") yields an empty segment, and makeSubFolder throws a
        // RuntimeException for it.
        String[] subFileNames = relativePath.split("/");
        if (rootFile == null) {
            rootFile = fetchRoot();
            result = rootFile;
        }
        for (String subName : subFileNames) {
            if (!subName.contains("/")) {
                LcgFarBool subResult = makeSubFolder(subName, rootFile);
                // A successful LcgFile result becomes the parent of the next segment. A success
                // that is not an LcgFile leaves the parent unchanged.
                if (subResult.isSuccess() && subResult instanceof LcgFile) {
                    rootFile = ((LcgFile) subResult);
                    result = rootFile;
                } else if (!subResult.isSuccess()) {
                    // The first failure stops the walk and returns that failure. Segments created
                    // before it stay on the server.
                    return subResult;
                }
            }
        }
        return rootFile.isRootFile() ? new LcgDiskImpl() : (LcgFarBool) result;
    }

    private LcgFarBool makeSubFolder(String fileName, LcgFile rootFile) {

        // These checks sit outside the try, so invalid input throws to the caller. Input is
        // invalid when the parent is null, the parent is not a DIRECTORY, or the name is empty or
        // contains "/".
        if (rootFile == null) {
            throw new RuntimeException("makeSubFolder rootFile cannot be null");
        } else if (rootFile.getFileType() != LcgFileType.DIRECTORY) {
            throw new RuntimeException("makeSubFolder fileName " + fileName + " path "
                    + rootFile.getAbsolutePath() + " is not directory");
        } else if (fileName == null || fileName.length() <= 0 || fileName.contains("/")) {
            throw new RuntimeException("makeSubFolder param " + fileName + " cannot be null or contains /");
        }

        try {

            JSONObject object = new JSONObject();
            object.put("parentDirectoryId", rootFile.getFileId());
            object.put("directoryName", fileName);

            // Creates one directory by parent ID and name. On success the new directory's data is
            // parsed into the returned LcgFile; a server failure returns a failed LcgFarBool
            // carrying the errcode.
            String strResponse = OkHttpFacade
                    .<String>post("https://pimapi.example/clouddiskapi/v1/directory")
                    .upJson(object)
                    .executeWithStrResponse();
            JSONObject retObj = new JSONObject(strResponse);

            String errorCode = retObj.optString("errcode");
            boolean result = retObj.optBoolean("result", false);
            if (result) {
                // getString throws when "data" is missing. The catch below then reports a generic
                // failure with no error code.
                String fileStrInfo = retObj.getString("data");
                return LcgFileImpl.Companion.parseFromJson(fileStrInfo);
            } else {
                LcgFarBool lcgFarBool = new LcgFarBool();
                lcgFarBool.setSuccess(false);
                lcgFarBool.setErrCode(errorCode);
                return lcgFarBool;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "makeSubFolder " + e);
            LcgFarBool lcgFarBool = new LcgFarBool();
            lcgFarBool.setSuccess(false);
            return lcgFarBool;
        }
    }

    @Override
    public List<LcgFile> fetchSubFiles(LcgFile lcgFile) {
        // A null argument lists the root. A non-directory throws before any request is made.
        if (lcgFile == null) {
            lcgFile = fetchRoot();
        }
        if (lcgFile.getFileType() != LcgFileType.DIRECTORY) {
            throw new RuntimeException("listChildren fileName $name path $absolutePath is not directory");
        }

        String strResponse;
        try {
            // Only the IOException from the request is caught, and it yields null. The raw reply
            // and the parent ID are passed to parseHttpJson, so its errors reach the caller.
            strResponse = OkHttpFacade
                    .<String>get("https://pimapi.example/clouddiskapi/v1/directory")
                    .params("id", lcgFile.getFileId())
                    .executeWithStrResponse();
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.e(TAG, "fetchSubFiles " + e);
            return null;
        }
        return LcgFileImpl.Companion.parseHttpJson(strResponse, lcgFile.getFileId());

    }

    @Override
    public List<LcgFile> fetchRecycleFiles() {
        try {
            // Unlike fetchSubFiles, this returns an empty list rather than null on a false result
            // or any exception. Callers can iterate the result without a null check.
            String strResponse = OkHttpFacade
                    .<String>get("https://pimapi.example/clouddiskapi/v1/queryRecycleInfo")
                    .executeWithStrResponse();
            JSONObject object = new JSONObject(strResponse);
            if (object.optBoolean("result", false)) {
                return LcgFileImpl.Companion.parseHttpJson(strResponse);
            } else {
                LogUtil.e(TAG, "errorCode " + object.optString("errcode"));
                return Collections.emptyList();
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "fetchRecycleFiles " + e);
            return Collections.emptyList();
        }

    }


    @Override
    public LcgFarBool rename(String newName, LcgFile target) {
        // A null, empty or slash-containing name is logged and ignored without a request.
        // target.getName() is still called in the log line, so target must be non-null even then.
        if (newName == null || newName.length() <= 0 || newName.contains("/")) {
            LogUtil.e(TAG, "rename " + target.getName() + " to " + newName + " ignored");
            return new LcgFarBool();
        }
        try {
            JSONObject object = new JSONObject();
            object.put("fileId", target.getFileId());
            object.put("newFileName", newName);
            String strResponse = OkHttpFacade
                    .<String>post("https://pimapi.example/clouddiskapi/v1/fileRename")
                    .upJson(object)
                    .executeWithStrResponse();
            return LcgFarBool.parse(strResponse);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "rename " + e);
            return new LcgFarBool();
        }
    }


    /**
     * 上传文件sourceFile到文件夹upTarget中，params参数中要放入 “subDirectoryPath”
     *
     * @param sourceFile
     * @param upTarget
     * @param params
     * 获取上传地址非常耗时,需在子线程进行
     */
    @Override
    public LcgFarBool syncUploadFile(String sourceFile, LcgFile upTarget, Map params, LcpIProgressEvent cb) throws Throwable {
        // Validates the local file and reports progress 0. It then reuses the saved upload URL for
        // this path when allowed, otherwise fetches a new one (hashing the file, which reports up
        // to 10). It uploads and maps the transfer fraction onto 10–100, and finally reads the
        // server's JSON verdict from the finished HttpProgress.
        LogUtil.d(TAG, " syncUploadFile, start sourceFile : " + sourceFile);
        Log.e("devtest", "syncUploadFile");
        File originFile = new File(sourceFile);
        LcgFarBool lcgFarBool = new LcgFarBool();

        // A missing path or a directory fails before any progress event or network call.
        if (!originFile.exists() || originFile.isDirectory()) {
            lcgFarBool.setSuccess(false);
            lcgFarBool.setErrCode("FILE_NOT_EXIST_OR_IS_DIRECTORY");
            LogUtil.w(TAG, "FILE_NOT_EXIST_OR_IS_DIRECTORY");
            return lcgFarBool;
        }

        // This one event object is mutated and re-sent for every notification of the call;
        // totalSize stays fixed at the file length.
        ProgressEvent progressEvent = new ProgressEvent();
        progressEvent.totalSize = originFile.length();
        notifyProgress(0, 0, progressEvent, cb);


        boolean sameUrl;
        HttpProgress progress;
        String uploadUrl;
        long fetchUploadUrlTime;
        progress = UploadDaoImpl.getInstance().get(originFile.getPath());
        // A saved record is reused only if it has a URL and its status is not 5, the value treated
        // as a finished upload below. A finished record always leads to a fresh URL.
        if (null != progress && !TextUtils.isEmpty(progress.url) && progress.status != 5) {
            uploadUrl = progress.url;
            // extra2 is read as the millisecond time at which the saved URL was fetched.
            fetchUploadUrlTime = (long) progress.extra2;
            LogUtil.d(TAG, " syncUploadFile, uploadUrl-is-effective, uploadUrl : " + uploadUrl
                    + ", fetchUploadUrlTime : " + fetchUploadUrlTime);
            long timeCurrent1 = System.currentTimeMillis();
            // 上传地址 15 天内有效
            boolean isEffective = ((timeCurrent1 - fetchUploadUrlTime) < 1296000L * 1000L);
            // Passed to the dispatcher as isUrlEffective: true only when the saved URL is reused
            // unchanged.
            sameUrl = isEffective;
            if (!isEffective) {
                uploadUrl = fetchUploadUrl(originFile, upTarget, params, progressEvent, cb);
                fetchUploadUrlTime = System.currentTimeMillis();
                LogUtil.d(TAG, " syncUploadFile, uploadUrl-lose-efficacy, uploadUrl : " + uploadUrl
                        + ", fetchUploadUrlTime : " + fetchUploadUrlTime);
            }

        } else {
            uploadUrl = fetchUploadUrl(originFile, upTarget, params, progressEvent, cb);
            fetchUploadUrlTime = System.currentTimeMillis();
            LogUtil.d(TAG, " syncUploadFile, uploadUrl-regain, uploadUrl : " + uploadUrl
                    + ", fetchUploadUrlTime : " + fetchUploadUrlTime);
            sameUrl = false;
        }
        Log.e("devtest", "syncUploadFile2");

        notifyProgress(10, 0, progressEvent, cb);
        // "true" is the sentinel fetchUploadUrl returns when the server reports fastBackuped.
        // notifyProgressSmoothly runs on this thread, so this return comes only after its
        // animation finishes.
        if (uploadUrl.equals("true")) {
            //文件已经上传过了，直接当作上传成功，
            notifyProgressSmoothly(10, progressEvent.totalSize, progressEvent, cb);
            lcgFarBool.setSuccess(true);
            LogUtil.w(TAG, " syncUploadFile, uploadUrl-is-true, this file has been backed.");
            return lcgFarBool;
        }

        // Any other non-URL string is an error code, such as "FILE_NOT_UPLOADING_URL" or the
        // server's errcode, and is returned as errCode. An empty errcode also ends up here.
        if (!uploadUrl.startsWith("http")) {
            //获取上传地址 未成功获取到，直接返回错误
            lcgFarBool.setSuccess(false);
            lcgFarBool.setErrCode(uploadUrl);
            LogUtil.w(TAG, " syncUploadFile, uploadUrl-not-start-with-http, break.");
            return lcgFarBool;
        }

        try {
            // Keyed by the file path, the same key used for the UploadDaoImpl lookup above, and
            // given the URL's fetch time.
            UploadTaskDispatcher uploadTask = OkHttpUpload.request(originFile.getPath(),
                    uploadUrl, fetchUploadUrlTime, originFile);

            // start returns the final HttpProgress that the rest of the method inspects.
            HttpProgress httpProgress = uploadTask.save().isUrlEffective(sameUrl).register(new UploadListener<File>(originFile.getPath()) {
                @Override
                public void onProgress(HttpProgress progress) {
                    // The fraction (0–1) is scaled into the 10–100 band; for example, 0.5 gives 45
                    // + 10 = 55.
                    int progressInt = (int) (progress.fraction * 90);
                    notifyProgress(progressInt + 10, progress.currentSize,
                            progressEvent, cb);
                }
            }).start();

            // Status 5 only means the transfer completed. Success still depends on the server
            // reply stored in extra1: a missing reply, a false "result" or unparsable JSON counts
            // as failure.
            if (httpProgress.status == 5) {
                lcgFarBool.setSuccess(true);
                String extra1 = null;
                if (null != httpProgress.extra1) {
                    extra1 = httpProgress.extra1.toString();
                }
                if (extra1 != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(extra1);
                        String errCode = jsonObject.optString("errcode");
                        lcgFarBool.setErrCode(errCode);
                        if (jsonObject.optBoolean("result", false)) {
                            notifyProgress(100, progressEvent.totalSize, progressEvent, cb);
                            lcgFarBool.setSuccess(true);
                        } else {
                            lcgFarBool.setSuccess(false);
                            if (errCode.equals("FILE_CHECKSUM_ERROR") || errCode.equals("URL_EXPIRED")) {
                                uploadTask.remove();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        lcgFarBool.setSuccess(false);
                        lcgFarBool.setErrCode("FILE_RESPONSE_JSON_EX");
                    }

                } else {
                    lcgFarBool.setSuccess(false);
                }

            } else {
                String extra1 = null;
                if (null != httpProgress.extra1) {
                    extra1 = httpProgress.extra1.toString();
                }
                lcgFarBool.setSuccess(false);
                // String.valueOf turns a null exception into the text "null", so errCode is never
                // null on this path.
                lcgFarBool.setErrCode(String.valueOf(httpProgress.exception));
                if (extra1 != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(extra1);
                        String errCode = jsonObject.optString("errcode");
                        // 这2种情况删除上传记录，继续上传的时候，要重新获取上传地址
                        if (errCode.equals("FILE_CHECKSUM_ERROR") || errCode.equals("URL_EXPIRED")) {
                            uploadTask.remove();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return lcgFarBool;

        } catch (Exception e) {
            e.printStackTrace();
            // The result object is marked failed, but the exception is rethrown, so the caller
            // receives the exception rather than this object.
            lcgFarBool.setSuccess(false);
            lcgFarBool.setErrCode("FILE_UPLOADING_IO");
            throw e;
        }

    }

    @Override
    public LcgFarBool syncUploadFile(String fileName, InputStream inputStream, LcgFile upTarget, Map params, LcpIProgressEvent cb) throws Throwable {
        // Uploads from a stream without resume support or hashing. The caller must supply
        // fileChecksum, fileHash and fileCrc in params; lastUpdateTime defaults to the current
        // time.
        LcgFarBool lcgFarBool = new LcgFarBool();

        try {
            ProgressEvent progressEvent = new ProgressEvent();

            // The upload size and Content-Length come from available(), so the stream must report
            // its full remaining size there.
            progressEvent.totalSize = inputStream.available();
            LogUtil.w(TAG, "syncUploadFile with inputStream totalSize "
                    + progressEvent.totalSize);

            notifyProgress(0, 0, progressEvent, cb);
            Object fileChecksum = params.get("fileChecksum");
            Object fileHash;
            // Each missing parameter returns at once with only errCode set and no request sent.
            if (fileChecksum == null) {
                lcgFarBool.setErrCode("FILE_MD5_NEED");
                return lcgFarBool;
            }

            fileHash = params.get("fileHash");

            if (fileHash == null) {
                lcgFarBool.setErrCode("FILE_HASH_NEED");
                return lcgFarBool;
            }
            Object fileCrc = params.get("fileCrc");

            if (fileCrc == null) {
                lcgFarBool.setErrCode("FILE_CRC_NEED");
                return lcgFarBool;
            }
            Object lastUpdateTime = params.get("lastUpdateTime");
            if (lastUpdateTime == null) {
                lastUpdateTime = System.currentTimeMillis();
            }

            // params is forwarded as well, so it must contain "subDirectoryPath"; otherwise a
            // RuntimeException escapes, because only IOException is caught here.
            String uploadUrl = fetchUploadUrl(fileName, progressEvent.totalSize,
                    fileHash.toString(), lastUpdateTime.toString(), upTarget, params);

            notifyProgress(10, 0, progressEvent, cb);
            // Unlike the file variant, the fast-backup case jumps straight to 100 without the
            // animated steps.
            if (uploadUrl.equals("true")) {
                //文件已经上传过了，直接当作上传成功，
                notifyProgress(100, progressEvent.totalSize, progressEvent, cb);
                lcgFarBool.setSuccess(true);
                LogUtil.w(TAG, "syncUploadFile with inputStream, this file has been backed. ");
                return lcgFarBool;
            }

            if (!uploadUrl.startsWith("http")) {
                //获取上传地址 未成功获取到，直接返回错误
                lcgFarBool.setSuccess(false);
                lcgFarBool.setErrCode(uploadUrl);
                LogUtil.w(TAG, "syncUploadFile with inputStream, uploadUrl is not start with 'http', uploadUrl == " + uploadUrl);

                return lcgFarBool;
            }

            PostRequest postRequest = OkHttpFacade.post(uploadUrl);
            // CRC and checksum travel as request headers, while the hash was sent earlier to
            // backupInit.
            PostRequest request = postRequest.headers("X-Lenovows-File-CRC", fileCrc.toString())
                    .headers("X-Lenovows-File-Checksum", fileChecksum.toString());

            StreamRequestBody streamRequestBody = new StreamRequestBody(null, inputStream);
            // The length is set explicitly from totalSize, because the stream body cannot
            // determine it itself.
            streamRequestBody.setContentLength(progressEvent.totalSize);
            Response response = (request.upRequestBody(streamRequestBody)
                    .uploadInterceptor(new ProgressRequestBody.UploadInterceptor() {
                        @Override
                        public void uploadProgress(HttpProgress httpProgress) {
                            LogUtil.d(TAG, " syncUploadFile inputStream progress : " + httpProgress.toString());
                            int progress = (int) (httpProgress.fraction * 90);
                            notifyProgress(progress + 10, httpProgress.currentSize,
                                    progressEvent, cb);
                        }
                    })).execute();
            // A non-2xx reply stores the HTTP status as errCode (for example "403"). A 2xx reply
            // succeeds only when its JSON "result" is true.
            if (response.isSuccessful()) {
                String body = null;
                if (response.body() != null) {
                    body = response.body().string();
                }
                if (body != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        String errCode = jsonObject.optString("errcode");
                        lcgFarBool.setErrCode(errCode);
                        if (jsonObject.optBoolean("result", false)) {
                            notifyProgress(100, progressEvent.totalSize, progressEvent, cb);
                            lcgFarBool.setSuccess(true);

                        } else {
                            lcgFarBool.setSuccess(false);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        lcgFarBool.setSuccess(false);
                        lcgFarBool.setErrCode("FILE_RESPONSE_JSON_EX");
                    }

                } else {
                    lcgFarBool.setSuccess(false);
                }

            } else {
                lcgFarBool.setSuccess(false);
                lcgFarBool.setErrCode(String.valueOf(response.code()));
            }
            return lcgFarBool;

        } catch (IOException e) {
            // Only IOException is marked and rethrown here; JSON problems with the reply are
            // handled above as failures.
            e.printStackTrace();
            lcgFarBool.setSuccess(false);
            lcgFarBool.setErrCode("FILE_UPLOADING_IO");
            throw e;
        }

    }

    private void notifyProgress(int progress, long current, ProgressEvent progressEvent, LcpIProgressEvent cb) {
        // The same event object is updated and passed on each time, so a listener that keeps the
        // reference sees later values. A null cb is allowed.
        progressEvent.currentSize = current;
        progressEvent.progress = progress;
        if (cb != null) {
            cb.onEvent(progressEvent);
        }
    }


    /**
     * 完全是模拟UI效果，告诉用户读条还在向前走
     */
    private void notifyProgressSmoothly(final int startProgress, final long current, final ProgressEvent progressEvent, LcpIProgressEvent cb) {
        // Adds 11 every 500 ms, capped at 100, and runs directly on the calling thread. From 10 it
        // reports 21, 32, …, 98 and then 100: nine steps, about 4.5 seconds. An interrupt is
        // swallowed and the loop continues.
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                int progress = startProgress;
                while (progress < 100) {
                    try {
                        Thread.sleep(500);
                        progress += 11;
                        if (progress > 100) {
                            progress = 100;
                        }
                        notifyProgress(progress, current, progressEvent, cb);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        task.run();
    }

    /**
     * params 必须包含 subDirectoryPath
     *
     * @return Url或则 当作上传成功返回的"true" 或则 非以http开头的错误码
     */
    private String fetchUploadUrl(String fileName, long length, String md5,
                                  String modifiedTime, LcgFile upTarget, Map params)
            throws IOException, JSONException {

        // This check sits outside the try, so a missing "subDirectoryPath" throws without being
        // logged here.
        if (params == null || !params.containsKey("subDirectoryPath")) {
            throw new RuntimeException("params ex must and subDirectoryPath");
        }

        try {
            LcgFileType fileType = FileUtils.getTypeFromPath(fileName);

            JSONObject object = new JSONObject();
            object.put("baseDirectoryId", upTarget.getFileId());
            object.put("fileName", fileName);
            // Types whose ordinal is at or after FILE's are sent as 99, earlier ones as their own
            // ordinal. The enum order of LcgFileType is therefore part of the request format.
            object.put("fileType", fileType.ordinal() >= LcgFileType.FILE.ordinal() ? 99 : fileType.ordinal());
            object.put("subDirectoryPath", params.get("subDirectoryPath"));
            object.put("fileLastModifyTime", modifiedTime);
            object.put("fileHash", md5);
            object.put("fileSize", length);
            object.put("conflictStrategy", upTarget.getStrategy().ordinal());

            String strResponse = OkHttpFacade
                    .<String>post("https://pimapi.example/clouddiskapi/v3/backupInit")
                    .upJson(object)
                    .executeWithStrResponse();

            JSONObject retObj = new JSONObject(strResponse);
            // Returns "true" when result is true and data.fastBackuped is set. With result true
            // and data present, it returns data.uploadUrl (or "FILE_NOT_UPLOADING_URL"). In every
            // other case it returns the errcode, which may be empty.
            String errorCode = retObj.optString("errcode", "");
            boolean result = retObj.optBoolean("result", false);
            if (result) {

                JSONObject data = retObj.optJSONObject("data");
                if (data != null && data.optBoolean("fastBackuped", false)) {
                    return "true";
                } else if (data != null) {
                    errorCode = data.optString("uploadUrl", "FILE_NOT_UPLOADING_URL");
                }
            }
            return errorCode;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d(TAG, "fetchUploadUrl backupInit e : " + e.getMessage());
            // Exceptions are logged and rethrown, so syncUploadFile's catch handles them.
            throw e;
        }

    }

    /**
     * params 必须包含 subDirectoryPath
     * url非常耗时,需在子线程进行
     *
     * @return Url或则 当作上传成功返回的"true" 或则 非以http开头的错误码
     */
    private String fetchUploadUrl(File originFile, LcgFile upTarget,
                                  Map params, ProgressEvent progressEvent,
                                  LcpIProgressEvent cb) throws IOException, JSONException {
        // Computes a hex SHA-256 of the file, although the parameter it feeds is named md5. It
        // then calls backupInit with the file name, length, hash and lastModified time as text.
        String fileHash;
        // 1024 * 10 * 1024 is 10,485,760 bytes. Larger files are hashed here in 81,920-byte chunks
        // so hashing can report progress; smaller ones go through IOUtils.calcFileSha256 after a
        // single progress of 5.
        if (originFile.length() > 1024 * 10 * 1024) {
            long startSystemTime = System.currentTimeMillis();
            long fileSize = originFile.length();
            long readSize = 0;
            try {
                byte[] buf = new byte[81920];

                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                FileInputStream input = new FileInputStream(originFile);
                int len;
                while ((len = input.read(buf)) != -1) {
                    digest.update(buf, 0, len);
                    readSize += len;
                    if (fileSize > 0) {
                        // Maps bytes read onto 0–10; a 20 MiB file after 10 MiB gives 5. An event
                        // fires only when the value rises, not on every chunk.
                        int progress = (int) (readSize * 10.0f / fileSize);
                        if (progress > progressEvent.progress) {
                            notifyProgress(progress, 0, progressEvent, cb);
                        }
                    }
                }
                input.close();
                byte[] digests = digest.digest();
                fileHash = new String(IOUtils.encodeHex(digests));
            } catch (NoSuchAlgorithmException | IOException e) {
                e.printStackTrace();
                LogUtil.d(TAG, " fetchUploadUrl e : " + e.getMessage());
                // A hashing failure sends an empty hash to backupInit instead of aborting the
                // upload.
                fileHash = "";
            }
            LogUtil.d(TAG, "calcFileMD5 " + originFile + " cost "
                    + (System.currentTimeMillis() - startSystemTime));

        } else {
            notifyProgress(5, 0, progressEvent, cb);
            fileHash = IOUtils.calcFileSha256(originFile);
        }
        notifyProgress(10, 0, progressEvent, cb);
        return fetchUploadUrl(originFile.getName(), originFile.length(),
                fileHash,
                String.valueOf(originFile.lastModified()),
                upTarget, params);
    }


    @Override
    public LcgFarBool syncDownFile(LcgFile down, String targetPath, Map params, LcpIProgressEvent cb) throws Throwable {
        // Reports 0, resolves a name clash at targetPath with the file's own strategy, reports 10,
        // then downloads. The transfer fraction is mapped onto 10–100 as in the upload.
        ProgressEvent event = new ProgressEvent();
        event.totalSize = down.getSize();
        notifyProgress(0, 0, event, cb);
        File targetFile = new File(targetPath);

        LcgFarBool lcgFarBool = new LcgFarBool();
        File localFile = fixTargetFileWithConflictStrategy(targetFile, down.getStrategy());
        notifyProgress(10, 0, event, cb);

        // A null local file means the target exists and the strategy is SKIP. The call then fails
        // with "FILE_SKIP" without downloading.
        if (localFile == null) {
            lcgFarBool.setSuccess(false);
            lcgFarBool.setErrCode("FILE_SKIP");
            return lcgFarBool;
        }

        try {
            String url = down.getDownloadUrl();
            // The download is written to the resolved file's folder and name, which may differ
            // from targetPath after a RENAME. Status 5 is treated as success.
            HttpProgress httpProgress = OkHttpBlockDownload.request(url, OkHttpFacade.get(url))
                    .folder(localFile.getParent())
                    .fileName(localFile.getName())
                    .save()
                    .register(new DownloadListener(url) {
                        @Override
                        public void onProgress(HttpProgress progress) {
                            int progressInt = (int) (progress.fraction * 90);
                            notifyProgress(progressInt + 10, progress.currentSize,
                                    event, cb);
                        }
                    }).start();
            if (httpProgress.status == 5) {
                lcgFarBool.setSuccess(true);
            } else {
                lcgFarBool.setSuccess(false);
                lcgFarBool.setErrCode("FILE_DOWNLOAD_FAILED");
            }
            return lcgFarBool;

        } catch (Exception e) {
            e.printStackTrace();
            // The result is marked failed, but the exception is rethrown to the caller.
            lcgFarBool.setSuccess(false);
            lcgFarBool.setErrCode("FILE_DOWNLOAD_IO");
            throw e;
        }
    }


    @Override
    public List<LcgFile> search(String fileName, LcgFile lcgFile) {
        // lcgFile must be a non-null directory, otherwise this throws. The result is null on a
        // false result, a missing "data" array or any exception; entries that parse to null are
        // dropped.
        if (lcgFile.getFileType() != LcgFileType.DIRECTORY) {
            throw new RuntimeException("find filter "
                    + fileName + " cannot  in file");
        }
        try {
            JSONObject object = new JSONObject();
            object.put("fileName", fileName);
            object.put("baseDirectoryId", lcgFile.getFileId());
            String strResponse = OkHttpFacade
                    .<String>post("https://pimapi.example/clouddiskapi/v1/fileSearch")
                    .upJson(object)
                    .executeWithStrResponse();
            JSONObject jsonObject = new JSONObject(strResponse);
            boolean result = jsonObject.optBoolean("result");
            String error = jsonObject.optString("errcode");
            if (result) {
                JSONArray jsonArray = jsonObject.optJSONArray("data");
                if (null != jsonArray) {
                    ArrayList<LcgFile> searchResultList = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        LcgFileImpl fileRecord = LcgFileImpl.Companion.parseFromJson(jsonArray.getString(i));
                        if (null != fileRecord) {
                            searchResultList.add(fileRecord);
                        }
                    }
                    return searchResultList;
                }

            } else {
                LogUtil.d(TAG, "find response error " + error);
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d(TAG, "search " + e);
        }
        return null;
    }

    @Override
    public void search(String fileName, LcgFile lcgFile, LcpIProgressEvent cb) {

        // Asynchronous variant of search. cb can be called several times with the same event: once
        // per parsed file in convertResponse, once after parsing, once in onSuccess, and again in
        // onFinish. Listeners must tolerate repeated notifications.
        if (lcgFile.getFileType() != LcgFileType.DIRECTORY) {
            throw new RuntimeException("find filter "
                    + fileName + " cannot  in file");
        }
        JSONObject object = new JSONObject();
        try {
            object.put("fileName", fileName);
            object.put("baseDirectoryId", lcgFile.getFileId());
            OkHttpFacade.<ArrayList<LcgFile>>post("https://pimapi.example/clouddiskapi/v1/fileSearch")
                    .upJson(object)
                    .execute(new AbsCallback<ArrayList<LcgFile>>() {

                        // One event object per request, shared by all of the callback methods
                        // below.
                        final ProgressEvent event = new ProgressEvent();

                        @Override
                        public void onFinish() {
                            if (null != cb) {
                                cb.onEvent(event);
                            }
                        }

                        @Override
                        public void onSuccess(HttpResponse<ArrayList<LcgFile>> response) {
                            if (null != response && null != response.body()) {
                                event.lcgFiles = response.body();
                                if (null != cb) {
                                    cb.onEvent(event);
                                }
                            }

                        }

                        @Override
                        public ArrayList<LcgFile> convertResponse(Response response) {
                            ArrayList<LcgFile> fileArrayList = new ArrayList<>();
                            if (null != response && response.isSuccessful() && null != response.body()) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response.body().string());
                                    boolean result = jsonObject.optBoolean("result");
                                    if (result) {
                                        JSONArray jsonArray = jsonObject.optJSONArray("data");
                                        if (null != jsonArray) {
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                LcgFileImpl file = LcgFileImpl.Companion.parseFromJson(jsonArray.getString(i));
                                                if (null != file) {
                                                    fileArrayList.add(file);
                                                    // lcgFiles refers to the list still being filled, so
                                                    // a receiver sees it grow as later entries are
                                                    // added.
                                                    event.lcgFiles = fileArrayList;
                                                    if (null != cb) {
                                                        cb.onEvent(event);
                                                    }
                                                }
                                            }
                                        }

                                    } else {
                                        LogUtil.d(TAG, "find response");
                                    }
                                    if (null != cb) {
                                        cb.onEvent(event);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // An empty list is returned on any failure, and it becomes the
                            // response body seen by onSuccess.
                            return fileArrayList;
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private File fixTargetFileWithConflictStrategy(File target, ConflictStrategy strategy) {
        // A target that does not exist is returned unchanged whatever the strategy. Otherwise,
        // SKIP gives null, RENAME gives FileUtils.rename's file, and every other strategy
        // overwrites the same path. A null strategy makes the switch throw NullPointerException.
        if (!target.exists()) {
            return target;
        }

        switch (strategy) {
            case SKIP:
                return null;
            case RENAME:
                return FileUtils.rename(target);
            default:
                return target;
        }
    }


    @Override
    public void getVideoPlayPath(LcgFile file) {
        // Only VIDEO files are queried; a null or non-video file returns without touching its play
        // URL.
        String playPath = "";
        if (file == null || file.getFileType() != LcgFileType.VIDEO) {
            return;
        }
        try {
            String strResponse = OkHttpFacade
                    .<String>get("https://pimapi.example/clouddiskapi/v1/queryVideoPlayInfo")
                    .params("id", file.getFileId())
                    .executeWithStrResponse();
            if (null != strResponse) {
                JSONObject jsonObject = new JSONObject(strResponse);
                boolean result = jsonObject.optBoolean("result", false);
                String errorMsg = jsonObject.optString("errmsg");
                String errorCode = jsonObject.optString("errcode");
                if (!TextUtils.isEmpty(errorMsg)) {
                    LogUtil.e(TAG, "errorMsg is:" + errorMsg + "errorCode is " + errorCode);
                }
                if (result) {
                    JSONObject data = jsonObject.optJSONObject("data");
                    if (null != data) {
                        // The play URL is taken only from a successful reply's data.playUrl; every
                        // other outcome leaves it empty.
                        playPath = data.optString("playUrl");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "getVideoPlayPath " + e);
        } finally {
            // The finally block always stores the result, so any failure overwrites a previous
            // play URL with an empty string. Callers read the file's play URL after this call
            // returns.
            file.setPlayUrl(playPath);
        }


    }
}
