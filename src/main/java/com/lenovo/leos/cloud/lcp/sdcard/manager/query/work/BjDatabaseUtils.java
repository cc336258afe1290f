/*
 * Reads and deletes backup records kept in SQLite index databases. listBackupInfo joins
 * local_backup_restore with local_backup_file_record and folds the rows into one DBBackupInfo per
 * backup_name. For database files it attaches the contacts, SMS or calendar file and counts that
 * file's records through doDatabaseExecute, which opens it read-only. findPath relocates a
 * recorded file across the mounted storages when the stored path is missing or has a different
 * size. deleteBackupRecord removes a backup's files and then its rows, in every copy of the index
 * database that it finds.
 */
package com.lenovo.leos.cloud.lcp.sdcard.manager.query.work;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lenovo.leos.cloud.lcp.common.util.DBUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.ExternalStorage;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.restoreentity.BackupInfo;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.restoreentity.BackupInfoType;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.restoreentity.DBBackupInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class BjDatabaseUtils {

	/**
	 * Rows are read by position: 0 _id, 1 backup_time, 2 backup_classify, 3 store_route, 4
	 * backup_size, 5 backup_name. The select order must stay in step with the getString and
	 * getLong indexes below.
	 */
	static final String sql = "select r._id, r.backup_time, r2.backup_classify, r2.store_route, "
			+ "r2.backup_size, " + "r.backup_name "
			+ "from local_backup_restore r inner join local_backup_file_record r2 "
			+ "on r.file_key = r2.id "
			+ "group by r._id, r.backup_time, r.backup_time, "
			+ "r2.backup_classify, r2.store_route, r2.backup_size, "
			+ "r.backup_name";

	private BjDatabaseUtils() {
	}

	static public List<BackupInfo> listBackupInfo(SQLiteDatabase db) {
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, null);
			// Returns null both when the query yields no rows and when any exception occurs.
			if (cursor != null && cursor.getCount() > 0) {
				Map<String, DBBackupInfo> infos = new HashMap<String, DBBackupInfo>();
				while (cursor.moveToNext()) {
					String time = cursor.getString(1);
					// Rows are grouped by backup_name. The display name starts as the backup_time
					// of the first row seen for that backup.
					String key = cursor.getString(5);

					DBBackupInfo info = infos.get(key);
					if (info == null) {
						info = new DBBackupInfo();
						info.setId(key);
						info.setName(time);
						info.setType(BackupInfoType.DB);
						infos.put(key, info);
					}
					String classify = cursor.getString(2);
					String path = cursor.getString(3);
					long size = cursor.getLong(4);
					// Only rows with a positive size and a path ending in .db, compared
					// case-insensitively, can attach a file.
					if (size > 0 && path != null) {
						if (path.toLowerCase(Locale.getDefault()).endsWith(
								".db")) {
							path = findPath(path, size);
							File file = new File(path);
							String name = file.getName();
							// Contacts is matched ignoring case and needs a name such as
							// contacts3.db. Info is matched ignoring case, but Schedule must match
							// exactly.
							if ("Contacts".equalsIgnoreCase(classify)
									&& name.matches("contacts\\d+\\.db")) {
								info.setContactFile(new File(path));
								// A count is taken only while it is still 0, so later rows of the
								// same backup do not reopen a database that has already been
								// counted.
								if (info.getContact() == 0) {
									countBackupContact(info);
								}
								continue;
							}
							if ("Info".equalsIgnoreCase(classify)) {
								info.setSmsFile(new File(path));
								if (info.getSms() == 0) {
									countBackupSms(info);
								}
								continue;
							}
							if ("Schedule".equals(classify)) {
								info.setCalendarFile(new File(path));
								if (info.getCalendar() == 0) {
									countBackupCalendar(info);
								}
							}
						}
					}
				}

				List<BackupInfo> result = new ArrayList<BackupInfo>(
						infos.values());
				return result;
			} else {
				return null;
			}
		} catch (Exception e) {
			LogUtil.w(e);
			return null;
		} finally {
			DBUtil.close(cursor);
		}
	}

	private static void countBackupCalendar(final DBBackupInfo info) {
		doDatabaseExecute(info.getCalendarFile(), new DbExecutor() {

			@Override
			public void execute(SQLiteDatabase db) {
				Cursor cursor = db.rawQuery(
						"select count(1) from events where deleted = 0", null);
				try {
					if (cursor.moveToNext()) {
						info.setCalendar(cursor.getInt(0));
					}
				} finally {
					DBUtil.close(cursor);
				}
			}
		});
	}

	/**
	 * Keeps the path if the file exists and its length equals size; a size of -1 accepts any
	 * length. Otherwise it cuts the path at the marker directory found by indexOf and retries
	 * root/suffix and root/extra_sd/suffix on each storage. For example, "/a/<marker>/x.db" on a
	 * storage with root "/b" becomes "/b/<marker>/x.db". When nothing matches, the original path
	 * is returned.
	 */
	private static String findPath(String path, long size) {
		File file = new File(path);
		if (file.exists() && file.isFile()
				&& (size == -1 || file.length() == size)) {
			return path;
		}
		int index = path.indexOf(".lenovodata");
		if (index < 0) {
			return path;
		}
		String childPath = path.substring(index);
		ExternalStorage.FstabReader reader = new ExternalStorage.FstabReader();
		List<ExternalStorage.StorageInfo> storages = reader.getStorages();
		for (ExternalStorage.StorageInfo storage : storages) {
			String root = storage.rootPath;
			file = new File(root, childPath);
			if (file.exists() && file.isFile()
					&& (size == -1 || file.length() == size)) {
				return file.getAbsolutePath();
			}

			file = new File(new File(root, "extra_sd"), childPath);
			if (file.exists() && file.isFile()
					&& (size == -1 || file.length() == size)) {
				return file.getAbsolutePath();
			}
		}
		return path;
	}

	private static void countBackupContact(final DBBackupInfo info) {
		doDatabaseExecute(info.getContactFile(), new DbExecutor() {

			@Override
			public void execute(SQLiteDatabase db) {
				Cursor cursor = db
						.rawQuery(
								"select count(1) from view_raw_contacts where deleted = 0",
								null);
				try {
					if (cursor.moveToNext()) {
						info.setContact(cursor.getInt(0));
					}
				} finally {
					DBUtil.close(cursor);
				}
			}
		});
	}

	private static void countBackupSms(final DBBackupInfo info) {

		doDatabaseExecute(info.getSmsFile(), new DbExecutor() {

			@Override
			public void execute(SQLiteDatabase db) {
				Cursor cursor = db.rawQuery("select count(1) from sms", null);
				try {
					if (cursor.moveToNext()) {
						info.setSms(cursor.getInt(0));
					}
				} finally {
					DBUtil.close(cursor);
				}
			}
		});
	}

	/**
	 * Missing or zero-length files are skipped silently. Exceptions from opening the file or from
	 * the callback are logged, not thrown, and the database is closed in every case.
	 */
	public static void doDatabaseExecute(File file, DbExecutor callback,
			int flag) {
		SQLiteDatabase db = null;
		try {
			if (!file.exists() || !file.isFile() || file.length() <= 0) {
				return;
			}
			db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, flag);
			callback.execute(db);
		} catch (Exception e) {
			LogUtil.w(e);
		} finally {
		    DBUtil.close(db);
		}
	}

	public static void doDatabaseExecute(File file, DbExecutor callback) {
		doDatabaseExecute(file, callback, SQLiteDatabase.OPEN_READONLY);
	}

	public interface DbExecutor {
		public void execute(SQLiteDatabase db);
	}

	/**
	 * backupInfo.getId() holds the backup_name set by listBackupInfo, and getFile() holds the
	 * index database path set by BjSdCardScanWork. The index database path is reduced to the part
	 * starting at the marker directory, and every storage copy of it, plain or under extra_sd, is
	 * opened read-write.
	 */
	public static void deleteBackupRecord(final DBBackupInfo backupInfo) {
		if (backupInfo == null) {
			return;
		}
		DbExecutor deleteExecutor = new DbExecutor() {

			@Override
			public void execute(SQLiteDatabase db) {

				String[] param = { backupInfo.getId() };

				Cursor cursor = db
						.rawQuery(
								"select r2.store_route, r2.backup_size from local_backup_restore r"
										+ " inner join local_backup_file_record r2 on "
										+ "r.file_key = r2.id where r.backup_name = ?",
								param);
				try {
					while (cursor.moveToNext()) {
						String path = cursor.getString(0);
						long size = cursor.getLong(1);
						// Recorded paths go through findPath, so files that moved to another
						// storage are still found and deleted.
						path = findPath(path, size);
						if (path != null && new File(path).exists()) {
							File file = new File(path);
							boolean result = file.delete();
							if (!result) {
								LogUtil.d(
										"BjDataBaseUtils.deleteBackupRecord fail."
												+ file.getAbsolutePath());
							}
						}
					}
				} finally {
					DBUtil.close(cursor);
					// The file records are deleted before the restore rows, because the subselect
					// reads file_key from local_backup_restore and would match nothing once those
					// rows were gone.
					db.beginTransaction();
					db.delete(
							"local_backup_file_record",
							"id in (select file_key from local_backup_restore where backup_name = ?)",
							param);
					db.delete("local_backup_restore", "backup_name = ?", param);
					db.setTransactionSuccessful();
					db.endTransaction();
					DBUtil.close(db);
				}
			}
		};
		String path = backupInfo.getFile().getAbsolutePath();
		int endIndex = path.indexOf(".lenovodata");
		path = path.substring(endIndex);
		List<File> files = new ArrayList<File>();

		ExternalStorage.FstabReader reader = new ExternalStorage.FstabReader();
		List<ExternalStorage.StorageInfo> storages = reader.getStorages();
		for (ExternalStorage.StorageInfo storage : storages) {
			String root = storage.rootPath;
			File file = new File(root, path);
			if (file.exists() && file.isFile()) {
				files.add(file);
			}

			file = new File(new File(root, "extra_sd"), path);
			if (file.exists() && file.isFile()) {
				files.add(file);
			}
		}
		for (File file : files) {
			doDatabaseExecute(file, deleteExecutor,
					SQLiteDatabase.OPEN_READWRITE);
		}
	}
}
