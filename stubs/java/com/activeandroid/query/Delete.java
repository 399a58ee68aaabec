// Stand-in for ActiveAndroid (com.activeandroid) query.Delete, written from the app's callers.
package com.activeandroid.query;

import com.activeandroid.Model;

/** Starts a DELETE statement: new Delete().from(Type.class).where(...).execute() */
public final class Delete {
    public From from(Class<? extends Model> table) {
        return new From(table, true);
    }
}
