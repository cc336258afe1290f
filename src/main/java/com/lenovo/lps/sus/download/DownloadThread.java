/*
 * Downloads one file over HTTP into directory/fileName on a background thread, resuming from a
 * partial file with a Range request when one exists. The last URL and a per-URL fail count are
 * kept in shared preferences across runs. A start report is sent to reportUrl, and the listener
 * gets progress, one success call or one failure call. Callers construct the thread, may swap the
 * listener, then start it. cancel or cancelDownload may be called from any thread to stop it
 * before the request or between reads.
 */
package com.lenovo.lps.sus.download;

import android.content.Context;
import android.content.SharedPreferences;

import com.lenovo.lps.sus.util.Logger;
import com.lenovo.lps.sus.util.NetUtil;
import com.lenovo.lps.sus.control.ReportThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class DownloadThread extends Thread {
	
    /**
     * Volatile so that a cancel from another thread is seen by the read loop in run without
     * locking.
     */
    private volatile boolean cancelled;
    private DownloadListener2 listener;
    private String tag;
    private String url;
    private long fileSize;
    private File directory;
    private String fileName;
    private Context context;
    private String filePath;
    /**
     * Held in the range 0 to 4; each level adds one second to the 6 second connect timeout.
     */
    private int timeoutLevel;
    private String reportUrl;
    
    /**
     * Same effect as cancelDownload: run checks the flag before sending the request and before
     * each buffer read, and ends with result 491.
     */
    public void cancel() {
        cancelled = true;
    }
    
    /**
     * directory must be non-null, because filePath is built from directory.toString() here; a null
     * tag becomes "SUS_DOWNLOAD_FAIL_NUM"-free default "SUSDownloadManager".
     */
    public DownloadThread(Context context, int timeoutLevel, String tag, String url, long fileSize, File directory, String fileName, String reportUrl, DownloadListener2 downloadListener) {
    	super();
    	cancelled = false;
    	this.tag = null;
    	this.url = null;
    	this.fileSize = 0;
    	this.directory = null;
    	this.fileName = null;
    	this.filePath = null;
    	this.timeoutLevel = 0;
    	this.reportUrl = null;
    	
        this.context = context;
        this.listener = downloadListener;
        // Out-of-range levels fall back to 0: 7 gives 0, 3 stays 3.
        if ((timeoutLevel < 0) || (timeoutLevel >= 5)) {
        	this.timeoutLevel = 0;
        }
        else {
        	this.timeoutLevel = timeoutLevel;
        }
        
        this.tag = tag;
        if (tag == null) {
        	this.tag = "SUSDownloadManager";
        }
        
        this.url = url;
        this.fileSize = fileSize;
        this.directory = directory;
        this.fileName = fileName;
        // For example directory /data/x and name a.bin give /data/x/a.bin, which run both checks
        // and appends to.
        this.filePath = this.directory.toString() + "/" + this.fileName;
        this.reportUrl = reportUrl;
    }

    /**
     * Success callback; run also uses it with zero elapsed time and zero bytes read when the file
     * is already complete.
     */
    private void notifyListener(String filePath, int failCount, long elapsedTime, long readBytes, String downloadType, long startFileSize) {
        if (listener != null) {
            listener.onDownloadSuccess(filePath, failCount, elapsedTime, readBytes, downloadType, startFileSize);
        }
    }
    
	/**
	 * Failure callback; run passes the cancelled flag, so the listener can tell a cancel from
	 * other failures.
	 */
	private void notifyFinished(boolean result) 
	{
		if (listener != null) {
			listener.onDownloadFailed(result);
		}
	}
	

    /**
     * Replaces the listener; the read loop reads the field on every pass, so a change takes effect
     * mid-download.
     */
    public void setListener(DownloadListener2 downloadListener) 
    {
        this.listener = downloadListener;
    }
    
    public void cancelDownload() 
    {
    	cancelled = true;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // With no path, the thread ends without calling the listener at all.
        if ((filePath == null) || ((filePath != null) && (filePath.length() == 0))) // no filePath, bail
        {
        	 return;
        }

        SharedPreferences sharedPref = context.getSharedPreferences("SUS_IDENTIFICATIONFILE", Context.MODE_PRIVATE);
        String startOverUrl = sharedPref.getString("SUS_IDENTIFICATIONFILE_DOWNLOADURL", null);
        
        int failCount = sharedPref.getInt("SUS_DOWNLOAD_FAIL_NUM", 0);
        // The fail count only carries over when the stored URL matches this one; otherwise
        // counting restarts at 0.
        if ((startOverUrl==null) || 
            !((startOverUrl!=null) && (startOverUrl.equals(this.url)))) {
        	failCount = 0; // new url
        }
        
        String downloadType = "CONTINUEDL";
    	if (null != filePath) 
    	{
    		File bakFile = new File(filePath);
    		// The existing file decides the path: equal to fileSize means done, larger means
    		// discard and count from 0, smaller means one more resume, so a stored count of 2
    		// becomes 3.
    		if (bakFile.exists()) 
    		{
    			long bakFileSize = bakFile.length();
    	    	if (bakFileSize == fileSize)
    	    	{
    	    		// already downloaded completely
    	    		notifyListener(this.filePath, failCount, 0, 0, "CONTINUEDL", bakFileSize);
    	    		return;
    	    	}
    	    	else if(bakFileSize > fileSize)
    	    	{
    	    		bakFile.delete();
    	    		
    	    		failCount = 0; //new resume url
    	    	}
    	    	else
    	    	{
    	    		failCount++; // resume
    	    	}
    		}
    		else
    		{
    			failCount = 0;
    		}
    	}
    	
    	// Saved before any network work, so the count survives if this attempt dies; commit writes
    	// synchronously.
    	SharedPreferences.Editor editor = sharedPref.edit();
    	editor.putString("SUS_IDENTIFICATIONFILE_DOWNLOADURL", this.url);
    	editor.putInt("SUS_DOWNLOAD_FAIL_NUM", failCount);
    	editor.commit();

        long startTime = System.currentTimeMillis();
        HttpGet request = null;
        InputStream in = null;
        FileOutputStream out = null;
        long readBytes = 0;
        long downloadedBytes = 0;
        long startFileSize = 0;
        int resultCode = 0;

        try 
        {
          // Every error path sets resultCode and breaks out of this labeled block, so the finally
          // cleanup and the final verdict always run.
          download:
          {
            byte[] buff = new byte[2048];
            boolean resume = false;
            // Re-checked after the possible delete above; an empty file counts as a first
            // download, not a resume.
            if (null != filePath) 
            {
                File bakFile = new File(filePath);
                if (bakFile.exists()) 
                {
                    long bakFileSize = bakFile.length();
                    if (0 < bakFileSize) {
                        resume = true;
                        startFileSize = bakFileSize;
                    }
                }
            }
            // Counting starts at the existing length, so progress and the final check compare
            // against the whole fileSize, not just this response.
            downloadedBytes = startFileSize;
            
            if (!resume) 
            {
                downloadType = "FIRSTDL";
            }
            // The start report runs on its own ReportThread and is not waited for.
            if ((null != reportUrl) && (0 < reportUrl.length())) {
                String reportDownloadBeginUrl = this.reportUrl 
                        + "&fnum="
                        + failCount 
                        + "&dtype="
                        + downloadType
                        + "&dlfsize="
                        + startFileSize;
                ReportThread rt = new ReportThread(reportDownloadBeginUrl);
                rt.start();
                Logger.debug("SUS", "generateReportDownloadBeginURL! reportDownloadBeginUrl="+reportDownloadBeginUrl);
            }

            BasicHttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            int timeoutConnection = 6000 + timeoutLevel * 1000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT) 
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 10000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            HttpClient client = new DefaultHttpClient(httpParameters);

            if (cancelled) 
            {
                resultCode = 491;
                break download;
            }

            request = new HttpGet(url);
            if (resume) {
        	    // "bytes=N-" asks for everything from offset N to the end, which is appended to
        	    // the partial file.
        	    request.addHeader("Range", "bytes=" + startFileSize + "-");
            }
            
            HttpResponse response = null;
            try 
            {
            	// SocketException must be caught before IOException, its superclass; both give
            	// 491, while a malformed URL gives 400.
            	response = client.execute(request);
            } 
            catch (SocketException se) 
            {
                Logger.debug("SUS", "timeout exception trying to execute request for " + url + " : " + se);
                resultCode = 491;
                break download;
            } 
            catch (IllegalArgumentException ex) 
            {
                Logger.debug("SUS", "Arg exception trying to execute request for " + url + " : " + ex);
                request.abort();
                resultCode = 400;
                break download;
            } 
            catch (IOException e) 
            {
    	    	if (NetUtil.isNetworkAvailable(context)) 
    	    	{
            		Logger.info("SUS", "Execute Failed " + url + ", Net Up");
                } 
    	    	else 
    		    {
                	Logger.info("SUS", "Execute Failed " + url + ", Net Down");
    			}
                resultCode = 491;
                break download;
            }

            //Check for bad response
            final int status = response.getStatusLine().getStatusCode();
        	// 503 maps to its own result code 193.
        	if ((status == HttpStatus.SC_SERVICE_UNAVAILABLE))
        	{
        		Logger.info("SUS", "got HTTP response code 503");
                request.abort();
        	    resultCode = 193;
                break download;
        	}
            
            // A resumed request must get 206 and a fresh one 200; a 200 to a ranged request would
            // hold the whole file and duplicate data if appended.
            if ((!resume && (status == HttpStatus.SC_OK)) ||
            	(resume && (status == HttpStatus.SC_PARTIAL_CONTENT)))
            {
                Logger.info("SUS", "received response for " + url);
            }
            else {
                Logger.debug("SUS", "http error " + status + " for download " + url);
                final Header h = response.getFirstHeader("Content-Length");
                final String contentLength = (null != h) ? h.getValue() : null;
                request.abort();
                resultCode = 491;
                break download;
            }
            
            final Header h = response.getFirstHeader("Content-Length");
  	        final String contentLength = (null != h) ? h.getValue() : null; 
            // A mismatch between Content-Length plus the existing length and fileSize is only
            // logged; a non-numeric header throws NumberFormatException, which the outer
            // RuntimeException handler turns into 491.
            if (contentLength != null) {
                final int contentLengthInt = Integer.parseInt(contentLength);
                final long fileTotalSize = contentLengthInt + startFileSize; 
                if (fileTotalSize != this.fileSize) {
                    Logger.error("SUS", "fileSize error!!! fileSize=%d" + this.fileSize + "; contentLength=%d" + contentLengthInt);
                }
            }
            
            try 
            {
                in = response.getEntity().getContent();
            } 
            catch (IOException e) 
            {
    	    	if (NetUtil.isNetworkAvailable(context)) 
    	    	{
            		Logger.info("SUS", "Get Failed " + url + ", Net Up");
                } 
    	    	else 
    		    {
                	Logger.info("SUS", "Get Failed " + url + ", Net Down");
    			}
                resultCode = 491;
                break download;
            }

            // Starts at 0 while downloadedBytes starts at the existing length, so after a large
            // resume the first buffer already triggers a progress call.
            long lastReportedBytes = 0;
            int count = -1;
            while (true) 
            {
                if (cancelled) {
                    request.abort();
                    resultCode = 491;
                    break download;
                }
                try {
                    count = in.read(buff);
                } catch (IOException ex) {
      	        	if (NetUtil.isNetworkAvailable(context)) {
                        Logger.info("SUS", "Read Failed " + url + " Net Up");
                    } else {
                        Logger.info("SUS", "Read Failed " + url + ", Net Down");
    		  	    }
                    request.abort();
                    resultCode = 491;
                    break download;
                }
                if (count == -1) {
                    break;
                }
                
                // Opened lazily in append mode, so an empty body creates no file and resumed bytes
                // land after the existing ones.
                if (out == null) {
                	try {
                	    out = new FileOutputStream(filePath, true);
                	} catch (IOException ex) {
                	    resultCode = 491;
                	    break download;
                	}
                }
                try {
                    out.write(buff, 0, count);
                } catch (IOException ex) {
                    resultCode = 491;
                    break download;
                }
                downloadedBytes += count;

                // readBytes is only accumulated while a listener is set.
                if (listener == null) {
                    continue;
                }
                // With fileSize 256000 the threshold is 2000 bytes, so a report follows about
                // every 2048-byte buffer.
                long newBytes = downloadedBytes - lastReportedBytes;
                readBytes += count;
                if (newBytes < 0) {
                    continue;
                }
                // report progress once more than 1/128 of the file arrived since the last report
                if ((newBytes << 7) > fileSize) {
                    listener.onDownloadProgress(downloadedBytes, fileSize, downloadType);
                    lastReportedBytes = downloadedBytes;
                }
            }
            
            Logger.debug("SUS", "download end!,bytesRead=" + count + "; bytesSoFar=" + downloadedBytes
                    + "; headerContentLength=" + contentLength + ", for " + url);
            // Only an exact total counts as success; a short file is kept so the next run can
            // resume from it.
            if (downloadedBytes == fileSize) {
                Logger.info("SUS", "download completed for " + url);
                resultCode = 200;
            } else {
                if (downloadedBytes > fileSize) {
                    Logger.error("SUS", "download fail!!! bytesSoFar=" + downloadedBytes + "; mFileSize=" + fileSize + ". for " + url);
                }
                resultCode = 491;
            }
          }
        } catch (RuntimeException e) {
            Logger.debug("SUS", "Exception for " + url + e.toString());
            resultCode = 491;
        } finally {
            // Aborting also on success releases the connection; the streams are closed afterwards,
            // and close errors do not change the result.
            if (request != null) {
                request.abort();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                	//ignore
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Logger.info("SUS", "exception when closing the file after download : " + e);
                }
            }
        }

        // Both the byte total and resultCode 200 are needed, since a count matching fileSize can
        // still follow an error code.
        if (downloadedBytes == fileSize && 200 == resultCode) {
            long endTime = System.currentTimeMillis();
            notifyListener(this.filePath, failCount, endTime - startTime, readBytes, downloadType, startFileSize);
        } else {
            // An oversized file cannot be resumed, so it is deleted and the next run starts from
            // zero.
            if (downloadedBytes > fileSize) {
                if (this.filePath != null) {
                    File file = new File(this.filePath);
                    if (file.exists()) {
                        file.delete();
                    }
                }
                Logger.error("SUS", "download fail!!! delete the file! path2fileName=" + this.filePath);
            }
            try {
                // The failure callback is held back for two seconds; an interrupt only cuts the
                // wait short.
                sleep(2000L);
            } catch (InterruptedException e) {
                Logger.info("SUS", "exception when sleeping the thread : " + e);
            }
            notifyFinished(cancelled);
        }
    }
}
