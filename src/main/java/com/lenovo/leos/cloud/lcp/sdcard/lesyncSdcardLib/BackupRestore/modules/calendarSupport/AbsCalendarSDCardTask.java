/*
 * Base for the calendar-support SD card backup and restore tasks. It holds the package path, the
 * timing fields and one DAO each for reminders, birthdays and sync metadata. Subclasses implement
 * startTask and beforeTask. A restore calls initSyncMetadata once before inserting rows, then
 * insertSyncMetadata for each inserted row, which links the new local id to its saved sync record.
 * The loaded sid map and its source path are static, so every instance in the process shares them.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.calendarSupport;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCode;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.calendarSupport.protocal.SyncRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.BirthDayDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.BirthDayDaoImp;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.LeReminderDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.LeReminderDaoImp;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.SyncMetadataDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.SyncMetadataDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.vo.SyncMetadata;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io.PackageFileReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbsCalendarSDCardTask implements ResultCode {
	/**
	 * start is set when startTask begins, and cost holds the milliseconds elapsed, set in the
	 * subclasses' finally blocks.
	 */
	protected long start;
	protected long cost;
	protected static final String TAG = "AbsCalendarSDCardTask";
	public static final String MODE_NAME = "CALENDARSUPPORT-";
	/**
	 * The backup writer creates the package with the temporary suffix, then renames it to the real
	 * suffix only on success.
	 */
	public static final String TMP_EXPORT_FORMAT = ".zip.tmp";
	public static final String REAL_EXPORT_FORMAT = ".zip";
	protected LeReminderDao reminderDao = new LeReminderDaoImp();
    protected BirthDayDao birthdayDao = new BirthDayDaoImp();
    protected SyncMetadataDao syncDao  = new SyncMetadataDaoImpl();
	
	/**
	 * Set by the subclass constructors; initSyncMetadata looks for the sync file in this path's
	 * parent directory.
	 */
	protected String fileFullPath;

	public abstract void startTask() throws IOException, UserCancelException;

	protected abstract void beforeTask() throws IOException;
	/**
	 * Shared cache from sync id to metadata, keyed together with the absolute path it was loaded
	 * from.
	 */
	private static Map<Long,SyncMetadata> sid2Sync;
	private static String sid2SyncPath;
	/**
	 * Loads the sync metadata from calendarSupportSync.zip beside fileFullPath, after clearing the
	 * sync table. Once a load has completed, later calls for the same sync file return at once;
	 * a different sync file is loaded afresh.
	 */
	protected void initSyncMetadata() throws UserCancelException, IOException {
		File currentFile = new File(fileFullPath);
		File syncFile = new File(currentFile.getParentFile(),"calendarSupportSync.zip");
		final String syncPath = syncFile.getAbsolutePath();
		if (sid2Sync != null && syncPath.equals(sid2SyncPath)) return;
		// On a cache hit the return above skips this step, so the table is cleared only when a
		// load starts.
		syncDao.deleteAll();
		final Map<Long, SyncMetadata> loaded = new HashMap<Long, SyncMetadata>();
		// A missing sync file still caches an empty map, so later lookups find nothing instead of
		// reloading.
		if(!syncFile.exists()) {
			sid2Sync = loaded;
			sid2SyncPath = syncPath;
			return;
		}
		
		PackageFileReader reader = new PackageFileReader(syncFile.getAbsolutePath());
		reader.read( new PackageFileReader.ReaderCallback() {
			@Override
			public void onReadEntry(String jsonText) throws IOException, UserCancelException {
				doRestoreSync(jsonText);
			}
			
			private void doRestoreSync(String jsonText) throws FileNotFoundException {
				SyncRestoreResponse syncRestore = new SyncRestoreResponse(jsonText);
				int number = syncRestore.getLocalNumber();
				// Entries reporting a local number of 0 add nothing to the map.
				if(number == 0) return;
				
				save(syncRestore,number);
			}
			
			
			private void save(SyncRestoreResponse syncRestore,int number) {
				List<SyncMetadata> list = syncRestore.getAllSyncMetadata();
				// If the same sid appears more than once, the later item replaces the earlier one.
				for(SyncMetadata item : list){
					try {
						long sid = item.getSid();
						loaded.put(sid, item);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		// These assignments run only after the read returns normally. If read throws, the previous
		// cache stays and the next call loads again.
		sid2Sync = loaded;
		sid2SyncPath = syncPath;
	}
	
	/**
	 * Skips a sid of zero or less, or one with no cached metadata. Otherwise it stamps the local
	 * id into the cached item and inserts it. Example: cid 7 and sid 42 found in the map give a
	 * row for sid 42 with cid 7.
	 */
	protected void insertSyncMetadata(long cid,long sid) {
		if(sid <= 0) return;
		SyncMetadata item = sid2Sync.get(sid);
		if(item == null) return;
		
		item.setCid(cid);
		syncDao.insert(item);
	}
	
	public static final int PROGRESS_STATUS_TRAVEL = 50;
	public static final int PROGRESS_STATUS_DB = 51;

}
