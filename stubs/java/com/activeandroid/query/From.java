// Stand-in for ActiveAndroid (com.activeandroid) query.From, written from the app's callers.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * The body of a SELECT or DELETE. Each where()/and() clause is ANDed to the ones before it and
 * joins always come before WHERE, whatever the call order. Values go in as ? parameters.
 */
public final class From {
    private final Class<? extends Model> type;
    private final boolean delete;
    private final StringBuilder joins = new StringBuilder();
    private final List<String> where = new ArrayList<>();
    private final List<String> arguments = new ArrayList<>();
    private String orderBy;
    private Integer limit;

    From(Class<? extends Model> type, boolean delete) {
        this.type = type;
        this.delete = delete;
    }

    /**
     * Appends the argument of each ? in the clause, in the form the column holds it. A null value
     * has no bind form, so its ? becomes NULL.
     */
    static String bind(String clause, Object[] args, List<String> out) {
        StringBuilder sql = new StringBuilder();
        int next = 0;
        for (char c : clause.toCharArray()) {
            if (c == '?' && args != null && next < args.length) {
                String argument = args[next] == null ? null : Cache.toArgument(args[next]);
                next++;
                if (argument == null) {
                    sql.append("NULL");
                    continue;
                }
                out.add(argument);
            }
            sql.append(c);
        }
        return sql.toString();
    }

    void addJoin(String join) {
        joins.append(' ').append(join);
    }

    public Join join(Class<? extends Model> table) {
        return new Join(this, "JOIN " + Cache.getTableName(table));
    }

    public Join innerJoin(Class<? extends Model> table) {
        return new Join(this, "INNER JOIN " + Cache.getTableName(table));
    }

    public From where(String clause, Object... args) {
        where.add("(" + bind(clause, args, arguments) + ")");
        return this;
    }

    public From and(String clause, Object... args) {
        return where(clause, args);
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        this.limit = limit;
        return this;
    }

    private String body() {
        String table = Cache.getTableName(type);
        return "FROM " + table + joins + (where.isEmpty() ? "" : " WHERE " + String.join(" AND ", where))
                + (orderBy == null || delete ? "" : " ORDER BY " + orderBy)
                + (limit == null || delete ? "" : " LIMIT " + limit);
    }

    public String toSql() {
        return (delete ? "DELETE " : "SELECT " + Cache.getTableName(type) + ".* ") + body();
    }

    public String[] getArguments() {
        return arguments.toArray(new String[0]);
    }

    /** The matching rows as models; a DELETE runs and gives an empty list. */
    public <T extends Model> List<T> execute() {
        if (delete) {
            ActiveAndroid.getDatabase().execSQL(toSql(), arguments.toArray());
            return new ArrayList<>();
        }
        return Cache.load(type, ActiveAndroid.getDatabase().rawQuery(toSql(), getArguments()));
    }

    public <T extends Model> T executeSingle() {
        Integer all = limit;
        limit = 1;
        List<T> result = execute();
        limit = all;
        return result.isEmpty() ? null : result.get(0);
    }

    public int count() {
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery("SELECT COUNT(*) " + body(), getArguments());
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    public boolean exists() {
        return count() > 0;
    }
}
