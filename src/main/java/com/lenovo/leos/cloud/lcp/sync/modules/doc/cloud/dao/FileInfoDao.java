/*
 * Records the path and type string of files in the file_info table, through one process-wide
 * instance. addFileInfo looks up a path before inserting it, so a path is added only once. getAll
 * returns the stored paths whose files still exist on disk and deletes the rows whose files are
 * gone. Every read goes through getCursor, which keeps the database it opens in sqliteDatabase so
 * the caller's finally block can close it. The public methods are synchronized, so that shared
 * field is not replaced during another query.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.DBUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 文件操作对象
 */
public final class FileInfoDao {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static FileInfoDao fileInfoDao;

    private Context context;

    /**
     * 获取数据库访问对象引用
     * 
     * @param context
     * @return 访问对象实例
     */
    public static FileInfoDao getInstance(Context context) {
        synchronized (FileInfoDao.class) {
            // Only the context from the first call is kept; contexts passed on later calls are
            // ignored.
            if (fileInfoDao == null) {
                fileInfoDao = new FileInfoDao(context);
            }
        }
        return fileInfoDao;
    }

    private FileInfoDao(Context context) {
        this.context = context;
    }

    /**
     * DB助手
     */
    private FileDbHelper dbHelper;

    /**
     * SQLiteDatabase
     */
    private SQLiteDatabase sqliteDatabase;

    /**
     * The helper is created lazily and reused; each database opened from it is closed after each
     * operation.
     */
    private FileDbHelper getDbHelper() {
        if (dbHelper == null) {
            dbHelper = new FileDbHelper(context);
        }
        return dbHelper;
    }

    /**
     * Nulling the field after closing lets the next getCursor store a freshly opened database.
     */
    private void closeSQLiteDatabase() {
        DBUtil.close(sqliteDatabase);
        sqliteDatabase = null;
    }

    /**
     * 所有列选择
     */
    private static String[] all_projection = {"_id", "path",
        "type",};

