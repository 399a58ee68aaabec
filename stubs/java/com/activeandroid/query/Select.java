// Stand-in for ActiveAndroid (com.activeandroid) query.Select, written from the app's callers.
package com.activeandroid.query;

import com.activeandroid.Model;

/** Starts a query that loads whole rows: new Select().from(Type.class)... */
public final class Select {
    public From from(Class<? extends Model> table) {
        return new From(table, false);
    }
}
