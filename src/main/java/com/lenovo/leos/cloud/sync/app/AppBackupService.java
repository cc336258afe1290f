/*
 * Client for an app backup server. It sends device details and app lists as JSON, uploads APKs and
 * icons as multipart bodies, downloads APKs, icons and app data, and uploads zipped app data
 * through PolitService's object store. Most requests go from make to executeMethod to
 * BaseNetWorker and then to onResponse. onResponse turns a network exception or a non-200 status
 * into a thrown exception, and on 200 hands the body to wapper, which fills an HttpResult
 * subclass. One shared instance holds the context, the lpsust value that make attaches to every
 * request, and the PolitService that uploadAppdata sets before uploadAppdata2Polit reads it.
 * Downloads stream in 8 KB chunks, check a cancel listener on each chunk, and compare the byte
 * count with the expected size.
 */
package com.lenovo.leos.cloud.sync.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.app.content.CloudAppInfo;
import com.lenovo.leos.cloud.sync.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.app.content.SelectableAppInfo;
import com.lenovo.leos.cloud.sync.app.content.Version;
import com.lenovo.leos.cloud.sync.app.data.util.BackupUtils;
import com.lenovo.leos.cloud.sync.app.data.util.PolitService;
import com.lenovo.leos.cloud.sync.app.http.result.AppResult;
import com.lenovo.leos.cloud.sync.app.http.result.BackupCheckResult;
import com.lenovo.leos.cloud.sync.app.http.result.HttpResult;
import com.lenovo.leos.cloud.sync.app.http.result.RecoveryCheckResult;
import com.lenovo.leos.cloud.sync.app.utils.ExceptionUtils;
import com.lenovo.leos.cloud.sync.app.utils.IOUtils;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.AndroidHttpClient;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.CancelListener;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.FileBodyOffset;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.HttpCancelException;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.HttpProgressListener;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.app.utils.Devices;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.StreamUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.pilot.CallbackData;
import com.lenovo.pilot.OssManager;
import com.lenovo.pilot.PilotException;
import com.lenovo.pilot.PilotOssListener;
import com.lenovo.pilot.PilotOssObjectBase;
import com.lenovo.pilot.TaskStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.util.CharArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppBackupService {

    /**
     * Path prefix that make puts in front of every endpoint, so "/backupcheck" becomes
     * "v3/backupcheck".
     */
    private static String version = "v3";
    /**
     * The single instance created lazily by getInstance; it is shared by all callers.
     */
    private static AppBackupService service;
    private Context mContext;
	/**
	 * Number of passes the upload loop in uploadAppdata2Polit makes; with 1 there is a single
	 * attempt.
	 */
	public static final int RETRY_TIMES = 1;
    /**
     * Fallback charset for decoding responses whose entity declares none, and the charset of the
     * icon multipart body.
     */
    private String charset = "UTF-8";
	private BackupUtils backupUtil;
	private static final String TAG = "AppBackupService";
	/**
	 * Assigned by uploadAppdata on every call and read by uploadAppdata2Polit, so that method must
	 * run only after uploadAppdata has set it.
	 */
	private PolitService politService;
	/**
	 * Value set through setLpsust; make copies it onto each new URI maker, but only when it is
	 * non-empty.
	 */
	private String lpsust;
    
    /**
     * The BackupUtils helper keeps the context passed on first creation, even when getInstance
     * later replaces mContext.
     */
    private AppBackupService(Context context) {
        this.mContext = context;
		backupUtil = new BackupUtils(context);
    }

    /**
     * Synchronized so that two threads can't both build an instance. Each call with a non-null
     * context swaps in that context's application context. A null context leaves the stored one
     * unchanged, and on the very first call it leaves mContext null.
     */
    public static synchronized AppBackupService getInstance(Context context) {
        if (service == null) {
            service = new AppBackupService(context);
        }
        if (context != null) {
            service.mContext = context.getApplicationContext();
        }
        return service;
    }

    /**
     * Builds the device description that backupCheck and recoveryCheck start from. A missing
     * device id is replaced by a fixed twelve-character default, so the key is always present. The
     * other fields are copied from Devices as they are.
     */
    private synchronized JSONObject buildDeviceInfoJson() throws JSONException {
        JSONObject req = new JSONObject();
        req.put("device_id", Devices.deviceId == null ? "000000000000" : Devices.deviceId);
        req.put("device_model", Devices.deviceModel);
        req.put("os_version", Devices.sdk);
        req.put("lang", Devices.getLanguage());
        req.put("screen", Devices.screen);
        req.put("dpi", Devices.dpi);
        return req;
    }

    /**
     * Marks the exceptions that onException rethrows unchanged: authorization failures,
     * cancellations and unknown hosts. Any other exception is rewrapped as a plain IOException.
     */
    boolean onExceptionThrow(Exception e) {
        if (e instanceof STAuthorizationException) {
            return true;
        } else if (e instanceof HttpCancelException) {
            return true;
        } else if (e instanceof UnknownHostException) {
            return true;
        }
        return false;
    }
    
    /**
     * True for exceptions treated as transient: no HTTP response, socket errors, or a
     * NullPointerException whose top stack frame is inside a class whose name starts with
     * org.apache.http.impl.client. A NullPointerException thrown from any other class gives false.
     */
    boolean onExceptionContinue(Exception e) {
        if (e instanceof NoHttpResponseException) {
            return true;
        } else if (e instanceof SocketException){ //NoRouteToHostException
            return true;
        } else if (e instanceof NullPointerException) {
            StackTraceElement[] stackTrace = e.getStackTrace();
            if (stackTrace != null) {
                if (stackTrace.length > 0) {
                    if (stackTrace[0].getClassName().startsWith("org.apache.http.impl.client")) {
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }
    
    /**
     * Requires result to be an HttpResult or a subclass, because it is cast before parsing. A
     * JSON-looking body is parsed into it; a parse error is only logged, so fields may be partly
     * set. A non-JSON body sets the error text and result code 500. A read failure is printed, and
     * result comes back unparsed.
     */
    private <T> T wapper(HttpEntity entity, T result) {
        HttpResult res = (HttpResult) result;
        try {
            String content = toString(entity);
            if (Devices.DEBUG) {
                Log.d(TAG, "" + content);
            }
            if (isJosnString(content)) {
                try {
                    JSONObject root = new JSONObject(content);
                    res.parse(root);
                } catch (Exception e) {
                    Log.e(TAG, "Parse json error!", e);
                }
            } else {
                res.setError("Unknown protocol response!");
                res.setResult(500);
                if (Devices.DEBUG) {
                    Log.d(TAG, "Error response: " + content);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Reads the whole ungzipped entity into one string. A declared length above Integer.MAX_VALUE
     * is refused. An unknown length (-1) falls back to a 4096-char starting buffer that grows as
     * needed.
     */
    private String toString(final HttpEntity entity) throws IOException, ParseException {
        InputStream instream = AndroidHttpClient.getUngzippedContent(entity);
        Reader reader = null;
        try {
            if (entity.getContentLength() > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("HTTP entity too large to be "
                        + "buffered in memory");
            }
            int contentLength = (int)entity.getContentLength();
            if (contentLength < 0) {
                contentLength = 4096;
            }
            // Charset order: the one declared by the entity, then the charset field, then
            // ISO-8859-1 as a last resort.
            String charset = EntityUtils.getContentCharSet(entity);
            if (charset == null) {
            	charset = this.charset;
            }
            if (charset == null) {
                charset = "ISO-8859-1";
            }
            reader = new InputStreamReader(instream, charset);
            CharArrayBuffer buffer = new CharArrayBuffer(contentLength);
            char[] tmp = new char[1024];
            int l;
            while ((l = reader.read(tmp)) != -1) {
                buffer.append(tmp, 0, l);
            }
            return buffer.toString();
        } finally {
        	// Closing the reader also closes the ungzipped stream beneath it.
        	StreamUtil.close(reader);
        }
    }
    
    /**
     * A cheap check, not a full parse. After trimming, "  {\"a\":1}" gives true and "<html>" gives
     * false, and null gives false.
     */
    private boolean isJosnString(String content) {
        if (content != null) {
            content = content.trim();
            if (content.startsWith("{") || content.startsWith("[")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the request URI for a version-prefixed path. For example, url "/applink" becomes
     * "v3/applink" before Utility.getAppURIMaker gets it.
     */
    private HttpURIMaker make(String url) {
        HttpURIMaker maker = Utility.getAppURIMaker(mContext, version + url);
        if (!TextUtils.isEmpty(lpsust)) {
            maker.setLpsust(lpsust);
        }
        return maker;
    }

    /**
     * The ticket a sign-in check handed over; later requests start with it (a request that
     * gets a 401 fetches a new one).
     */
    public void setLpsust(String lpsust) {
        // Only stored here; make reads it each time it builds a request URI.
        this.lpsust = lpsust;
    }
    
    /**
     * 备份信息预请求
     * @return
     * @throws STAuthorizationException 
     * @throws IOException 
     */
    public BackupCheckResult backupCheck() throws IOException, STAuthorizationException {
        return backupCheck(false);
    }
   /**
    * 备份信息预请求
    * @param isShowDatalist 是否显示待备份应用数据信息
    * @return
    * @throws IOException
    * @throws STAuthorizationException
    */
    public BackupCheckResult backupCheck(boolean isShowDatalist) throws IOException, STAuthorizationException {
        String body = null;
		try {
			// Any exception while building the body is only printed, so the request below is then
			// sent with a null body.
			JSONObject root = buildDeviceInfoJson();
			List<SelectableAppInfo> applist = Devices.localAppList(mContext, false);
			JSONArray appArray = new JSONArray();
			for (AppInfo info : applist) {
				appArray.put(info.asJson());
			}
			root.put("applist", appArray);
            // The boolean asks the server to include data details in its answer; backupCheck()
            // sends false.
            root.put("datalist", isShowDatalist);
			body = root.toString();
			if (Devices.DEBUG) {
				Log.d(TAG, body);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        return executeMethod("POST", "/backupcheck", body, true, new BackupCheckResult());
    }
    
    /**
     * 获取专属应用信息
     * @throws STAuthorizationException 
     * @throws IOException 
     */
    public RecoveryCheckResult recoveryCheck() throws IOException, STAuthorizationException {
        return recoveryCheck(false);
    }

    /**
     * 获取专属应用信息
     * @param isDataList 是否要显示应用备份数据信息
     * @return
     * @throws IOException
     * @throws STAuthorizationException
     */
    public RecoveryCheckResult recoveryCheck(boolean isDataList) throws IOException, STAuthorizationException {
        RecoveryCheckResult result = new RecoveryCheckResult();
        try {
        	// App statistics are reloaded before the query is sent.
        	StatisticsInfoDataSource.getInstance(mContext).reloadAppData();
        	JSONObject root = buildDeviceInfoJson();
            String content = root.toString();
            // For example, isDataList true gives "/appquery?dl=true&lang=" followed by the device
            // language. On a JSONException the empty result created above is returned without a
            // request.
            result = executeMethod("GET", "/appquery?dl=" + isDataList + "&lang=" + Devices.getLanguage(), 
                    content, true, result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 上传已存在的应用
     * @param listwhiteapp
     * @return
     * @throws IOException
     * @throws STAuthorizationException 
     */
    public HttpResult uploadExistApp(List<LocalAppInfo> listwhiteapp) throws IOException, STAuthorizationException {
        // Stays null when building the JSON fails, so callers can get null instead of an
        // exception.
        HttpResult result = null;
        try {
            JSONObject root = new JSONObject();
            JSONArray jsonApps = new JSONArray();
            for (LocalAppInfo app : listwhiteapp) {
            	jsonApps.put(app.asJson());
            }
			root.put("applist", jsonApps);
            String body = root.toString();
            // The response body is passed as non-JSON content; onResponse still parses any 200
            // body through wapper.
            result = executeMethod("POST", "/applink", body, false, new HttpResult());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * 获取云端备份数量
     * @throws STAuthorizationException 
     * @throws IOException 
     */
    public HttpResult getCloudBackupCount() throws IOException, STAuthorizationException {
        return executeMethod("GET", "/appcount?mc=true", null, false, new HttpResult());
    }

	/**
	 * 删除应用备份
	 * @param body
	 * @return
	 * @throws STAuthorizationException 
	 * @throws IOException 
	 */
	HttpResult deleteApp(String body) throws IOException, STAuthorizationException {
		// Package-private form used by the public deleteApp overloads once they have built the
		// JSON body.
		return executeMethod("POST", "/removelink", body, false, new HttpResult());
	}
    
    private boolean isPost(String method) {
        return "POST".equals(method); 
    }
    
    /**
     * Order matters: an exception from the send step is handled first, then a missing response
     * becomes an IOException. Status codes map as follows: 200 is parsed; 401 and 403 throw
     * STAuthorizationException; 404 throws HttpCancelException carrying the status line. Every
     * other code, including 400, 500 and 502, falls through to an IOException with the status line
     * text. Only unlisted codes are logged, and only in debug builds.
     */
    public <Result> Result onResponse(HttpResponse httpRes, 
            Exception exception, boolean isJsonContent, Result result) throws IOException, STAuthorizationException {
        onException(exception);
        if (httpRes == null) {
            throw new IOException();
        }
        StatusLine statusLine = httpRes.getStatusLine();
        String statusLineText = statusLine.toString();
        int statusCode = statusLine.getStatusCode();
        switch (statusCode) {
        case 200:
            return wapper(httpRes.getEntity(), result);
        case 400:
            break;
        case 500:
        case 502:
            break;
        case 401:
        case 403:
            throw new STAuthorizationException();
        case 404:
            throw new HttpCancelException(statusLineText);
        default:
            if (Devices.DEBUG) {
                Log.i(TAG, "Response: " + statusLine.toString());
            }
            break;
        }
        throw new IOException(statusLineText);
    }
    
    /**
     * Does nothing when ex is null. Otherwise ex is rethrown. Types picked out by onExceptionThrow
     * leave as they are, cast to IOException. Anything else is printed and replaced by a new
     * IOException that keeps only the message.
     */
    protected void onException(Exception ex) throws IOException {
        try {
            if (ex != null) {
                throw ex;
            }
        } catch (Exception e) {
            if (onExceptionThrow(ex)) {
                throw (IOException)e;
            } else {
                e.printStackTrace();
                throw new IOException(ex.getMessage());
            }
        }
    }

	/**
	 * Overload for multipart uploads: the caller builds the URI maker so it can add headers first.
	 * Any exception from the send is captured and passed to onResponse, which rethrows it before
	 * looking at the response.
	 */
	protected <Result> Result executeMethod(String method, HttpURIMaker uriMaker,
                                            MultipartEntity multipartEntity,
                                            boolean isJsonContent, Result result)
			throws IOException, STAuthorizationException {
		HttpResponse httpRes = null;
		Exception exception = null;
		try {
			if (isPost(method)) {
				httpRes = BaseNetWorker.doPostResponse(mContext, uriMaker, multipartEntity);
			} else {//Get
				httpRes = BaseNetWorker.doGetResponse(mContext, uriMaker, false, null);
			}
		} catch (Exception e) {
			exception = e;
		}
		return onResponse(httpRes, exception, isJsonContent, result);
	}
    
    /**
     * Overload for string bodies: the URI comes from make, so lpsust is applied. Only the POST
     * branch sends content; GET ignores it.
     */
    protected <Result> Result executeMethod(String method, String url, 
            String content, boolean isJsonContent, Result result) 
                    throws IOException, STAuthorizationException {
		HttpURIMaker uriMaker = make(url);
        HttpResponse httpRes = null;
        Exception exception = null;
        try {
            if (isPost(method)) {
                httpRes = BaseNetWorker.doPostResponse(mContext, uriMaker, content, false);
            } else {//Get
                httpRes = BaseNetWorker.doGetResponse(mContext, uriMaker, false, null);
            }
        } catch (Exception e) {
            exception = e;
        }
        return onResponse(httpRes, exception, isJsonContent, result);
    }
    /**
     * 下载应用图标
     * @param md5
     * @param url
     * @return
     * @throws IOException
     */
    public File downloadIcon(String md5, String url) throws IOException {
        // Returns null instead of throwing when the status is not 200 or when any exception
        // occurs. The icon is saved at the cache path derived from md5.
        File file = null;
        InputStream in = null;
        try {
            HttpResponse res = BaseNetWorker.doGetResponse(mContext, url, true);
            StatusLine sl = res.getStatusLine();
            if (sl.getStatusCode() != 200) {
                return null;
            }
            in = AndroidHttpClient.getUngzippedContent(res.getEntity());
            file = NewIconCache.getIconPath(mContext, md5);
            IOUtils.write(in, file, true);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, including the early return for a non-200 status, where in is
            // still null.
            IOUtils.cleanup(in);
        }
        return file;
    }

    /**
     * 下载应用
     * @param listener
     * @return
     * @throws IOException
     * @throws STAuthorizationException 
     */
    public AppResult downloadApp(AppInfo info, Version version, HttpProgressListener listener, CancelListener cannel) throws IOException, STAuthorizationException {
        AppResult result = new AppResult();
        // The target path is worked out before the local check, so an already-present version is
        // returned at that same path without any network call.
        File file = Devices.getDownloadFile(info.getSize(), info.getPackageName());
		// 判断本地当前版本是否存在
		if (Devices.isDownload(info, version)) {
			if (Devices.DEBUG) {
				Log.d(TAG, "The version exists local!");
			}
            // Result codes used here: 0 means success or already present; 2 means an IOException
            // that ExceptionUtils.onNoneSpaceIOException accepted; 1 means any other non-IO
            // exception, with the file set to null.
            result.setResult(0);
			result.setDownloadFile(file);
			return result;
		}
        InputStream in = null;
        FileOutputStream out = null;
        try {
            HttpResponse res = BaseNetWorker.doGetResponse(mContext, version.getUrl(), true);
            StatusLine sl = res.getStatusLine();
            if (sl.getStatusCode() != 200) {
                throw new IOException("Network request fail!");
            }
            in = AndroidHttpClient.getUngzippedContent(res.getEntity());
            out = getOutputStream(file);
            byte[] temp = new byte[8192];//8K
            int length;
            // Expected size cast to int, compared at the end with the bytes actually read. For
            // example, a size of 20000 reports progress 8192, 16384, then 20000 and passes the
            // check.
            int total = (int)info.getSize();
            int current = 0;
            while ((length = in.read(temp)) > -1) {
                // Cancellation is checked before each chunk is written. The partial file is
                // deleted and HttpCancelException is thrown, which the first catch passes on
                // unchanged.
                if (cannel.isCanneled()) {
                    file.delete();
                    throw new HttpCancelException();
                }//用户取消下载
                out.write(temp, 0, length);
                current += length;
                listener.onTransferProgress(current, total);
            }
            // A short or long body becomes an IOException. The IOException branch below handles it
            // like any other I/O failure.
            if (current != total) {
                Log.e(TAG, "downloaded file lentgh mismatching!");
                throw new IOException("download file has not been completed!");
            }
            if (Devices.DEBUG) {
                Log.d(TAG, "download done! " + info.getPackageName());
            }
            // successfully
            result.setResult(0);
        } catch (HttpCancelException hce) {
            // Cancellation and authorization errors are caught ahead of the generic IOException
            // branch, so they reach the caller unchanged.
            throw hce;
        } catch (STAuthorizationException hae) {
            throw hae;
        } catch (IOException ioe) {
            // When the helper returns false, the IOException becomes an AbortException instead of
            // a result code.
            if (!ExceptionUtils.onNoneSpaceIOException(mContext, ioe)) {
                if (Devices.DEBUG) {
                    Log.d(TAG, "Occured IOException!", ioe);
                }
                throw new AsyncTaskExecuter.AbortException();
            } else {
                result.setResult(2);
                result.setError(ioe.getMessage());
            }
        } catch (Exception e) {
            result.setResult(1);
            result.setError(e.getMessage());
            Log.e(TAG, "Exception", e);
            file = null;
        } finally {
        	// The input stream is closed by StreamUtil's asynchronous close, and the output stream
        	// by IOUtils.cleanup.
        	StreamUtil.asynchronousClose(in);
            IOUtils.cleanup(out);
        }
        result.setDownloadFile(file);
        return result;
    }

	/**
	 * 下载应用数据到SD卡
	 * @param info
	 * @param listener
	 * @param cannel
	 * @return
	 * @throws IOException
	 * @throws STAuthorizationException
	 */
	public AppResult downloadAppdata(CloudAppInfo info, 
			HttpProgressListener listener, CancelListener cannel) throws IOException, STAuthorizationException {
        AppResult result = new AppResult();
        // Any earlier data file for the package is removed first, so the new download starts from
        // an empty file.
        File file = backupUtil.getDataFile(info.getPackageName());
        //如果在SD卡上已经存在应用数据备份文件，删除它
        if (backupUtil.isDataFileExists(info.getPackageName())) {
        	backupUtil.deleteDataFile(info.getPackageName());
        }
        InputStream in = null;
        FileOutputStream out = null;
        try {
            HttpResponse res = BaseNetWorker.doGetResponse(mContext, info.getDataurl(), true);
            StatusLine sl = res.getStatusLine();
            if (sl.getStatusCode() != 200) {
                throw new IOException("Network request fail!");
            }
            in = AndroidHttpClient.getUngzippedContent(res.getEntity());
            out = getOutputStream(file);
            byte[] temp = new byte[8192];//8K
            int length;
            // Expected size taken from the cloud record and cast to int, then checked against the
            // bytes read, as in downloadApp.
            int total = (int)info.getAppDataSize().longValue();
            int current = 0;
            while ((length = in.read(temp)) > -1) {
                if (cannel.isCanneled()) {
                    file.delete();
                    throw new HttpCancelException();
                }//用户取消下载
                out.write(temp, 0, length);
                current += length;
                listener.onTransferProgress(current, total);
            }
            if (current != total) {
                Log.e(TAG, "downloaded file lentgh mismatching!");
                throw new IOException("download file has not been completed!");
            }
            if (Devices.DEBUG) {
                Log.d(TAG, "download done! " + info.getPackageName());
            }
            // successfully
            result.setResult(0);
        } catch (HttpCancelException hce) {
            throw hce;
        } catch (STAuthorizationException hae) {
            throw hae;
        } catch (IOException ioe) {
            if (!ExceptionUtils.onNoneSpaceIOException(mContext, ioe)) {
                if (Devices.DEBUG) {
                    Log.d(TAG, "Occured IOException!", ioe);
                }
                throw new AsyncTaskExecuter.AbortException();
            } else {
                result.setResult(2);
                result.setError(ioe.getMessage());
                // On the code-2 path the partly written data file is also removed.
                backupUtil.deleteDataFile(info.getPackageName());
            }
        } catch (Exception e) {
            result.setResult(1);
            result.setError(e.getMessage());
            Log.e(TAG, "Exception", e);
            // A null file makes restoreDataFromSD below skip the restore.
            file = null;
        } finally {
        	StreamUtil.asynchronousClose(in);
            IOUtils.cleanup(out);
        }
        //下载完毕后，从SD卡回复应用数据
        restoreDataFromSD(info, file);
        result.setDownloadFile(file);
        return result;
	}

	/**
	 * 从SD卡上回复应用数据到内存卡上
	 * @param info
	 * @param file
	 * @throws IOException
	 */
	private void restoreDataFromSD(CloudAppInfo info,
			File file) throws IOException {
		
		// Restores only a present, non-empty file. The package's uid comes from PackageManager; if
		// the package isn't installed, the exception is printed and nothing is restored or
		// deleted.
		if(file != null && file.exists() && file.length() != 0) {
			PackageManager pm = mContext.getPackageManager();
			try {
				ApplicationInfo appInfo = pm.getApplicationInfo(info.getPackageName(), 0);
				backupUtil.restoreDataFromSD(info.getPackageName(), appInfo.uid);
				// The data file is deleted only after the restore call and a one-second pause; an
				// interrupt is printed and skips the delete.
				Thread.sleep(1000);
				backupUtil.deleteDataFile(info.getPackageName());
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		}
	}

	private FileOutputStream getOutputStream(File file)
			throws FileNotFoundException {
		// Opens the file in overwrite mode, so any older content at that path is truncated.
		return new FileOutputStream(file);
	}
    
    /**
     * Uploads the app icon as a PNG part named "file", with the key hash in the Apk-PublicKey
     * header. Only a BitmapDrawable icon is sent; any other icon type returns null without a
     * request.
     */
    public HttpResult uploadIcon(LocalAppInfo info,
			CancelListener cannel) throws IOException, STAuthorizationException {
		HttpResult httpResult = null;
    	    	
    	StringBuffer urlSb = new StringBuffer();
    	urlSb.append("/iconupload");
    	urlSb.append("?package_name=").append(info.getPackageName());
    	urlSb.append("&version_code=").append(info.getVersionCode());
    	HttpURIMaker uriMaker = make(urlSb.toString());
    	uriMaker.addHeader("Apk-PublicKey", info.getPKMD5());
    	
    	Charset charset = Charset.forName(this.charset);
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, 
				null, charset);
		Drawable icon = info.getIcon();
		byte[] data = null;
		if (icon instanceof BitmapDrawable) {
			Bitmap bm = ((BitmapDrawable)icon).getBitmap();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The icon is compressed as PNG; the quality value 100 doesn't change a PNG's output.
			bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
			data = baos.toByteArray();
			ByteArrayBody byteArrayBody = new ByteArrayBody(data, "icon.png");
			entity.addPart("file", byteArrayBody);
			baos.close();
			// Cancellation is checked once, after the body is built and before it is sent.
			if (cannel.isCanneled()) {
				throw new HttpCancelException();
			}
			httpResult = executeMethod("POST", uriMaker, entity, false, new HttpResult());
		}
		return httpResult;
	}
    
    /**
     * 上传应用文档
     * 
     * @param info
     * @return
     * @throws IOException
     * @throws STAuthorizationException 
     */
    public HttpResult uploadApp(LocalAppInfo info, HttpProgressListener listener, CancelListener cannel) throws IOException, STAuthorizationException {
        // Query values are appended as they are, without URL-encoding.
        StringBuffer urlSb = new StringBuffer("/appupload");
        urlSb.append("?package_name=").append(info.getPackageName());
        urlSb.append("&version_code=").append(info.getVersionCode());
		HttpURIMaker uriMaker = make(urlSb.toString());
        File file = info.asFile();
        // Upload-Offset 0 matches the FileBodyOffset below, which sends the file from byte 0 for
        // info.getSize() bytes, so the whole APK goes in one request.
        uriMaker.addHeader("Upload-Offset", "0");
        uriMaker.addHeader("Apk-Length", Long.toString(info.getSize()));
        uriMaker.addHeader("Apk-PublicKey", info.getPKMD5());
        uriMaker.addHeader("Apk-Dpi", Devices.dpi);
        String name = info.getName();
        try {
            // The display name is URL-encoded as UTF-8 for the header; if encoding fails, the raw
            // name is sent instead.
            name = URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        uriMaker.addHeader("Apk-Name", name);
        // Only when the default locale equals Locale.CHINA, the same name is also sent under a
        // language-suffixed header.
        if (Locale.CHINA.equals(Locale.getDefault())) {
            uriMaker.addHeader("Apk-Name-" + Devices.getLanguage(Locale.SIMPLIFIED_CHINESE), name);
        }
        String versionName = info.getVersionName();
        if (TextUtils.isEmpty(versionName)) {
        	// An empty or null version name is sent as "0", so the header is always present.
        	versionName = "0";
        }
        uriMaker.addHeader("Version-Name", versionName);
        Charset charset = Charset.forName("UTF-8");
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, charset);
        FileBodyOffset filePart = new FileBodyOffset(file, "UTF-8", 0, info.getSize());
        // Progress and cancel listeners go to the file part, which gets them while the body is
        // written.
        filePart.setListener(listener, cannel);
        entity.addPart("file", filePart);
        return executeMethod("POST", uriMaker, entity, false, new HttpResult());
    }
    
    /**
     * @param apps
     * @return
     * @throws STAuthorizationException 
     * @throws IOException 
     */
    public HttpResult deleteApp(AppInfo... apps) throws IOException, STAuthorizationException {
    	return deleteApp(Arrays.asList(apps));
    }
    /**
     * @param apps
     * @return
     * @throws STAuthorizationException 
     * @throws IOException 
     */
    public HttpResult deleteApp(List<AppInfo> apps) throws IOException, STAuthorizationException {
    	// Builds one entry per local app, or one per stored version for a cloud app, using that
    	// version's md5 as the checksum. AppInfo objects of any other type are skipped, and an
    	// empty list still sends an empty applist. A JSONException returns null; an IOException is
    	// printed and rethrown.
    	JSONObject root = new JSONObject();
    	JSONArray array = new JSONArray();
		try {
			for (AppInfo app : apps) {
				if (app instanceof LocalAppInfo) {
					JSONObject jo = new JSONObject();
					jo.put("package_name", app.getPackageName());
					jo.put("version_code", app.getVersionCode());
					jo.put("checksum", app.getChecksum());
					array.put(jo);
				} else if (app instanceof CloudAppInfo) {
					CloudAppInfo ca = (CloudAppInfo) app;
					List<Version> versions = ca.getVersions();
					for (Version ver : versions) {
						JSONObject jo = new JSONObject();
						jo.put("package_name", app.getPackageName());
						jo.put("version_code", ver.getVersionCode());
						jo.put("checksum", ver.getMd5());
						array.put(jo);
					}
				}
			}
			root.put("applist", array);
			String body = root.toString();
			return deleteApp(body);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		return null;
    }

	/**
	 * 压缩应用数据到SD卡
	 * @param packageName
	 * @return
	 * @throws RuntimeException
	 */
	public File zipAppdata(String packageName) throws IOException {
    	// 将应用数据拷贝到SD卡
		if (backupUtil.backupDataToSD(packageName)) {
			// Returns the data file path only after backupDataToSD reports success; otherwise a
			// RuntimeException is thrown.
			return backupUtil.getDataFile(packageName);
		} else {
			throw new RuntimeException("数据拷贝到SD错误！");
		}
	}

	/**
	 * Removes the package's data file through BackupUtils.
	 */
	public void deleteDataFile(String packageName) {
		backupUtil.deleteDataFile(packageName);
	}

	/**
	 * 调用上传接口，上传应用数据
	 * @param appinfo 上传的应用信息
	 * @param listener 反馈信息监听器
	 * @param cannel 取消监听器
	 * @return {@link HttpResult} 返回的消息实体
	 * @throws Exception
	 */
	public HttpResult uploadAppdata(final LocalAppInfo appinfo, 
			HttpProgressListener listener, CancelListener cannel) throws Exception {
		// Sets the shared politService field that uploadAppdata2Polit reads. prepareUpload runs
		// when the service is not in pilot mode or has no OSS client yet.
		politService = PolitService.getInstance(mContext, cannel);
		if (!politService.isByPilot() || politService.getPilotOss() == null) {
			politService.prepareUpload();
		}
		return uploadAppdata2Polit(appinfo, listener, cannel);
	}

	/**
	 * 上传应用数据
	 * @param appInfo
	 * @param listener
	 * @param cannel
	 * @return 上传结果
	 * @throws IOException
	 * @throws FileNotFoundException
	 * @throws InterruptedException
	 */
	private HttpResult uploadAppdata2Polit(final LocalAppInfo appInfo,
			final HttpProgressListener listener, final CancelListener cannel)
			throws IOException, FileNotFoundException, InterruptedException {

        HttpResult result = new HttpResult();
		// The zip written earlier by zipAppdata must exist; otherwise FileNotFoundException is
		// thrown before any upload.
		File zipFile = backupUtil.getDataFile(appInfo.getPackageName());
        int state = 0; // 成功
		if (zipFile == null || !zipFile.exists()) {
			throw new FileNotFoundException("file not found:" + (zipFile == null ? null : zipFile.getAbsolutePath()));
		}
		PilotOssListener pilotOssListenr = new PilotOssListener() {

			@Override
			public boolean onProgress(TaskStatus status, long finishedSize, long totalSize,
					Object userData, int errCode) {
				// Percentage, used only for the log line. For example, finishedSize 50 of
				// totalSize 200 gives 25.
				int pGress = (int) ((100l * finishedSize)/totalSize);
				listener.onTransferProgress((int) finishedSize, (int)totalSize);
				Log.d("tmp_prog", String.valueOf(pGress));
				// Returns true while the user has not cancelled.
				return !cannel.isCanneled();
			}
		};
		InputStream inputStream = null;
		PilotOssObjectBase object = null;
		for (int j = 0; j < RETRY_TIMES; j++) {
			if (cannel.isCanneled()) {
	            break;// 用户取消
	        }
			try {
				// Both base URLs are pushed to OssManager only when both URI makers exist.
				if (politService.getOssURIMaker1() != null && politService.getOssURIMaker2() != null) {
					OssManager.setBaseUrl(politService.getOssURIMaker1().make().toString(), 
							politService.getOssURIMaker2().make().toString());
				}
				object = politService.getPilotOss().createObject("appdata", null, null);
				object.registerListener(pilotOssListenr);
				inputStream = new FileInputStream(zipFile);
				CallbackData callbackData = new CallbackData();
                Map<String, String> data = new HashMap<String, String>();
                data.put("callback_packageName", appInfo.getPackageName());
                data.put("callback_versionCode", "" + appInfo.getVersionCode());
                data.put("callback_publicKey", "" + appInfo.getPKMD5());
                callbackData.setData(data);
				// The whole zip is sent from offset 0. The callback data carries the package name,
				// version code and key hash.
				object.putObject(inputStream, "application/octet-stream", 0l, zipFile.length(), callbackData, null);
				Thread.sleep(100); // 稍做等待
				// Success returns state 0. The finally block still runs, so the zip is deleted
				// after a successful upload too.
				result.setResult(state);
				return result;
			} catch (PilotException e) {
				ReaperUtil.traceThrowableLog(e);
				e.printStackTrace();
				int errCode = e.getErrCode();
				// Error mapping: 403 gives 501 and stops; any other code of 400 or more gives 500
				// and stops. Below 400, on the first pass, -1 gives 3 and anything else gives 500,
				// then both addresses are reset before the next pass.
				if (errCode == 403) {
					state = 501;
					break;
				} else if (errCode >= 400) {
					state = 500;
					break;
				} else if (j == 0) {
					if (errCode == -1) {
						state = 3;
					} else {
						state = 500;
					}
				}
				if (politService.getOssURIMaker1() != null
						&& politService.getOssURIMaker2() != null) {
					politService.getOssURIMaker1().resetAddress();
					politService.getOssURIMaker2().resetAddress();
				}
				continue;
			} finally {
				// Runs after every attempt: the listener is detached, the stream closed, and the
				// zip deleted, whether the attempt succeeded or failed.
				if (object != null) {
					object.unregisterListener(pilotOssListenr);
				}
				StreamUtil.close(inputStream);
				backupUtil.deleteDataFile(appInfo.getPackageName());
			}
		}
		// Reached after a cancellation or after the attempts run out; the last mapped state is
		// returned.
		result.setResult(state);
		return result;
	}
}
