// Stand-in for ActiveAndroid (com.activeandroid) ActiveAndroid, written from the app's callers:
// opens the SQLite database described by the manifest meta-data and creates the model tables.
package com.activeandroid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import com.activeandroid.serializer.TypeSerializer;

import java.util.ArrayList;
import java.util.List;

public final class ActiveAndroid {
    private static SQLiteOpenHelper helper;

    private ActiveAndroid() {
    }

    /**
     * Reads the application meta-data AA_DB_NAME (file name), AA_DB_VERSION, AA_MODELS and
     * AA_SERIALIZERS (comma-separated class names), registers the serializers and opens the
     * database, creating the tables of the listed models.
     */
    public static synchronized void initialize(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Bundle meta;
        try {
            meta = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (meta == null) {
            meta = new Bundle();
        }
        Object name = meta.get("AA_DB_NAME");
        Object version = meta.get("AA_DB_VERSION");
        Cache.SERIALIZERS.clear();
        Cache.ENTITIES.clear();
        final List<Class<?>> models = new ArrayList<>();
        try {
            for (String className : classNames(meta, "AA_SERIALIZERS")) {
                TypeSerializer serializer = (TypeSerializer) Class.forName(className).getDeclaredConstructor().newInstance();
                Cache.SERIALIZERS.put(serializer.getDeserializedType(), serializer);
            }
            // Models come only from AA_MODELS in this stub. ActiveAndroid scans the app's classes
            // for models when that key is absent.
            for (String className : classNames(meta, "AA_MODELS")) {
                models.add(Class.forName(className));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (helper != null) {
            helper.close();
        }
        helper = new SQLiteOpenHelper(app, name == null ? "Application.db" : name.toString(), null,
                version == null ? 1 : Integer.parseInt(version.toString())) {
            @Override
            public void onConfigure(SQLiteDatabase db) {
                db.setForeignKeyConstraintsEnabled(true);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                for (Class<?> model : models) {
                    for (String sql : Cache.createSql(model)) {
                        db.execSQL(sql);
                    }
                }
            }

            /** Tables of newly listed models are added; existing tables are kept as they are. */
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // This stub only repeats table creation, while ActiveAndroid on upgrade also runs
                // the numbered SQL migration scripts found in the app's assets.
                onCreate(db);
            }
        };
        helper.getWritableDatabase();
    }

    private static List<String> classNames(Bundle meta, String key) {
        List<String> result = new ArrayList<>();
        Object value = meta.get(key);
        if (value != null) {
            for (String name : value.toString().split(",")) {
                if (!name.trim().isEmpty()) {
                    result.add(name.trim());
                }
            }
        }
        return result;
    }

    public static SQLiteDatabase getDatabase() {
        return helper.getWritableDatabase();
    }
}
