// Stand-in for ActiveAndroid (com.activeandroid) Cache, written from the app's callers: table
// metadata of the model classes and the conversions between field values and SQLite values.
package com.activeandroid;

import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.serializer.TypeSerializer;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Cache {
    /** DateTimes are stored in UTC with a fixed width, so text comparison and MAX() follow time. */
    private static final DateTimeFormatter DATE_TIME = ISODateTimeFormat.dateTime().withZoneUTC();

    /**
     * Starts empty, whereas ActiveAndroid itself comes with serializers for types such as
     * java.util.Date, Calendar, File and UUID already registered.
     */
    static final Map<Class<?>, TypeSerializer> SERIALIZERS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, List<Field>> COLUMNS = new ConcurrentHashMap<>();
    /** Models being built by the current load, so reference cycles end on the same instance. */
    private static final ThreadLocal<Map<String, Model>> LOADING = new ThreadLocal<>();
    /** One object per stored row, as the library keeps them: a load refreshes and returns it. */
    static final Map<String, Model> ENTITIES = new java.util.concurrent.ConcurrentHashMap<>();
    /** Counts the saves written, so a load can tell a save that came after its read. */
    static final java.util.concurrent.atomic.AtomicLong SAVES = new java.util.concurrent.atomic.AtomicLong();

    static String entityKey(Class<?> type, Long id) {
        return getTableName(type) + "@" + id;
    }

    private Cache() {
    }

    /** The object the cache holds for the row, or null; it is not refreshed. */
    public static Model getEntity(Class<? extends Model> type, long id) {
        return ENTITIES.get(entityKey(type, id));
    }

    public static String getTableName(Class<?> type) {
        // A class without @Table throws NullPointerException here, unlike ActiveAndroid, which
        // falls back to the class's simple name as the table name.
        return type.getAnnotation(Table.class).name();
    }

    static String getIdName(Class<?> type) {
        // A class without @Table throws NullPointerException here, unlike ActiveAndroid, which
        // then uses its default id column name Id.
        return type.getAnnotation(Table.class).id();
    }

    /** The @Column fields of the class and its superclasses, first name wins. */
    static List<Field> getColumns(Class<?> type) {
        List<Field> result = COLUMNS.get(type);
        if (result == null) {
            Map<String, Field> byName = new LinkedHashMap<>();
            for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    Column column = field.getAnnotation(Column.class);
                    if (column != null && !Modifier.isStatic(field.getModifiers()) && !byName.containsKey(column.name())) {
                        field.setAccessible(true);
                        byName.put(column.name(), field);
                    }
                }
            }
            result = new ArrayList<>(byName.values());
            COLUMNS.put(type, result);
        }
        return result;
    }

    /** CREATE TABLE and CREATE INDEX statements for a model class. */
    static List<String> createSql(Class<?> type) {
        String table = getTableName(type);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table)
                .append(" (").append(getIdName(type)).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        List<String> result = new ArrayList<>();
        for (Field field : getColumns(type)) {
            Column column = field.getAnnotation(Column.class);
            Class<?> fieldType = field.getType();
            sql.append(", ").append(column.name()).append(' ').append(sqlType(fieldType));
            if (column.onDelete() != Column.ForeignKeyAction.NO_ACTION && !SERIALIZERS.containsKey(fieldType)
                    && Model.class.isAssignableFrom(fieldType) && fieldType.isAnnotationPresent(Table.class)) {
                sql.append(" REFERENCES ").append(getTableName(fieldType)).append('(').append(getIdName(fieldType))
                        .append(") ON DELETE ").append(column.onDelete().name().replace('_', ' '));
            }
            if (column.index()) {
                result.add("CREATE INDEX IF NOT EXISTS index_" + table + "_" + column.name()
                        + " ON " + table + "(" + column.name() + ")");
            }
        }
        result.add(0, sql.append(')').toString());
        return result;
    }

    private static String sqlType(Class<?> type) {
        TypeSerializer serializer = SERIALIZERS.get(type);
        if (serializer != null) {
            type = serializer.getSerializedType();
        }
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == boolean.class || type == Boolean.class
                || Model.class.isAssignableFrom(type)) {
            return "INTEGER";
        }
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        }
        return type == byte[].class ? "BLOB" : "TEXT";
    }

    /**
     * A field value as SQLite holds it: null, Long, Double, String or byte[]. A TypeSerializer
     * registered for the declared type runs first; models become their row id.
     */
    static Object toDb(Object value, Class<?> declared) {
        TypeSerializer serializer = SERIALIZERS.get(declared);
        if (serializer != null && value != null) {
            value = serializer.serialize(value);
        }
        if (value == null || value instanceof String || value instanceof byte[]) {
            return value;
        }
        if (value instanceof Model) {
            return ((Model) value).getId();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        if (value instanceof Float || value instanceof Double) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        // Joda DateTime and LocalDate, maps and collections are converted here without any
        // TypeSerializer, which ActiveAndroid itself does not do for these types.
        if (value instanceof DateTime) {
            return DATE_TIME.print((DateTime) value);
        }
        if (value instanceof LocalDate || value instanceof Character) {
            return value.toString();
        }
        if (value instanceof Map) {
            return new JSONObject((Map<?, ?>) value).toString();
        }
        if (value instanceof Collection) {
            return new JSONArray((Collection<?>) value).toString();
        }
        throw new IllegalArgumentException("No TypeSerializer registered for " + declared.getName());
    }

    /** A query argument in the form the column holds it. */
    public static String toArgument(Object value) {
        Object db = toDb(value, value.getClass());
        return db == null ? null : db.toString();
    }

    /** Reads column {@code index} as a value of the field type {@code type}. */
    static Object fromDb(Cursor cursor, int index, Class<?> type) throws JSONException {
        if (cursor.isNull(index)) {
            return null;
        }
        TypeSerializer serializer = SERIALIZERS.get(type);
        if (serializer != null) {
            return serializer.deserialize(fromDb(cursor, index, serializer.getSerializedType()));
        }
        if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        }
        if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        }
        if (type == short.class || type == Short.class) {
            return cursor.getShort(index);
        }
        if (type == double.class || type == Double.class) {
            return cursor.getDouble(index);
        }
        if (type == float.class || type == Float.class) {
            return cursor.getFloat(index);
        }
        if (type == boolean.class || type == Boolean.class) {
            return cursor.getInt(index) != 0;
        }
        if (type == byte[].class) {
            return cursor.getBlob(index);
        }
        if (Model.class.isAssignableFrom(type)) {
            return Model.load(type, cursor.getLong(index));
        }
        String text = cursor.getString(index);
        if (type.isEnum()) {
            return enumValue(type, text);
        }
        if (type == DateTime.class) {
            return new DateTime(text);
        }
        if (type == LocalDate.class) {
            return LocalDate.parse(text);
        }
        if (Map.class.isAssignableFrom(type)) {
            return toMap(new JSONObject(text));
        }
        if (Collection.class.isAssignableFrom(type)) {
            return toList(new JSONArray(text));
        }
        return text;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> type, String name) {
        return Enum.valueOf((Class) type, name);
    }

    private static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.isNull(key) ? null : json.opt(key));
        }
        return map;
    }

    private static List<Object> toList(JSONArray json) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            list.add(json.isNull(i) ? null : json.opt(i));
        }
        return list;
    }

    /** Gives the object of each row, refreshed from it (rows are read by their own table's column names), and closes the cursor. */
    @SuppressWarnings("unchecked")
    public static <T extends Model> List<T> load(Class<?> type, Cursor cursor) {
        // The cursor reads its rows on the first move, after this.
        long read = SAVES.get();
        Map<String, Model> loading = LOADING.get();
        boolean outer = loading == null;
        if (outer) {
            loading = new HashMap<>();
            LOADING.set(loading);
        }
        List<T> result = new ArrayList<>();
        try {
            int idIndex = cursor.getColumnIndexOrThrow(getIdName(type));
            while (cursor.moveToNext()) {
                long id = cursor.getLong(idIndex);
                String key = entityKey(type, id);
                Model model = loading.get(key);
                if (model == null) {
                    model = ENTITIES.get(key);
                    if (model == null || !type.isInstance(model)) {
                        java.lang.reflect.Constructor<?> constructor = type.getDeclaredConstructor();
                        constructor.setAccessible(true);
                        model = (Model) constructor.newInstance();
                        model.setRowId(id);
                        ENTITIES.put(key, model);
                    }
                    loading.put(key, model);
                    model.fill(cursor, read);
                }
                result.add((T) model);
            }
        } catch (ReflectiveOperationException | JSONException e) {
            throw new RuntimeException("Cannot load " + type.getName(), e);
        } finally {
            cursor.close();
            if (outer) {
                LOADING.remove();
            }
        }
        return result;
    }
}
