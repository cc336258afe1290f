/*
 * Wraps a cloud disk's HTTP API for listing, searching, folder creation, move, delete, rename,
 * previews, share links, account info and upload checks. Each operation builds a relative URL,
 * wraps it with Protocol.HTTP_PATH_ROOT in a BizDiskURIRoller, and sends it through one shared
 * HttpRequestMachine. The JSON reply is then parsed into a Result whose code starts at 2 and
 * becomes 0 only after the reply is fully read. Listing and search share getMeta, and the three
 * share-link methods each make a second request through getDataUrl. The class has a single
 * instance, so its date formatter and HTTP machine serve every caller.
 */
package com.lenovo.leos.cloud.sync.disk.manager.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.EncodeUtils;
import com.lenovo.leos.cloud.sync.common.util.StringUtils;
import com.lenovo.leos.cloud.sync.disk.httpclient.BizDiskURIRoller;
import com.lenovo.leos.cloud.sync.disk.httpclient.YPSession;
import com.lenovo.leos.cloud.sync.disk.manager.DiskManager;
import com.lenovo.leos.cloud.sync.disk.manager.protocol.Protocol;
import com.lenovo.leos.cloud.sync.disk.mode.DiskFileInfo;
import com.lenovo.leos.cloud.sync.disk.mode.FileItem;
import com.lenovo.leos.cloud.sync.disk.mode.ShareInfo;
import com.lenovo.leos.cloud.sync.disk.mode.YPUserInfo;
import com.lenovo.leos.cloud.sync.disk.task.DiskBackupTask;
import com.lenovo.leos.cloud.sync.disk.util.DiskExtensionUtil;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Failures are reported through the returned Result, not thrown, except in authUpload. A caught
 * exception is logged, and a server "message" is pulled from its text when present; otherwise an
 * IOException gets a localized network-error string.
 */
public class CloudDiskMgrImpl implements DiskManager {

    /**
     * Default page size, returned by getPageCount and used as the limit whenever a caller gives
     * none.
     */
    private static final int PAGE_SIZE = 50;
    
    /**
     * Parses server timestamps in ISO-like form with a numeric zone offset. SimpleDateFormat keeps
     * mutable state, so every parse goes through parseW3CTime, which locks this instance.
     */
    private DateFormat mW3CDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    
    /**
     * One HTTP client for all requests made by the singleton.
     */
    private HttpRequestMachine mHttpRequestMachine = new HttpRequestMachine();

    /**
     * Converts a server timestamp to epoch milliseconds. Text that does not match the pattern
     * throws ParseException, which the calling methods catch as a failure of the whole request.
     */
    private long parseW3CTime(String value) throws ParseException {
        synchronized (mW3CDateFormat) {
            return mW3CDateFormat.parse(value).getTime();
        }
    }
    
    /**
     * Captures the text between "message":" and the last following ", in an error string, because
     * the capture is greedy. For example, for {"message":"Path exists","code":1} the group is
     * "Path exists". A message that is the last field, with no comma after it, does not match.
     */
    private static final Pattern PATTERN_MESSAGE = Pattern.compile("\"message\"\\:\"(.+)\",");
    
    /**
     * Private so that instances come only from the holder class below.
     */
    private CloudDiskMgrImpl() {
    }
    
    /**
     * Lazily creates the shared instance on first call; the JVM's class initialization makes this
     * creation happen once even when several threads call at the same time.
     */
    public static final CloudDiskMgrImpl getInstance() {
        return SingletonHolder.INSTANCE;
    }
    
    @Override
    public Result<DiskFileInfo> getFileList(String parentPath, int offset, int sortType) {
        // Uses the default page size of 50 as the limit.
        return getFileList(parentPath, offset, getPageCount(), sortType);
    }
    
    @Override
    public Result<DiskFileInfo> getDirectoryList(String parentPath, int offset, int sortType) {
        return getDirectoryList(parentPath, offset, getPageCount(), sortType);
    }

    @Override
    public Result<DiskFileInfo> getFileList(String parentPath, int offset, int limit, int sortType) {
        // sortType is an index into Protocol.SORT_TYPE_QUERY, so a value outside that array throws
        // before any request is sent, since this line runs outside any try.
        String queryString = "?offset=" + offset 
                + "&limit=" + limit
                + Protocol.SORT_TYPE_QUERY[sortType];

        return getMeta("/metadata/databox", parentPath, offset, queryString);
    }

