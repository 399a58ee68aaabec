/*
 * Stores server records in local ActiveAndroid tables. Each row carries the shared deleted,
 * created and active columns, and the class offers static query helpers. saveFromServer() looks
 * the record up by its server id. A payload with a created time is merged through
 * saveFromServer(BaseModel), which subclasses override to copy their own fields before calling up
 * to this class. A payload without one, but with a newer updated time, makes the service fetch the
 * full record instead. The callback helpers run queries on the RxJava io scheduler and deliver
 * results on the Android main thread. from() and fromActive() build the filtered selects that
 * subclass queries start from.
 */
package com.sylelia.feltcards.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.sylelia.feltcards.MainApplication;
import com.sylelia.feltcards.api.service.Services;
import com.sylelia.feltcards.util.Callback;
import com.sylelia.feltcards.util.Utils;
import com.gustavofao.jsonapi.Annotations.SerialName;
import com.gustavofao.jsonapi.Models.Resource;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;

import timber.log.Timber;

public abstract class BaseModel extends Resource {
    /**
     * Set on the server copy while saveFromServer() merges it into the stored row or stores it as a
     * new row, and by saveFromServer(BaseModel) as it merges. saveFromServer() checks it so the same
     * copy is not merged twice (a relationship leading back to it), then clears it.
     */
    private boolean saveFromServerCalled = false;

    /**
     * A pool of five threads shared by every model, handed to the service fetch calls in
     * saveFromServer().
     */
    private static Executor executor = Executors.newFixedThreadPool(5);
    /**
     * Soft-delete flag: from() and fromActive() leave out rows with it set, and markDelete() sets
     * it and saves.
     */
    @Column(name = "deleted")
    @SerialName("removed")
    public boolean deleted = false;
    @Column(name = "created")
    @SerialName("created_at")
    public DateTime created;
    /**
     * fromActive() keeps only rows where this is true; new instances start out active.
     */
    @Column(name = "active")
    @SerialName("active")
    public boolean active = true;
    /**
     * Not a column. When true, saveFromServer() asks the service to fetch a server id that has no
     * local row, provided the payload has no created time; set it false to skip that fetch.
     */
    public boolean fetchNotExists = true;

    public BaseModel(){
        super();
    }


    public void beforeUpdate() {

    }

    public void copy(BaseModel model) {
        return;
    }

    /**
     * Merges the server copy into this row and saves it. The exception is a copy that is marked
     * deleted and has a local row id (getId()): that row is deleted and this one is left as it is.
     * Subclasses copy their own fields first and then call this. The id comes from the copy, while
     * an existing clientId is kept.
     */
    public void saveFromServer(BaseModel model) {
        if (model.deleted && model.getId() != null) {
            model.delete();
        } else {
            this.deleted = model.deleted;
            this.created = model.created;
            this.updated = model.updated;
            this.active = model.active;
            this.id = model.id;
            // Treats both null and the text "null" as unset: this row's clientId wins, then the
            // copy's, and a random UUID only when both are unset.
            if (this.clientId == null || this.clientId.equalsIgnoreCase("null")) {
                if (model.clientId == null || model.clientId.equalsIgnoreCase("null")) {
                    this.clientId = UUID.randomUUID().toString();
                } else {
                    this.clientId = model.clientId;
                }
            }

            model.saveFromServerCalled = true;

            this.save();
        }
    }

    /**
     * Returns the row to use in place of this payload. If the server id already has a row, a
     * payload with created set is merged into it. A payload with no created time but an updated
     * time newer than the row's (or the row has none) only starts a background fetch. Either way
     * the stored row is returned, possibly not yet merged. If the id has no row, this payload
     * itself is saved as a new row.
     */
    public BaseModel saveFromServer() {
        if (Utils.isNotEmpty(this.id)) {

            // Looks up by the server id column, not _id, and deleted or inactive rows still match.
            BaseModel model = BaseModel.fetchById(this.getClass(), this.id);
            if (model != null) {
                if (this.created != null) {
                    if (!this.saveFromServerCalled) {
                        this.saveFromServerCalled = true;
                        model.saveFromServer(this);
                        this.saveFromServerCalled = false;
                    }
                } else if (this.updated != null && (model.updated == null || this.updated.isAfter(model.updated))) {
                    // The payload only refers to the record, so the stored row is left unchanged
                    // here and the full record is requested in the background.
                    Services.get(this.getClass()).fetch(MainApplication.getContext(), this.executor, this.id, true);
                }
                return model;
            }

            // Example: a payload with id "7", no created time and no row for "7" starts a fetch
            // and still falls through, so a stub row for "7" is saved below.
            if (this.created == null && this.fetchNotExists) {
                Services.get(this.getClass()).fetch(MainApplication.getContext(), this.executor, this.id, true);
            }

        }
        // Also reached when the id is empty, which saves this as a new row. A payload reached again
        // through its own relationships while it is being stored (an account through its cart) is
        // returned as it is.
        if (this.saveFromServerCalled) {
            return this;
        }
        this.saveFromServerCalled = true;
        // Here model and this are the same object, so the field copies change nothing. The effect
        // is assigning a clientId if missing and saving, or deleting when marked deleted with a
        // row id. Overrides that require a field, such as Country's name, may skip the save
        // entirely.
        saveFromServer(this);
        this.saveFromServerCalled = false;
        return this;
    }

