/*
 * Maps Event objects to rows of the EVENT table with greenDAO, using the string id as key.
 * createTable defines 23 columns in a fixed order. Both bindValues overloads write an entity into
 * a statement by 1-based index, and both readEntity forms read a cursor row from a 0-based offset,
 * so column n sits at bind index n+1 and cursor position offset+n. Priority values pass through
 * PrioConverter as integers, and the parameter map is stored as text. Adding or reordering a
 * column means changing the table, both binders and both readers together.
 */
package com.lenovo.lps.reaper.sdk.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.lenovo.lps.reaper.sdk.api.ParamMap;
import com.lenovo.lps.reaper.sdk.priority.Priority;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "EVENT".
 */
public class EventDao extends AbstractDao<Event, String> {

    /**
     * Matches the quoted table name used in the create and drop SQL.
     */
    public static final String TABLENAME = "EVENT";

    /**
     * One converter instance per DAO, reused on every bind and read; it turns a Priority into an
     * integer column value and back.
     */
    private final PrioConverter prioConverter = new PrioConverter();
    private final ParamConverter paramConverter = new ParamConverter();

    /**
     * Builds a DAO with no session; the DaoSession constructor uses the two-argument form instead.
     */
    public EventDao(DaoConfig config) {
        super(config);
    }
    
    public EventDao(DaoConfig config, DaoSession daoSession) {
        // Used by DaoSession, which passes its cloned config so this DAO's identity scope belongs
        // to that session.
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists set, an existing EVENT table is left alone instead of making the
        // statement fail; the open helper passes false and relies on a fresh database or a prior
        // drop.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only ID is declared NOT NULL, so inserting an Event whose id is null fails, while every
        // other column accepts NULL from an unset field.
        db.execSQL("CREATE TABLE " + constraint + "\"EVENT\" (" + //
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"PKG\" TEXT," + // 1: pkg
                "\"ACCOUNT\" TEXT," + // 2: account
                "\"SESSION_ID\" INTEGER," + // 3: sessionId
                "\"RANDOM_VAL\" INTEGER," + // 4: randomVal
                "\"SESSION_TIME_FIRST\" INTEGER," + // 5: sessionTimeFirst
                "\"SESSION_TIME_PRE\" INTEGER," + // 6: sessionTimePre
                "\"SESSION_TIME_CUR\" INTEGER," + // 7: sessionTimeCur
                "\"VISITS\" INTEGER," + // 8: visits
                "\"CATEGORY\" TEXT," + // 9: category
                "\"ACTION\" TEXT," + // 10: action
                "\"LABEL\" TEXT," + // 11: label
                "\"VALUE\" REAL," + // 12: value
                "\"NETWORK_STATUS\" INTEGER," + // 13: networkStatus
                "\"NET_SUB_TYPE\" INTEGER," + // 14: netSubType
                "\"USER_ID\" TEXT," + // 15: userId
                "\"USER_ID_CLASS\" TEXT," + // 16: userIdClass
                "\"EVENT_TIME\" INTEGER," + // 17: eventTime
                "\"APP_VERSION_CODE\" INTEGER," + // 18: appVersionCode
                "\"APP_VERSION_NAME\" TEXT," + // 19: appVersionName
                "\"APP_CHANNEL\" TEXT," + // 20: appChannel
                "\"PRIO\" INTEGER," + // 21: prio
                "\"PARAMMAP\" TEXT);"); // 22: param
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // ifExists avoids an error when the table is absent, such as on an upgrade from a schema
        // that never had it.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"EVENT\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Event entity) {
        // The statement is reused across inserts, so clearing first makes any null field bind as
        // NULL instead of keeping the previous entity's value at that index.
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            // Index 1 is the ID column; SQLite bind indexes start at 1, one above the column
            // numbers given in the table definition comments.
            stmt.bindString(1, id);
        }
 
        String pkg = entity.getPkg();
        if (pkg != null) {
            stmt.bindString(2, pkg);
        }
 
        String account = entity.getAccount();
        if (account != null) {
            stmt.bindString(3, account);
        }
 
        Integer sessionId = entity.getSessionId();
        if (sessionId != null) {
            // Integer fields widen to long for bindLong; for example, sessionId 7 is stored as
            // INTEGER 7 in column 3 at bind index 4.
            stmt.bindLong(4, sessionId);
        }
 
