// Stand-in for ActiveAndroid (com.activeandroid) query.Join, written from the app's callers.
package com.activeandroid.query;

/** A join waiting for its ON clause. */
public final class Join {
    private final From from;
    private final String join;

    Join(From from, String join) {
        this.from = from;
        this.join = join;
    }

    public From on(String on) {
        from.addJoin(join + " ON " + on);
        return from;
    }
}
