/*
 * Exposes a small SQLite database through a content provider with three tables: an app registry
 * keyed by a unique appid, and two key/value tables, userdata and confdata, whose rows group
 * settings under an sid with a confname and a confvalue. A static UriMatcher turns each request
 * URI into a code naming either a whole table or one row, picked by the numeric id in the second
 * path segment, and query, getType, insert, update and delete each switch on that code. The nested
 * helper creates the schema and seed rows the first time the database is opened, and drops and
 * rebuilds everything on upgrade. Writes that change rows notify observers of the request URI, and
 * query registers its cursor on that URI so open cursors learn of those changes.
 */
package com.lenovo.leos.cloud.sync.common.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class PushSettingProvider extends ContentProvider {
	/**
	 * Log tag, used only when getType meets an unknown URI.
	 */
	private static final String TAG = "PushSetting";

	/**
	 * File name the helper opens in the app's database directory; the file and its seeded rows
	 * persist until an upgrade rebuilds them.
	 */
	private static final String DATABASE_NAME = "pushsetting.db";
	/**
	 * Table names used by the provider methods; the helper's SQL and seeding spell the same names
	 * as literals, so renaming a table means changing both places.
	 */
	private static final String APP_TABLE_NAME = "appdata";
	private static final String CONF_TABLE_NAME = "confdata";
	private static final String USER_TABLE_NAME = "userdata";

	/**
	 * Raising this number makes onUpgrade run on the next open, which drops all three tables and
	 * reseeds them, so every stored value is lost.
	 */
	private static final int DATABASE_VERSION = 2;

	/**
	 * Match codes from sUriMatcher: odd codes address a whole table and the even code after each
	 * addresses one row of that table by _id.
	 */
	private static final int APPDATA = 1;
	private static final int APPDATA_ID = 2;
	private static final int CONFDATA = 3;
	private static final int CONFDATA_ID = 4;
	private static final int USERDATA = 5;
	private static final int USERDATA_ID = 6;

	/**
	 * Filled in the static block at the end of the class; a URI it does not recognise yields
	 * UriMatcher.NO_MATCH, which none of the switch cases handle.
	 */
	private static final UriMatcher sUriMatcher;

	/**
	 * SQLiteOpenHelper calls onCreate or onUpgrade from the first getReadableDatabase or
	 * getWritableDatabase call, not when this object is built.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// Null selects the default cursor factory.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// confdata and userdata share the same four columns and no uniqueness rule, so
			// inserting an sid/confname pair that already exists adds a second row rather than
			// replacing the first.
			db.execSQL("CREATE TABLE confdata ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "sid TEXT,"
					+ "confname TEXT,"
					+ "confvalue TEXT"
					+ ");");

			db.execSQL("CREATE TABLE userdata ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "sid TEXT,"
					+ "confname TEXT,"
					+ "confvalue TEXT"
					+ ");");

			// appid is UNIQUE ON CONFLICT REPLACE: inserting a row whose appid already exists
			// deletes the old row and stores the new one under a new _id, so appdata holds at most
			// one row per appid.
			db.execSQL("CREATE TABLE appdata (" 
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "appid TEXT UNIQUE ON CONFLICT REPLACE,"
					+ "appname TEXT," + "sid TEXT," + "pushtype TEXT,"
					+ "cmtype TEXT," + "reserved TEXT" + ");");

			// Lets lookups and filters on appid use an index instead of scanning appdata.
			db.execSQL("CREATE INDEX appIndex1 ON appdata (appid);");

			// Seeding runs inside the same transaction SQLiteOpenHelper opens around onCreate, so
			// the tables and their defaults are committed together.
			loadDefaultValue(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// All three tables are dropped whatever oldVersion is, so onCreate below starts from
			// empty tables and the seed rows come back in place of any user changes.
			db.execSQL("DROP TABLE IF EXISTS appdata");
			db.execSQL("DROP TABLE IF EXISTS confdata");
			db.execSQL("DROP TABLE IF EXISTS userdata");
			onCreate(db);

		}

		// Seeds the default app, user and configuration rows.
		private void loadDefaultValue(SQLiteDatabase db) {
			// One ContentValues object is reused for every appdata row; clear() before each row
			// keeps one row's columns from leaking into the next.
			ContentValues values = new ContentValues();

			values.put("appid", "1");
			values.put("appname", "com.android.mails");
			values.put("sid", "rles001");
			values.put("pushtype", "1");
			values.put("cmtype", "");
			values.put("reserved", "");
			// The second argument is only used when the values are empty, which never happens for
			// these rows.
			db.insert("appdata", "appid", values);

			values.clear();
			values.put("appid", "2");
			values.put("appname", "com.android.mails");
			values.put("sid", "rlpm001");
			values.put("pushtype", "1");
			values.put("cmtype", "");
			values.put("reserved", "");
			db.insert("appdata", "appid", values);

			values.clear();
			values.put("appid", "3");
			values.put("appname", "com.sina.mobile.news");
			values.put("sid", "rcntn02");
			values.put("pushtype", "0");
			values.put("cmtype", "1");
			values.put("reserved", "");
			db.insert("appdata", "appid", values);

			values.clear();
			values.put("appid", "4");
			values.put("appname", "com.sina.mobile.imusic");
			values.put("sid", "rcnta01");
			values.put("pushtype", "0");
			values.put("cmtype", "2");
			values.put("reserved", "");
			db.insert("appdata", "appid", values);

			values.clear();
			values.put("appid", "5");
			values.put("appname", "com.android.PushVideoWidget");
			values.put("sid", "rcntv01");
			values.put("pushtype", "0");
			values.put("cmtype", "3");
			values.put("reserved", "");
			db.insert("appdata", "appid", values);

			// appid 10 is inserted between appids 5 and 6, and _id follows insertion order, not
			// appid: appids 1, 2, 3, 4, 5, 10, 6 get _id 1 to 7, so appid 10 is row 6 and appid 6
			// is row 7. Row URIs such as appdata/6 therefore name an _id, not an appid.
			values.clear();
			values.put("appid", "10");
			values.put("appname", "com.android.cctvvideowidget");
			values.put("sid", "rcntv03");
			values.put("pushtype", "0");
			values.put("cmtype", "3");
			values.put("reserved", "");
			db.insert("appdata", "appid", values);

			values.clear();
			values.put("appid", "6");
			values.put("appname", "com.lenovo.appstore");
			values.put("sid", "rapp001");
			values.put("pushtype", "1");
			values.put("cmtype", "");
			values.put("reserved", "");
			db.insert("appdata", "appid", values);

			values.clear();
			values.put("appid", "7");
			values.put("appname", "com.renren.mobile.android");
			values.put("sid", "rsns001");
			values.put("pushtype", "1");
			values.put("cmtype", "");
			values.put("reserved", "");
			db.insert("appdata", "appid", values);

			values.clear();
			values.put("appid", "8");
			values.put("appname", "com.lenovo.fota");
			values.put("sid", "rfus001");
			values.put("pushtype", "1");
			values.put("cmtype", "");
			values.put("reserved", "");
			db.insert("appdata", "appid", values);

			values.clear();
			values.put("appid", "9");
			values.put("appname", "com.lenovo.weather");
			values.put("sid", "rwthr01");
			values.put("pushtype", "1");
			values.put("cmtype", "");
			values.put("reserved", "");
			db.insert("appdata", "appid", values);

			values.clear();
			values.put("appid", "11");
			values.put("appname", "com.android.launcher");
			values.put("sid", "pws");
			values.put("pushtype", "1");
			values.put("cmtype", "");
			values.put("reserved", "");
			db.insert("appdata", "appid", values);

			values.clear();
			values.put("appid", "12");
			values.put("appname", "com.lenovo.netresources");
			values.put("sid", "rwebdsk");
			values.put("pushtype", "1");
			values.put("cmtype", "");
			values.put("reserved", "");
			db.insert("appdata", "appid", values);

			// A second ContentValues object is reused for every userdata and confdata seed row,
			// cleared before each one.
			ContentValues configvalues = new ContentValues();

			configvalues.clear();
			configvalues.put("sid", "ConfData");
			configvalues.put("confname", "DebugLevel");
			configvalues.put("confvalue", "2");
			// userdata rows are grouped by their sid column; a reader picks one setting by
			// filtering on both sid and confname.
			db.insert("userdata", "sid", configvalues);

			configvalues.clear();
			configvalues.put("sid", "DataCache");
			configvalues.put("confname", "imei");
			configvalues.put("confvalue", "000000000000000");
			db.insert("userdata", "sid", configvalues);

			configvalues.clear();
			configvalues.put("sid", "DataCache");
			configvalues.put("confname", "lds");
			configvalues.put("confvalue", "http://lds.service.example/");
			db.insert("userdata", "sid", configvalues);

			configvalues.clear();
			configvalues.put("sid", "DataCache");
			configvalues.put("confname", "rapp001");
			configvalues.put("confvalue", "rapp001");
			db.insert("userdata", "sid", configvalues);

			configvalues.clear();
			configvalues.put("sid", "DataCache");
			configvalues.put("confname", "rwebdsk");
			// The value stored for rwebdsk here is rpbs001, which also appears as a confname in
			// the UrlData group below; the same holds for rfus001, rpay001, rpsb001, russ001 and
			// rwthr01.
			configvalues.put("confvalue", "rpbs001");
			db.insert("userdata", "sid", configvalues);

			configvalues.clear();
			configvalues.put("sid", "DataCache");
			configvalues.put("confname", "rfw0001");
			configvalues.put("confvalue", "rfus001");
			db.insert("userdata", "sid", configvalues);

			configvalues.clear();
			configvalues.put("sid", "DataCache");
			configvalues.put("confname", "pay");
			configvalues.put("confvalue", "rpay001");
			db.insert("userdata", "sid", configvalues);

			configvalues.clear();
			configvalues.put("sid", "DataCache");
			configvalues.put("confname", "psb");
			configvalues.put("confvalue", "rpsb001");
			db.insert("userdata", "sid", configvalues);

			configvalues.clear();
			configvalues.put("sid", "DataCache");
			configvalues.put("confname", "uss");
			configvalues.put("confvalue", "russ001");
			db.insert("userdata", "sid", configvalues);

			configvalues.clear();
			configvalues.put("sid", "DataCache");
			configvalues.put("confname", "wth");
			configvalues.put("confvalue", "rwthr01");
			db.insert("userdata", "sid", configvalues);

			configvalues.clear();
			// UrlData rows use a service sid as the confname and an address as the value.
			configvalues.put("sid", "UrlData");
			configvalues.put("confname", "rapp001");
			configvalues.put("confvalue", "http://ams.service.example/");
			db.insert("userdata", "sid", configvalues);

			configvalues.clear();
			configvalues.put("sid", "UrlData");
			configvalues.put("confname", "rpbs001");
			configvalues.put("confvalue", "http://pbs.service.example/");
			db.insert("userdata", "sid", configvalues);

			configvalues.clear();
			configvalues.put("sid", "UrlData");
			configvalues.put("confname", "rfus001");
			configvalues.put("confvalue", "http://fus.service.example/");
			db.insert("userdata", "sid", configvalues);

			configvalues.clear();
			configvalues.put("sid", "UrlData");
			configvalues.put("confname", "rpay001");
			configvalues.put("confvalue", "https://pay.service.example/");
			db.insert("userdata", "sid", configvalues);

			configvalues.clear();
			configvalues.put("sid", "UrlData");
			configvalues.put("confname", "rpsb001");
			configvalues.put("confvalue", "http://psb.service.example/");
			db.insert("userdata", "sid", configvalues);

			configvalues.clear();
			configvalues.put("sid", "UrlData");
			configvalues.put("confname", "russ001");
			configvalues.put("confvalue", "https://uss.service.example/");
			db.insert("userdata", "sid", configvalues);

			configvalues.clear();
			configvalues.put("sid", "UrlData");
			configvalues.put("confname", "rwthr01");
			configvalues.put("confvalue", "http://wth.service.example/");
			db.insert("userdata", "sid", configvalues);

			configvalues.clear();
			configvalues.put("sid", "PURealmid");
			// The numbers used as confnames are stored as TEXT, so they compare as strings, not
			// integers, in selections and sort orders.
			configvalues.put("confname", "1");
			configvalues.put("confvalue", "pushservice.realm.example");
			db.insert("userdata", "sid", configvalues);

			configvalues.clear();
			configvalues.put("sid", "PURealmid");
			configvalues.put("confname", "2");
			configvalues.put("confvalue", "pushcontent.realm.example");
			db.insert("userdata", "sid", configvalues);

			configvalues.clear();
			configvalues.put("sid", "PURealmid");
			configvalues.put("confname", "3");
			configvalues.put("confvalue", "pushim.realm.example");
			db.insert("userdata", "sid", configvalues);

			configvalues.clear();
			configvalues.put("sid", "PURealmid");
			configvalues.put("confname", "4");
			configvalues.put("confvalue", "pushsns.realm.example");
			db.insert("userdata", "sid", configvalues);

			configvalues.clear();
			configvalues.put("sid", "PURealmid");
			configvalues.put("confname", "5");
			configvalues.put("confvalue", "pushmail.realm.example");
			db.insert("userdata", "sid", configvalues);

			configvalues.clear();
			configvalues.put("sid", "PURealmid");
			configvalues.put("confname", "6");
			configvalues.put("confvalue", "les.realm.example");
			db.insert("userdata", "sid", configvalues);

			configvalues.clear();
			configvalues.put("sid", "LURealmid");
			configvalues.put("confname", "1");
			configvalues.put("confvalue", "appstore.realm.example");
			db.insert("userdata", "sid", configvalues);

			configvalues.clear();
			configvalues.put("sid", "LURealmid");
			configvalues.put("confname", "2");
			configvalues.put("confvalue", "pim.realm.example");
			db.insert("userdata", "sid", configvalues);

			configvalues.clear();
			configvalues.put("sid", "PushUser");
			configvalues.put("confname", "UserName");
			// The credential and login-state rows start empty or "0"; changing them with update on
			// the matching sid and confname edits the seeded row, while insert would add a
			// duplicate pair.
			configvalues.put("confvalue", "");
			db.insert("userdata", "sid", configvalues);

			configvalues.clear();
			configvalues.put("sid", "PushUser");
			configvalues.put("confname", "Password");
			configvalues.put("confvalue", "");
			db.insert("userdata", "sid", configvalues);

			configvalues.clear();
			configvalues.put("sid", "PushUser");
			configvalues.put("confname", "IsLogon");
			configvalues.put("confvalue", "0");
			db.insert("userdata", "sid", configvalues);

			configvalues.clear();
			configvalues.put("sid", "LenovoUser");
			configvalues.put("confname", "UserName");
			configvalues.put("confvalue", "");
			db.insert("userdata", "sid", configvalues);

			configvalues.clear();
			configvalues.put("sid", "LenovoUser");
			configvalues.put("confname", "Password");
			configvalues.put("confvalue", "");
			db.insert("userdata", "sid", configvalues);

			configvalues.clear();
			configvalues.put("sid", "LenovoUser");
			configvalues.put("confname", "IsLogon");
			configvalues.put("confvalue", "0");
			db.insert("userdata", "sid", configvalues);

			configvalues.clear();
			configvalues.put("sid", "LenovoUser");
			configvalues.put("confname", "LoginTime");
			configvalues.put("confvalue", "");
			db.insert("userdata", "sid", configvalues);

			configvalues.clear();
			configvalues.put("sid", "PushMail");
			configvalues.put("confname", "IsBindedPush");
			configvalues.put("confvalue", "0");
			db.insert("userdata", "sid", configvalues);
			
			configvalues.clear();
			// From here the seed rows go to confdata instead of userdata, using the same
			// sid/confname/confvalue shape.
			configvalues.put("sid", "PushService");
			configvalues.put("confname", "LpsServerAddress");
			configvalues.put("confvalue", "psb.dev.pushserver.example");
			db.insert("confdata", "sid", configvalues);

			configvalues.clear();
			configvalues.put("sid", "PushService");
			configvalues.put("confname", "PushOnoff");
			configvalues.put("confvalue", "1");
			db.insert("confdata", "sid", configvalues);

			configvalues.clear();
			configvalues.put("sid", "PushService");
			configvalues.put("confname", "PushStartTime");
			// Start and stop times are stored as hour:minute text without zero padding; this code
			// never parses them.
			configvalues.put("confvalue", "7:0");
			db.insert("confdata", "sid", configvalues);

			configvalues.clear();
			configvalues.put("sid", "PushService");
			configvalues.put("confname", "PushStopTime");
			configvalues.put("confvalue", "21:0");
			db.insert("confdata", "sid", configvalues);

			configvalues.clear();
			configvalues.put("sid", "PushService");
			configvalues.put("confname", "PushInternalTime");
			configvalues.put("confvalue", "0");
			db.insert("confdata", "sid", configvalues);

			configvalues.clear();
			configvalues.put("sid", "PushService");
			configvalues.put("confname", "PushFileLimit");
			configvalues.put("confvalue", "10");
			db.insert("confdata", "sid", configvalues);

			configvalues.clear();
			// Per-service rows in confdata use the same sid strings as the appdata seed rows, such
			// as rles001, rcntn02, rcnta01, rcntv01 and rcntv03.
			configvalues.put("sid", "rles001");
			configvalues.put("confname", "Onoff");
			configvalues.put("confvalue", "0");
			db.insert("confdata", "sid", configvalues);

			configvalues.clear();
			configvalues.put("sid", "rcntn02");
			configvalues.put("confname", "Onoff");
			configvalues.put("confvalue", "0");
			db.insert("confdata", "sid", configvalues);

			configvalues.clear();
			configvalues.put("sid", "rcnta01");
			configvalues.put("confname", "Onoff");
			configvalues.put("confvalue", "0");
			db.insert("confdata", "sid", configvalues);

			configvalues.clear();
			configvalues.put("sid", "rcnta01");
			configvalues.put("confname", "PushContent");
			configvalues.put("confvalue", "0");
			db.insert("confdata", "sid", configvalues);

			configvalues.clear();
			configvalues.put("sid", "rcnta01");
			configvalues.put("confname", "PushRequire");
			configvalues.put("confvalue", "1");
			db.insert("confdata", "sid", configvalues);

			configvalues.clear();
			configvalues.put("sid", "rcntv01");
			configvalues.put("confname", "Onoff");
			configvalues.put("confvalue", "0");
			db.insert("confdata", "sid", configvalues);

			configvalues.clear();
			configvalues.put("sid", "rcntv01");
			configvalues.put("confname", "PushContent");
			configvalues.put("confvalue", "0");
			db.insert("confdata", "sid", configvalues);

			configvalues.clear();
			configvalues.put("sid", "rcntv01");
			configvalues.put("confname", "PushRequire");
			configvalues.put("confvalue", "1");
			db.insert("confdata", "sid", configvalues);

			configvalues.clear();
			configvalues.put("sid", "rcntv03");
			configvalues.put("confname", "Onoff");
			configvalues.put("confvalue", "0");
			db.insert("confdata", "sid", configvalues);

			configvalues.clear();
			configvalues.put("sid", "rcntv03");
			configvalues.put("confname", "PushContent");
			configvalues.put("confvalue", "0");
			db.insert("confdata", "sid", configvalues);

			configvalues.clear();
			configvalues.put("sid", "rcntv03");
			configvalues.put("confname", "PushRequire");
			configvalues.put("confvalue", "1");
			db.insert("confdata", "sid", configvalues);
		}
	}

	/**
	 * Created in onCreate; every query and write asks it for the database, which it opens once and
	 * then reuses.
	 */
	private DatabaseHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		// Building the helper does not touch the database file, so provider startup stays cheap
		// and schema creation waits for the first data call.
		mOpenHelper = new DatabaseHelper(getContext());
		// Returning true tells the framework the provider loaded.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// The readable database is normally the same writable connection; the first call here can
		// trigger onCreate or onUpgrade.
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch (sUriMatcher.match(uri)) {
		case APPDATA:
			qb.setTables(APP_TABLE_NAME);
			break;

		case APPDATA_ID:
			qb.setTables(APP_TABLE_NAME);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;

		case CONFDATA:
			qb.setTables(CONF_TABLE_NAME);
			break;

		case CONFDATA_ID:
			qb.setTables(CONF_TABLE_NAME);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
			
		case USERDATA:
		qb.setTables(USER_TABLE_NAME);
		break;
		
		case USERDATA_ID:
		qb.setTables(USER_TABLE_NAME);
		qb.appendWhere("_id=" + uri.getPathSegments().get(1));
		break;

			
		default:
			break;
		}

		// No grouping or having clause; projection, selection, arguments and sort order pass
		// through unchanged.
		Cursor cur = qb.query(db, projection, selection, selectionArgs, null,
				null, sortOrder);

		// Registering the request URI lets the notifyChange calls in insert, update and delete
		// reach this cursor, so observers and loaders requery.
		cur.setNotificationUri(getContext().getContentResolver(), uri);
		return cur;
	}

	@Override
	public String getType(Uri uri) {
		String tmp = null;
		switch (sUriMatcher.match(uri)) {
		case APPDATA:
			tmp = "vnd.android.cursor.dir/appdata";
			break;
		case APPDATA_ID:
			tmp = "vnd.android.cursor.item/appdata";
			break;
		case CONFDATA:
			tmp = "vnd.android.cursor.dir/confdata";
			break;
		case CONFDATA_ID:
			tmp = "vnd.android.cursor.item/confdata";
			break;
		case USERDATA: 
			tmp = "vnd.android.cursor.dir/userdata"; 
			break; 
		case USERDATA_ID: 
			tmp = "vnd.android.cursor.item/userdata"; 
			break; 
		default:
			Log.v(TAG, "calling getType on an unknown URI: " + uri);
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		return tmp;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// Only whole-table URIs are handled; a row URI such as appdata/5, or an unmatched one,
		// falls through the switch and returns null without writing.
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		Uri insertedUri = null;
		switch (sUriMatcher.match(uri)) {
		case APPDATA: {
			// SQLiteDatabase.insert returns -1 on failure, which the _id > 0 test turns into a
			// null result; on success the new id is appended to the table path, so id 25 gives
			// .../appdata/25, a row URI that query, update and delete accept.
			long _id = db.insert(APP_TABLE_NAME, "serverurl", initialValues);
			if (_id > 0) {
				insertedUri = ContentUris.withAppendedId(
						Uri.parse("content://com.lenovo.leos.lecloud.lenovouser/appdata"), _id);
			}
			break;
		}

		case CONFDATA: {
			// The second argument names the column to fill with NULL only if initialValues is
			// empty, so an empty insert still creates a row.
			long _id = db.insert(CONF_TABLE_NAME, "confvalue", initialValues);
			if (_id > 0) {
				insertedUri = ContentUris.withAppendedId(
						Uri.parse("content://com.lenovo.leos.lecloud.lenovouser/confdata"), _id);
			}
			break;
		}
		
		case USERDATA: {
			long _id = db.insert(USER_TABLE_NAME, "confvalue", initialValues);
			if (_id > 0) {
				insertedUri = ContentUris.withAppendedId(
						Uri.parse("content://com.lenovo.leos.lecloud.lenovouser/userdata"), _id);
			}
			break;
		}
		}
		if (insertedUri != null) {
			// Observers of the table URI that was passed in are notified, not of the row URI being
			// returned.
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return insertedUri;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		// Row codes build "_id=<id>" and, when a where clause is given, append " AND (where)"; the
		// parentheses keep an OR inside the caller's clause from widening the id match, e.g.
		// userdata/4 with "sid=?" becomes "_id=4 AND (sid=?)", with whereArgs still bound to the
		// placeholders.
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int delNum = 0;

		switch (sUriMatcher.match(uri)) {

		case APPDATA:
			// A null where deletes every row of the table and returns how many were removed.
			delNum = db.delete(APP_TABLE_NAME, where, whereArgs);
			break;

		case APPDATA_ID:
			String appId = uri.getPathSegments().get(1);
			delNum = db.delete(APP_TABLE_NAME, "_id=" + appId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					whereArgs);
			break;

		case CONFDATA:
			delNum = db.delete(CONF_TABLE_NAME, where, whereArgs);
			break;

		case CONFDATA_ID:
			String confId = uri.getPathSegments().get(1);
			delNum = db.delete(CONF_TABLE_NAME, "_id=" + confId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					whereArgs);
			break;
			
		case USERDATA: 
			delNum = db.delete(USER_TABLE_NAME, where, whereArgs); 
			break;
		
		case USERDATA_ID:
			String cacheId = uri.getPathSegments().get(1);
			delNum = db.delete(USER_TABLE_NAME, "_id=" + cacheId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					whereArgs);
			break;
		}

		// Observers hear of a delete only when at least one row went; an unmatched URI leaves
		// delNum at 0 and returns it.
		if (delNum > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return delNum;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		// Follows the same match-code and where-combining rules as delete, returning the number of
		// rows changed.
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		int updNum = 0;

		switch (sUriMatcher.match(uri)) {
		case APPDATA:
			// A null where updates every row in the table with the given values.
			updNum = db.update(APP_TABLE_NAME, values, where, whereArgs);
			break;

		case APPDATA_ID:
			String appId = uri.getPathSegments().get(1);

			// For appdata, changing appid to a value another row holds triggers the column's
			// REPLACE rule, which removes that other row.
			updNum = db.update(APP_TABLE_NAME, values,
					"_id=" + appId
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : ""), whereArgs);
			break;

		case CONFDATA:
			updNum = db.update(CONF_TABLE_NAME, values, where, whereArgs);
			break;

		case CONFDATA_ID:
			String confId = uri.getPathSegments().get(1);

			updNum = db.update(CONF_TABLE_NAME, values,
					"_id=" + confId
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : ""), whereArgs);
			break;
			
		case USERDATA: 
			updNum = db.update(USER_TABLE_NAME, values, where, whereArgs); 
			break; 
		case USERDATA_ID: 
			String cacheId = uri.getPathSegments().get(1); 
			updNum = db.update(USER_TABLE_NAME, values, 
					"_id=" + cacheId 
						+ (!TextUtils.isEmpty(where) ? " AND (" + where 
										+ ')' : ""), whereArgs); 
			break;

		}
		// As with delete, observers are notified only when a row actually changed.
		if (updNum > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return updNum;
	}

	static {
		// "#" matches only a numeric segment, so appdata/abc yields NO_MATCH; the six entries are
		// the only URIs this provider recognises.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI("com.lenovo.leos.lecloud.lenovouser", "appdata", APPDATA);
		sUriMatcher.addURI("com.lenovo.leos.lecloud.lenovouser", "appdata/#", APPDATA_ID);
		sUriMatcher.addURI("com.lenovo.leos.lecloud.lenovouser", "confdata", CONFDATA);
		sUriMatcher.addURI("com.lenovo.leos.lecloud.lenovouser", "confdata/#", CONFDATA_ID);
		sUriMatcher.addURI("com.lenovo.leos.lecloud.lenovouser", "userdata", USERDATA); 
		sUriMatcher.addURI("com.lenovo.leos.lecloud.lenovouser", "userdata/#", USERDATA_ID);
	}
}
