// Stand-in for ActiveAndroid (com.activeandroid), an ORM no registry serves: called members only.
package com.activeandroid.query;

import com.activeandroid.Model;

/** Starts a "SELECT * FROM table ..." query. */
public final class Select {
    public From from(Class<? extends Model> table) {
        return new From(table, false);
    }
}