    /**
     * Loads by local row id (_id), not by server id; a null id returns null without querying.
     */
    public static <T extends BaseModel> T load(Class<T> clazz, Long id) {
        if ( id == null ) {
            return null;
        }
        return Model.load(clazz, id);
    }

    /**
     * A null id calls back with null at once on the calling thread. Otherwise the row is read on
     * the io scheduler and handed over on the main thread.
     */
    public static <T extends BaseModel> void load(Class<? extends BaseModel> clazz, Long id, final Callback<T> callback) {
        if ( id == null ) {
            callback.call(null);
        } else {
            From model = new Select().from(clazz).where("_id = ?", id);
            fetch(model, callback);
        }

    }


    @SuppressWarnings("unchecked")
    public static <T extends BaseModel> T fetchById(Class<T> clazz, String id) {
        return new Select().from(clazz).where("id = ?", id).executeSingle();
    }

    /**
     * Counts every row, deleted and inactive ones included.
     */
    public static int count(Class<? extends BaseModel> clazz) {
        return new Select().from(clazz).count();
    }

    /**
     * Runs on the calling thread and returns only rows that are neither deleted nor inactive.
     */
    @SuppressWarnings("unchecked")
    public static <T extends BaseModel> List<T> fetchAll(Class<T> cls) {
        return fromActive(cls).execute();
    }

    @SuppressWarnings("unchecked")
    public static <T extends BaseModel> void fetchAll(Class<T> clazz, Callback<List<T>> callback) {
        fetchAll(fromActive(clazz), callback);
    }

    public static <T extends BaseModel> void fetchAll(From model, Callback<List<T>> callback) {
        execute(model, callback, false);
    }

    /**
     * Like fetchAll() but delivers only the first row of the query.
     */
    public static <T extends BaseModel> void fetch(From model, Callback<T> callback) {
        execute(model, callback, true);
    }

    /**
     * Removes the rows outright instead of marking them deleted.
     */
    @SuppressWarnings("unchecked")
    public static void deleteAll(Class<? extends BaseModel> clazz) {
        new Delete().from(clazz).execute();
    }

    @SuppressWarnings("unchecked")
    public static void deleteAll(Class<? extends BaseModel>clazz, Callback callback) {
        execute(new Delete().from(clazz), callback, false);
    }