        Integer randomVal = entity.getRandomVal();
        if (randomVal != null) {
            // randomVal is stored as a plain INTEGER like the other int fields; null leaves column
            // 4 NULL.
            stmt.bindLong(5, randomVal);
        }
 
        Long sessionTimeFirst = entity.getSessionTimeFirst();
        if (sessionTimeFirst != null) {
            // The three session timestamps are longs, bound to columns 5 to 7 in first, previous,
            // current order.
            stmt.bindLong(6, sessionTimeFirst);
        }
 
        Long sessionTimePre = entity.getSessionTimePre();
        if (sessionTimePre != null) {
            stmt.bindLong(7, sessionTimePre);
        }
 
        Long sessionTimeCur = entity.getSessionTimeCur();
        if (sessionTimeCur != null) {
            stmt.bindLong(8, sessionTimeCur);
        }
 
        Integer visits = entity.getVisits();
        if (visits != null) {
            stmt.bindLong(9, visits);
        }
 
        String category = entity.getCategory();
        if (category != null) {
            stmt.bindString(10, category);
        }
 
        String action = entity.getAction();
        if (action != null) {
            stmt.bindString(11, action);
        }
 
        String label = entity.getLabel();
        if (label != null) {
            stmt.bindString(12, label);
        }
 
        Double value = entity.getValue();
        if (value != null) {
            // Value is the only floating-point field, bound with bindDouble to the REAL column 12.
            stmt.bindDouble(13, value);
        }
 
        Integer networkStatus = entity.getNetworkStatus();
        if (networkStatus != null) {
            // networkStatus and netSubType go to separate integer columns 13 and 14; only non-null
            // ones are bound.
            stmt.bindLong(14, networkStatus);
        }
 
