/*
 * Restores calendar data from parsed backup entities. For each CalendarEntity, it reads the whole
 * file at the entity's path into memory and passes the bytes, as one CalendarItem, to
 * CalendarManager.addItem with the context's ContentResolver. Other entity types are ignored, and
 * the begin and end callbacks do nothing.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.calendar;

import android.content.ContentResolver;
import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.BackupEntity;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.IEntity;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.IEntityParseredHandler;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.http.util.ByteArrayBuffer;

public class RestoreCalendar2PhoneHandler implements IEntityParseredHandler {

	
	private Context mContext;
	
	public RestoreCalendar2PhoneHandler(Context context) {
		mContext = context;
	}
	
	@Override
	public void onEntityBegin(BackupEntity.EntityType entityType) {

	}

	@Override
	public void onEntityParsed(IEntity dele) {
		if (dele instanceof CalendarEntity) {
			restoreCalendar2Phone(((CalendarEntity)dele).getFilePath());
		}
	}

	@Override
	public void onEntityEnd(BackupEntity.EntityType entityType) {

	}
	
	/**
	 * The file is read in 1024-byte chunks into a growing buffer and added as a single item. A
	 * missing file returns without any log, and an IOException is logged. The finally block hands
	 * the stream to IOUtil.close on every path.
	 */
	private void restoreCalendar2Phone(String filePath) {
		ByteArrayBuffer buffer = new ByteArrayBuffer(1024);
		ContentResolver resolver = mContext.getContentResolver();
		
		CalendarManager calManager = new CalendarManager();
		FileInputStream fis = null;
		byte[] bs = new byte[1024];
        try {
        	fis = new FileInputStream(filePath);
        	buffer.clear();
        	CalendarItem ci = new CalendarItem();
    		int len = 0;
    		// read returns -1 at the end of the stream, which ends the loop.
    		while ((len = fis.read(bs)) > 0) {
    			buffer.append(bs, 0, len);
    		}
    		ci.setContent(buffer.toByteArray());
    		calManager.addItem(ci, resolver);
        } catch (FileNotFoundException e) {
			return;
		} catch (IOException e) {
			LogUtil.e("restoreCalendar2Phone error");
		} finally {
			IOUtil.close(fis);
		}
	}


}
