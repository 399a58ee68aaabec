package com.sylelia.feltcards;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone's contacts for tests: a small ContactsContract provider over SQLite (contacts, raw
 * contacts with their source id, and data rows with the ContactsContract column names), so the
 * app reads them as it would on a phone. Rows go in through the ordinary ContentResolver.
 */
public class PhoneContacts extends ContentProvider {

    private SQLiteDatabase db;

    /** Registers an empty provider under the contacts authority. */
    public static void install() {
        Robolectric.buildContentProvider(PhoneContacts.class).create(ContactsContract.AUTHORITY);
    }

    /** One contact with a raw contact carrying that source id; returns the contact's _ID. */
    public static long add(String sourceId, String displayName, boolean hasPhone) {
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, displayName);
        contact.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, hasPhone ? 1 : 0);
        long id = ContentUris.parseId(resolverInsert(ContactsContract.Contacts.CONTENT_URI, contact));
        ContentValues raw = new ContentValues();
        raw.put(ContactsContract.RawContacts.CONTACT_ID, id);
        raw.put(ContactsContract.RawContacts.SOURCE_ID, sourceId);
        resolverInsert(ContactsContract.RawContacts.CONTENT_URI, raw);
        return id;
    }

    /** One data row of that mimetype for the contact; columnsAndValues alternate a column name and its value. */
    public static void data(long contactId, String mimetype, String... columnsAndValues) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.CONTACT_ID, contactId);
        values.put(ContactsContract.Data.MIMETYPE, mimetype);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put(columnsAndValues[i], columnsAndValues[i + 1]);
        }
        resolverInsert(ContactsContract.Data.CONTENT_URI, values);
    }

    private static Uri resolverInsert(Uri uri, ContentValues values) {
        return RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER)");
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, sourceid TEXT)");
        StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, display_name TEXT");
        for (int i = 1; i <= 15; i++) {
            data.append(", data").append(i).append(" TEXT");
        }
        db.execSQL(data.append(")").toString());
        return true;
    }

    /** The table a path names, and for the data/emails, data/phones and data/postals views their mimetype. */
    private static String[] table(Uri uri) {
        switch (uri.getPath()) {
            case "/contacts":
                return new String[]{"contacts", null};
            case "/raw_contacts":
                return new String[]{"raw_contacts", null};
            case "/data/emails":
                return new String[]{"data", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE};
            case "/data/phones":
                return new String[]{"data", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};
            case "/data/postals":
                return new String[]{"data", ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};
            default:
                return new String[]{"data", null};
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] table = table(uri);
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table[0]);
        if (table[1] != null) {
            builder.appendWhere("mimetype = ");
            builder.appendWhereEscapeString(table[1]);
        }
        return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(table(uri)[0], null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
