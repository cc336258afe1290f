/*
 * Finds backup index databases and lists the backups recorded in them. getAllBackupDirs either
 * keeps the given paths that are files with ".db" in their names or, when no paths are given,
 * checks each storage for non-empty index databases at two fixed relative locations. The base
 * start() passes each database to the overriding doWork(list, file). That method reads the
 * database through BjDatabaseUtils.listBackupInfo, converts each name to epoch milliseconds and
 * drops backups with no records.
 */
package com.lenovo.leos.cloud.lcp.sdcard.manager.query.work;

import android.database.sqlite.SQLiteDatabase;

import com.lenovo.leos.cloud.lcp.common.util.DBUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.ExternalStorage;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.category.utils.StorageInfos;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.restoreentity.BackupInfo;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BjSdCardScanWork extends AbsSdCardScanWork{

	private List<String> scanPathList;

	public BjSdCardScanWork(List<String> scanPathList) {
		super();
		this.scanPathList = scanPathList;
	}
	/**
	 * Both relative paths are resolved against each storage root; the extra_sd form covers a
	 * secondary card mounted under that root.
	 */
	private static final String EXTRA_DB_PATH = "extra_sd/.lenovodata/.bakrestoredata/localbakrestore.db";
	private static final String INNER_DB_PATH = ".lenovodata/.bakrestoredata/localbakrestore.db";

	@Override
	@Deprecated
	protected BackupInfo doWork(File file) {
		// Not reached from start(), because the list form of doWork below overrides the base loop.
		return null;
	}
	
	@Override
	protected String getTitleName(File file){
		String name = file.getAbsolutePath();
		return name.indexOf("extra_sd") > -1 ? "BJ_EXTRA_FILE" : "BJ_INNER_FILE";
	}

	@Override
	protected void doWork(final List<BackupInfo> list, final File file){
		
		// Opened read-only and closed in finally, including the early returns on cancel.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getAbsolutePath(),
				null, SQLiteDatabase.OPEN_READONLY);
		try {
			if(isCancel()){
				return;
			}
			List<BackupInfo> infos = BjDatabaseUtils.listBackupInfo(db);
			if (infos != null && infos.size() > 0) {
				for (BackupInfo info : infos) {
					String name = info.getName();
					// Names that are not already all digits starting with "20" keep only their
					// digits, and "20" is added if they still lack it. For example, "2015-03-01
					// 12:30:00" becomes "20150301123000", and "15/03/01 12:30:00" becomes
					// "150301123000" and then "20150301123000".
					if(!name.startsWith("20") || !name.matches("\\d+")){
						name = name.replaceAll("[^\\d]+", "");
						if(!name.startsWith("20")){
							name = "20".concat(name);
						}
						info.setName(name);
					}
					if(isCancel()){
						return;
					}
					try {
						// On a parse failure the warning is logged and the digit-only name is
						// kept.
						Date date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).parse(name);
						info.setName(Long.toString(date.getTime()));
					} catch (ParseException e) {
						LogUtil.w(e );
					}
					// The index database path is stored so that BjDatabaseUtils.deleteBackupRecord
					// can find its copies later.
					info.setFile(file);
					if(!isEmptyRecord(info)){
						list.add(info);
					}
				}
			}
		} finally{
			DBUtil.close(db);
		}
	}
	
	private boolean isEmptyRecord(BackupInfo info){
		// A backup is dropped when all six counts add up to 0. listBackupInfo fills only the
		// contact, SMS and calendar counts.
		int totalRecords = info.getCalendar() + info.getContact() + info.getSms()
				+ info.getMms() + info.getPicture() + info.getApp();
		return totalRecords == 0;
	}
	@Override
	public File[] getAllBackupDirs() {
		final List<File> dbs = new ArrayList<File>();
		if(scanPathList != null && scanPathList.size() != 0){
			this.scanPathFile(dbs);
		}else{
			this.scanDefFIle(dbs);
		}
		return dbs.toArray(new File[dbs.size()]);
	}

	private void scanPathFile(List<File> dbs) {
		for(String path : scanPathList){
			if(this.isCancel()){
				return ;
			}
			File file = new File(path);
			// lastIndexOf != -1 accepts ".db" anywhere in the name, so "x.db.bak" is included as
			// well.
			if(file.isFile() && file.getName().lastIndexOf(".db") != -1){
				dbs.add(file);
			}
		}
	}

	private void scanDefFIle(final List<File> dbs) {
		StorageInfos.each(new StorageInfos.Visitor() {

			@Override
			public boolean visit(ExternalStorage.StorageInfo sui) {
				File file = new File(sui.rootPath, EXTRA_DB_PATH);
				if (file.exists() && file.length() > 0) {
					dbs.add(file);
				}
				file = new File(sui.rootPath, INNER_DB_PATH);
				if (file.exists() && file.length() > 0) {
					dbs.add(file);
				}
				return true;
			}
		});
	}
	
}