    @Override
    public Result<DiskFileInfo> getDirectoryList(String parentPath, int offset, int limit, int sortType) {
        // Same as getFileList, with content_type=dir added so the server returns only folders.
        String queryString = "?offset=" + offset 
                + "&content_type=dir"
                + "&limit=" + limit
                + Protocol.SORT_TYPE_QUERY[sortType];
        return getMeta("/metadata/databox", parentPath, offset, queryString);
    }
    
    /**
     * Shared by listing and search. It requests uri + parentPath + queryString, with the whole
     * string encoded, and turns the "content" array into FileItems. "total_size" becomes the
     * count, which can exceed the items in this one page.
     */
    private Result<DiskFileInfo> getMeta(String uri, String parentPath, int offset,
            String queryString) {
        String url = uri + parentPath + queryString;
        BizDiskURIRoller uriRoller = new BizDiskURIRoller(Protocol.HTTP_PATH_ROOT, encodeURI(url));
        final Result<DiskFileInfo> result = new Result<DiskFileInfo>();
        // Stays 2 unless every entry parses; one bad entry fails the whole page, and the partial
        // list is then left out of the result.
        result.resultCode = 2;
        result.result = new DiskFileInfo();
        List<FileItem> list = new ArrayList<FileItem>();
        try {
            String response = mHttpRequestMachine.getForText(uriRoller);
            JSONObject json = new JSONObject(response);
            JSONArray jarray = json.getJSONArray("content");
            for (int i = 0; i < jarray.length(); i++) {
                JSONObject jobj = jarray.getJSONObject(i);
                FileItem item = new FileItem();
                item.setDirectory(jobj.getBoolean("is_dir"));
                item.setLastModifyTime(parseW3CTime(jobj.getString("modified")));
                String path = jobj.getString("path");
                // Splits the full server path into folder and name. For "/docs/a.txt" the name is
                // "a.txt" and the path "/docs/", with the slash kept so that getPreviewData can
                // rebuild the full path as path + name. A path with no slash gets the folder "/".
                int idxSlash = path.lastIndexOf('/');
                if (idxSlash >= 0) {
                    item.setName(path.substring(idxSlash + 1));
                    item.setPath(path.substring(0, idxSlash + 1));// don't skip '/' in path
                } else {
                    item.setName(path);
                    item.setPath("/");
                }
                item.setType(StringUtils.getFileExtension(path));
                item.setSize(jobj.getLong("bytes"));
                // "rev" is optional; when it is missing, the item's revision is left unset and a
                // later preview request sends that unset value.
                if (jobj.has("rev")) {
                    item.setRev(jobj.getString("rev"));
                }
                
                // Items without the flag are treated as having no thumbnail.
                if (jobj.has("thumb_exist")) {
                    item.setThumbExist(jobj.getBoolean("thumb_exist"));
                } else {
                    item.setThumbExist(false);
                }
                item.setNeid(jobj.getInt("neid"));
                list.add(item);
            }
            result.result.setFileList(list);
            result.result.setCount(json.getInt("total_size"));
            result.resultCode = 0;
        } catch (Exception e) {
            LogUtil.e(e);
            // Only a server "message" embedded in the exception text is used. A JSON or date parse
            // error usually leaves message null, and only IOException falls back to the generic
            // network text.
            result.message = extractFailedMessage(e.getMessage());
            if(result.message == null && e instanceof IOException) {
                //Network failure
                result.message = ContextUtil.getContext().getString(R.string.tip_networ_error);
            }
        }
        return result;
    }

    @Override
    public Result<Object> createDirectory(String parentPath, String dirName) {
        Result<Object> result = new Result<Object>();
        result.resultCode = 2;
        // Folder path is the parent plus "/" plus the name. disable_rename=true is passed in the
        // query, and the POST body is empty.
        String url = "/fileops/create_folder/databox"  
                + parentPath + "/" + dirName
                + "?disable_rename=true";
        
        BizDiskURIRoller uriRoller = new BizDiskURIRoller(Protocol.HTTP_PATH_ROOT, encodeURI(url));
        
        // no params
        String params = "";
        try {
            String response = mHttpRequestMachine.postForText(uriRoller, params);
            JSONObject json = new JSONObject(response);
            // Success is decided by the reply's "result" field; any other value copies the reply's
            // "message" field into the Result.
            if("success".equals(json.getString("result"))) {
                result.resultCode = 0;
            } else {
                result.message = json.getString("message");
            }
        } catch (Exception e) {
            LogUtil.e(e);
            result.message = extractFailedMessage(e.getMessage());
            if(result.message == null && e instanceof IOException) {
                //Network failure
                result.message = ContextUtil.getContext().getString(R.string.tip_networ_error);
            }
        }
        return result;
    }

