// Stand-in for ActiveAndroid (com.activeandroid), an ORM no registry serves: called members only.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroidAccess;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

/** The SET and WHERE parts of an update; arguments are bound in order. */
public final class Set implements Sqlable {
    private final Class<? extends Model> type;
    private final String set;
    private String where;
    private final List<Object> args = new ArrayList<Object>();
    private final List<Object> whereArgs = new ArrayList<Object>();

    Set(Class<? extends Model> type, String set, Object[] setArgs) {
        this.type = type;
        this.set = set;
        if (setArgs != null) {
            for (Object a : setArgs) {
                args.add(a);
            }
        }
    }

    public Set where(String where) {
        this.where = where;
        return this;
    }

    public Set where(String where, Object... whereArgs) {
        this.where = where;
        this.whereArgs.clear();
        if (whereArgs != null) {
            for (Object a : whereArgs) {
                this.whereArgs.add(a);
            }
        }
        return this;
    }

    @Override
    public String toSql() {
        String sql = "UPDATE " + ActiveAndroidAccess.tableName(type) + " SET " + set;
        return where == null ? sql : sql + " WHERE " + where;
    }

    public void execute() {
        List<Object> all = new ArrayList<Object>(args);
        all.addAll(whereArgs);
        ActiveAndroidAccess.database(type).execSQL(toSql(), all.toArray());
    }
}
