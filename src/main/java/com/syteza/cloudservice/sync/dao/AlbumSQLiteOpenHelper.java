/*
 * Builds and maintains the local SQLite cache for cloud albums: it defines the table and column
 * names, creates the tables, indexes, views and triggers, and rebuilds all of them from scratch
 * whenever the stored schema version differs from the app's version code. The version handed to
 * SQLiteOpenHelper is the installed package's versionCode, so every app update or downgrade
 * reaches onUpgrade. onUpgrade wipes everything through makePristine and recreates it through
 * createTables. Tables hold accounts, albums, files (images and videos), their path and thumbnail
 * rows and a recycle bin. Views join these for reading, and triggers cascade deletions and move
 * files into and out of the recycle table.
 */
package com.syteza.cloudservice.sync.dao;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

/**
 * Album provider帮助类
 *
 */
public class AlbumSQLiteOpenHelper extends SQLiteOpenHelper {

	private final static String TAG = "AlbumSQLiteOpenHelper";
	private static final String DATABASE_NAME = "cloud_album.db";
	/**
	 * Kept so onUpgrade can read the version code again; the static helpers below cannot reach it.
	 */
	private Context mContext;

	/**
	 * The app's versionCode serves as the schema version. Example: a cache written under
	 * versionCode 120 and opened by a build with 121 makes the framework call onUpgrade(db, 120,
	 * 121), which drops and recreates every object, so no cached row survives an app update.
	 * getDatabaseVersion must be static because it is evaluated as an argument to super(), before
	 * the instance exists.
	 */
	public AlbumSQLiteOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, getDatabaseVersion(context));
		this.mContext = context;
	}

	/**
	 * account holds the _id of the owning accounts row in every join below, and (cloud_id,
	 * account) is unique in albums, files and recycle through their unique indexes.
	 */
	public static interface BaseColumns {
		public static final String ID = "_id";
		public static final String CLOUD_ID = "cloud_id";
		public static final String ACCOUNT = "account";
	}

	/**
	 * Four free text columns added to albums, files and recycle; nothing in this class reads or
	 * fills them.
	 */
	public interface SyncColumns {
		public static final String SYNC1 = "sync1";
		public static final String SYNC2 = "sync2";
		public static final String SYNC3 = "sync3";
		public static final String SYNC4 = "sync4";
	}

	/**
	 * count is not a table column: it exists only in view_albums, and account_name and
	 * account_type there come from the joined accounts row.
	 */
	public interface AlbumColumns extends BaseColumns {
		public static final String ALBUM_NAME = "album_name";
		public static final String ACCOUNT_NAME = "account_name";
		public static final String ACCOUNT_TYPE = "account_type";
		public static final String COUNT = "count";
		public static final String DELETED = "deleted";
	}

	/**
	 * (account_name, account_type) is unique with ON CONFLICT IGNORE, so inserting an existing
	 * pair is silently skipped; clean_up defaults to 0.
	 */
	public interface AccountColumns extends BaseColumns {
		public static final String ACCOUNT_NAME = "account_name";
		public static final String ACCOUNT_TYPE = "account_type";
		public static final String CLEAN_UP = "clean_up";
	}

	/**
	 * The first group names real tables and the rest name views; no view has INSTEAD OF triggers,
	 * so writes must go to the tables.
	 */
	public interface Tables {
		public static final String ALBUMS = "albums";
		public static final String FILES = "files";
		public static final String ACCOUNTS = "accounts";
		public static final String THUMBNAILS = "thumbnails";
		public static final String FILE_PATH = "file_path";
		public static final String RECYCLE = "recycle";
		public static final String RECYCLE_THUMBNAILS = "recycle_thumbnails";
		public static final String RECYCLE_FILE_PATH = "recycle_file_path";

		/**
		 * images, media and videos hide deleted and untitled files; images keeps mime_type 0,
		 * videos keeps mime_type 1 and media keeps any value.
		 */
		public static final String VIEW_IMAGES = "images";
		public static final String VIEW_ALBUMS = "view_albums";
		public static final String VIEW_RECYCLE = "view_recycle";

		/**
		 * Unfiltered counterpart of view_recycle: rows with deleted set are returned too.
		 */
		public static final String INNER_VIEW_RECYCLE = "inner_view_recycle";

		/**
		 * Unfiltered counterpart of media: deleted and untitled files are included.
		 */
		public static final String INNER_VIEW_MEDIA = "inner_media";
		/**
		 * The view lists one row per thumbnail whose path is set, with the file's album and
		 * account; it computes no number itself.
		 */
		public static final String COUNT_FILES_WITHOUT_THUMBNAIL = "count_file_without_thumbnail";
		public static final String VIEW_MEDIA = "media";
		public static final String VIEW_VIDEOS = "videos";
	}

	/**
	 * Used for the files table and the media views. THUMBNAIL and DOWN_URL both name downurl,
	 * which in the views is the alias of the file_path path whose json_key is that same string.
	 * ALBUM_NAME, ACCOUNT_NAME, ACCOUNT_TYPE and ALBUM_CLOUD_ID exist only in views, taken from
	 * joined albums and accounts rows.
	 */
	public static interface ImageColumns extends BaseColumns, SyncColumns,
			AccountColumns {
		public static final String WIDTH = "width";
		public static final String HEIGHT = "height";
		public static final String ALBUM_ID = "album_id";
		public static final String ALBUM_NAME = "album_name";
		public static final String BACKUP_TIME = "backup_time";
		public static final String TITLE = "title";
		public static final String MIME_TYPE = "mime_type";
		public static final String URI = "url";
		public static final String THUMBNAIL = "downurl";
		public static final String ORIGINAL_TIME = "original_time";
		public static final String SOURCE = "source";
		public static final String SIZE = "_size";
		public static final String CHECKSUM = "origin";
		public static final String _CHECKSUM = "compressd";
		public static final String UPDATE_TIME = "update_time";
		public static final String THUMB200 = "thumb200";
		public static final String DOWN_URL = "downurl";
		public static final String CACHE_KEY = "cache_key";
		public static final String SUPPORT_RANGE = "supportRange";
		public static final String ISCOVER = "isCover";
		public static final String COVERORDER = "cover_order";
		public static final String DELETED = "deleted";
		public static final String ALBUM_CLOUD_ID = "album_cloud_id";
	}

	/**
	 * The title column is called name here, so recycle_insert copies files.title into
	 * recycle.name. deleted_time holds Unix seconds and remain_days starts at 30, both set by that
	 * trigger.
	 */
	public static interface RecycleColumns extends BaseColumns {
		public static final String DELETE_TIME = "deleted_time";
		public static final String REMAIN_DAYS = "remain_days";
		public static final String TITLE = "name";
		public static final String SIZE = "_size";
		public static final String MIME_TYPE = "mime_type";
		public static final String ACCOUNT_NAME = "account_name";
		public static final String ACCOUNT_TYPE = "account_type";
		public static final String CHECKSUM = "origin";
		public static final String DELETED = "deleted";
	}

	/**
	 * Adds nothing; videos live in the files table with the same columns, and the videos view
	 * selects them by mime_type 1.
	 */
	public static interface VideoColumns extends ImageColumns {
	}

	/**
	 * image_id holds files._id for file_path and thumbnails, and recycle._id for recycle_file_path
	 * as recycle_thumbnail_cleanup shows. json_key names which variant a row stores, and
	 * (image_id, json_key) is unique with ON CONFLICT REPLACE in all four thumbnail and path
	 * tables.
	 */
	public static interface ThumbnailColumns extends BaseColumns {
		String FILE_ID = "image_id";
		String PATH = "_data";
		String JSON_KEY = "json_key";
		String WIDTH = "width";
		String HEIGHT = "height";
	}

	/**
	 * Same names as ThumbnailColumns without width and height; file_path is built from
	 * ThumbnailColumns, so the values in both must stay equal.
	 */
	public static interface FilePathColumns extends BaseColumns {
		String FILE_ID = "image_id";
		String PATH = "_data";
		String JSON_KEY = "json_key";
	}

	/**
	 * recycle_thumbnails uses the same layout as thumbnails.
	 */
	public static interface RecycleThumbnailColumns extends ThumbnailColumns {
	}

	/**
	 * A fresh database takes the same path as an upgrade; makePristine simply finds nothing to
	 * drop.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}

	public static final String THUMBNAIL_TYPE = "thumbnail_type";
	public static final String THUMBNAIL_FORCE = "thumbnail_force";
	public static final String DELETED_ANYWAY = "deleted_anyway";

	/**
	 * Every version change, up or down, discards all local rows and rebuilds the schema; nothing
	 * is migrated.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldv, int newv) {

		// Reads versionCode again and refuses to go on if it no longer matches the version the
		// helper was opened with. The exception leaves onUpgrade, so the framework's
		// version-change transaction is not committed.
		int dbv = getDatabaseVersion(mContext);
		if (dbv != newv) {
			String errorMsg = "onUpgrade failed from " + oldv + " to " + newv;
			LogUtil.e(TAG, errorMsg);
			throw new RuntimeException(errorMsg);
		}

		// Reached through onDowngrade: for example oldv 121 with an installed versionCode of 120
		// logs a warning, then rebuilds exactly like an upgrade.
		if (oldv > dbv) {
			LogUtil.w(TAG, "onUpgrade downgrade from " + oldv + " to " + newv);
		}
		createTables(db);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldv, int newv) {
		// SQLiteOpenHelper's default onDowngrade throws; routing here turns a downgrade into a
		// wipe and rebuild instead.
		onUpgrade(db, oldv, newv);
	}

	/**
	 * Returns the installed package's versionCode. A missing package becomes an unchecked
	 * exception, which makes the constructor itself fail.
	 */
	private static int getDatabaseVersion(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			return info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("couldn't get version code for "
					+ context);
		}
	}

	/**
	 * Drops every trigger, view, index and table listed in sqlite_master, so the rebuild also
	 * removes objects that createTables no longer creates. Triggers and views go first because
	 * they refer to the tables.
	 */
	private static void makePristine(SQLiteDatabase db) {
		// Drop all triggers
		Cursor c = db.query("sqlite_master", new String[] { "name" },
				"type is 'trigger'", null, null, null, null);
		while (c.moveToNext()) {
			db.execSQL("DROP TRIGGER IF EXISTS " + c.getString(0));
		}
		c.close();

		// Drop all views
		c = db.query("sqlite_master", new String[] { "name" },
				"type is 'view'", null, null, null, null);
		while (c.moveToNext()) {
			db.execSQL("DROP VIEW IF EXISTS " + c.getString(0));
		}
		c.close();

		// Drop all indexes
		c = db.query("sqlite_master", new String[] { "name" },
				"type is 'index'", null, null, null, null);
		while (c.moveToNext()) {
			// Each drop is caught on its own. SQLite refuses DROP INDEX on the automatic indexes
			// behind UNIQUE constraints, such as those of accounts and the path and thumbnail
			// tables, and those indexes vanish with their tables in the next loop anyway.
			try {
				db.execSQL("DROP INDEX IF EXISTS " + c.getString(0));
			} catch (Exception e) {
				LogUtil.e(TAG, "drop index " + e);
			}
		}
		c.close();
		// Drop all tables
		c = db.query("sqlite_master", new String[] { "name" },
				"type is 'table'", null, null, null, null);
		// Tables are dropped last, once no trigger or view still names them.
		while (c.moveToNext()) {
			db.execSQL("DROP TABLE IF EXISTS " + c.getString(0));
		}
		c.close();
	}

	/**
	 * Order matters: tables must exist before their indexes, the views that select from them and
	 * the triggers declared on them. onCreate and onUpgrade both use this one sequence.
	 */
	private static void createTables(SQLiteDatabase db) {
		makePristine(db);
		createAlbumsTables(db);
		createFilesTables(db);
		createAccountsTables(db);
		createThumbnailTable(db);
		createRecycleThumbnailTable(db);
		createFilePathTable(db);
		createRecycleTable(db);
		createRecycleFilePathTable(db);
		createAlbumsIndex(db);
		createFilesIndex(db);
		createFilePathIndex(db);
		createRecycleIndex(db);
		createViewImages(db);
		createViewMedia(db);
		createViewVideos(db);
		createViewAlbums(db);
		createViewRecycle(db);
		createViewInnerRecycle(db);
		createViewInnerMedia(db);
		createWithoutThumbnailCount(db);
		// The triggers chain together. Deleting an account removes its albums and recycle rows.
		// Each album removal deletes that album's files, each file removal deletes its file_path
		// rows, and each recycle removal deletes its recycle_file_path rows.
		createThumbnailClear(db);
		createAlbumClear(db);
		createAccountClear(db);
		createAccountClear1(db);
		createRecycleThumbnailClear(db);
		createRecycleClear(db);
		createRecycleInsert(db);
	}

	/**
	 * The INNER JOIN keeps only files that have a thumbnails row, and the WHERE keeps only rows
	 * whose path is set. The LEFT join to accounts keeps files whose account row is gone, with
	 * null name and type.
	 */
	private static void createWithoutThumbnailCount(SQLiteDatabase db) {
		db.execSQL("CREATE VIEW " + Tables.COUNT_FILES_WITHOUT_THUMBNAIL
				+ " AS SELECT " + Tables.THUMBNAILS + "." + ThumbnailColumns.JSON_KEY
				+ " AS " + ThumbnailColumns.JSON_KEY + "," + AccountColumns.ACCOUNT_NAME + ","
				+ AlbumColumns.ACCOUNT_TYPE + "," + ImageColumns.ALBUM_ID + ","
				+ Tables.THUMBNAILS + "." + ThumbnailColumns.PATH + " AS " + ThumbnailColumns.PATH
				+ " FROM " + Tables.FILES + " LEFT OUTER JOIN " + Tables.ACCOUNTS + " ON " + Tables.FILES
				+ "." + ImageColumns.ACCOUNT + " = " + Tables.ACCOUNTS + "." + BaseColumns.ID
				+ " " + " INNER JOIN " + Tables.THUMBNAILS + " ON " + Tables.FILES + "." + ImageColumns.ID +
				"=" + Tables.THUMBNAILS + "." + ThumbnailColumns.FILE_ID +
				" WHERE " + Tables.THUMBNAILS + "." + ThumbnailColumns.PATH + " IS NOT NULL");
	}

	/**
	 * No BEFORE or AFTER is given, so SQLite runs it as BEFORE DELETE. It removes every files row
	 * whose album_id is the deleted album's _id, and each of those removals fires
	 * thumbnail_cleanup.
	 */
	private static void createAlbumClear(SQLiteDatabase db) {
		db.execSQL("CREATE TRIGGER ablum_cleanup DELETE ON " + Tables.ALBUMS + " " + "BEGIN "
				+ "DELETE FROM " + Tables.FILES
				+ " WHERE " + ImageColumns.ALBUM_ID
				+ "=old." + BaseColumns.ID + ";" + "END");
	}

	/**
	 * Matches albums.account against the local accounts._id, not against the account name; each
	 * album removed then cascades through ablum_cleanup.
	 */
	private static void createAccountClear(SQLiteDatabase db) {
		db.execSQL("CREATE TRIGGER account_cleanup DELETE ON " + Tables.ACCOUNTS + " " + "BEGIN "
				+ "DELETE FROM " + Tables.ALBUMS
				+ " WHERE " + AlbumColumns.ACCOUNT
				+ "=old." + BaseColumns.ID + ";" + "END");
	}

	/**
	 * Second trigger on the same event, for the recycle bin; each row it removes fires
	 * recycle_thumbnail_cleanup.
	 */
	private static void createAccountClear1(SQLiteDatabase db) {
		db.execSQL("CREATE TRIGGER account_cleanup1 DELETE ON " + Tables.ACCOUNTS + " " + "BEGIN "
				+ "DELETE FROM " + Tables.RECYCLE
				+ " WHERE " + RecycleColumns.ACCOUNT
				+ "=old." + BaseColumns.ID + ";" + "END");
	}

	/**
	 * Clears recycle_file_path rows keyed by the removed recycle _id; recycle_thumbnails is left
	 * as it is.
	 */
	private static void createRecycleThumbnailClear(SQLiteDatabase db) {
		db.execSQL("CREATE TRIGGER recycle_thumbnail_cleanup DELETE ON " + Tables.RECYCLE + " " + "BEGIN "
				+ "DELETE FROM " + Tables.RECYCLE_FILE_PATH
				+ " WHERE " + ThumbnailColumns.FILE_ID
				+ "=old." + BaseColumns.ID + ";" + "END");
	}

	/**
	 * Clears the removed file's file_path rows; the thumbnails table is not touched by any trigger
	 * here.
	 */
	private static void createThumbnailClear(SQLiteDatabase db) {
		db.execSQL("CREATE TRIGGER thumbnail_cleanup DELETE ON " + Tables.FILES + " " + "BEGIN "
				+ "DELETE FROM "
				+ Tables.FILE_PATH + " WHERE " + ThumbnailColumns.FILE_ID + "=old." + BaseColumns.ID + ";" + "END");
	}

	/**
	 * When a live file (deleted 0) is inserted with the same cloud_id and account as a recycle
	 * row, that row leaves the bin. Example: recycle holds cloud_id 7 for account 2; inserting
	 * files row 7/2 with deleted 0 deletes it, which fires recycle_thumbnail_cleanup. Setting
	 * deleted back to 0 by UPDATE does not fire this trigger.
	 */
	private static void createRecycleClear(SQLiteDatabase db) {
		db.execSQL("CREATE TRIGGER recycle_cleanup AFTER INSERT ON " + Tables.FILES + " "
				+ "WHEN new.deleted=0 "
				+ "BEGIN "
				+ "DELETE FROM " + Tables.RECYCLE
				+ " WHERE " + RecycleColumns.CLOUD_ID + "=new." + BaseColumns.CLOUD_ID
				+ " AND " + RecycleColumns.ACCOUNT + "=new." + BaseColumns.ACCOUNT
				+ ";" + "END");
	}

	/**
	 * Fires when an UPDATE names deleted in its SET and the new value is 1, even if the value was
	 * 1 already. It copies the file into recycle with deleted_time set to the current Unix time in
	 * seconds, remain_days 30 and deleted 0. INSERT OR REPLACE depends on the unique
	 * recycle_media_idx on (cloud_id, account): deleting the same file again replaces the earlier
	 * recycle row, so the row gets a fresh time. The files row itself stays, hidden from the media
	 * views by its flag.
	 */
	private static void createRecycleInsert(SQLiteDatabase db) {
		db.execSQL("CREATE TRIGGER recycle_insert AFTER UPDATE OF " + ImageColumns.DELETED + " ON " + Tables.FILES + " "
				+ "WHEN new.deleted=1 "
				+ "BEGIN "
				+ "INSERT OR REPLACE INTO " + Tables.RECYCLE + " "
				+ "(" + RecycleColumns.CLOUD_ID + ","
				+ RecycleColumns.DELETE_TIME + ","
				+ RecycleColumns.REMAIN_DAYS + ","
				+ RecycleColumns.TITLE + ","
				+ ImageColumns.SOURCE + ","
				+ RecycleColumns.CHECKSUM + ","
				+ ImageColumns.MIME_TYPE + ","
				+ RecycleColumns.SIZE + ","
				+ "date_added,"
				+ "date_modified,"
				+ ImageColumns.ACCOUNT + ","
				+ RecycleColumns.DELETED + ") VALUES(new."
				+ BaseColumns.CLOUD_ID + ",strftime('%s','now'),30,new."
				+ ImageColumns.TITLE + ",new."
				+ ImageColumns.SOURCE + ",new."
				+ ImageColumns.CHECKSUM + ","
				+ "new." + ImageColumns.MIME_TYPE + ","
				+ "new." + ImageColumns.SIZE + ","
				+ "new.date_added,"
				+ "new.date_modified,"
				+ "new." + ImageColumns.ACCOUNT + ",0);"
				+ "END");
	}


	/**
	 * Same layout as file_path; a second row for the same (image_id, json_key) replaces the first
	 * instead of failing.
	 */
	private static void createRecycleFilePathTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.RECYCLE_FILE_PATH + " ("
				+ ThumbnailColumns.ID + " INTEGER PRIMARY KEY,"
				+ ThumbnailColumns.FILE_ID + " INTEGER NOT NULL,"
				+ ThumbnailColumns.JSON_KEY + " TEXT NOT NULL,"
				+ ThumbnailColumns.PATH + " TEXT NOT NULL,"
				+ "date_added INTEGER,"
				+ "date_modified INTEGER,"
				+ "UNIQUE(" + ThumbnailColumns.FILE_ID + "," + ThumbnailColumns.JSON_KEY + ") ON CONFLICT REPLACE)");
	}

	/**
	 * Every media view reads the row whose json_key is downurl as the file's thumbnail path,
	 * together with its date_added and date_modified.
	 */
	private static void createFilePathTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.FILE_PATH + " ("
				+ ThumbnailColumns.ID + " INTEGER PRIMARY KEY,"
				+ ThumbnailColumns.FILE_ID + " INTEGER NOT NULL,"
				+ ThumbnailColumns.JSON_KEY + " TEXT NOT NULL,"
				+ ThumbnailColumns.PATH + " TEXT NOT NULL,"
				+ "date_added INTEGER,"
				+ "date_modified INTEGER,"
				+ "UNIQUE(" + ThumbnailColumns.FILE_ID + "," + ThumbnailColumns.JSON_KEY + ") ON CONFLICT REPLACE)");
	}

	/**
	 * Unlike the path tables, _data may be null here, and width and height are kept.
	 */
	private static void createRecycleThumbnailTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.RECYCLE_THUMBNAILS + " ("
				+ ThumbnailColumns.ID + " INTEGER PRIMARY KEY,"
				+ ThumbnailColumns.PATH + " TEXT,"
				+ ThumbnailColumns.FILE_ID + " INTEGER NOT NULL,"
				+ ThumbnailColumns.JSON_KEY + " TEXT NOT NULL,"
				+ "date_added INTEGER,"
				+ "date_modified INTEGER,"
				+ ThumbnailColumns.WIDTH + " INTEGER,"
				+ ThumbnailColumns.HEIGHT + " INTEGER,"
				+ "UNIQUE(" + ThumbnailColumns.FILE_ID + "," + ThumbnailColumns.JSON_KEY + ") ON CONFLICT REPLACE)");
	}

	/**
	 * A row whose _data is null is left out of count_file_without_thumbnail.
	 */
	private static void createThumbnailTable(SQLiteDatabase db) {

		db.execSQL("CREATE TABLE " + Tables.THUMBNAILS + " ("
				+ ThumbnailColumns.ID + " INTEGER PRIMARY KEY,"
				+ ThumbnailColumns.PATH + " TEXT,"
				+ ThumbnailColumns.FILE_ID + " INTEGER NOT NULL,"
				+ ThumbnailColumns.JSON_KEY + " TEXT NOT NULL,"
				+ "date_added INTEGER,"
				+ "date_modified INTEGER,"
				+ ThumbnailColumns.WIDTH + " INTEGER,"
				+ ThumbnailColumns.HEIGHT + " INTEGER,"
				+ "UNIQUE(" + ThumbnailColumns.FILE_ID + "," + ThumbnailColumns.JSON_KEY + ") ON CONFLICT REPLACE)");

	}

	/**
	 * A duplicate (name, type) insert is ignored, keeping the existing _id that albums, files and
	 * recycle rows point at.
	 */
	private static void createAccountsTables(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.ACCOUNTS + " ("
				+ AccountColumns.ID + " INTEGER PRIMARY KEY,"
				+ AccountColumns.ACCOUNT_NAME + " TEXT,"
				+ AccountColumns.ACCOUNT_TYPE + " TEXT,"
				+ AccountColumns.CLEAN_UP + " INTEGER NOT NULL DEFAULT 0, "
				+ "UNIQUE(" + AccountColumns.ACCOUNT_NAME + "," + AccountColumns.ACCOUNT_TYPE + ") ON CONFLICT IGNORE"
				+ ")");
	}

	/**
	 * deleted is a soft flag: view_albums hides albums with a non-zero value, and the media views
	 * stop joining them. account is required and is what account_cleanup matches.
	 */
	private static void createAlbumsTables(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.ALBUMS + " (" + AlbumColumns.ID + " INTEGER PRIMARY KEY,"
				+ AlbumColumns.CLOUD_ID + " INTEGER NOT NULL,"
				+ AlbumColumns.ALBUM_NAME + " TEXT,"
				+ "date_added INTEGER,"
				+ "date_modified INTEGER,"
				+ AlbumColumns.ACCOUNT + " INTEGER NOT NULL,"
				+ ImageColumns.DELETED + " INTEGER NOT NULL DEFAULT 0,"
				+ ImageColumns.SYNC1 + " TEXT,"
				+ ImageColumns.SYNC2 + " TEXT,"
				+ ImageColumns.SYNC3 + " TEXT,"
				+ ImageColumns.SYNC4 + " TEXT"
				+ ")");
	}

	/**
	 * mime_type defaults to 0, which the images view selects; a video needs 1. supportRange and
	 * account have no default, so every insert must supply them. deleted is the soft-delete flag
	 * watched by recycle_insert, and a null title hides a row from media, images, videos and the
	 * album counts.
	 */
	private static void createFilesTables(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.FILES
				+ " (" + ImageColumns.ID + " INTEGER PRIMARY KEY,"
				+ ImageColumns.ALBUM_ID + " INTEGER NOT NULL,"
				+ ImageColumns.CLOUD_ID + " INTEGER NOT NULL,"
				+ ImageColumns.TITLE + " TEXT,"
				+ ImageColumns.SIZE + " INTEGER,"
				+ "date_added INTEGER,"
				+ "date_modified INTEGER,"
				+ ImageColumns.MIME_TYPE + " INTEGER NOT NULL DEFAULT 0,"
				+ ImageColumns.WIDTH + " INTEGER,"
				+ ImageColumns.HEIGHT + " INTEGER,"
				+ ImageColumns.SOURCE + " TEXT," + ImageColumns.BACKUP_TIME + " INTEGER," + ImageColumns.ORIGINAL_TIME
				+ " INTEGER," + ImageColumns.CHECKSUM + " TEXT,"
				+ ImageColumns.CACHE_KEY + " TEXT,"
				+ ImageColumns._CHECKSUM + " TEXT,"
				+ ImageColumns.SUPPORT_RANGE + " INTEGER NOT NULL," + ImageColumns.UPDATE_TIME + " INTEGER,"
				+ ImageColumns.ACCOUNT + " INTEGER NOT NULL,"
				+ ImageColumns.ISCOVER + " CHAR DEFAULT 0 , "
				+ ImageColumns.COVERORDER + " INTEGER DEFAULT 0,"
				+ ImageColumns.DELETED + " INTEGER NOT NULL DEFAULT 0,"
				+ ImageColumns.SYNC1 + " TEXT,"
				+ ImageColumns.SYNC2 + " TEXT,"
				+ ImageColumns.SYNC3 + " TEXT,"
				+ ImageColumns.SYNC4 + " TEXT"
				+ ")");
	}

	/**
	 * Rows are written by recycle_insert and removed by recycle_cleanup and account_cleanup1; the
	 * title is stored in name here.
	 */
	private static void createRecycleTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.RECYCLE + " (" + RecycleColumns.ID + " INTEGER PRIMARY KEY,"
				+ RecycleColumns.CLOUD_ID + " INTEGER NOT NULL,"
				+ RecycleColumns.DELETE_TIME + " INTEGER,"
				+ RecycleColumns.REMAIN_DAYS + " INTEGER,"
				+ RecycleColumns.TITLE + " TEXT,"
				+ ImageColumns.SOURCE + " TEXT,"
				+ RecycleColumns.CHECKSUM + " TEXT,"
				+ ImageColumns.MIME_TYPE + " INTEGER NOT NULL DEFAULT 0,"
				+ RecycleColumns.SIZE + " INTEGER,"
				+ "date_added INTEGER,"
				+ "date_modified INTEGER,"
				+ ImageColumns.ACCOUNT + " INTEGER NOT NULL,"
				+ RecycleColumns.DELETED + " INTEGER NOT NULL DEFAULT 0,"
				+ ImageColumns.SYNC1 + " TEXT,"
				+ ImageColumns.SYNC2 + " TEXT,"
				+ ImageColumns.SYNC3 + " TEXT,"
				+ ImageColumns.SYNC4 + " TEXT"
				+ ")");

	}

	/**
	 * album_idx1 makes (cloud_id, account) unique with the default ABORT action, so a duplicate
	 * insert fails; album_idx serves lookups by cloud_id alone.
	 */
	private static void createAlbumsIndex(SQLiteDatabase db) {
		db.execSQL("CREATE INDEX album_idx ON " + Tables.ALBUMS + " (" + AlbumColumns.CLOUD_ID + ")");
		db.execSQL("CREATE UNIQUE INDEX album_idx1 ON " + Tables.ALBUMS
				+ " (" + AlbumColumns.CLOUD_ID + "," + AlbumColumns.ACCOUNT + ")");
	}

	/**
	 * Keeps one files row per (cloud_id, account); recycle_cleanup matches on the same pair.
	 */
	private static void createFilesIndex(SQLiteDatabase db) {
		db.execSQL("CREATE UNIQUE INDEX image_idx ON " + Tables.FILES + " " + "(" + ImageColumns.CLOUD_ID + ","
				+ ImageColumns.ACCOUNT + ")");

	}

	/**
	 * Non-unique, on the same columns as the automatic index of the table's UNIQUE constraint.
	 */
	private static void createFilePathIndex(SQLiteDatabase db) {
		db.execSQL("CREATE INDEX path_idx ON " + Tables.FILE_PATH + " "
				+ "(" + ThumbnailColumns.FILE_ID + "," + ThumbnailColumns.JSON_KEY + ")");
	}

	/**
	 * recycle_insert needs this unique index so that its INSERT OR REPLACE replaces a row instead
	 * of adding a duplicate.
	 */
	private static void createRecycleIndex(SQLiteDatabase db) {
		db.execSQL("CREATE UNIQUE INDEX recycle_media_idx ON " + Tables.RECYCLE + " " + "(" + ImageColumns.CLOUD_ID + ","
				+ ImageColumns.ACCOUNT + ")");

	}

	/**
	 * Like view_recycle but with no deleted filter and no date columns; the LEFT join keeps rows
	 * whose account is gone, with null name and type.
	 */
	private static void createViewInnerRecycle(SQLiteDatabase db) {
		db.execSQL("CREATE VIEW "
				+ Tables.INNER_VIEW_RECYCLE
				+ " AS SELECT "

				+ Tables.RECYCLE + "." + RecycleColumns.ID + " AS " + RecycleColumns.ID + ","

				+ Tables.RECYCLE + "." + RecycleColumns.CLOUD_ID + " AS " + RecycleColumns.CLOUD_ID + ","

				+ RecycleColumns.DELETE_TIME + ","

				+ RecycleColumns.REMAIN_DAYS + ","

				+ RecycleColumns.TITLE + ","

				+ ImageColumns.SOURCE + ","

				+ RecycleColumns.CHECKSUM + ","

				+ ImageColumns.MIME_TYPE + ","

				+ RecycleColumns.SIZE + ","

				+ AccountColumns.ACCOUNT_NAME + ","

				+ AlbumColumns.ACCOUNT_TYPE + ","
				+ RecycleColumns.DELETED

				+ " FROM " + Tables.RECYCLE + " LEFT OUTER JOIN "

				+ Tables.ACCOUNTS + " ON " + Tables.RECYCLE + "." + ImageColumns.ACCOUNT + "=" + Tables.ACCOUNTS + "."
				+ AccountColumns.ID);
	}

	/**
	 * Same columns and joins as media but with no WHERE clause, so deleted and untitled files
	 * appear too. The album join puts the matching account and albums.deleted 0 in its ON clause,
	 * so a file in a deleted album still appears, with null album_cloud_id and album_name. Only
	 * the file_path row with json_key downurl is joined. Its _data becomes downurl and its dates
	 * stand in for date_added and date_modified, so all three are null when no such row exists.
	 */
	private static void createViewInnerMedia(SQLiteDatabase db) {
		db.execSQL("CREATE VIEW "
				+ Tables.INNER_VIEW_MEDIA
				+ " AS SELECT "

				+ Tables.FILES + "." + ImageColumns.ID + " AS " + ImageColumns.ID + ","

				+ Tables.FILES + "." + ImageColumns.CLOUD_ID + " AS " + ImageColumns.CLOUD_ID + ","

				+ Tables.ALBUMS + "." + AlbumColumns.CLOUD_ID + " AS " + ImageColumns.ALBUM_CLOUD_ID + ","

				+ Tables.FILE_PATH + "." + ThumbnailColumns.PATH + " AS " + ImageColumns.THUMBNAIL + ","

				+ ImageColumns.TITLE + ","

				+ ImageColumns.SIZE + ","

				+ ImageColumns.MIME_TYPE + ","

				+ ImageColumns.CHECKSUM + ","

				+ ImageColumns._CHECKSUM + ","

				+ ImageColumns.CACHE_KEY + ","

				+ ImageColumns.SUPPORT_RANGE + ","

				+ ImageColumns.ORIGINAL_TIME + ","

				+ ImageColumns.BACKUP_TIME + ","

				+ Tables.FILE_PATH + ".date_modified AS date_modified,"

				+ Tables.FILE_PATH + ".date_added AS date_added,"

				+ ImageColumns.WIDTH + ","

				+ ImageColumns.HEIGHT + ","

				+ ImageColumns.SOURCE + ","

				+ ImageColumns.ALBUM_ID + ","

				+ ImageColumns.ALBUM_NAME + ","

				+ AccountColumns.ACCOUNT_NAME + ","

				+ AlbumColumns.ACCOUNT_TYPE + ","

				+ ImageColumns.ISCOVER + ","

				+ ImageColumns.COVERORDER + ","

				+ Tables.FILES + "." + ImageColumns.DELETED + " AS " + ImageColumns.DELETED

				+ " FROM " + Tables.FILES + " LEFT OUTER JOIN "

				+ Tables.ALBUMS + " ON " + Tables.FILES + "." + ImageColumns.ALBUM_ID + " = " + Tables.ALBUMS + "."
				+ ImageColumns.ID + " AND " + Tables.FILES + "." + ImageColumns.ACCOUNT + " = " + Tables.ALBUMS + "."
				+ ImageColumns.ACCOUNT + " AND " +
				Tables.ALBUMS + "." + ImageColumns.DELETED + "=0"

				+ " LEFT OUTER JOIN " + Tables.ACCOUNTS + " ON " + Tables.FILES + "." + ImageColumns.ACCOUNT + " = "
				+ Tables.ACCOUNTS + "."
				+ AccountColumns.ID
				+ " LEFT OUTER JOIN "

				+ Tables.FILE_PATH + " ON " + Tables.FILES + "." + ImageColumns.ID + "=" + Tables.FILE_PATH
				+ "." + ThumbnailColumns.FILE_ID + " AND " + Tables.FILE_PATH + "."
				+ ThumbnailColumns.JSON_KEY + "='" + ImageColumns.DOWN_URL + "'");
	}

	/**
	 * Keeps files with mime_type 0, a non-null title and deleted 0. Example: a files row with
	 * mime_type 1 is excluded here but shown by videos and media.
	 */
	private static void createViewImages(SQLiteDatabase db) {
		db.execSQL("CREATE VIEW "
				+ Tables.VIEW_IMAGES
				+ " AS SELECT "

				+ Tables.FILES + "." + ImageColumns.ID + " AS " + ImageColumns.ID + ","

				+ Tables.FILES + "." + ImageColumns.CLOUD_ID + " AS " + ImageColumns.CLOUD_ID + ","

				+ Tables.ALBUMS + "." + AlbumColumns.CLOUD_ID + " AS " + ImageColumns.ALBUM_CLOUD_ID + ","

				+ Tables.FILE_PATH + "." + ThumbnailColumns.PATH + " AS " + ImageColumns.THUMBNAIL + ","

				+ ImageColumns.TITLE + ","

				+ ImageColumns.SIZE + ","

				+ ImageColumns.MIME_TYPE + ","

				+ ImageColumns.CHECKSUM + ","

				+ ImageColumns._CHECKSUM + ","

				+ ImageColumns.CACHE_KEY + ","

				+ ImageColumns.SUPPORT_RANGE + ","

				+ ImageColumns.ORIGINAL_TIME + ","

				+ ImageColumns.BACKUP_TIME + ","

				+ Tables.FILE_PATH + ".date_modified AS date_modified,"

				+ Tables.FILE_PATH + ".date_added AS date_added,"

				+ ImageColumns.WIDTH + ","

				+ ImageColumns.HEIGHT + ","

				+ ImageColumns.SOURCE + ","

				+ ImageColumns.ALBUM_ID + ","

				+ ImageColumns.ALBUM_NAME + ","

				+ AccountColumns.ACCOUNT_NAME + ","

				+ AlbumColumns.ACCOUNT_TYPE + ","

				+ ImageColumns.ISCOVER + ","

				+ ImageColumns.COVERORDER + ","

				+ Tables.FILES + "." + ImageColumns.DELETED + " AS " + ImageColumns.DELETED

				+ " FROM " + Tables.FILES + " LEFT OUTER JOIN "

				+ Tables.ALBUMS + " ON " + Tables.FILES + "." + ImageColumns.ALBUM_ID + " = " + Tables.ALBUMS + "."
				+ ImageColumns.ID + " AND " + Tables.FILES + "." + ImageColumns.ACCOUNT + " = " + Tables.ALBUMS
				+ "." + ImageColumns.ACCOUNT + " AND " +
				Tables.ALBUMS + "." + ImageColumns.DELETED + "=0"

				+ " LEFT OUTER JOIN " + Tables.ACCOUNTS + " ON " + Tables.FILES + "." + ImageColumns.ACCOUNT + " = "
				+ Tables.ACCOUNTS + "."
				+ AccountColumns.ID
				+ " LEFT OUTER JOIN "

				+ Tables.FILE_PATH + " ON " + Tables.FILES + "." + ImageColumns.ID + "=" + Tables.FILE_PATH
				+ "." + ThumbnailColumns.FILE_ID + " AND " + Tables.FILE_PATH + "."
				+ ThumbnailColumns.JSON_KEY + "='" + ImageColumns.DOWN_URL + "'"
				+ " WHERE " + Tables.FILES + "." + ImageColumns.MIME_TYPE + "=0 AND "
				+ Tables.FILES + "." + ImageColumns.TITLE + " IS NOT NULL"
				+ " AND " + Tables.FILES + "." + ImageColumns.DELETED + "=0");
	}

	/**
	 * Has no mime_type filter, so it covers images, videos and any other mime_type value, as long
	 * as the title is set and deleted is 0.
	 */
	private static void createViewMedia(SQLiteDatabase db) {
		db.execSQL("CREATE VIEW "
				+ Tables.VIEW_MEDIA
				+ " AS SELECT "

				+ Tables.FILES + "." + ImageColumns.ID + " AS " + ImageColumns.ID + ","

				+ Tables.FILES + "." + ImageColumns.CLOUD_ID + " AS " + ImageColumns.CLOUD_ID + ","

				+ Tables.ALBUMS + "." + AlbumColumns.CLOUD_ID + " AS " + ImageColumns.ALBUM_CLOUD_ID + ","

				+ Tables.FILE_PATH + "." + ThumbnailColumns.PATH + " AS " + ImageColumns.THUMBNAIL + ","

				+ ImageColumns.TITLE + ","

				+ ImageColumns.SIZE + ","

				+ ImageColumns.MIME_TYPE + ","

				+ ImageColumns.CHECKSUM + ","

				+ ImageColumns._CHECKSUM + ","

				+ ImageColumns.CACHE_KEY + ","

				+ ImageColumns.SUPPORT_RANGE + ","

				+ ImageColumns.ORIGINAL_TIME + ","

				+ ImageColumns.BACKUP_TIME + ","

				+ Tables.FILE_PATH + ".date_modified AS date_modified,"

				+ Tables.FILE_PATH + ".date_added AS date_added,"

				+ ImageColumns.WIDTH + ","

				+ ImageColumns.HEIGHT + ","

				+ ImageColumns.SOURCE + ","

				+ ImageColumns.ALBUM_ID + ","

				+ ImageColumns.ALBUM_NAME + ","

				+ AccountColumns.ACCOUNT_NAME + ","

				+ AlbumColumns.ACCOUNT_TYPE + ","

				+ ImageColumns.ISCOVER + ","

				+ ImageColumns.COVERORDER + ","

				+ Tables.FILES + "." + ImageColumns.DELETED + " AS " + ImageColumns.DELETED

				+ " FROM " + Tables.FILES + " LEFT OUTER JOIN "

				+ Tables.ALBUMS + " ON " + Tables.FILES + "." + ImageColumns.ALBUM_ID + " = " + Tables.ALBUMS + "."
				+ ImageColumns.ID + " AND " + Tables.FILES + "." + ImageColumns.ACCOUNT + " = " + Tables.ALBUMS
				+ "." + ImageColumns.ACCOUNT + " AND " +
				Tables.ALBUMS + "." + ImageColumns.DELETED + "=0"

				+ " LEFT OUTER JOIN " + Tables.ACCOUNTS + " ON " + Tables.FILES + "." + ImageColumns.ACCOUNT + " = "
				+ Tables.ACCOUNTS + "."
				+ AccountColumns.ID
				+ " LEFT OUTER JOIN "

				+ Tables.FILE_PATH + " ON " + Tables.FILES + "." + ImageColumns.ID + "=" + Tables.FILE_PATH
				+ "." + ThumbnailColumns.FILE_ID + " AND " + Tables.FILE_PATH + "."
				+ ThumbnailColumns.JSON_KEY + "='" + ImageColumns.DOWN_URL + "'"
				+ " WHERE " + Tables.FILES + "." + ImageColumns.TITLE + " IS NOT NULL" + " AND " + Tables.FILES
				+ "."
				+ ImageColumns.DELETED
				+ "=0");
	}

	/**
	 * Same as images except that mime_type must be 1.
	 */
	private static void createViewVideos(SQLiteDatabase db) {
		db.execSQL("CREATE VIEW "
				+ Tables.VIEW_VIDEOS
				+ " AS SELECT "

				+ Tables.FILES + "." + ImageColumns.ID + " AS " + ImageColumns.ID + ","

				+ Tables.FILES + "." + ImageColumns.CLOUD_ID + " AS " + ImageColumns.CLOUD_ID + ","

				+ Tables.ALBUMS + "." + AlbumColumns.CLOUD_ID + " AS " + ImageColumns.ALBUM_CLOUD_ID + ","

				+ Tables.FILE_PATH + "." + ThumbnailColumns.PATH + " AS " + ImageColumns.THUMBNAIL + ","

				+ ImageColumns.TITLE + ","

				+ ImageColumns.SIZE + ","

				+ ImageColumns.MIME_TYPE + ","

				+ ImageColumns.CHECKSUM + ","

				+ ImageColumns._CHECKSUM + ","

				+ ImageColumns.CACHE_KEY + ","

				+ ImageColumns.SUPPORT_RANGE + ","

				+ ImageColumns.ORIGINAL_TIME + ","

				+ ImageColumns.BACKUP_TIME + ","

				+ Tables.FILE_PATH + ".date_modified AS date_modified,"

				+ Tables.FILE_PATH + ".date_added AS date_added,"

				+ ImageColumns.WIDTH + ","

				+ ImageColumns.HEIGHT + ","

				+ ImageColumns.SOURCE + ","

				+ ImageColumns.ALBUM_ID + ","

				+ ImageColumns.ALBUM_NAME + ","

				+ AccountColumns.ACCOUNT_NAME + ","

				+ AlbumColumns.ACCOUNT_TYPE + ","

				+ ImageColumns.ISCOVER + ","

				+ ImageColumns.COVERORDER + ","

				+ Tables.FILES + "." + ImageColumns.DELETED + " AS " + ImageColumns.DELETED

				+ " FROM " + Tables.FILES + " LEFT OUTER JOIN "

				+ Tables.ALBUMS + " ON " + Tables.FILES + "." + ImageColumns.ALBUM_ID + " = " + Tables.ALBUMS + "."
				+ ImageColumns.ID + " AND " + Tables.FILES + "." + ImageColumns.ACCOUNT + " = " + Tables.ALBUMS
				+ "." + ImageColumns.ACCOUNT + " AND " +
				Tables.ALBUMS + "." + ImageColumns.DELETED + "=0"

				+ " LEFT OUTER JOIN " + Tables.ACCOUNTS + " ON " + Tables.FILES + "." + ImageColumns.ACCOUNT + " = "
				+ Tables.ACCOUNTS + "."
				+ AccountColumns.ID
				+ " LEFT OUTER JOIN "

				+ Tables.FILE_PATH + " ON " + Tables.FILES + "." + ImageColumns.ID + "=" + Tables.FILE_PATH
				+ "." + ThumbnailColumns.FILE_ID + " AND " + Tables.FILE_PATH + "."
				+ ThumbnailColumns.JSON_KEY + "='" + ImageColumns.DOWN_URL + "'"
				+ " WHERE " + Tables.FILES + "." + ImageColumns.MIME_TYPE + "=1 AND "
				+ Tables.FILES + "." + ImageColumns.TITLE + " IS NOT NULL"
				+ " AND " + Tables.FILES + "." + ImageColumns.DELETED + "=0");
	}

	/**
	 * Shows only rows with deleted 0, which recycle_insert always writes; the date columns come
	 * from recycle, copied from the file when it was deleted.
	 */
	private static void createViewRecycle(SQLiteDatabase db) {
		db.execSQL("CREATE VIEW "
				+ Tables.VIEW_RECYCLE
				+ " AS SELECT "

				+ Tables.RECYCLE + "." + RecycleColumns.ID + " AS " + RecycleColumns.ID + ","

				+ Tables.RECYCLE + "." + RecycleColumns.CLOUD_ID + " AS " + RecycleColumns.CLOUD_ID + ","

				+ RecycleColumns.DELETE_TIME + ","

				+ "date_modified,"

				+ "date_added,"

				+ RecycleColumns.REMAIN_DAYS + ","

				+ RecycleColumns.TITLE + ","

				+ ImageColumns.SOURCE + ","

				+ RecycleColumns.CHECKSUM + ","

				+ ImageColumns.MIME_TYPE + ","

				+ RecycleColumns.SIZE + ","

				+ AccountColumns.ACCOUNT_NAME + ","

				+ AlbumColumns.ACCOUNT_TYPE + ","

				+ RecycleColumns.DELETED

				+ " FROM " + Tables.RECYCLE + " LEFT OUTER JOIN "

				+ Tables.ACCOUNTS + " ON " + Tables.RECYCLE + "." + ImageColumns.ACCOUNT + "=" + Tables.ACCOUNTS + "."
				+ AccountColumns.ID
				+ " WHERE "

				+ Tables.RECYCLE + "." + ImageColumns.DELETED + " =0");

	}

	/**
	 * Per-album counts come from a subquery grouped by album_id over files with a title and
	 * deleted 0, and the CASE turns the null of an album with no such files into 0. Example: 3
	 * titled live files plus 1 deleted file give count 3; an empty album gives 0. The outer WHERE
	 * hides soft-deleted albums.
	 */
	private static void createViewAlbums(SQLiteDatabase db) {
		db.execSQL("CREATE VIEW "
				+ Tables.VIEW_ALBUMS
				+ " AS SELECT "

				+ Tables.ALBUMS + "." + AlbumColumns.ID + " AS " + AlbumColumns.ID + ","

				+ Tables.ALBUMS + "." + AlbumColumns.CLOUD_ID + " AS " + AlbumColumns.CLOUD_ID + ","

				+ AlbumColumns.ALBUM_NAME + ","

				+ AlbumColumns.ACCOUNT_NAME + ","

				+ AlbumColumns.ACCOUNT_TYPE + ","

				+ "date_modified,"

				+ "date_added,"

				+ "CASE WHEN count.count IS NULL THEN 0 "
				+ "ELSE count.count END " + AlbumColumns.COUNT + ","

				+ ImageColumns.DELETED
				+

				" FROM " + Tables.ALBUMS + " LEFT OUTER JOIN "

				+ Tables.ACCOUNTS + " ON " + Tables.ALBUMS + "." + AlbumColumns.ACCOUNT + "=" + Tables.ACCOUNTS + "."
				+ AccountColumns.ID
				+

				" LEFT OUTER JOIN ("

				+ "SELECT " + ImageColumns.ALBUM_ID + "," + "count(*) AS " + AlbumColumns.COUNT +
				" FROM " + Tables.FILES + " WHERE "
				+ ImageColumns.TITLE + " IS NOT NULL" + " AND " + ImageColumns.DELETED + "=0"
				+ " GROUP BY "
				+ ImageColumns.ALBUM_ID + ") AS " + AlbumColumns.COUNT

				+ " ON " + Tables.ALBUMS + "." + AlbumColumns.ID + " = " + AlbumColumns.COUNT + "."
				+ ImageColumns.ALBUM_ID +
				" WHERE "

				+ Tables.ALBUMS + "." + AlbumColumns.DELETED + "=0");
	}
}