    /**
     * Returns null for null input or when no "message" field is found, so callers can tell there
     * is no server text.
     */
    private String extractFailedMessage(String raw) {
        if (raw == null) {
            return null;
        }
        Matcher m = PATTERN_MESSAGE.matcher(raw);
        if(m.find()){
            return m.group(1);
        }
        return null;
    }
    
    @Override
    public Result<Object> moveFile(String[] childPath, String destParentPath) {
        Result<Object> result = new Result<Object>();
        result.resultCode = 2;
        try {
            JSONObject json = new JSONObject();
            JSONObject destJ = new JSONObject();
            destJ.put("path", destParentPath);
            json.put("to", destJ);
            
            JSONArray childJ = new JSONArray();
            for (String s : childPath) {
                JSONObject fromJ = new JSONObject();
                fromJ.put("path", s);
                childJ.put(fromJ);
            }
            json.put("from", childJ);

            // request
            BizDiskURIRoller uriRoller = new BizDiskURIRoller(Protocol.HTTP_PATH_ROOT,
                    encodeURI("/fileops/move"));
            List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
            // The API takes the whole request as a JSON string in a single form field named
            // "json"; moveFile, delete and rename all send it this way.
            paramList.add(new BasicNameValuePair("json", json.toString()));
            String response = mHttpRequestMachine.postForText(uriRoller, paramList);
            JSONObject obj = new JSONObject(response);
            // Success here is the "type" field equal to "succeed", unlike the "result" field used
            // by createDirectory.
            if ("succeed".equals(obj.getString("type"))) {
                result.resultCode = 0;
            } else {
                result.message = obj.getString("message");
            }
        } catch (Exception e) {
            LogUtil.e(e);
            result.message = extractFailedMessage(e.getMessage());
            if(result.message == null && e instanceof IOException) {
                //Network failure
                result.message = ContextUtil.getContext().getString(R.string.tip_networ_error);
            }
        }
        return result;
    }

    @Override
    public Result<Object> delete(String[] childPath) {
        Result<Object> result = new Result<Object>();
        result.resultCode = 2;
        try {
            JSONObject json = new JSONObject();
            JSONArray paramJson = new JSONArray();
            for (String s : childPath) {
                JSONObject obj = new JSONObject();
                // Keeps only the text before the first colon of each entry; for example,
                // "/a/b.txt:3" sends "/a/b.txt". An entry with no colon is sent whole.
                obj.put("path", s.split("\\:")[0]);
                paramJson.put(obj);
            }
            json.put("pathes", paramJson);
            // request
            BizDiskURIRoller uriRoller = new BizDiskURIRoller(Protocol.HTTP_PATH_ROOT,
                    encodeURI("/fileops/delete"));
            List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
            paramList.add(new BasicNameValuePair("json", json.toString()));
            String response = mHttpRequestMachine.postForText(uriRoller, paramList);
            // This reply is not parsed as JSON; any reply containing "succeed" after its first
            // character counts as success. Otherwise the code stays 2 with no message.
            if(response.indexOf("succeed") > 0) {
                result.resultCode = 0;
            }
        } catch (Exception e) {
            LogUtil.e(e);
            result.message = extractFailedMessage(e.getMessage());
            if(result.message == null && e instanceof IOException) {
                //Network failure
                result.message = ContextUtil.getContext().getString(R.string.tip_networ_error);
            }
        }
        return result;
    }

