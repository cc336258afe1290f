// Stand-in for ActiveAndroid (com.activeandroid), an ORM no registry serves: called members only.
package com.activeandroid.query;

import com.activeandroid.Model;

/** Starts an "UPDATE table SET ..." statement. */
public final class Update {
    private final Class<? extends Model> type;

    public Update(Class<? extends Model> type) {
        this.type = type;
    }

    public Set set(String set) {
        return new Set(type, set, null);
    }

    public Set set(String set, Object... args) {
        return new Set(type, set, args);
    }
}