        Integer netSubType = entity.getNetSubType();
        if (netSubType != null) {
            stmt.bindLong(15, netSubType);
        }
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(16, userId);
        }
 
        String userIdClass = entity.getUserIdClass();
        if (userIdClass != null) {
            stmt.bindString(17, userIdClass);
        }
 
        Long eventTime = entity.getEventTime();
        if (eventTime != null) {
            stmt.bindLong(18, eventTime);
        }
 
        Integer appVersionCode = entity.getAppVersionCode();
        if (appVersionCode != null) {
            stmt.bindLong(19, appVersionCode);
        }
 
        String appVersionName = entity.getAppVersionName();
        if (appVersionName != null) {
            stmt.bindString(20, appVersionName);
        }
 
        String appChannel = entity.getAppChannel();
        if (appChannel != null) {
            stmt.bindString(21, appChannel);
        }
 
        Priority prio = entity.getPrio();
        if (prio != null) {
            // prioConverter turns the Priority into an int, and the readers reverse it with
            // convertToEntityProperty, so both directions have to agree.
            stmt.bindLong(22, prioConverter.convertToDatabaseValue(prio));
        }
 
        ParamMap param = entity.getParam();
        if (param != null) {
            // The parameter map is written as its toString text; reading hands that text to
            // ParamMap.buildStringtoParam, so the text form has to be one that method parses.
            stmt.bindString(23, param.toString());
        }
    }

    /**
     * Same binding as the SQLiteStatement overload, done through greenDAO's DatabaseStatement
     * wrapper; the index mapping and null handling must stay identical in both.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, Event entity) {
        // Cleared for the same reason as the other overload: leftover bindings from a previous
        // entity would otherwise fill null fields.
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        String pkg = entity.getPkg();
        if (pkg != null) {
            stmt.bindString(2, pkg);
        }
 
        String account = entity.getAccount();
        if (account != null) {
            stmt.bindString(3, account);
        }
 
        Integer sessionId = entity.getSessionId();
        if (sessionId != null) {
            stmt.bindLong(4, sessionId);
        }
 
        Integer randomVal = entity.getRandomVal();
        if (randomVal != null) {
            stmt.bindLong(5, randomVal);
        }
 
        Long sessionTimeFirst = entity.getSessionTimeFirst();
        if (sessionTimeFirst != null) {
            stmt.bindLong(6, sessionTimeFirst);
        }
 
        Long sessionTimePre = entity.getSessionTimePre();
        if (sessionTimePre != null) {
            stmt.bindLong(7, sessionTimePre);
        }
 
        Long sessionTimeCur = entity.getSessionTimeCur();
        if (sessionTimeCur != null) {
            stmt.bindLong(8, sessionTimeCur);
        }
 
        Integer visits = entity.getVisits();
        if (visits != null) {
            stmt.bindLong(9, visits);
        }
 
        String category = entity.getCategory();
        if (category != null) {
            stmt.bindString(10, category);
        }
 
        String action = entity.getAction();
        if (action != null) {
            stmt.bindString(11, action);
        }
 
        String label = entity.getLabel();
        if (label != null) {
            stmt.bindString(12, label);
        }
 
        Double value = entity.getValue();
        if (value != null) {
            stmt.bindDouble(13, value);
        }
 
        Integer networkStatus = entity.getNetworkStatus();
        if (networkStatus != null) {
            stmt.bindLong(14, networkStatus);
        }
 
        Integer netSubType = entity.getNetSubType();
        if (netSubType != null) {
            stmt.bindLong(15, netSubType);
        }
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(16, userId);
        }
 
        String userIdClass = entity.getUserIdClass();
        if (userIdClass != null) {
            stmt.bindString(17, userIdClass);
        }
 
        Long eventTime = entity.getEventTime();
        if (eventTime != null) {
            stmt.bindLong(18, eventTime);
        }
 
        Integer appVersionCode = entity.getAppVersionCode();
        if (appVersionCode != null) {
            stmt.bindLong(19, appVersionCode);
        }
 
        String appVersionName = entity.getAppVersionName();
        if (appVersionName != null) {
            stmt.bindString(20, appVersionName);
        }
 
        String appChannel = entity.getAppChannel();
        if (appChannel != null) {
            stmt.bindString(21, appChannel);
        }
 
        Priority prio = entity.getPrio();
        if (prio != null) {
            stmt.bindLong(22, prioConverter.convertToDatabaseValue(prio));
        }
 
        ParamMap param = entity.getParam();
        if (param != null) {
            stmt.bindString(23, param.toString());
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is column 0 of the row. The offset lets greenDAO read an Event whose columns
        // start partway into a wider cursor; for example, offset 5 reads the id from position 5.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Event readEntity(Cursor cursor, int offset) {
        // Each column goes through isNull first so a NULL becomes a null field, since the
        // primitive cursor getters have no way to return a missing value.
        Event entity = new Event( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // pkg
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // account
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // sessionId
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // randomVal
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // sessionTimeFirst
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // sessionTimePre
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // sessionTimeCur
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // visits
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // category
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // action
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // label
            cursor.isNull(offset + 12) ? null : cursor.getDouble(offset + 12), // value
            cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13), // networkStatus
            cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14), // netSubType
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // userId
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // userIdClass
            cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17), // eventTime
            cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18), // appVersionCode
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // appVersionName
            cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // appChannel
            cursor.isNull(offset + 21) ? null : prioConverter.convertToEntityProperty(cursor.getInt(offset + 21)), // prio
            cursor.isNull(offset + 22) ? null : ParamMap.buildStringtoParam(cursor.getString(offset + 22)) // param
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Event entity, int offset) {
        // Fills an existing entity in place, with the same order and conversions as the
        // constructing readEntity; fields whose column is NULL are set to null, overwriting
        // earlier values.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setPkg(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setAccount(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSessionId(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setRandomVal(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setSessionTimeFirst(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setSessionTimePre(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setSessionTimeCur(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setVisits(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setCategory(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setAction(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setLabel(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setValue(cursor.isNull(offset + 12) ? null : cursor.getDouble(offset + 12));
        entity.setNetworkStatus(cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13));
        entity.setNetSubType(cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14));
        entity.setUserId(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setUserIdClass(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setEventTime(cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17));
        entity.setAppVersionCode(cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18));
        entity.setAppVersionName(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setAppChannel(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        // A NULL prio column leaves prio null rather than converting a default int.
        entity.setPrio(cursor.isNull(offset + 21) ? null : prioConverter.convertToEntityProperty(cursor.getInt(offset + 21)));
        // NULL param text yields a null field; the parser is called only for non-null text.
        entity.setParam(cursor.isNull(offset + 22) ? null : ParamMap.buildStringtoParam(cursor.getString(offset + 22)));
     }
    
    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(Event entity, long rowId) {
        // The key is the string id already on the entity, so the SQLite rowId is ignored, because
        // a TEXT primary key does not alias the rowid.
        return entity.getId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(Event entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Event entity) {
        // Reports whether the entity has an id to identify its row by; the entity itself must be
        // non-null.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Lets greenDAO update and refresh existing EVENT rows in place rather than treating
        // entities as insert-only.
        return true;
    }

}
