// Stand-in for ActiveAndroid (com.activeandroid), an ORM no registry serves: called members only.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroidAccess;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

/** The clauses of a select or delete on one model table; arguments are bound, never inlined. */
public final class From implements Sqlable {
    private final Class<? extends Model> type;
    private final boolean delete;
    private final StringBuilder where = new StringBuilder();
    private final List<Object> args = new ArrayList<Object>();
    private String groupBy;
    private String having;
    private String orderBy;
    private String limit;
    private String offset;

    From(Class<? extends Model> type, boolean delete) {
        this.type = type;
        this.delete = delete;
    }

    public From where(String clause) {
        if (where.length() > 0) {
            where.append(" AND ");
        }
        where.append('(').append(clause).append(')');
        return this;
    }

    public From where(String clause, Object... whereArgs) {
        where(clause);
        if (whereArgs != null) {
            for (Object a : whereArgs) {
                args.add(a);
            }
        }
        return this;
    }

    public From groupBy(String groupBy) {
        this.groupBy = groupBy;
        return this;
    }

    public From having(String having) {
        this.having = having;
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        this.limit = String.valueOf(limit);
        return this;
    }

    public From limit(String limit) {
        this.limit = limit;
        return this;
    }

    public From offset(int offset) {
        this.offset = String.valueOf(offset);
        return this;
    }

    public From offset(String offset) {
        this.offset = offset;
        return this;
    }

    @Override
    public String toSql() {
        StringBuilder sql = new StringBuilder(delete ? "DELETE FROM " : "SELECT * FROM ")
                .append(ActiveAndroidAccess.tableName(type));
        if (where.length() > 0) {
            sql.append(" WHERE ").append(where);
        }
        if (!delete) {
            if (groupBy != null) {
                sql.append(" GROUP BY ").append(groupBy);
            }
            if (having != null) {
                sql.append(" HAVING ").append(having);
            }
            if (orderBy != null) {
                sql.append(" ORDER BY ").append(orderBy);
            }
            if (limit != null) {
                sql.append(" LIMIT ").append(limit);
            } else if (offset != null) {
                sql.append(" LIMIT -1");
            }
            if (offset != null) {
                sql.append(" OFFSET ").append(offset);
            }
        }
        return sql.toString();
    }

    String[] argStrings() {
        String[] out = new String[args.size()];
        for (int i = 0; i < out.length; i++) {
            Object a = args.get(i);
            out[i] = a instanceof Boolean ? (((Boolean) a) ? "1" : "0") : String.valueOf(a);
        }
        return out;
    }

    /** Runs the delete, or returns the selected rows as model instances of the table's class. */
    @SuppressWarnings("rawtypes")
    public List execute() {
        SQLiteDatabase db = ActiveAndroidAccess.database(type);
        if (delete) {
            db.execSQL(toSql(), args.toArray());
            return null;
        }
        List<Model> rows = new ArrayList<Model>();
        Cursor c = db.rawQuery(toSql(), argStrings());
        try {
            while (c.moveToNext()) {
                rows.add(ActiveAndroidAccess.load(type, c));
            }
        } finally {
            c.close();
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> T executeSingle() {
        if (!delete) {
            limit(1);
        }
        List<?> rows = execute();
        return rows == null || rows.isEmpty() ? null : (T) rows.get(0);
    }

    public int count() {
        Cursor c = ActiveAndroidAccess.database(type).rawQuery("SELECT COUNT(*) FROM (" + toSql() + ")", argStrings());
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }
}