    /**
     * 根据路径去查询数据库去重
     * 
     * @param path
     * @return FileDbInfo
     */
    private FileDbInfo queryByPath(String path) {
        // Returns the first row with exactly this path, or null when there is no match or the
        // query throws.
        Cursor cursor = null;
        FileDbInfo fileDbInfo = null;
        try {
            cursor =
                    getCursor(null, all_projection, "path" + " = ?",
                        new String[] {path});
            // Columns are read by index in all_projection order: 0 is _id, 1 is path, 2 is type.
            if (cursor != null && cursor.moveToNext()) {
            	long id = cursor.getLong(0);
                String file_path = cursor.getString(1);
                String file_type = cursor.getString(2);
                fileDbInfo = new FileDbInfo();
                fileDbInfo.setId(id);
                fileDbInfo.setPath(file_path);
                fileDbInfo.setType(file_type);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } catch (Error e) {
            LogUtil.e(e);
        } finally {
            DBUtil.close(cursor);
            // Closes the database that getCursor opened, after the cursor that reads from it has
            // been closed.
            closeSQLiteDatabase();
        }
        return fileDbInfo;
    }

    /**
     * 添加一个文件信息(路径已存在时不重复添加)
     * 
     * @param log 文件信息项实体类
     * @return 文件信息(新插入时带有插入后的id)
     */
    public synchronized FileDbInfo addFileInfo(FileDbInfo log) {
    	// When the path already exists, log is returned as it was given, so its id is not replaced
    	// by the stored row's id.
    	FileDbInfo result = queryByPath(log.getPath());
    	if(result == null){
    		ContentValues values = new ContentValues();
            values.put("path", log.getPath());
            values.put("type", log.getType());
            SQLiteDatabase db = null;
            try {
                db = getDbHelper().getWritableDatabase();
                // insert returns -1 on failure, and that value is stored as the id. Exceptions
                // here are not caught and reach the caller.
                long id = db.insert(FileDbHelper.TABLE_NAME, null, values);
                log.setId(id);
            } finally {
                DBUtil.close(db);
            }
    	}
        return log;
    }

    /**
     * 查询所有的path
     * 
     * @return 查询得到的仍然存在的文件路径集合
     */
    @SuppressWarnings("resource")
    public synchronized Set<String> getAll(String orderBy) {
    	// Paths of files that still exist are collected in result; rows for missing files are
    	// collected in dbList for removal.
    	Set<String> result = new HashSet<String>();
    	List<FileDbInfo> dbList = new ArrayList<FileDbInfo>();
        Cursor cursor = null;
        try {
            cursor = getQueryCursor(orderBy);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    String path = cursor.getString(1);
                    String type = cursor.getString(2);
                    FileDbInfo dbInfo = new FileDbInfo();
                    dbInfo.setId(id);
                    dbInfo.setPath(path);
                    dbInfo.setType(type);
                    //判断文件是否存在，删除不存在文件
                    File file = new File(path);
                    if(file.exists()){
                    	result.add(path);
                    } else {
                    	dbList.add(dbInfo);
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } catch (Error e) {
        	LogUtil.e(e);
		} finally {
            DBUtil.close(cursor);
            closeSQLiteDatabase();
        }
        // Runs after the cursor and its database are closed, because deleteSomeData opens its own
        // writable database. If the query failed partway, only the rows collected before the
        // failure are deleted.
        deleteSomeData(dbList); //删除不存在文件
        return result;
    }

    /**
     * 获取记录数目
     * 
     * @return 数目
     */
    public synchronized int getLogCount() {
        Cursor cursor = null;
        int result = 0;
        try {
            // Uses a single count(*) column; the default sort order is still passed but does not
            // change the one-row result.
            cursor = getCursor(null, new String[] {"count(*)"}, null, null);
            if (cursor != null && cursor.moveToNext()) {
                result = cursor.getInt(0);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } catch (Error e) {
            LogUtil.e(e);
        } finally {
            DBUtil.close(cursor);
            closeSQLiteDatabase();
        }
        return result;
    }

    /**
     * 删除所有的文档数据信息
     */
    public synchronized int deleteAll() {
        SQLiteDatabase sqLiteDatabase = null;
        int result = 0;
        try {
            sqLiteDatabase = getDbHelper().getWritableDatabase();
            // A null where clause deletes every row; the number of rows removed is returned, or 0
            // on error.
            result = sqLiteDatabase.delete(FileDbHelper.TABLE_NAME, null, null);
        } catch (Exception e) {
            LogUtil.e(e);
        } catch (Error e) {
            LogUtil.e(e);
        } finally {
            DBUtil.close(sqLiteDatabase);
        }
        return result;
    }
    
    /**
     * 删除数据库中有记录但文件已不存在的FileDbInfo记录
     * 
     * @param dbKeyNotInSyncedKey
     *            ,文件已不存在的记录列表
     */
    private void deleteSomeData(List<FileDbInfo> dbKeyNotInSyncedKey) {
        // A null or empty list opens no database.
        if (dbKeyNotInSyncedKey != null && !dbKeyNotInSyncedKey.isEmpty()) {
            SQLiteDatabase db = null;
            String selection = buildSelection(dbKeyNotInSyncedKey);
            try {
                db = getDbHelper().getWritableDatabase();
                // The ids are longs read from the table, so they are joined straight into the IN
                // list without selection arguments.
                db.delete(FileDbHelper.TABLE_NAME, "_id" + " in ("
                    + selection + ")", null);
            } catch (Exception e) {
                LogUtil.e(e);
            } catch (Error e) {
            	LogUtil.e(e);
			} finally {
                DBUtil.close(db);
            }
        }
    }
    
    /**
     * 拼接类似1,2,3,4的ID字符串(会清空传入的列表)
     * 
     * @param dbKeyNotInSyncedKey
     */
    private String buildSelection(List<FileDbInfo> dbKeyNotInSyncedKey) {
        StringBuilder b = new StringBuilder();
        int size = dbKeyNotInSyncedKey.size();
        for (int i = 0; i < size; i++) {
            // Removes items from the end of the list. For ids [3,5,8]: step 0 removes index 2 (8),
            // step 1 removes index 1 (5), step 2 removes index 0 (3). The result is "8,5,3" and
            // the list is left empty.
            long id = dbKeyNotInSyncedKey.remove(size - i - 1).getId();
            if (i != 0) {
                b.append(",");
            }
            b.append(id);
        }
        return b.toString();
    }

    private Cursor getQueryCursor(String orderBy) {
        return getCursor(orderBy, all_projection, null, null);
    }

    private Cursor getCursor(String orderBy, String[] projection, String selection,
            String[] selectionArgs) {
        // Opens a writable database and stores it in the field. Callers must close the returned
        // cursor and then call closeSQLiteDatabase.
        sqliteDatabase = getDbHelper().getWritableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(FileDbHelper.TABLE_NAME);
        String sortOrder;
        // A null or empty orderBy falls back to "_id DESC", which lists the newest rows first.
        if (TextUtils.isEmpty(orderBy)) {
            sortOrder = FileDbHelper.DEFAULT_SORT_ORDER;
        } else {
            sortOrder = orderBy;
        }
        return qb.query(sqliteDatabase, projection, selection, selectionArgs, null, null,
            sortOrder);
    }

}
