/*
 * Uploads the selected documents through Pilot and reduces the outcome to a numeric result code.
 * start first checks that the server is reachable and runs the base class setup; startUpload then
 * walks the list and calls upload for each entry. upload puts the file with callback metadata and
 * retries once after a soft failure. Errors are caught per document inside the loop, so later
 * documents are still tried, and the last error code written is the one kept. The Pilot listener
 * reports transfer percentages, setProgressStatus and notifySubProgress report staged overall
 * percentages, and the counters go into the finish bundle.
 */
package com.lenovo.leos.cloud.sync.file.task;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.StreamUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.file.entity.DocumentEntity;
import com.lenovo.pilot.CallbackData;
import com.lenovo.pilot.OssManager;
import com.lenovo.pilot.PilotException;
import com.lenovo.pilot.PilotOssListener;
import com.lenovo.pilot.PilotOssObjectBase;
import com.lenovo.pilot.TaskStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 文档上传任务
 * 
 *
 */

public class DocUploadTask extends DocTaskAdapter {
	
	private static final String TAG = "DocUploadTask";
	private long timeCost;
	
    /**
     * Forwards Pilot's byte counts as a transfer percentage; for example 512 of 2048 bytes gives
     * 51200 / 2048 = 25. On cancel it throws a RuntimeException from inside the callback to stop
     * the transfer.
     */
    private PilotOssListener pilotOssListenr = new PilotOssListener() {
		
		@Override
		public boolean onProgress(TaskStatus taskStatus, long completeSize,
				long totalSize, Object userData, int operId) {
  			notifyTransferProgress((int) (completeSize * 100 / totalSize));
  			Log.d("tmp_prog",String.valueOf((int) (completeSize * 100 / totalSize)));
  			if (cancelled) {
  				throw new RuntimeException("user cancelled");
  			}
  			return !cancelled;
		}
	};
	
    
	private ProgressListener progressListener;
	/**
	 * Number of documents uploaded successfully and number selected; both go into the finish
	 * bundle.
	 */
	private int countOfAdd = 0;
	private int countOfTotal = 0;
	
	
	/**
	 * Stage codes for this task. They hide the base class constants of the same name, so in this
	 * class STATUS_ONGOING_BACKUP_DB is 1005, while 1003 and 1004 mean encrypt and gzip.
	 */
	public static final int STATUS_ONGOING_ENCRPYT = 1003;
    public static final int STATUS_ONGOING_GZIP = 1004;
    public static final int STATUS_ONGOING_BACKUP_DB = 1005;
    public static final int STATUS_ONGOING_BACKUP_NET = 1007;
    public static final int STATUS_ONGOING_BACKUP_ZIP = 1006;
	
	public DocUploadTask(Context context, List<DocumentEntity> selectedRequestDocEntities,
			ProgressListener progressListener) {
		this(context, selectedRequestDocEntities);
		this.progressListener = progressListener;
	}
	
	public DocUploadTask(Context context, List<DocumentEntity> selectedRequestDocEntities){
		super(context, selectedRequestDocEntities);
		super.selectedDocEntities = selectedRequestDocEntities;
	}
	
	public DocUploadTask(Context context) {
		super(context);
	}