    @Override
    public Result<Object> rename(String from, String to) {
        Result<Object> result = new Result<Object>();
        result.resultCode = 2;
        try {
            JSONObject json = new JSONObject();
            JSONObject destObj = new JSONObject();
            destObj.put("path", to);
            json.put("to", destObj);
            JSONObject fromObj = new JSONObject();
            fromObj.put("path", from);
            json.put("from", fromObj);
            List<BasicNameValuePair> postParamList = new ArrayList<BasicNameValuePair>();
            postParamList.add(new BasicNameValuePair("json", json.toString()));
            // request
            BizDiskURIRoller uriRoller = new BizDiskURIRoller(Protocol.HTTP_PATH_ROOT,
                    encodeURI("/fileops/rename"));
            String response = mHttpRequestMachine.postForText(uriRoller, postParamList);
            // Like delete, judged by a substring check on the raw reply, here the word "success",
            // not by reading a field.
            if(response.indexOf("success") > 0) {
                result.resultCode = 0;
            }
        } catch (Exception e) {
            LogUtil.e(e);
            result.message = extractFailedMessage(e.getMessage());
            if(result.message == null && e instanceof IOException) {
                //Network failure
                result.message = ContextUtil.getContext().getString(R.string.tip_networ_error);
            }
        }
        return result;
    }

    /**
     * Fetches raw preview bytes for a file, using its folder, name and revision. The preview type
     * comes from DiskExtensionUtil based on the file's extension.
     */
    @Override
    public Result<byte[]> getPreviewData(FileItem item) {
        Result<byte[]> result = new Result<byte[]>();
        result.resultCode = 2;
        String parentPath = item.getPath();
        String name = item.getName();
        // Only the path is encoded; the query string is appended after encoding, so rev and type
        // go out as they are.
        String url = encodeURI(parentPath + name);
        String rev = item.getRev();
        String type = DiskExtensionUtil.getPreviewType(item.getType());
        BizDiskURIRoller uriRoller = new BizDiskURIRoller(Protocol.HTTP_PATH_ROOT,
                "/preview_router/databox" + url + "?rev=" + rev + "&type=" + type);
        try {
            // Builds the final URL once only to log it.
            LogUtil.i("feier", uriRoller.roll(null).toString());
            byte[] data = mHttpRequestMachine.getForBytes(uriRoller);
            result.result = data;
            result.resultCode = 0;
        } catch (Exception e) {
            e.printStackTrace();
            result.result = null;
        }
        return result;
    }

    /**
     * Queries the account's name, quota, used space, mobile and region. When the request or the
     * parse fails, the quota stays at -1, so callers can tell a failed lookup from a real quota. A
     * field missing from a good reply becomes 0 or an empty string.
     */
    public YPUserInfo getAccountInfo() {
        BizDiskURIRoller uriRoller = new BizDiskURIRoller(Protocol.HTTP_PATH_ROOT, "/account/info/get");
        YPUserInfo userInfo = new YPUserInfo();
        userInfo.setQuota(-1L);
        try {
            String response = mHttpRequestMachine.getForText(uriRoller);
            JSONObject json = new JSONObject(response);
            userInfo.setName(json.optString("name"));
            userInfo.setQuota(json.optLong("quota"));
            userInfo.setUsed(json.optLong("used"));
            userInfo.setMobile(json.optString("mobile"));
            userInfo.setRegion(json.optString("region"));
        } catch (Exception e) {
            LogUtil.e(e);
        }
        // Runs whether or not the request succeeded, so the backup task's shared region field is
        // overwritten on every call.
        DiskBackupTask.YP_REGION=userInfo.getRegion();
        return userInfo;
    }
    
    /**
     * Holder idiom: INSTANCE is built when this class is first loaded, which happens on the first
     * getInstance call.
     */
    private static class SingletonHolder {
        private static final CloudDiskMgrImpl INSTANCE = new CloudDiskMgrImpl();
    }

    @Override
    public int getPageCount() {
        return PAGE_SIZE;
    }
    
    /**
     * Adds escapes on top of EncodeUtils: '#' would otherwise mark the start of a fragment and '+'
     * would be read as a space. For example, "a+b#1.txt" becomes "a%2Bb%231.txt".
     */
    public static String encodeURI(String url) {
        return EncodeUtils.encodeURI(url).replaceAll("#", "%23").replaceAll("\\+", "%2B");
    }

    public boolean accountExists(String name) {
        // The signed-in user has a disk account when the disk hands a session for the user's ticket.
        return YPSession.single().getSession(false) != null;
    }

