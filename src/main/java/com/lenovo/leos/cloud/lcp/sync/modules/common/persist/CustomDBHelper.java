/*
 * Generic data access over ActiveAndroid for the one table whose model class is passed to the
 * constructor. Each query, update and delete builds an ActiveAndroid Select, Update or Delete
 * against that class. Writes are synchronized on the helper instance; reads are not. The batch
 * save reports its outcome as DB_SAVE_OK or DB_SAVE_FAILED.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.persist;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Set;
import com.activeandroid.query.Update;

import java.util.List;

public class CustomDBHelper<T extends DBModel<T>> {

    public static final long DB_SAVE_OK = 0L;

    public static final long DB_SAVE_FAILED = -1L;

    /**
     * Table model class, fixed by the constructor and used by every query.
     */
    private Class<? extends Model> model = null;

    public CustomDBHelper(Class<? extends DBModel<T>> aModel) {
        model = aModel;
    }

    /** 保存实体对象至数据库 */
    public synchronized long save(DBModel<T> obj) {

        // Returns whatever the model's save returns, which is not converted to the OK or FAILED
        // codes.
        return obj.save().longValue();
    }

    /** 批量保存实体对象至数据库 */
    public synchronized long save(List<? extends DBModel<T>> objs) {

        // A null or empty list returns DB_SAVE_FAILED without opening a transaction.
        if (objs != null && objs.size() != 0) {
            ActiveAndroid.beginTransaction();
            try {
                for (Model bean : objs) {
                    long result = bean.save().longValue();
                    // Returning here skips setTransactionSuccessful, so the finally block ends the
                    // transaction unsuccessfully and SQLite rolls back the earlier rows. For
                    // example, with three beans where the second fails, the first is not kept and
                    // -1 is returned.
                    if (result == DB_SAVE_FAILED)
                        return DB_SAVE_FAILED;
                }
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
            return DB_SAVE_OK;
        }
        return DB_SAVE_FAILED;
    }

    /** 更新符合where条件的所有实体对象（若where为null，则更新表中所有对象） **/
    public synchronized void update(String sets, Object[] setArgs, String where, Object[] whereArgs) {

        Set set = new Update(model).set(sets, setArgs);
        // With a null where clause no condition is added, so every row in the table gets the new
        // values.
        if (where != null) {
            set.where(where, whereArgs);
        }
        set.execute();
    }

    /** 删除符合args条件的所有实体对象 **/
    public synchronized void deleteBy(String where, Object... whereArgs) {

        new Delete().from(model).where(where, whereArgs).execute();
    }

    /** 删除指定id的实体对象 **/
    public synchronized void delete(long id) {

        // Deletes the one row with this id from the model's table.
        Model.delete(model, id);
    }

    public synchronized void deleteAll() {
        new Delete().from(model).execute();
    }

    /** 根据id来查找实体对象。 */
    @SuppressWarnings("unchecked")
    public T queryById(long id, boolean isClone) {

        // executeSingle gives null when no row has this id; null is returned as is, whatever
        // isClone is.
        T t = (T) new Select().from(model).where("id = ?", Long.valueOf(id)).executeSingle();

        // When isClone is true a clone is returned. When it is false the queried instance itself
        // is returned.
        if (t != null && isClone) {
            return t.clone();
        } else {
            return t;
        }
    }

    /** 返回数据库中此类型对象的总数量 */
    public int queryCount() {

        return new Select().from(model).count();
    }

    /** 根据条件返回数据库中此类型对象的总数量 */
    public int queryCount(String where, Object[] conds) {

        return new Select().from(model).where(where, conds).count();
    }

    /** 获取所有对象 */
    public List<T> queryAll() {

        return (List<T>) new Select().from(model).execute();
    }

    public List<T> queryBy(String where, Object... args) {

        return (List<T>) new Select().from(model).where(where, args).execute();
    }

    public List<T> queryBy(int offest, int limit) {

        // Pages through rows in table order; offset 20 with limit 10 returns the 21st to 30th
        // rows.
        return (List<T>) new Select().from(model).offset(offest).limit(limit).execute();
    }

    public List<T> queryBy(String where, Object[] args, int offest, int limit) {

        return (List<T>) new Select().from(model).where(where, args).offset(offest).limit(limit).execute();
    }

    @SuppressWarnings("unchecked")
    public T querySingleBy(String where, Object[] args, boolean isClone) {
        return (T) new Select().from(model).where(where, args).executeSingle();
    }

    public List<T> queryBy(String where, Object[] args, String orderBy) {

        return (List<T>) new Select().from(model).where(where, args).orderBy(orderBy).execute();
    }

    public List<T> queryBy(String where, Object[] args, String orderBy, int limit) {

        return (List<T>) new Select().from(model).where(where, args).limit(limit).orderBy(orderBy).execute();
    }

    @SuppressWarnings("unchecked")
    public T queryByFirst(boolean isClone) {
        // Takes the first row with no ordering, or null for an empty table.
        return (T) new Select().from(model).limit(1).executeSingle();
    }
}