	@Override
	public int start() {
		long startTime = System.currentTimeMillis();
		Log.d(TAG, "DocUploadTask start,progressListener:"+this.progressListener);
		try {
			// Counted before any work, so the event record in finally carries the document count
			// even when setup fails.
			countOfTotal = selectedDocEntities.size();
			// 1: 开始
			this.setProgressStatus(1);
			// An unreachable server is reported as a plain IOException, which becomes -3, or 1 if
			// the task was cancelled.
			if (!Utility.isServerReachable(context, super.netCancelLister)) {
				throw new IOException();
			}
			
			if (isCancelled()) {
				throw new UserCancelException();
			}
			prepareUpload();
			// Uploads report their progress within this stage, which covers 30 to 60 percent
			// overall.
			this.setProgressStatus(STATUS_ONGOING_BACKUP_DB);
			this.startUpload();
			// 0: 成功, 110: 部分添加失败
			if (result == 0
					|| result == 110) {
				this.setProgressStatus(10000);
			}
			
			// Checked after the work, so a cancel during the loop (which the loop only records)
			// ends the run with result 1 even if some uploads finished.
			if (isCancelled()) {
				throw new UserCancelException();
			}
		} catch (STAuthorizationException ste) {
			ste.printStackTrace();
			result = 4;
		} catch (UserCancelException uce) {
			result = 1;
		} catch (UnknownHostException unknowHost){
			result = 6;
		} catch (FileNotFoundException fnfe){
			//未找到文件或删掉文件
			result = 9;
		} catch (IOException e) {
			if (isCancelled()) {
				result = 1;
			} else {
				result = -3;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			ReaperUtil.traceThrowableLog(ex);
			if (isCancelled()) {
				result = 1;
			} else {
				result = 2;
			}
		} finally {
			// Runs on every path: it records the elapsed time and the final result, then signals
			// completion.
			long endtime = System.currentTimeMillis();
			timeCost = endtime-startTime;
			reaperRecord("PCMDoc", "DOCB", Utility.getUserName(context), result, timeCost, "1", countOfTotal);
			Log.d(TAG, "DocUploadTask finish");
			this.notifyFinish();
		}
		return result;
	}

	private void startUpload() throws Exception{
		if(selectedDocEntities == null || selectedDocEntities.size() == 0){
			return;
		}
		if (isCancelled()) {
			throw new UserCancelException();
		}
		// Counts successful uploads only, so a failed document does not advance the sub-progress.
		// With 4 documents that all succeed, overall progress goes 37, 45, 52, 60.
		int progress = 1;
		countOfTotal = selectedDocEntities.size();
		for(DocumentEntity docEntity : selectedDocEntities){
			// Errors are caught here for each document so the loop moves on, and result keeps the
			// code of the latest failure. A cancel only records 1; after that, each remaining
			// entry fails its own cancel check in upload.
			try{
				//上传
				if(upload(docEntity)){
					countOfAdd++;
					notifySubProgress(((float) progress++) / countOfTotal);
				}
				if (isCancelled()) {
					throw new UserCancelException();
				}
			}catch(FileNotFoundException fnfe){
				fnfe.printStackTrace();
				result = 9;
			}catch (IOException e) {
				if (isCancelled()) {
					result = 1;
				} else {
					result = -3;
				}
			} catch (UserCancelException cancelException) {
				result = 1;
			}  catch (Exception ex) {
				if (isCancelled()) {
					result = 1;
				} else {
					result = 2;
				}
			}
		}
	}
	
	/**
	 * Throws ServiceException without trying when Pilot is off. Otherwise it makes up to
	 * RETRY_TIMES (2) attempts.
	 */
	private boolean upload(DocumentEntity docEntity) throws Exception{
		boolean result = false;
		PilotOssObjectBase object = null;
		InputStream inputStream = null;
		if(byPilot){
			if (pilotOss == null ) {
				throw new ServiceException();
			}
			if (isCancelled()) {
				throw new UserCancelException();
			}
			// The path is the entity's folder and name joined by the platform separator; a missing
			// file is reported as code 9 before any Pilot call.
			File file = new File(docEntity.getPath()+File.separator+docEntity.getName());
			Log.d(TAG, "Upload Doc:" + file.getAbsolutePath());
			if(!file.exists()){
				 throw new FileNotFoundException("file not found:" + file.getAbsolutePath());
			}
			
			int tryTime = 0;
			while (tryTime < RETRY_TIMES) {
				if (isCancelled()) {
					break;
				}
				try {
					// The base URLs are set again before every attempt, so a retry after
					// resetAddress below uses whatever addresses the makers produce at that point.
					if (ossURIMaker1 != null && ossURIMaker2 != null) {
						OssManager.setBaseUrl(
								ossURIMaker1.make().toString(), 
								ossURIMaker2.make().toString());
					}
					object = pilotOss.createObject(
							"document", null, null);
					object.registerListener(pilotOssListenr);
					inputStream = new FileInputStream(file);
					CallbackData cbdata = new CallbackData();
					// Metadata sent with the put as callback data: name, size, last-modified time,
					// type, and a fixed target folder.
					Map<String, String> callbackdata = new HashMap<String, String>();
					callbackdata.put("callback_name", docEntity.getName());
					callbackdata.put("callback_size", docEntity.getSize()
							.toString());
					callbackdata.put("callback_folder",
							"/.system_lenovo_default/");
					callbackdata.put("callback_lastModify", docEntity.getLastModif()
							.toString());
					callbackdata.put("callback_type", docEntity.getType().toString());
					cbdata.setData(callbackdata);
					
					// Puts the whole file, from 0 to its length, tagged with the type's
					// application type; both flow counters grow by the file length only when this
					// call returns normally.
					object.putObject(inputStream,
							docEntity.getType().getApplicationType(), 0, file.length(), cbdata, null);
					flow += file.length();
					realFlow += file.length();
					Thread.sleep(100);
					result = true;
					break;
				} catch (PilotException pe) {
					ReaperUtil.traceThrowableLog(pe);
					pe.printStackTrace();
					if (isCancelled()) {
						throw new UserCancelException();
					}
					// A code of 400 or above ends this document at once, without a retry: 403 sets
					// result 501, and every other such code sets 500.
					if (pe.getErrCode() == 403) {
						result = false;
						this.result = 501;
						return result;
					} else if (pe.getErrCode() >= 400) {
						result = false;
						this.result = 500;
						return result;
					}
					// Codes below 400 get one retry. After the second failure, result becomes 3
					// for -1 and 500 otherwise, and the loop ends returning false.
					if (1 == tryTime) {
						result = false;
						if (pe.getErrCode() == -1) {
							this.result = 3;
						} else {
							this.result = 500;
						}
					}
					// 更新配置。
					if (ossURIMaker1 != null && ossURIMaker2 != null) {
						ossURIMaker1.resetAddress();
						ossURIMaker2.resetAddress();
					}
				}  finally {
					// Runs after each attempt, whether it succeeded or failed, so neither the
					// listener nor the stream carries over to the next attempt.
					if (object != null) {
						object.unregisterListener(pilotOssListenr);
					}
					StreamUtil.close(inputStream);
				}
				tryTime += 1;
			}
		} else {
			throw new ServiceException();
		}
		return result;
	}
	@Override
	protected void addOtherFinishParam(Bundle param){
		// Reports the counters, the bytes sent and the elapsed time that start's finally block
		// sets.
		param.putInt("countOfAdd", countOfAdd);
		param.putInt("countOfTotal", countOfTotal);
		param.putLong("flow", flow);
		param.putLong("realFlow", realFlow);
		param.putLong("timeCost", timeCost);
	}
	
	@Override
	protected void notifySubProgress(float subProg) {
		// Maps the stage's 0..1 fraction to an overall percentage: stage 1 gives 0, backup DB
		// 30–60, network 60–67, diff DB 0–20, diff net 20–27, and 10000 gives 100. Encrypt and
		// gzip report fixed values of 28 and 29, and any other code reports nothing.
		switch (progressStatus) {
		case 1:
			this.notifyProgress(0);
			break;
		case DocUploadTask.STATUS_ONGOING_BACKUP_DB:
			// For example, half the documents done (0.5) gives 30 + 15 = 45; the cast truncates,
			// so 0.25 gives 37.
			this.notifyProgress(30 + (int) (30f * subProg));
			break;
		case DocUploadTask.STATUS_ONGOING_ENCRPYT:
			this.notifyProgress(28);
			break;
		case DocUploadTask.STATUS_ONGOING_GZIP:
			this.notifyProgress(29);
			break;
		case DocUploadTask.STATUS_ONGOING_BACKUP_NET:
			this.notifyProgress(60 + (int) (7f * subProg));
			break;
		case DocUploadTask.STATUS_ONGOING_DIFF_DB:
			this.notifyProgress((int) (20f * subProg));
			break;
		case DocUploadTask.STATUS_ONGOING_DIFF_NET:
			this.notifyProgress(20 + (int) (7f * subProg));
			break;
		case 10000:
			this.notifyProgress(100);
			break;
		default:
			break;
		}
	}

	@Override
	public String getStatusDiscription(int progressStatus) {
		return "";
	}
}