    /**
     * Searches for files only, sorted by the first entry of SORT_TYPE_QUERY, with the default page
     * size. Results come back through getMeta in the same form as a folder listing.
     */
    @Override
    public Result<DiskFileInfo> searchFile(String keyWords,String path,int offset) {
        String queryString = "?query=" + keyWords              
                + "&content_type=file"
                +"&offset=" + offset
                + "&limit=" + getPageCount()
                + Protocol.SORT_TYPE_QUERY[0];
        return getMeta("/search/databox", path, offset, queryString);
    }
    
    /**
     * Creates one share for several items given by their "neid" numbers, as reported by getMeta.
     * The items are sent as a JSON array in the "items" field, with an empty password and mode
     * "rp".
     */
    public Result<ShareInfo> shareFiles(int[] neids) {
        Result<ShareInfo> result = new Result<ShareInfo>();
        result.resultCode = 2;
        BizDiskURIRoller uriRoller = new BizDiskURIRoller(Protocol.HTTP_PATH_ROOT,encodeURI("/delivery/create/databox"));
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("password", ""));
        JSONArray jsonArray = new JSONArray();
        for(int neid : neids) {
            JSONObject jsonObject = new JSONObject();
            try {
            	jsonObject.put("neid", neid);
            }catch (Exception e) {
                LogUtil.e(e);
            }
            jsonArray.put(jsonObject);
        }
        params.add(new BasicNameValuePair("items", jsonArray.toString()));
        params.add(new BasicNameValuePair("mode", "rp"));
        result.resultCode = 2;
        try {
            String response = mHttpRequestMachine.postForText(uriRoller, params);
            ShareInfo shareInfo = new ShareInfo();
            JSONObject json = new JSONObject(response);
            // The reply's fields are copied into a ShareInfo, and the download link is then
            // fetched by code through getDataUrl. The same parsing appears in getOrCreateShareUrl
            // and getShareUrl.
            shareInfo.setCtime(parseW3CTime(json.getString("ctime")));
            shareInfo.setMtime(parseW3CTime(json.getString("mtime")));
            shareInfo.setDownloadCount(json.getInt("counter_download"));
            shareInfo.setPreviewCount(json.getInt("counter_preview"));
            shareInfo.setUrl(json.getString("url"));
            shareInfo.setCode(json.getString("code"));
            shareInfo.setPath(json.getString("path"));
            shareInfo.setType(json.getString("type"));
            shareInfo.setDataUrl(getDataUrl(shareInfo.getCode()));
            result.resultCode = 0;
            result.result = shareInfo;
        } catch (Exception e) {
            LogUtil.e(e);
            result.message = extractFailedMessage(e.getMessage());
            if(result.message == null && e instanceof IOException) {
                //Network failure
                result.message = ContextUtil.getContext().getString(R.string.tip_networ_error);
            }
        }
        return result;
    }

    /**
     * Tries to fetch an existing share first and returns it unchanged on code 0. Otherwise it
     * reuses that Result object, sets the code back to 2, and posts a create request for the same
     * path.
     */
    public Result<ShareInfo> getOrCreateShareUrl(String path, boolean isDirectory) {
        Result<ShareInfo> result = getShareUrl(path);
        if(result.resultCode == 0) {
            return result;
        }
        String url = "/delivery/create/databox"  
                + path;
        BizDiskURIRoller uriRoller = new BizDiskURIRoller(Protocol.HTTP_PATH_ROOT, encodeURI(url));
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("password", ""));
        // The "path" form field carries "dir" or "file" according to isDirectory; the path itself
        // travels in the URL.
        params.add(new BasicNameValuePair("path",
                isDirectory ? "dir"
                : "file"));
        params.add(new BasicNameValuePair("mode", "rp"));
        result.resultCode = 2;
        try {
            String response = mHttpRequestMachine.postForText(uriRoller, params);
            ShareInfo shareInfo = new ShareInfo();
            JSONObject json = new JSONObject(response);
            shareInfo.setCtime(parseW3CTime(json.getString("ctime")));
            shareInfo.setMtime(parseW3CTime(json.getString("mtime")));
            shareInfo.setDownloadCount(json.getInt("counter_download"));
            shareInfo.setPreviewCount(json.getInt("counter_preview"));
            shareInfo.setUrl(json.getString("url"));
            shareInfo.setCode(json.getString("code"));
            shareInfo.setPath(json.getString("path"));
            shareInfo.setType(json.getString("type"));
            shareInfo.setDataUrl(getDataUrl(shareInfo.getCode()));
            result.resultCode = 0;
            result.result = shareInfo;
        } catch (Exception e) {
            LogUtil.e(e);
            result.message = extractFailedMessage(e.getMessage());
            if(result.message == null && e instanceof IOException) {
                //Network failure
                result.message = ContextUtil.getContext().getString(R.string.tip_networ_error);
            }
        }
        return result;
    }

    /**
     * Lookup failures, including "no share yet", only log and return code 2 with no message.
     * getOrCreateShareUrl relies on this to decide whether to create a share.
     */
    private Result<ShareInfo> getShareUrl(String path) {
        String url = "/delivery/get/databox"  
                + path;
        BizDiskURIRoller uriRoller = new BizDiskURIRoller(Protocol.HTTP_PATH_ROOT, encodeURI(url));
        Result<ShareInfo> result = new Result<ShareInfo>();
        result.resultCode = 2;
        try {
            String response = mHttpRequestMachine.getForText(uriRoller);
            ShareInfo shareInfo = new ShareInfo();
            JSONObject json = new JSONObject(response);
            shareInfo.setCtime(parseW3CTime(json.getString("ctime")));
            shareInfo.setMtime(parseW3CTime(json.getString("mtime")));
            shareInfo.setDownloadCount(json.getInt("counter_download"));
            shareInfo.setPreviewCount(json.getInt("counter_preview"));
            shareInfo.setUrl(json.getString("url"));
            shareInfo.setCode(json.getString("code"));
            shareInfo.setPath(json.getString("path"));
            shareInfo.setType(json.getString("type"));
            shareInfo.setDataUrl(getDataUrl(shareInfo.getCode()));
            result.resultCode = 0;
            result.result = shareInfo;
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return result;
    }

    /**
     * Second request made after a share is obtained, to read its "download_url". It returns null
     * on any failure, which leaves the share successful but with no data URL.
     */
    private String getDataUrl(final String code) {
        String url = "/delivery/metadata/"  
                + code;
        BizDiskURIRoller uriRoller = new BizDiskURIRoller(Protocol.HTTP_PATH_ROOT, encodeURI(url));
        try {
            String response = mHttpRequestMachine.getForText(uriRoller);
            JSONObject json = new JSONObject(response);
            return json.getString("download_url");
        } catch (Exception e) {
            LogUtil.e(e);
            return null;
        }
    }

    @Override
    public Result<Bitmap> getPreviewBitmapBySize(FileItem item,int feedImageSize,int sizePX) {
        Result<Bitmap> result = new Result<Bitmap>();
        result.resultCode = 2;
        String parentPath = item.getPath();
        String name = item.getName();
        String url = encodeURI(parentPath + name);
        String rev = item.getRev();
        String type = DiskExtensionUtil.getPreviewType(item.getType());
        BizDiskURIRoller uriRoller = new BizDiskURIRoller(Protocol.HTTP_PATH_ROOT,
                "/preview_router/databox" + url + "?rev=" + rev + "&type=" + type
                + "&width=" + feedImageSize
                + "&height=" + feedImageSize);
        try {
            LogUtil.i("feier", uriRoller.roll(null).toString());
            byte[] data = mHttpRequestMachine.getForBytes(uriRoller);
            // BitmapFactory returns null for bytes it cannot decode, so a successful download of a
            // non-image still gives code 0 with a null bitmap.
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            result.result = bitmap;
            result.resultCode = 0;
        } catch (Exception e) {
            LogUtil.e(e);
            result.result = null;
        }
        return result;
    }
    
    /**
     * Unlike the other methods, this one lets IOException reach the caller. The reply body is
     * ignored, and code 0 means only that the request completed.
     */
    public Result<Integer> authUpload(long size,String fileName, String parentPath) throws IOException {
        Result<Integer>result = new Result<Integer>();
        // Size and file name travel in the query of a GET to the parent folder; encodeURI escapes
        // the whole string, so '#' or '+' in the name cannot cut off or change the query.
        String url = "/fileops/auth_upload/databox"+parentPath+"?bytes="+size+"&filename="+fileName;
        BizDiskURIRoller uriRoller = new BizDiskURIRoller(Protocol.HTTP_PATH_ROOT, encodeURI(url));
        mHttpRequestMachine.getForText(uriRoller);
        result.resultCode = 0;
        return result;
    }

}
