/*
 * Backs up every local call log into a package file written through PackageFileWriter and keyed by
 * fileNameTime. start counts the call-log rows; with none it sets result 110, otherwise it builds
 * a backup request from a date-ordered traversal and writes meta info and the request. Afterwards
 * it records statistics, closes the writer and deletes the file whenever result is not 0. cancel
 * also deletes the file, on a background thread.
 */
package com.lenovo.leos.cloud.sync.calllog.task;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.calllog.dao.CalllogDao;
import com.lenovo.leos.cloud.sync.calllog.dao.po.Calllog;
import com.lenovo.leos.cloud.sync.calllog.protocol.v2.CalllogBackupRequest;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.sdcard.io.PackageFileWriter;
import com.lenovo.leos.cloud.sync.common.sdcard.vo.SdcardBackupMetaInfo;
import com.lenovo.leos.cloud.sync.common.util.Utility;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;

public class CallogSDcardBackupTask extends CalllogTaskAdapter {

	/**
	 * Identifies the file to write and delete; the one-argument constructor leaves it 0.
	 */
	private long fileNameTime;
	private long startTime;
	/**
	 * Set to index + 1 on each visit, so after a full traversal it equals the number of records;
	 * reported in statistics and the finish bundle.
	 */
	private int CalllogCount = 0;
	/**
	 * Taken from the first visit's total and written into both the meta info and the request.
	 */
	private int localTotalNumber = 0;
	private PackageFileWriter writer ;
	/**
	 * Projection used only to count rows in doQuaryLocalCalllogNumber.
	 */
	private static final String[] CALLLOG_FIELDS = new String[] {
		"_id", 
		"type", 
		"date", 
		"duration", 
		"number", 
		"name", 
		"numberlabel",
		"numbertype",
		"new",
	};
	
	public final static int STATUS_ONGOING_BACKUP_DOING = 1005;
	
	public CallogSDcardBackupTask(Context context) {
		super(context);
		writer = new PackageFileWriter(MODE_NAME, DFT_EXPORT_FORMAT);
	}
	
	public CallogSDcardBackupTask(Context context, long fileNameTime) {
		super(context);
		this.fileNameTime = fileNameTime;
		writer = new PackageFileWriter(MODE_NAME, DFT_EXPORT_FORMAT);
	}
	
	@Override
	public int start() {
		startTime = System.currentTimeMillis();
		setProgressStatus(STATUS_START);
		// With no rows the file is never written, but since 110 is nonzero the delete below still
		// runs.
		if (doQuaryLocalCalllogNumber(context) <= 0) {
			result = 110;
		}else{
			CalllogBackupRequest requestBody = buildSDCardBackupCalllog();
			if (requestBody.hasBackupData()) {
				WriteToFile(requestBody);
			}
		}
		// A cancel overrides any earlier result with 1.
		result = isCancelled() ? 1 : result;
		notifyFinish();
		reaperRecord("PCMSDcardCalllog", "SCAB", Utility.getUserName(context), result, System.currentTimeMillis() - startTime, "1",CalllogCount);
		try {
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
			result = 2;
		}
		// Any failure or cancel removes the partial file so no incomplete backup is left.
		if(result != 0){
			try {
				writer.deleteFile(fileNameTime);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * A cancel before writing sets result 1 and skips the file; an IOException sets result 7.
	 */
	private void WriteToFile(CalllogBackupRequest requestBody) {
		try {
			if (isCancelled()) {
				throw new UserCancelException();
			}
			writeMetaInfo();
			writer.writeToFile(requestBody, 1, fileNameTime,localTotalNumber,true);
		}catch (IOException e) {
			e.printStackTrace();
			result = 7;
		}catch (UserCancelException e) {
			e.printStackTrace();
			result = 1;
		}
	}
	private void writeMetaInfo() throws IOException {
		SdcardBackupMetaInfo metaData = new SdcardBackupMetaInfo();
		metaData.backupTime = fileNameTime;
		metaData.dataNumber = localTotalNumber;
		metaData.moduleName = "Calllog";
		writer.writeMetaData(metaData);
	}
	private CalllogBackupRequest buildSDCardBackupCalllog() {
		// A JSON failure while setting the header fields sets result 2, yet the traversal below
		// still runs.
		final CalllogBackupRequest requestBody = new CalllogBackupRequest("-1", "-1");
		try {
			requestBody.putTimeToJSONroot(fileNameTime);
			requestBody.putCatogaryToJSONroot("Calllog");
		} catch (JSONException e1) {
			e1.printStackTrace();
			result = 2;
		}
		setProgressStatus(STATUS_ONGOING_BACKUP_DOING);
		calllogDao.traverseAllCalllog(context, new CalllogDao.Visitor() {
			@Override
			public boolean onVisit(Calllog calllog, int index, int total) {
				// Progress rises to about 90, e.g. index 99 of 100 gives 9009 / 100 = 90 in
				// integer arithmetic.
				notifyProgress(index * 91 / total);
				requestBody.addCalllog(calllog);
				CalllogCount = index + 1;
				// Only the first visit stores the total, while the field is still 0.
				if (localTotalNumber == 0) {
					localTotalNumber = total;
					try {
						requestBody.putLocalTotalNumber(localTotalNumber);
					} catch (JSONException e) {
						e.printStackTrace();
						result = 2;
					}
				}
				return isCancelled() ? false : true;
			}
		}, "date");
		return requestBody;
	}
	
	/**
	 * Counts rows in the call-log content provider; the cursor is closed before the count is
	 * returned.
	 */
	public int doQuaryLocalCalllogNumber(Context context) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(Uri.parse("content://call_log/calls"), CALLLOG_FIELDS, null, null, "date");
        int number = cursor.getCount();
        cursor.close();
        return number;
    }
	
	@Override
	public String getStatusDiscription(int status) {
		Resources res = context.getResources();
		String discrp = "";
		switch (status) {
		case STATUS_START:
		case STATUS_ONGOING_BACKUP_DOING:
			discrp = res.getString(R.string.progress_sms_backup_doing);
			break;
		}
		return discrp;
	}

	@Override
	protected void notifySubProgress(float percent) {
		switch (progressStatus) {
		case STATUS_START:
			notifyProgress(0);
			break;
		case STATUS_END:
			notifyProgress(100);
			break;
		}
	}
	@Override
	protected void addOtherFinishParam(Bundle param) {
		param.putInt("countOfAdd", CalllogCount);
		param.putLong("costTime", System.currentTimeMillis() - startTime);
	}
	
	@Override
	public void cancel() {
		super.cancel();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					writer.deleteFile(fileNameTime);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}
	
}