    /**
     * A null query calls back with null at once on the calling thread. Otherwise the query runs in
     * map on the io scheduler and its result reaches callback on the main thread. Errors are only
     * logged, and callback is not called for them.
     */
    private static void execute(From model, Callback callback, boolean single) {
        if (model == null) {
            if (callback != null) {
                callback.call(null);
            }
            return;
        }

        // just("") only seeds the chain so that map runs the query on the io thread.
        Observable.just("").subscribeOn(Schedulers.io()).map(x -> {
            if (single) {
                return (Object) model.executeSingle();
            } else {
                return model.execute();
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(x -> {
            if (callback != null) {
                callback.call(x);
            }
        }, e -> {
            Timber.e(e);
        });
    }

    /**
     * Runs the query on the io scheduler but returns only local row ids. The SQL text is kept from
     * the first "FROM" onward, its column list is replaced by _id, and the original arguments are
     * still bound. The _id is table-qualified when clazz is given, so a join stays unambiguous.
     * Example: SELECT * FROM t WHERE x = ? becomes SELECT t._id FROM t WHERE x = ?.
     */
    public static void fetchIds(Class<? extends BaseModel> clazz, From model, Callback<List<Long>> callback) {
        Observable.just("").subscribeOn(Schedulers.io()).map(new Function<String, List<Long>>() {
            @Override
            public List<Long> apply(String x) throws Exception {
                String sql = model.toSql();
                sql = (clazz == null ? "SELECT _id " : "SELECT " + Cache.getTableName(clazz) + "._id ") + sql.substring(sql.indexOf("FROM"));

                Cursor cursor = ActiveAndroid.getDatabase().rawQuery(sql, model.getArguments());
                List<Long> result = new ArrayList<Long>();
                while (cursor.moveToNext()) {
                    result.add(cursor.getLong(0));
                }

                cursor.close();

                return result;
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<Long>>() {
            @Override
            public void accept(List<Long> x) throws Exception {
                if (callback != null) {
                    callback.call(x);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) throws Exception {
                Timber.e(e);
            }
        });
    }

    /**
     * Same rewrite as fetchIds(), but it runs on the calling thread and returns the list directly.
     */
    public static List<Long> ids(Class<? extends BaseModel> clazz, From model) {
        String sql = model.toSql();
        sql = (clazz == null ? "SELECT _id " : "SELECT " + Cache.getTableName(clazz) + "._id ") + sql.substring(sql.indexOf("FROM"));

        Cursor cursor = ActiveAndroid.getDatabase().rawQuery(sql, model.getArguments());
        List<Long> result = new ArrayList<Long>();
        while (cursor.moveToNext()) {
            result.add(cursor.getLong(0));
        }

        cursor.close();

        return result;
    }

    /**
     * Newest updated value over the whole table, deleted rows included.
     */
    public static DateTime lastUpdated(Class<? extends BaseModel> clazz) {
        return lastUpdated(clazz, null);
    }

    /**
     * where is appended as raw SQL with no bound arguments (for example "account = 3"). The column
     * text is parsed by Joda's DateTime constructor.
     */
    public static DateTime lastUpdated(Class<? extends BaseModel> clazz, String where) {
        String sql = "SELECT MAX(updated) from " + Cache.getTableName(clazz);
        if (Utils.isNotEmpty(where)) {
            sql +=  " where " + where;
        }
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        Cursor cursor = db.rawQuery(sql, null);

        try {
            // MAX over no rows still yields one row holding null, so the null check, not
            // moveToNext(), is what handles an empty table.
            if (cursor.moveToNext() && cursor.getString(0) != null) {
                return new DateTime(cursor.getString(0));
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }

    }

    /**
     * Base select for subclass queries that drops soft-deleted rows. The condition is
     * table-qualified so that joins added later stay unambiguous.
     */
    public static From from(Class<? extends BaseModel> clazz) {
        return new Select().from(clazz).where(Cache.getTableName(clazz) + ".deleted = ?", false);
    }

    public static From fromActive(Class<? extends BaseModel> clazz) {
        return from(clazz).and(Cache.getTableName(clazz) + ".active = ?", true);
    }

    /**
     * Soft delete: the row stays in the table, but from()-based queries skip it.
     */
    public void markDelete() {
        this.deleted = true;
        this.save();
    }

    /**
     * Returns an empty list in this class.
     */
    public DependentList getDependents() {
        return new DependentList();
    }

    public String getRefKey() {
        // Example: "com.sylelia.feltcards.model.Country@12".
        return this.getClass().getName() + "@" + this.getId();
    }

    /**
     * Collects related models that have no server id yet. Nothing in this class changes resolved;
     * isResolved() compares it with the list size, so an empty list counts as resolved.
     */
    public class DependentList extends ArrayList<BaseModel> {
        public int resolved = 0;

        /**
         * Skips null entries and models that already have a server id; duplicates are kept.
         * Returns this so calls can be chained.
         */
        public DependentList put(BaseModel... models) {
            for (BaseModel model: models) {
                if ( model != null && model.id == null ) {
                    super.add(model);
                }
            }
            return this;
        }

        /**
         * A null list is ignored; entries are filtered as in the varargs form.
         */
        public DependentList put(List<? extends BaseModel> list) {
            if ( list == null ) {
                return this;
            }
            for (BaseModel model: list) {
                if ( model != null && model.id == null ) {
                    super.add(model);
                }
            }
            return this;
        }

        public boolean isResolved() {
            return resolved == this.size();
        }
    }
}
