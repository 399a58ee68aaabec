// Stand-in for ActiveAndroid (com.activeandroid) query.Update, written from the app's callers.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

/** new Update(Type.class).set("col = ?", value).where("col2 = ?", value2).execute() */
public final class Update {
    private final Class<? extends Model> table;
    private final List<String> arguments = new ArrayList<>();
    private String set;
    private String where;

    public Update(Class<? extends Model> table) {
        this.table = table;
    }

    public Update set(String set, Object... args) {
        this.set = From.bind(set, args, arguments);
        return this;
    }

    public Update where(String where, Object... args) {
        this.where = From.bind(where, args, arguments);
        return this;
    }

    public void execute() {
        ActiveAndroid.getDatabase().execSQL("UPDATE " + Cache.getTableName(table) + " SET " + set
                + (where == null ? "" : " WHERE " + where), arguments.toArray());
    }
}
