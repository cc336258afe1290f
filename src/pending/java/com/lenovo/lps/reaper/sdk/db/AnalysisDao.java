/*
 * Stores Analysis records in the SQLite table "Analysis" through greenDAO's AbstractDao, keyed by
 * the string Id. createTable and dropTable manage the schema. The bindValues overloads copy an
 * entity's eight fields into statement parameters 1 to 8, and readEntity reads them back from
 * cursor columns offset+0 to offset+7. Column order in createTable, the 1-based bind indexes and
 * the 0-based cursor offsets must all line up, so changing a column means changing all three.
 */
package com.lenovo.lps.reaper.sdk.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class AnalysisDao extends AbstractDao<Analysis, String> {

    /**
     * Must match the quoted table name used in createTable and dropTable.
     */
    public static final String TABLENAME = "Analysis";

    public AnalysisDao(DaoConfig config) {
        super(config);
    }
    
    public AnalysisDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement begins CREATE TABLE IF NOT EXISTS "Analysis".
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The ID column is declared NOT NULL, so inserting an entity whose Id is null leaves
        // parameter 1 unbound and SQLite rejects the row.
        db.execSQL("CREATE TABLE " + constraint + "\"Analysis\" (" +
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: Id
                "\"START_TIME\" INTEGER," + // 1: startTime
                "\"END_TIME\" INTEGER," + // 2: endTime
                "\"COUNT\" INTEGER," + // 3: count
                "\"STATUS\" INTEGER," + // 4: status
                "\"NETWORK_TYPE\" INTEGER," + // 5: networkType
                "\"BYTES\" INTEGER," + // 6: bytes
                "\"RSSI\" TEXT);"); // 7: rssi
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // For example, ifExists true produces DROP TABLE IF EXISTS "Analysis".
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"Analysis\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Analysis entity) {
        // The statement is reused, and null fields below are skipped rather than bound. Without
        // clearing, a value left by the previous entity would stay at that index.
        stmt.clearBindings();
 
        String Id = entity.getId();
        if (Id != null) {
            // Bind indexes are 1-based, so index 1 is the ID column.
            stmt.bindString(1, Id);
        }
 
        Long startTime = entity.getStartTime();
        if (startTime != null) {
            // A null field leaves this parameter unbound, and the column is then stored as NULL.
            stmt.bindLong(2, startTime);
        }
 
        Long endTime = entity.getEndTime();
        if (endTime != null) {
            stmt.bindLong(3, endTime);
        }
 
        Integer count = entity.getCount();
        if (count != null) {
            // The Integer is widened to long, since SQLite keeps every INTEGER column through
            // bindLong.
            stmt.bindLong(4, count);
        }

        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(5, status);
        }

        Integer networkType = entity.getNetworkType();
        if (networkType != null) {
            stmt.bindLong(6, networkType);
        }

        Long bytes = entity.getBytes();
        if (bytes != null) {
            stmt.bindLong(7, bytes);
        }

        String rssi = entity.getRssi();
        if (rssi != null) {
            stmt.bindString(8, rssi);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Analysis entity) {
        // Same mapping as the SQLiteStatement overload above, written against greenDAO's Database
        // abstraction. Both must keep identical indexes.
        stmt.clearBindings();
 
        String Id = entity.getId();
        if (Id != null) {
            stmt.bindString(1, Id);
        }
 
        Long startTime = entity.getStartTime();
        if (startTime != null) {
            stmt.bindLong(2, startTime);
        }
 
        Long endTime = entity.getEndTime();
        if (endTime != null) {
            stmt.bindLong(3, endTime);
        }
 
        Integer count = entity.getCount();
        if (count != null) {
            stmt.bindLong(4, count);
        }

        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(5, status);
        }
        Integer networkType = entity.getNetworkType();
        if (networkType != null) {
            stmt.bindLong(6, networkType);
        }

        Long bytes = entity.getBytes();
        if (bytes != null) {
            stmt.bindLong(7, bytes);
        }

        String rssi = entity.getRssi();
        if (rssi != null) {
            stmt.bindString(8, rssi);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
    	// offset is the cursor column where this entity's columns begin, so the key is the first
    	// of them.
    	return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Analysis readEntity(Cursor cursor, int offset) {
        // Cursor positions are 0-based while bind indexes are 1-based. For example, offset+3 reads
        // COUNT, which bindValues writes at index 4. NULL columns give null fields, not the zero
        // defaults.
        Analysis entity = new Analysis(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // Id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // startTime
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // endTime
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // count
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // status
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // networkType
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // bytes
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7) // rssi
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Analysis entity, int offset) {
        // Refills an existing instance in place from the same column positions, overwriting every
        // field including Id.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setStartTime(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setEndTime(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setCount((cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3)));
        entity.setStatus((cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4)));
        entity.setNetworkType((cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5)));
        entity.setBytes((cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6)));
        entity.setRssi((cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7)));
    }
     
    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(Analysis entity, long rowId) {
        // The key is the caller-supplied Id rather than the SQLite rowid, so rowId is ignored.
        return entity.getId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(Analysis entity) {
        // A null entity yields a null key instead of a lookup.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        // Allows stored rows to be updated by key.
        return true;
    }
    
    /** @inheritdoc */
    @Override
    public boolean hasKey(Analysis entity) {
        // An entity whose Id is null counts as having no key.
        return entity.getId() != null;
    }

}
