// Stand-in for ActiveAndroid (com.activeandroid) Model, written from the app's callers: a row of
// the table named by the subclass's @Table, with its @Column fields.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.query.Select;

import org.json.JSONException;

import java.lang.reflect.Field;

public abstract class Model {
    /** Local row id; null until the row is first saved. */
    private Long mId;
    /** Saves of this object under way, and Cache.SAVES when its last one was written. */
    private int saving;
    private long savedAt;

    public Model() {
    }

    public Long getId() {
        return mId;
    }

    protected void setRowId(Long id) {
        mId = id;
    }

    /** Inserts the row the first time, updates it afterwards (a deleted row stays deleted). */
    public Long save() {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        String table = Cache.getTableName(getClass());
        ContentValues values = new ContentValues();
        synchronized (this) {
            saving++;
        }
        try {
            for (Field field : Cache.getColumns(getClass())) {
                String name = field.getAnnotation(Column.class).name();
                Object value = Cache.toDb(field.get(this), field.getType());
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof Long) {
                    values.put(name, (Long) value);
                } else if (value instanceof Double) {
                    values.put(name, (Double) value);
                } else if (value instanceof byte[]) {
                    values.put(name, (byte[]) value);
                } else {
                    values.put(name, (String) value);
                }
            }
            String idName = Cache.getIdName(getClass());
            if (mId == null) {
                mId = db.insertOrThrow(table, null, values);
            } else {
                db.update(table, values, idName + " = ?", new String[]{mId.toString()});
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } finally {
            synchronized (this) {
                saving--;
                savedAt = Cache.SAVES.incrementAndGet();
            }
        }
        Cache.ENTITIES.put(Cache.entityKey(getClass(), mId), this);
        return mId;
    }

    public void delete() {
        ActiveAndroid.getDatabase().delete(Cache.getTableName(getClass()),
                Cache.getIdName(getClass()) + " = ?", new String[]{String.valueOf(mId)});
        Cache.ENTITIES.remove(Cache.entityKey(getClass(), mId));
    }

    public static <T extends Model> T load(Class<?> type, long id) {
        @SuppressWarnings("unchecked")
        Class<? extends Model> modelType = (Class<? extends Model>) type;
        return new Select().from(modelType).where(Cache.getIdName(type) + " = ?", id).executeSingle();
    }

    /**
     * Sets the column fields from the current cursor row, read after Cache.SAVES was {@code read}.
     * A save of this object under way or written since then leaves it as it is: the row read is
     * older than the object.
     */
    void fill(Cursor cursor, long read) throws IllegalAccessException, JSONException {
        java.util.List<Field> fields = Cache.getColumns(getClass());
        Object[] values = new Object[fields.size()];
        boolean[] present = new boolean[fields.size()];
        for (int i = 0; i < values.length; i++) {
            int index = cursor.getColumnIndex(fields.get(i).getAnnotation(Column.class).name());
            if (index >= 0) {
                values[i] = Cache.fromDb(cursor, index, fields.get(i).getType());
                present[i] = values[i] != null || !fields.get(i).getType().isPrimitive();
            }
        }
        synchronized (this) {
            if (saving > 0 || savedAt > read) {
                return;
            }
            for (int i = 0; i < values.length; i++) {
                if (present[i]) {
                    fields.get(i).set(this, values[i]);
                }
            }
        }
    }

    /** Two models are equal when they are rows of the same table with the same id. */
    @Override
    public boolean equals(Object other) {
        if (mId == null || !(other instanceof Model)) {
            return this == other;
        }
        Model model = (Model) other;
        return mId.equals(model.mId) && Cache.getTableName(getClass()).equals(Cache.getTableName(model.getClass()));
    }

    @Override
    public int hashCode() {
        return mId == null ? super.hashCode() : Cache.getTableName(getClass()).hashCode() * 31 + mId.hashCode();
    }
}
