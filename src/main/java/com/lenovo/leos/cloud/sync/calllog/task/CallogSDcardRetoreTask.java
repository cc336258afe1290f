/*
 * Restores call logs from a package file into the device, inserting only entries whose uid is not
 * already present. start first maps every existing call's uid to its row id, then reads each
 * package entry, parses it as a restore response and saves it. Each new insert is added to the
 * map, so a uid repeated in the file is inserted once. Failures map to result codes, 100 for a
 * missing file or empty entry and 2 otherwise; statistics are recorded in finally and notifyFinish
 * follows.
 */
package com.lenovo.leos.cloud.sync.calllog.task;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.calllog.dao.CalllogDao;
import com.lenovo.leos.cloud.sync.calllog.dao.po.Calllog;
import com.lenovo.leos.cloud.sync.calllog.protocol.v2.CalllogRestoreResponse;
import com.lenovo.leos.cloud.sync.common.sdcard.io.PackageFileReader;
import com.lenovo.leos.cloud.sync.common.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.json.JSONException;

public class CallogSDcardRetoreTask extends CalllogTaskAdapter{

	/**
	 * This class's own static map, separate from the base class field of the same name;
	 * traverseExistCalllog rebuilds it on each run.
	 */
	protected static Map<String, String> CALLLOG_UID2ID;
	private long startTime;
	private int calllogRestoreCount = 0;
	/**
	 * Local count reported by the current entry, used as the progress denominator.
	 */
	private int local_number_total = 0;
	public static final int STATUS_ONGOING_RESTORE_DOING = 1005;
	public static final int STATUS_ONGOING_GZIP = 1006;//解压缩、解析请求报文
	private PackageFileReader reader ;
	
	public CallogSDcardRetoreTask(Context context) {
		super(context);
	}
	
	public CallogSDcardRetoreTask(Context context, String filePath) {
		super(context);
		// The path is handed to PackageFileReader, which doRestoreCalllog reads entry by entry.
		reader = new PackageFileReader(filePath);
	}
	
	@Override
	public int start() {
		setProgressStatus(STATUS_START);
		startTime = System.currentTimeMillis();
		try {
			setProgressStatus(STATUS_ONGOING_RESTORE_DOING);
			traverseExistCalllog();
			doRestoreCalllog();
			// A cancel overrides the result with 1.
			result = isCancelled() ? 1 : result;
		}catch (FileNotFoundException e) {
			e.printStackTrace();
			result = 100;
		} catch (JSONException e) {
			e.printStackTrace();
			result = 2;
		} catch (IOException e) {
			e.printStackTrace();
			result = 2;
		} catch (Exception e) {
			e.printStackTrace();
			result = 2;
		}finally{
			// Runs on every outcome, so a failed or cancelled restore is still recorded.
			reaperRecord("PCMSDcardCalllog", "SCAR", Utility.getUserName(context), result, System.currentTimeMillis() - startTime, "2",calllogRestoreCount);
		}
		notifyFinish();
		return result;
	}
	
	private void traverseExistCalllog() {
		CALLLOG_UID2ID = new HashMap<String, String>();
		calllogDao.traverseAllCalllog(context, new CalllogDao.Visitor() {
			@Override
			public boolean onVisit(Calllog calllog, int index, int count) {
				CALLLOG_UID2ID.put(calllog.uid(), "" + calllog._id);
				return isCancelled() ? false : true;
			}
		}, "date");
	}
	/**
	 * A zero local count is treated as no data and thrown as FileNotFoundException, which start
	 * maps to 100.
	 */
	private void doRestoreCalllog(String responseall) throws JSONException, FileNotFoundException {
			CalllogRestoreResponse calllogResponse = new CalllogRestoreResponse(responseall);
			local_number_total = calllogResponse.getLocalNumber();
			if(local_number_total == 0){
				throw new FileNotFoundException();
			}
			save(calllogResponse);
	}
	/**
	 * Cancellation returns mid-list, keeping records already inserted. A failing record sets
	 * result 2 and sends error feedback, and the loop continues.
	 */
	private void save(CalllogRestoreResponse calllogResponse) {
		List<Calllog> calllogAllLocal = calllogResponse.getAllCalllog();
		int i =0;
		for (Calllog calllog : calllogAllLocal) {
			// a failing entry is reported and skipped
			try {
				if (isCancelled()) {
					return;
				}
				// Types outside 1 to 3 are stored as 1.
				if(calllog.type > 3 || calllog.type < 1){
					calllog.type = 1;
				}
				
				// Existing uids are skipped but still counted in progress below.
				if (CALLLOG_UID2ID.get(calllog.uid()) == null) {
					String id = calllogDao.createCalllog(context, calllog);
					CALLLOG_UID2ID.put(calllog.uid(), id);
					calllogRestoreCount += 1;
				}
				i+=1;
				// Progress runs from 10 to 100, e.g. record 50 of 100 gives 50 * 90 / 100 + 10 =
				// 55.
				notifyProgress(i * 90 / local_number_total + 10);
			} catch (Exception e) {
				e.printStackTrace();
				Utility.errorFeedBack(context,e, "calllog");
				result = 2;
			}
		}
		
	}
	/**
	 * Each package entry's text is passed to the string overload, so an exception from one entry
	 * ends the whole read.
	 */
	private void doRestoreCalllog() throws Exception {
		
		reader.read(new PackageFileReader.ReaderCallback() {
			
			@Override
			public void onReadEntry(String entryContent) throws JSONException, FileNotFoundException {
				doRestoreCalllog(entryContent);
			}
		});
	}
	
	@Override
	public String getStatusDiscription(int status) {
		Resources res = context.getResources();
		String discrp = "";
		switch (status) {
		case STATUS_START:
		case STATUS_ONGOING_GZIP:
			discrp = res.getString(R.string.progress_sms_backup_gzip2);
			break;
		case STATUS_ONGOING_RESTORE_DOING:
			discrp = res.getString(R.string.progress_sms_restore_doing);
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
		case STATUS_ONGOING_RESTORE_DOING:
			notifyProgress(10);
			break;
		case STATUS_ONGOING_GZIP:
			notifyProgress(3);
			break;
		case STATUS_END:
			notifyProgress(100);
			break;
		}
	}
	
	/**
	 * Reads the current zip entry in 1024-byte chunks until read returns 0 or less, then decodes
	 * the bytes as UTF-8.
	 */
	private String readZipEntry(ZipInputStream zis) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] bf = new byte[1024];
		int nbyte = zis.read(bf);
		while (nbyte > 0) {
			baos.write(bf, 0, nbyte);
			nbyte = zis.read(bf);
		}
		baos.flush();
		String response = new String(baos.toByteArray(), "UTF-8");
		return response;
	}
	
	@Override
	protected void addOtherFinishParam(Bundle param) {
		param.putInt("countOfAdd", calllogRestoreCount);
		param.putLong("costTime", System.currentTimeMillis() - startTime);
	}
}
